/*
 * Final step of the photo MV flow: the user edits a blessing text and sees the song, their user
 * name and the first selected photo as the cover. startMakeMV rejects an empty text, then
 * isMvAvailable checks the Wi-Fi session and a support flag bit, and only then calls
 * LocalPhotoManager.createMv. Its homeCallback clears the selected photos, releases the device
 * connection and returns to HomeActivity.
 */
package com.cynonex.duochang.phone.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.connect.DeviceConnectManager;
import com.cynonex.duochang.phone.manager.MvCallbackHolder;
import com.cynonex.duochang.phone.webview.manager.LocalPhotoManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 照片MV描述页
 */
public class PhotomvDescriptionActivity extends Activity implements TextWatcher {

	private EditText blessEdit;

	private TextView countText;

	private MvCallbackHolder.MvCallback homeCallback = new MvCallbackHolder.MvCallback() {
		@Override
		public void onMvCreated() {
			Intent intent = new Intent(PhotomvDescriptionActivity.this,
					HomeActivity.class);
			// With CLEAR_TOP, if HomeActivity is already in the task, the screens above it,
			// including the photo screens, are closed instead of stacking a new home.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Clearing the selection means the next MV starts with no photos.
			LocalPhotoManager.getInstance().setSelectedPhotos(
					new ArrayList<String>());

			DeviceConnectManager.getInstance().release();
			startActivity(intent);
		}
	};

	/**
	 * Wi-Fi is checked first. The support flags string is then parsed as an integer and bit 0x100
	 * is tested: "256" passes, "255" does not. Each failing check shows its own toast and returns
	 * false.
	 */
	private Boolean isMvAvailable() {
		Boolean isMvAvailable = false;
		if (!EvAppState.getInstance().getSession().isWifiConnected()) {
			EvToast.show(this, getResources().getString(R.string.mv_not_wifi_unsupported));
		} else {
			int supportState = Integer.parseInt(EvAppState.getInstance().getSession().getSupportFlags());
			if ((supportState & 0x100) != 0) {
				isMvAvailable = true;
			} else {
				EvToast.show(this, getResources().getString(R.string.Common_User_Page_Supported));
			}

		}
		return isMvAvailable;
	}
	
	private void initViews(Intent intent) {
		countText = (TextView) findViewById(R.id.current_text_num);
		blessEdit = (EditText) findViewById(R.id.mv_description);
		// The watcher is added before the text is prefilled, so the counter already shows the
		// length of the prefilled text.
		blessEdit.addTextChangedListener(this);

		TextView songNameView = (TextView) findViewById(R.id.mv_songName);
		TextView userNameView = (TextView) findViewById(R.id.mv_user_name);
		String songName = intent.getStringExtra("songname");
		songNameView.setText(songName);
		String userName = EvAppState.getInstance().getProfile().getUserName();
		userNameView.setText(userName);
		// The field starts as the user name plus a placeholder, so it is non-empty unless the user
		// clears it.
		blessEdit.setText(userName
				+ getResources().getString(R.string.mv_bless_placeholder));

		ImageView coverImage = (ImageView) findViewById(R.id.mv_select_cover);
		List<String> paths = LocalPhotoManager.getInstance()
				.getSelectedPhotos();
		// The cover is the first path saved by the previous screen's onPause.
		Bitmap bitmap = BitmapFactory.decodeFile(paths.get(0));
		coverImage.setImageBitmap(bitmap);

	}
	
	public void backBtnClick(View v) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_photomv_description);
		initViews(getIntent());
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Shows the full character count of the current text after each change.
		countText.setText("" + s.length());
	}

	/**
	 * An empty blessing is rejected with a toast before the availability checks run.
	 */
	public void startMakeMV(View v) {
		String blessWord = blessEdit.getText().toString();
		if (blessWord.isEmpty()) {
			EvToast.show(this, getResources().getString(R.string.mv_no_blessword_info));
			return;
		}

		if (isMvAvailable()) {
			LocalPhotoManager.getInstance().createMv(this,
					blessWord, homeCallback);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int before,
			int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
