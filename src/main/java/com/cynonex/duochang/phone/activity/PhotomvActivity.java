/*
 * Collects the photos for a photo MV. photoList mirrors LocalPhotoManager's selected paths plus a
 * trailing "add_image" entry, which the grid shows as the add tile. onResume rebuilds the list
 * from the manager. Tapping the add tile opens ImageSelectorActivity. onPause removes the tile and
 * writes the list back, which keeps the manager in step across the selector and the next screen.
 */
package com.cynonex.duochang.phone.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import cn.finalteam.toolsfinal.h_2;

import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.adapter.PhotoGridAdapter;
import com.cynonex.duochang.phone.webview.manager.LocalPhotoManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 照片mv
 */
public class PhotomvActivity extends Activity {

	public static final int REQUEST_CODE_PHOTO_LIST = 0xDA4;

	private ArrayList<String> photoList;

	private PhotoGridAdapter photoAdapter;
	
	private TextView countText;
	
	private Button nextButton;
	
	private String songName;
	
	/**
	 * The list exists before initViews runs, so the same instance can be handed to the adapter.
	 */
	public PhotomvActivity(){
		photoList = new ArrayList<String>();
	}
	
	private void updateNextButton() {
		// The count includes the add tile: 6 photos plus the tile make 7 entries and enable the
		// button, while 5 photos leave it disabled.
		if(photoList.size()<7){
			nextButton.setAlpha(0.5f);
			nextButton.setEnabled(false);
		}else{
			nextButton.setAlpha(1.0f);
			nextButton.setEnabled(true);
		}
	}
	
    private View.OnClickListener deleteListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The tag holds the cell's index; unboxing it to int makes remove delete by position
			// rather than by matching the object.
			int index = (Integer)v.getTag();
			Logger.debug("照片MV", "删除：" + index);
			photoList.remove(index);
			Logger.debug("照片MV", "剩余：" + photoList.size());
			// The display leaves out the add tile: with 5 photos plus the tile, one delete leaves
			// size 5 and shows 4.
			countText.setText("" + (photoList.size()-1));
			photoAdapter.notifyDataSetChanged();
			updateNextButton();
		}
	};
	
	private void initViews(Intent intent) {
		countText = (TextView) findViewById(R.id.photo_text_num);
		nextButton = (Button) findViewById(R.id.photoMV_next_step);
		
		TextView songNameView = (TextView) findViewById(R.id.photomv_song_name);
		songName = intent.getStringExtra("songname");
		songNameView.setText(songName);
		
		TextView singerNameView = (TextView) findViewById(R.id.photomv_singer_name);
		singerNameView.setText(intent.getStringExtra("singername"));
		
		GridView photos = (GridView) findViewById(R.id.photomv_image_list);
		DisplayMetrics dm =  h_2.q(this);
		// The screen width in pixels is passed so the adapter can size the grid cells.
		photoAdapter = new PhotoGridAdapter(this, photoList, dm.widthPixels, deleteListener);
		photos.setAdapter(photoAdapter);
		
		photos.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Logger.debug("照片MV", "position:"+position+";size:"+photoList.size());
				// 只有最后一项（添加图片）可进入选图
				if(position != photoList.size()-1){
					return;
				}
				Intent intent = new Intent(PhotomvActivity.this ,ImageSelectorActivity.class);
				// This request code must match the check in onActivityResult.
				startActivityForResult(intent, 847);
			}
		});
	}
	
	private void reloadPhotos() {
		photoList.clear();
		List<String> paths = LocalPhotoManager.getInstance().getSelectedPhotos();
		photoList.addAll(paths);
		photoList.add("add_image");
		photoAdapter.notifyDataSetChanged();
		countText.setText(""+(photoList.size()-1));
		updateNextButton();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful selection reloads here; onResume also reloads after returning from the
		// selector.
		if(requestCode == 847 && resultCode == Activity.RESULT_OK){
			reloadPhotos();
		}
	}
	
	public void onBackBtnClick(View v) {
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_photomv);
		initViews(getIntent());
	}
	
	public void onNextBtnClick(View v) {
		if(photoList.size()<7){
			EvToast.show(this, getResources().getString(R.string.mv_create_photo_limit_min));
		}
		Intent intent = new Intent(PhotomvActivity.this, PhotomvDescriptionActivity.class);
		// Only the song name is passed on; the next screen reads the photos from
		// LocalPhotoManager, which onPause saves as this screen is left.
		intent.putExtra("songname", songName);
		startActivity(intent);
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// 去掉末尾的“添加图片”项后保存
		photoList.remove(photoList.size()-1);
		// This relies on the tile being the last entry, and the next onResume adds it back through
		// reloadPhotos.
		LocalPhotoManager.getInstance().setSelectedPhotos(photoList);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		reloadPhotos();
	}
	
}
