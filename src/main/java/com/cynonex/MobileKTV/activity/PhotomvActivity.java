/*
 * Lets the user build the photo list for a photo MV. The photos held by the ImageManager singleton
 * appear in a grid. ImageSelectorActivity is opened to add more, and single photos can be deleted.
 * The song name is passed on to PhotomvDescriptionActivity. While the page is in front, the list
 * ends with an "add_image" marker that the grid shows as the add tile, so the photo count is the
 * list size minus one. onResume reloads the list from ImageManager and adds the marker again;
 * onPause removes the marker and writes the list back to ImageManager.
 */
package com.cynonex.MobileKTV.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import cn.finalteam.toolsfinal.h;
import com.cynonex.EvUIKit.widget.ToastUtil;
import com.cynonex.EvUtils.Logger;
import com.cynonex.MobileKTV.adapter.LocalImageAdapter;
import com.cynonex.MobileKTV.webview.manager.ImageManager;
import com.cynonex.duochang.phone.R;

import java.util.ArrayList;

public class PhotomvActivity extends Activity {
    public static final int REQUEST_ID = 3492;

    /**
     * Handed to the adapter when it is built, and every change made here is followed by
     * notifyDataSetChanged. While the page is resumed, the last entry is the "add_image" marker.
     */
    private ArrayList<String> photoPaths; // 获得选中路径
    private LocalImageAdapter adapter;
    private TextView photoNumText;
    private Button nextButton;

    private String songName;


    public PhotomvActivity() {
        photoPaths = new ArrayList<String>();
    }

    /**
     * Rebuilds the list from ImageManager and then appends the marker. For example, 3 stored
     * photos give a list of 4 entries, the counter shows 3 and Next stays disabled.
     */
    private void refreshPhotos() {
        photoPaths.clear();
        photoPaths.addAll(ImageManager.getInstance().getPhotos());
        photoPaths.add("add_image");    //用于显示+号的view
        adapter.notifyDataSetChanged();
        photoNumText.setText(photoPaths.size() - 1 + "");
        updateNextButton();
    }

    private void initViews(Intent intent) {
        photoNumText = (TextView) findViewById(R.id.photo_text_num);
        nextButton = (Button) findViewById(R.id.photoMV_next_step);
        TextView songNameView = (TextView)findViewById(R.id.photomv_song_name);
        songName = intent.getStringExtra("songname");
        songNameView.setText(songName);
        TextView singerNameView = (TextView)findViewById(R.id.photomv_singer_name);
        singerNameView.setText(intent.getStringExtra("singername"));
        GridView gridView = (GridView) findViewById(R.id.photomv_image_list);


        // Only the screen width in pixels is used from this, and it is passed to the adapter.
        DisplayMetrics dm = h.a(this);

        adapter = new LocalImageAdapter(this, photoPaths, dm.widthPixels, deleteClickListener);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Logger.i("照片MV", "position:" + position + ";size:" + photoPaths.size());
                // The last position holds the marker tile, and only a tap there opens the
                // selector, using request code 847, which onActivityResult checks for. Taps on
                // photo tiles are only logged.
                if (position == photoPaths.size() - 1) {
                    //选择照片
                    Intent intent = new Intent(PhotomvActivity.this, ImageSelectorActivity.class);
                    startActivityForResult(intent, 847);

                }
            }
        });
    }

    /**
     * The size includes the marker, so Next is enabled from 6 photos up (6 + 1 = 7). With 5 photos
     * the size is 6 and the button stays disabled at half opacity.
     */
    private void updateNextButton() {
        if (photoPaths.size() < 7) {
            nextButton.setAlpha(0.5f);
            nextButton.setEnabled(false);
        } else {
            nextButton.setAlpha(1f);
            nextButton.setEnabled(true);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a selector result with RESULT_OK reloads the list; a cancelled selection leaves it
        // as it is. Android delivers this result before onResume, which reloads the list a second
        // time.
        switch (requestCode) {
            case 847:
                if (resultCode == RESULT_OK) {
                    refreshPhotos();
                }

                break;
            default:
                break;
        }
    }

    public void onBackBtnClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photomv);

        initViews(getIntent());
    }

    /**
     * Only the song name is passed here. The photos reach the next page through ImageManager,
     * which onPause fills as this page is covered.
     */
    public void onNextBtnClick(View view) {
        if (photoPaths.size() < 7) {
            ToastUtil.show(this, getResources().getString(R.string.mv_create_photo_limit_min));
        }

        Intent intent = new Intent(this, PhotomvDescriptionActivity.class);
        intent.putExtra("songname", songName);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The trailing marker is removed before saving so that ImageManager only gets photo paths.
        // This relies on onResume having appended the marker.
        photoPaths.remove(photoPaths.size() - 1);
        ImageManager.getInstance().setPhotos(photoPaths);    //将现有的照片传递给照片处理单例
    }

    @Override
    protected void onResume() {
        super.onResume();

        refreshPhotos();

    }

    /**
     * The position is read from the clicked view's tag, so the tag must hold an Integer. Example:
     * with 4 photos plus the marker, deleting position 1 shrinks the list from 5 to 4 and the
     * counter shows 3.
     */
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();

            Logger.i("照片MV", "删除：" + position);

            photoPaths.remove(position);
            Logger.i("照片MV", "剩余：" + photoPaths.size());
            photoNumText.setText(photoPaths.size() - 1 + "");
            adapter.notifyDataSetChanged();

            updateNextButton();
        }
    };

}
