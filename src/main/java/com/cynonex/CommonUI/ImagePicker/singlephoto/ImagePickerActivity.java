/*
 * Runs a one-shot image pick and returns the image to the activity that launched it. onCreate
 * copies crop, filter, save and minimum-size options from the launching intent into the shared
 * ImagePickerManager, then reads the pick mode. On API 23 and later it first asks for the camera
 * or storage permission and only starts picking once that is granted. Results from activities the
 * manager starts come back through onActivityResult, which hands them to the manager. The manager
 * then answers through pickCallback or cancelListener, and each of these sets this activity's
 * result and finishes it.
 */
package com.cynonex.CommonUI.ImagePicker.singlephoto;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cynonex.Common.utils.PageStatistics;
import com.cynonex.Common.utils.PathUtils;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IOnEventListener;
import com.cynonex.EvUtils.Logger;

import java.io.ByteArrayOutputStream;

public class ImagePickerActivity extends Activity {
	public static final String EXTRA_NEED_CLIP = "needClip";// 是否需要裁剪
	public static final String EXTRA_NEED_FILTER = "needFilter";// 是否需要滤镜
	public static final String EXTRA_NEED_CLIP_SAVE = "needClipSave";// 裁剪后是否需要保存
	public static final String EXTRA_CLIP_SAVE_FILE = "ClipSaveFile";// 裁剪后保存的路径
	public static final String EXTRA_CLIP_MINI_WIDTH = "clipMiniWidth"; // 裁剪最小宽度
	public static final String EXTRA_CLIP_MINI_HEIGHT = "clipMiniHeight"; // 裁剪最小高度

	/**
	 * Input key for the pick mode (0, 1 or 2). It differs from EXTRA_SELECT_TYPE, which is only
	 * written into result intents.
	 */
	public static final String EXTRA_TYPE_SELECTION = "typeSelection";

	/**
	 * Holds the picked bitmap as JPEG bytes at quality 100, whatever format the source had.
	 */
	public static final String EXTRA_RESULT_OR_NULL = "resultOrNull"; // 返回结果，如果存在则处理

	public static final String EXTRA_RESULT_FILE_PATH = "resultFilePath"; // 返回文件路径

	public static final String EXTRA_NEED_RETURN_PATH = "needReturnPath"; // 是否需要返回文件路径

	public static final String EXTRA_SELECT_TYPE = "selecttype"; // 选取图片来源

	/**
	 * Written as true only when the runtime permission is refused.
	 */
	public static final String EXTRA_NO_PERMISSION = "noPermission";

	private static final String TAG = ImagePickerActivity.class
			.getSimpleName();

	// 权限请求码
	private static final int REQUEST_PERMISSION_CODE = 12;
	/**
	 * Starts as TYPE_CAMERA_CROP and is overwritten in onCreate before any permission check or
	 * pick. A value outside 0 to 2 makes pickImage start nothing, and the activity then stays
	 * open.
	 */
	private int selectType = 0;

	/** 默认选择方式 **/
	public static final int TYPE_CAMERA_CROP = 0;

	/** 直接照相 **/
	public static final int TYPE_CAMERA = 1;

	/** 选取相册 **/
	public static final int TYPE_ALBUM = 2;

	/**
	 * A bitmap takes precedence over a file path. With a bitmap, a compression exception turns the
	 * result into RESULT_CANCELED. With no bitmap and an empty or null path, the result is also
	 * cancelled. Every branch records selectType and then finishes.
	 */
	private ImagePickerManager.PickCallback pickCallback =
			new ImagePickerManager.PickCallback() {
		@Override
		public void onPickResult(Bitmap result, String filePath, int selectType) {
			Intent intent = new Intent();
			Logger.debug("wdjtest", "onPickImageResult");
			if (result != null) {
				try {
					Logger.debug("wdjtest", "onPickImageResult try");
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					result.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					intent.putExtra(EXTRA_RESULT_OR_NULL, baos.toByteArray());
					intent.putExtra(EXTRA_SELECT_TYPE, selectType);
					setResult(Activity.RESULT_OK, intent);
				} catch (Exception e) {
					Logger.debug("wdjtest", "onPickImageResult catch");
					intent.putExtra(EXTRA_SELECT_TYPE, selectType);
					setResult(Activity.RESULT_CANCELED, intent);
				}
			} else if (!TextUtils.isEmpty(filePath)) {
				Logger.debug("wdjtest", "onPickImageResult catch111");
				intent.putExtra(EXTRA_RESULT_FILE_PATH, filePath);
				intent.putExtra(EXTRA_SELECT_TYPE, selectType);
				setResult(Activity.RESULT_OK, intent);
			} else {
				Logger.debug("wdjtest", "onPickImageResult catch11222");
				intent.putExtra(EXTRA_SELECT_TYPE, selectType);
				setResult(Activity.RESULT_CANCELED, intent);
			}
			ImagePickerActivity.this.finish();
		}
	};
	

	/**
	 * This cancelled result carries no extras, unlike the permission-refused and empty-pick
	 * results, which include the select type.
	 */
	private IOnEventListener cancelListener = new IOnEventListener() {
		@Override
		public void onEvent(Object param) {
			Logger.info(TAG, "hide");
			Intent intent = new Intent();
			setResult(Activity.RESULT_CANCELED, intent);
			finish();
		}
	};
	

	
	
	/**
	 * Camera modes need CAMERA and album mode needs READ_EXTERNAL_STORAGE. When the permission is
	 * not yet granted, picking is deferred to onRequestPermissionsResult.
	 */
	private void checkPermissionAndPick() {
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			
			String permission = android.Manifest.permission.CAMERA;
			if (selectType == TYPE_ALBUM) {
				permission = android.Manifest.permission.READ_EXTERNAL_STORAGE;
			}
			
			if (ContextCompat.checkSelfPermission(getApplicationContext(),
					permission) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[] { permission },
						REQUEST_PERMISSION_CODE);
			} else {
				pickImage();
			}
		} else {
			pickImage();
		}
	}

	private void pickImage() {
		switch (selectType) {
		case TYPE_CAMERA_CROP:
			ImagePickerManager.getInstance().showPicker(this, pickCallback, cancelListener);
			break;
		case TYPE_CAMERA:
			ImagePickerManager.getInstance().takePhoto(this, pickCallback);
			break;
		case TYPE_ALBUM:
			ImagePickerManager.getInstance().pickFromAlbum(this, pickCallback);
			break;
		default:
			break;
		}
	}



	
	//===========回调=============
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Every result is forwarded whatever its request code, so the manager must tell apart the
		// requests it issued.
		ImagePickerManager.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.info(TAG, "onCreate");
		Intent intent = this.getIntent();
		// The options must be set before checkPermissionAndPick runs. Defaults are clip on, filter
		// on, no save after clipping, no returned path, and PathUtils.getClipSavePath() when no
		// save file is given.
		ImagePickerManager.getInstance().setOptions(
				intent.getBooleanExtra(EXTRA_NEED_CLIP, true),
				intent.getBooleanExtra(EXTRA_NEED_FILTER, true),
				intent.getBooleanExtra(EXTRA_NEED_CLIP_SAVE, false), 
				intent.hasExtra(EXTRA_CLIP_SAVE_FILE) ? intent.getStringExtra(EXTRA_CLIP_SAVE_FILE) : PathUtils.getClipSavePath(),
				intent.getBooleanExtra(EXTRA_NEED_RETURN_PATH, false) );
		
		// Without extras the minimum crop size is 180 by 180.
		ImagePickerManager.getInstance().setClipMinSize(intent.getIntExtra(EXTRA_CLIP_MINI_WIDTH, 180),
				intent.getIntExtra(EXTRA_CLIP_MINI_HEIGHT, 180));
		
		
		selectType = intent.getIntExtra(EXTRA_TYPE_SELECTION, TYPE_CAMERA_CROP);
		
		checkPermissionAndPick();
	}
	
	@Override
	protected void onPause() {
		PageStatistics.onPagePause(this);
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_PERMISSION_CODE) {
			// Only one permission is requested, so only the first grant result is checked. An
			// empty array, as from an interrupted request, counts as a refusal.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				pickImage();

			} else {
				// 没有授权
				Logger.error("照片MV", "权限申请失败");
				Intent intent = new Intent();
				intent.putExtra(EXTRA_SELECT_TYPE, selectType);
				intent.putExtra(EXTRA_NO_PERMISSION, true);
				setResult(Activity.RESULT_CANCELED, intent);
				finish();
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		PageStatistics.onPageResume(this);
	}
	
	@Override
	protected void onStop() {
		PageStatistics.onPageStop(this);
		super.onStop();
	}
}
