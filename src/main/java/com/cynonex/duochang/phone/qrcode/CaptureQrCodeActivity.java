/*
 * Runs a screen that binds a room from a bind code, which comes either from a QR code decoded off
 * the camera preview or from a code typed into an input row. onResume creates a fresh
 * CameraManager. Once the preview surface exists, initCamera2 opens the camera on a background
 * task and then builds a CaptureHandler that drives preview frames and reports decoded text
 * through decodeCallback. Both the scan path and the check button lead to startBind, which hands a
 * request to the BindController singleton. bindListener then either returns the bind result to the
 * caller and finishes, or restarts scanning or typing. onPause cancels the open task and releases
 * the camera and handler, so every resume starts from a new manager.
 */
package com.cynonex.duochang.phone.qrcode;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cynonex.Common.room.bind.BindCodeValidator;
import com.cynonex.Common.room.bind.BindController;
import com.cynonex.Common.room.bind.RoomBindManager;
import com.cynonex.Common.statistics.ClickEventLogger;
import com.cynonex.Common.utils.AppUiUtils;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.PageStatistics;
import com.cynonex.CommonUI.view.DivideEditText;
import com.cynonex.EvSDK.common.os.AsyncTaskCompat;
import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUtils.ContextHolder;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.guide.hint.DialogHelper;
import com.cynonex.duochang.phone.qrcode.camera.CameraManager;
import com.cynonex.Common.utils.KeyboardUtils;
import com.google.zxing.BarcodeFormat;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Set;

/**
 * Opens the camera to scan a room QR code, or lets the user type the bind
 * code by hand, and then binds the room.
 */
public final class CaptureQrCodeActivity extends Activity implements
		SurfaceHolder.Callback {

	/**
	 * Log tag for this activity. It is also passed to the background open task's error logs.
	 */
	private static final String TAG = CaptureQrCodeActivity.class
			.getSimpleName();

	private CameraManager cameraManager;
	private CaptureHandler captureHandler;
	private ViewfinderView viewfinderView; // 取景layout
	private ImageButton flashButton = null; // 闪光灯
	private View flashLayout = null; // 闪光灯layout
	/**
	 * Set true in surfaceCreated and false in surfaceDestroyed. onResume opens the camera at once
	 * only when this is true; otherwise it waits for the surface callback.
	 */
	private boolean surfaceReady; // surface holder ready，用于camera的initialize
	/**
	 * Holds the inverse of the torch state: true means the torch is off. The flash button passes
	 * it to setTorch, so each tap toggles the torch.
	 */
	private boolean flashOff = false; // 闪光灯开关

	private DivideEditText codeInput = null; // 输入框
	private FrameLayout inputContainer = null; // 输入框容器
	private FrameLayout rootLayout = null; // Root Layout
	private RelativeLayout panelLayout = null; // 扫描的Pane
	private RelativeLayout titleLayout = null; // 标题栏
	private ImageView titleBack = null; // 标题栏，回退
	private LinearLayout shortcutLayout = null; // shortcut Layout
	private ImageView showHintView = null; // 显示提示的画面
	private TextView showHintText = null; // 显示提示的文字
	private ImageView shortcutKeyboard = null; // shortcut , 键盘
	private Button checkButton = null; // 提交sn
	private LinearLayout editLayout = null; // 输入界面
	private View hintLayout = null; // 提示,快捷键区域

	private boolean hintDismissed = false;
	/**
	 * Bind code types passed to both CaptureHandler and BindController. It is read from the
	 * SUPPORT_TYPES extra in onCreate.
	 */
	private int supportTypes = 0;
	/**
	 * The pending background camera open. onPause cancels it if it has not finished.
	 */
	private AsyncTaskCompat cameraTask;

	/**
	 * Read by clearCode when the screen is left. The check button sets it for a valid code, and
	 * each final bind result overwrites it.
	 */
	private boolean codeChanged = false; // 二维码是否解码了新的
	/**
	 * Code taken from the SAVED_BIND_CODE extra. onResume fills it in and binds it again when
	 * RoomBindManager reports a rebind in progress.
	 */
	private String savedBindCode = null;
	private boolean wanBind = false;
	private static final String DIVIDER = " ";

	private LoadingView loadingView = null;
	private static final int CAMERA_PERMISSION_REQUEST = 1122;

	/**
	 * Full-screen hint overlay, built lazily by showHintDialog. While it is visible, the back key
	 * and taps close it instead of leaving the screen.
	 */
	private View dialogView = null; // 二级菜单页面
	/**
	 * True between onPause and onResume, so that a surfaceCreated arriving in that window does not
	 * open the camera.
	 */
	private boolean paused = false;
	/**
	 * Makes the automatic hint dialog in onResume show at most once per activity instance.
	 */
	private boolean firstResume = true; // 第一次初始化

	// 解码后的回调
	private CaptureHandler.DecodeCallback decodeCallback = new CaptureHandler.DecodeCallback() {
		@Override
		public void onDecoded(String code) {
			// The torch is switched back on before the bind starts. The false, false arguments
			// mark this as a scanned code rather than a typed or saved one.
			setTorch(true);
			startBind(code, false, false);
		}
	};

	ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public Handler getCaptureHandler() {
		return captureHandler;
	}

	CameraManager getCameraManager() {
		return cameraManager;
	}

	/**
	 * Asks the viewfinder to redraw, clearing any decoded result shown in it.
	 */
	public void clearViewfinder() {
		viewfinderView.refreshView();
	}

	/**
	 * 重设扫描领域
	 */
	public void resetScanner() {
		// Skipped before onResume or after onPause, when cameraManager is null. The preview stops,
		// but the torch is turned on again.
		if (cameraManager != null) {
			cameraManager.stopPreview();
			cameraManager.turnOnTorch();
			setTorch(true);
		}
		// Replaces the live viewfinder with a default image and hides the flash button. It is used
		// whenever the typed input or an error takes over from scanning.
		viewfinderView.setResultBitmap(BitmapFactory.decodeResource(
				getResources(), R.drawable.image_take_pic_default), true);
		viewfinderView.invalidate();
		flashButton.setVisibility(View.GONE);
	}

	private void exitActivity() {
		// Resets the shared BindController before finishing, so no bind state from this screen
		// carries over. The screen then slides out to the right.
		BindController.getInstance().reset();
		finish();
		this.overridePendingTransition(0, R.anim.slide_right_exit);
	}

	private void requestPreview() {
		// Does nothing until onPostExecute has created the handler, or after onPause has nulled
		// both. Sending request_preview_frame asks CaptureHandler to start delivering frames for
		// decoding.
		if (cameraManager != null && captureHandler != null) {
			cameraManager.startPreview();
			Message message = Message.obtain(captureHandler,
					R.id.request_preview_frame);
			captureHandler.sendMessage(message);
			if (cameraManager.hasFlash()) {
				flashButton.setVisibility(View.VISIBLE);
				positionFlashLayout();
			}
		}

	}

	// 隐藏输入框，如果input = true, 则重启 预览
	private void hideInputThenPreview(boolean input) {
		// With input set to true, the preview restarts straight away, because timer is passed as
		// false.
		hideInput(input, false);
	}

	private void hideInput(boolean input, boolean timer) {
		// The soft keyboard is always hidden. The preview only restarts when input is true, either
		// at once or 1000 ms later when timer is set.
		InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		m.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
		if (input) {
			// timer = true 时延时重启预览
			if (timer) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// 重启预览
						requestPreview();
					}
				}, 1000);
			} else {
				// 重启预览
				requestPreview();
			}
		}
	}

	private void initCamera2(SurfaceHolder surfaceHolder) {
		// A null holder is treated as a programming error and throws. A second call while the
		// camera is already open returns without doing anything.
		if (surfaceHolder == null) {
			throw new IllegalStateException("No SurfaceHolder provided");
		}
		if (cameraManager.isOpen()) {
			Log.w(TAG,
					"initCamera() while already open -- late SurfaceView callback?");
			return;
		}
		final SurfaceHolder holder = surfaceHolder;
		final CameraManager manager = cameraManager;
		// openDriver runs off the main thread. Its outcome comes back as a Boolean, and failures
		// are logged and turned into false rather than rethrown.
		cameraTask = new AsyncTaskCompat<Object, Object, Boolean>() {
			private boolean cancelled = false;

			@Override
			protected Boolean doInBackground(Object... params) {
				try {
					manager.openDriver(holder);
				} catch (IOException ioe) {
					Logger.error(TAG, ioe.toString());
					ioe.printStackTrace();
					return false;
				} catch (RuntimeException e) {
					Logger.error(TAG, "Unexpected error initializing camera");
					e.printStackTrace();
					return false;
				}
				return true;
			}

			@Override
			protected void onCancelled(Boolean result) {
				cancelled = true;
				// An open still running when onPause closed the manager ends after that close, so
				// the camera it opened is released here; onResume opens a new manager.
				manager.close();
				super.onCancelled(result);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				// A cancelled or failed open falls back to the static scanner image.
				if (cancelled || !success) {
					resetScanner();
					return;
				}
				// The handler is created only once per camera session; onResume and onPause reset
				// it to null.
				if (captureHandler == null) {
					CaptureHandler.CaptureConfig config = new CaptureHandler.CaptureConfig();
					config.activity = CaptureQrCodeActivity.this;
					config.formats = EnumSet.of(BarcodeFormat.QR_CODE);
					config.action = getIntent().getAction();
					config.cameraManager = cameraManager;
					config.supportTypes = supportTypes;
					// The WAN flag given to the handler follows whether the hint overlay is
					// showing at the moment the camera opens. It does not come from the
					// bind_wan_type extra.
					if (dialogView != null && dialogView.getVisibility() == View.VISIBLE) {
						config.wanBind = true;
					} else {
						config.wanBind = false;
					}

					config.decodeCallback = decodeCallback;
					captureHandler = new CaptureHandler(config);
				}

				positionHintLayout();

				if (cameraManager.hasFlash()) {
					flashButton.setVisibility(View.VISIBLE);
					positionFlashLayout();
				}
				// If the typed input row is already open, the preview is stopped again right away.
				if (editLayout.getVisibility() == View.VISIBLE) {
					resetScanner();
				}
			}
		};
		// From Android M on, a missing camera permission starts a permission request instead of
		// the task. In that case the task object is built but not executed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(getApplicationContext(),
					Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				// 申请相机权限
				ActivityCompat
						.requestPermissions(CaptureQrCodeActivity.this,
								new String[] { Manifest.permission.CAMERA },
								CAMERA_PERMISSION_REQUEST);
			} else {
				cameraTask.executeParallely();
			}
		} else {
			cameraTask.executeParallely();
		}

	}

	/**
	 * 根据取景框位置摆放闪光灯按钮区域
	 */
	private void positionFlashLayout() {

		if (cameraManager == null) {
			return;
		}

		boolean positioned = false;
		// A Boolean tag of true marks the layout as already placed, so the margin is set only once
		// per view.
		if (flashLayout.getTag() != null
				&& flashLayout.getTag() instanceof Boolean) {
			positioned = (Boolean) flashLayout.getTag();
		}

		Rect frame = cameraManager.getFramingRect();
		if (positioned || frame == null) {
			return;
		}
		// 取景框的top 位置 - 80dp = flashLayout.topMargin
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) flashLayout
				.getLayoutParams();
		// Places the flash row 80 dp above the framing rect. For example, at density 2.0 with
		// frame.top 400, topMargin is 400 - 160 = 240 px.
		params.topMargin = frame.top - (int) (DisplayUtils.getDensity() * 80);

		flashLayout.requestLayout();
		flashLayout.setVisibility(View.VISIBLE);
		flashLayout.setTag(true);
	}

	/**
	 * 没有扫码窗口，点击下方的状态不展示
	 * 
	 */
	private void positionHintLayout() {

		if (cameraManager == null) {
			return;
		}

		boolean positioned = false;
		// Uses the same placed-once tag as positionFlashLayout. This matters because the margin
		// here is added to, not assigned.
		if (hintLayout.getTag() != null
				&& hintLayout.getTag() instanceof Boolean) {
			positioned = (Boolean) hintLayout.getTag();
		}

		Rect frame = cameraManager.getFramingRect();
		if (positioned || frame == null) {
			return;
		}
		// 取景框的bottom + topMargin 位置 = hintLayout.topMargin
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) hintLayout
				.getLayoutParams();

		// Adds the frame's bottom to the margin set in the layout. For example, 24 + 900 gives
		// 924. Without the tag guard, a second call would push the layout down again.
		params.topMargin += frame.bottom;

		hintLayout.requestLayout();
		// The hint row stays INVISIBLE from initViews until a framing rect exists to place it
		// against.
		hintLayout.setVisibility(View.VISIBLE);
		hintLayout.setTag(true);
	}

	private void bindClickListeners() {
		panelLayout.setOnClickListener(clickListener);
		titleLayout.setOnClickListener(clickListener);
		titleBack.setOnClickListener(clickListener);
		flashButton.setOnClickListener(clickListener);
		shortcutKeyboard.setOnClickListener(clickListener);
		showHintView.setOnClickListener(clickListener);
		showHintText.setOnClickListener(clickListener);
	}

	/**
	 * 键盘显示
	 */
	private void showInput() {
		// Typing takes over from scanning. resetScanner stops the preview and shows the default
		// image before the keyboard opens.
		resetScanner();
		InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		m.showSoftInput(codeInput, 0);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// On Enter with an empty input, a toast is shown. The event is then passed on to the
		// normal dispatch whatever the text is.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			String bindCode = codeInput.getText().toString();
			if (bindCode == null || bindCode.isEmpty()) {
				EvToast.show(getApplicationContext(), "包厢绑定码不能为空");
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * 加载过程隐藏
	 */
	public void hideLoading() {
		// Both helpers return silently if loadingView is null, which is the case before initViews
		// has run.
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
			loadingView.hide();
		}
	}

	/**
	 * 显示loading indicator
	 * 
	 * @param msg
	 */
	public void showLoading(String msg) {
		if (loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
			loadingView.show(msg);
		}
	}

	public void showLoadingProgress(String msg, float progress) {
		if (loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
			loadingView.showWithProgress(msg, progress);
		}
	}

	/**
	 * 二级菜单页面
	 */
	private void initDialogView() {
		// The overlay is added over the whole root layout and starts hidden.
		dialogView = View.inflate(this, R.layout.qrcode_dialog_layout, null);
		rootLayout.addView(dialogView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		dialogView.setVisibility(View.GONE);

		dialogView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap anywhere on the overlay closes it. Scanning resumes unless the input row
				// is open, and any exception from the restart falls back to the static scanner
				// image.
				dialogView.setVisibility(View.GONE);
				if (editLayout.getVisibility() != View.VISIBLE) {
					try {
						requestPreview();
					} catch (Exception e) {
						resetScanner();
					}

				}
			}
		});
	}

	/**
	 * 点击按钮
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		// The keyboard, flash and hint taps are ignored while RoomBindManager reports a bind in
		// progress. Back and tapping the panel are not guarded.
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.shortcut_keyboard:
				if (isBinding()) {
					Logger.debug(TAG, "is binding, do not exit");
					return;
				}
				shortcutLayout.setVisibility(View.GONE);
				editLayout.setVisibility(View.VISIBLE);
				codeInput.requestFocus();
				showInput();
				break;
			case R.id.title_back:
				// Back from the title bar clears the stored binding when needed, reports
				// RESULT_CANCELED and then finishes.
				clearCode();
				setResult(RESULT_CANCELED);
				exitActivity();
				break;
			case R.id.qrcode_panel:
				// Tapping the scan panel hides the keyboard, restarts the preview, and swaps the
				// input row back to the shortcut row.
				hideInputThenPreview(true);
				editLayout.setVisibility(View.GONE);
				shortcutLayout.setVisibility(View.VISIBLE);

				break;
			case R.id.flash_light:
				if (isBinding()) {
					Logger.debug(TAG, "is binding, do not exit");
					return;
				}
				setTorch(flashOff);
				break;
			case R.id.show_hint_textview:
			case R.id.show_hint_view:
				if (isBinding()) {
					Logger.debug(TAG, "is binding, do not exit");
					return;
				}
				// Only works after the camera has opened and a handler exists.
				if (captureHandler != null) {
					resetScanner();
					showHintDialog();
				}
				break;
			default:
				break;
			}
		}
	};

	private void showHintDialog() {
		// DialogHelper is told to show its dialog first. The overlay view is then created on first
		// use and made visible.
		DialogHelper.show(this, false);
		if (dialogView == null) {
			initDialogView();
		}
		dialogView.setVisibility(View.VISIBLE);
	}

	/**
	 * 初始化输入框
	 */
	private void initInputView() {
		// The input splits the code with spaces as the divider token.
		codeInput = new DivideEditText(this);
		codeInput.setDivideToken(' ');
		codeInput.setHint(R.string.qrcode_input_label);
		codeInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Caps the text at the length allowed for the format BindCodeValidator reports.
				// For example, typing a 15th digit of a 14-digit numeric code calls delete(14,
				// 15). That edit runs this watcher again, and the second pass finds the length
				// within the limit.
				String bindCode = editable == null ? null : editable.toString();
				if (bindCode != null && bindCode.length() > 0) {
					int length = bindCode.length();
					int formatType = BindCodeValidator.getFormatType(bindCode);
					if (formatType == TYPE_12_ALPHABETA) {
						if (length > 12) {
							editable.delete(12, length);
						}
					} else if (formatType == TYPE_14_NUMERIC) {
						if (length > 14) {
							editable.delete(14, length);
						}
					} else if (formatType == TYPE_20_ALPHABETA) {
						if (length > 20) {
							editable.delete(20, length);
						}
					} else if (formatType == TYPE_22_NUMBERIC) {
						if (length > 22) {
							editable.delete(22, length);
						}
					} else {
						Logger.debug(TAG,
								getResources().getString(
										R.string.em_bindcode_format_not_supported)
										+ "," + editable);
						EvToast.show(
								CaptureQrCodeActivity.this,
								getResources().getString(
										R.string.em_bindcode_format_not_supported));
						// For a format outside the four handled types, a toast is shown and only
						// the first character is kept.
						editable.delete(1, length);
					}
				}

				// The check button appears only once the text is at least 12 characters long, the
				// shortest length among the four handled types.
				if (editable.length() >= 12) {
					checkButton.setVisibility(View.VISIBLE);
				} else {
					checkButton.setVisibility(View.GONE);
				}

			}
		});
		inputContainer = new FrameLayout(this);
		FrameLayout.LayoutParams inputContainerParam = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		inputContainerParam.gravity = Gravity.CENTER_VERTICAL;
		inputContainer.addView(codeInput, inputContainerParam);
		LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		param1.gravity = Gravity.CENTER_VERTICAL;

		editLayout.addView(inputContainer, param1);

		LinearLayout.LayoutParams containerParams = (LinearLayout.LayoutParams) inputContainer
				.getLayoutParams();
		// Adds a 2 dp top margin to the input container. This uses the LayoutParams that addView
		// attached in the line above.
		containerParams.topMargin = (int) (DisplayUtils.getDensity() * 2);

		checkButton = new Button(this);
		checkButton.setVisibility(View.GONE);
		checkButton.setBackgroundResource(R.drawable.btn_orange);
		checkButton.setText(R.string.check);
		checkButton.setTextColor(0xffffffff);
		checkButton.setEnabled(true);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.CENTER_VERTICAL;
		editLayout.addView(checkButton, param);
		checkButton.setOnClickListener(checkClickListener);
		// The input row starts hidden, and the shortcut keyboard button is what reveals it.
		editLayout.setVisibility(View.GONE);
	}

	private View.OnClickListener checkClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The click is logged before the binding check, so taps made while a bind is running
			// are counted too.
			trackEvent("手动输入");
			KeyboardUtils.hideKeyboard(CaptureQrCodeActivity.this);
			if (isBinding()) {
				Logger.debug(TAG, "binding already...");
				return;
			}

			// The keyboard is hidden and the preview restarts before the bind starts.
			hideInputThenPreview(false);

			String bindCode = codeInput.getText().toString();
			// Marks the code as new only if it passes validation. The bind is attempted whatever
			// the result.
			if (BindCodeValidator.isValid(bindCode)) {
				codeChanged = true;
			}

			startBind(bindCode, true, false);
		}

	};

	/**
	 * Guards startBind against overlapping requests. A final result of type 1 clears it, whether
	 * the bind succeeded or failed.
	 */
	boolean bindInProgress = false;

	/**
	 * A second call while a bind is running returns without starting anything. Otherwise the
	 * loading view is shown and a request is built with the screen's supportTypes and wanBind.
	 */
	private void startBind(String bindCode, boolean isManual, boolean saveCode) {
		if (bindInProgress) {
			return;
		}
		bindInProgress = true;
		showLoading(getResources().getString(
				R.string.room_bind_dialog_message));
		BindController.BindRequest request = new BindController.BindRequest();
		request.code = bindCode;
		request.manual = isManual;
		request.supportTypes = supportTypes;
		request.saved = saveCode;
		request.listener = bindListener;
		request.wanBind = wanBind;
		BindController.getInstance().bind(this, request);
	}

	private BindController.BindListener bindListener = new BindController.BindListener() {

		@Override
		public void onBindResult(BindController.BindResult bindResult) {
			// Type 2 reports progress, type 1 a final outcome, and type 3 shows the result title
			// and leaves the screen. Other values are ignored.
			int type = bindResult.resultType;
			if (type == 2) {
				showLoadingProgress(getResources().getString(
						R.string.loading_db_file), bindResult.progress);
			} else if (type == 1) {
				hideLoading();
				codeChanged = bindResult.codeChanged;
				boolean bindSuccess = bindResult.bound;
				boolean isManual = bindResult.manual;
				if (bindSuccess) {
					Intent bcast = new Intent();
					// On success, the caller gets RESULT_OK with the bound flag, the QR type,
					// BINDTYPE set to 1 for manual or 0 for scanned, and every entry from the
					// result's extras.
					bcast.putExtra("ROOM_IS_BINDED", bindResult.roomBinded);
					bcast.putExtra("QRCODETYPE", bindResult.qrCodeType);
					bcast.putExtra("BINDTYPE", bindResult.manual ? 1 : 0);
					if (bindResult.extras.size() > 0) {
						Set<String> keys = bindResult.extras.keySet();
						for (String key : keys) {
							bcast.putExtra(key, bindResult.extras.get(key));
						}
					}
		
					Logger.verbose("照片MV", "intent:" + bindResult.qrCodeType);
					setResult(Activity.RESULT_OK, bcast);
					bindInProgress = false;
					exitActivity();
				} else {
					// 重启预览
					if (isManual) {
						showInput();
					} else {
						hideInputThenPreview(true);
					}
					bindInProgress = false;
				}
			} else if (type == 3) {
				hideLoading();
				EvToast.show(CaptureQrCodeActivity.this, bindResult.title);
				exitActivity();
			}
		}
	};

	private void initViews() {
		rootLayout = (FrameLayout) getLayoutInflater().inflate(
				R.layout.qrcode_capture_qrcode, null);
		// The loading overlay sits 40 dp below the top of the root, above every other child
		// inflated so far.
		loadingView = new LoadingView(this);
		rootLayout.addView(loadingView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) loadingView
				.getLayoutParams();
		params.topMargin = (int) (DisplayUtils.getDensity() * 40);

		setContentView(rootLayout);
		panelLayout = (RelativeLayout) findViewById(R.id.qrcode_panel);
		titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
		titleBack = (ImageView) findViewById(R.id.title_back);
		flashLayout = findViewById(R.id.flash_light_layout);
		flashButton = (ImageButton) findViewById(R.id.flash_light);
		flashButton.setVisibility(View.GONE);
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);

		shortcutLayout = (LinearLayout) findViewById(R.id.shortcut_layout);
		shortcutKeyboard = (ImageView) findViewById(R.id.shortcut_keyboard);
		showHintView = (ImageView) findViewById(R.id.show_hint_view);
		showHintText = (TextView) findViewById(R.id.show_hint_textview);
		editLayout = (LinearLayout) findViewById(R.id.edit_layout);
		initInputView();

		hintLayout = findViewById(R.id.hint_layout);
		// Hidden until positionHintLayout places it below the framing rect.
		hintLayout.setVisibility(View.INVISIBLE);
	}

	private boolean isBinding() {
		RoomBindManager rm = RoomBindManager.getInstance();
		if (rm.isBinding()) {
			Logger.debug(TAG, "EvRoomBindManager isbinding...");
			return true;
		}
		return false;
	}

	private void clearCode() {
		// The stored binding is kept only when no new code was entered and the session already has
		// a bound room. In every other case it is cleared.
		if (!codeChanged && EvAppState.getInstance().getSession().isRoomBound()) {
			Logger.debug(TAG, "no need to clear code ...");
		} else {
			Logger.debug(TAG, "clear code ...:isCodeChanged:" + codeChanged
					+ ",bindState:" + EvAppState.getInstance().getSession().isRoomBound());
			EvAppState.getInstance().getSession()
					.clearRoomBinding();
		}
	}

	private void setTorch(boolean opened) {
		if (cameraManager == null) {
			return;
		}
		// The flashOff flag, the camera torch and the button icon are updated together, so the
		// next flash tap reverses them.
		if (!opened) {
			flashOff = true;
			cameraManager.turnOffTorch();
			flashButton.setImageResource(R.drawable.flash_light_off);
		} else {
			flashOff = false;
			cameraManager.turnOnTorch();
			flashButton.setImageResource(R.drawable.flash_light_on);
		}
	}

	/**
	 * Compared against the value returned by BindCodeValidator.getFormatType. The number in each
	 * name is the character limit enforced in afterTextChanged.
	 */
	private static final int TYPE_12_ALPHABETA = 0;
	private static final int TYPE_14_NUMERIC = 1;
	private static final int TYPE_20_ALPHABETA = 2;
	private static final int TYPE_22_NUMBERIC = 3;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		AppUiUtils.init(this);
		ContextHolder.init(getApplicationContext());
		// Defaults to 511 when the caller passes no SUPPORT_TYPES.
		supportTypes = getIntent().getIntExtra("SUPPORT_TYPES", 511);
		Logger.debug(TAG, "type=" + supportTypes);
		wanBind = getIntent().getBooleanExtra("bind_wan_type", false);
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Resizing instead of panning keeps the input row visible above the soft keyboard.
		// onDestroy switches the window back to pan.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		initViews();
		bindClickListeners();
		surfaceReady = false;
		savedBindCode = getIntent().getStringExtra(
				"SAVED_BIND_CODE");
	}

	@Override
	protected void onDestroy() {
		if (viewfinderView != null) {
			// Clears the result bitmap held by the viewfinder when the screen goes away.
			viewfinderView.setResultBitmap(null, true);
		}
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		super.onDestroy();
	}

	private boolean backKeyPressed = false;

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		if (keycode == KeyEvent.KEYCODE_BACK) {
			// Back first closes the hint overlay if it is showing, resuming the preview unless the
			// input row is open. That press is consumed.
			if (dialogView != null && dialogView.isShown()) {
				dialogView.setVisibility(View.GONE);
				if (editLayout.getVisibility() != View.VISIBLE) {
					requestPreview();
				}
				return true;
			} else {
				// Records that this back press started on this screen, so onKeyUp clears the
				// binding only for a full back press.
				backKeyPressed = true;
			}
		} else {
			backKeyPressed = false;
		}

		return super.onKeyDown(keycode, event);
	}

	@Override
	public boolean onKeyUp(int keycode, KeyEvent event) {
		// Any other key pressed in between resets backKeyPressed, so that key-up does not clear
		// the code.
		if (keycode == KeyEvent.KEYCODE_BACK && backKeyPressed) {
			clearCode();
		}
		backKeyPressed = false;
		return super.onKeyUp(keycode, event);
	}

	@Override
	protected void onPause() {
		// Cancelling an open that is still running leads its onCancelled to close the camera it
		// opens.
		if (cameraTask != null
				&& cameraTask.getStatus() != AsyncTaskCompat.Status.FINISHED) {
			cameraTask.cancel(true);
		}
		if (captureHandler != null) {
			captureHandler.quit();
			captureHandler = null;
		}
		// The manager is dropped here and rebuilt in onResume. Any code that reaches it between
		// those calls must handle null.
		cameraManager.close();
		cameraManager = null;
		// If the surface was never created, the callback added in onResume is removed, so the next
		// resume can add it again.
		if (!surfaceReady) {
			SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			surfaceHolder.removeCallback(this);
		}
		ClickEventLogger.onPageEnd("二维码扫描");
		PageStatistics.onPagePause(this);
		paused = true;
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (CAMERA_PERMISSION_REQUEST == requestCode) {
			// An empty grant list counts as denied, as it does when the request is interrupted.
			if (grantResults.length <= 0
					|| grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				EvToast.show(this, getResources().getString(R.string.need_camera_permission));
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.info(TAG, "onresume CaptureQrCodeActivity taskid=" + getTaskId());

		paused = false;
		ClickEventLogger.onPageStart("二维码扫描");
		PageStatistics.onPageResume(this);

		boolean isCameraExist = getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA);
		// A device with no camera gets the static scanner image. The manager is still created
		// afterwards.
		if (!isCameraExist) {
			Logger.error(TAG, "camera is not exist");
			resetScanner();
		}
		cameraManager = new CameraManager(this);
		viewfinderView.setCameraManager(cameraManager);
		captureHandler = null;

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);

		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		// If the surface survived the pause, the camera opens now. Otherwise surfaceCreated opens
		// it later.
		if (surfaceReady) {
			initCamera2(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			if (editLayout.getVisibility() == View.VISIBLE) {
				resetScanner();
			}
		}
		// Every resume starts with the torch on and flashOff reset to match.
		flashOff = false;
		cameraManager.turnOnTorch();
		flashButton.setImageResource(R.drawable.flash_light_on);

		if (codeInput.getText().length() > 0) {
			checkButton.setVisibility(View.VISIBLE);
		} else {
			checkButton.setVisibility(View.GONE);
		}

		RoomBindManager rm = RoomBindManager.getInstance();
		// A rebind already running shows the saved code and starts a bind with saveCode set.
		// Otherwise the hint dialog may show, but only on the first resume and when DialogHelper
		// allows it.
		if (rm.isBinding()
				&& RoomBindManager.getInstance().isRebinding()) {
			Logger.debug(TAG, "EvRoomBindManager isbinding...:" + savedBindCode);
			codeInput.setText(savedBindCode);
			startBind(savedBindCode, false, true);
		} else {
			if (firstResume && DialogHelper.canShow(CaptureQrCodeActivity.this, true)) {
				firstResume = false;
				showHintDialog();
			}
		}
		Logger.info(TAG, "onresume end");
	}

	@Override
	protected void onStop() {
		PageStatistics.onPageStop(this);
		super.onStop();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Logger.trace(TAG, "surfaceCreated start");
		// Surface callbacks that arrive while paused are ignored. Only the first creation after a
		// destroy opens the camera.
		if (!paused) {
			if (holder == null) {
				Logger.trace(TAG,
						"*** WARNING *** surfaceCreated() gave us a null surface!");
			}
			if (!surfaceReady) {
				surfaceReady = true;
				initCamera2(holder);
			}
		}
		Logger.trace(TAG, "surfaceCreated end");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing the flag makes the next onResume wait for a new surface before opening the
		// camera.
		surfaceReady = false;

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	private void trackEvent(String target) {
		// The click label gets a qrcode_event prefix and is also written to the info log.
		ClickEventLogger.logClick(CaptureQrCodeActivity.this, "qrcode_event "
				+ target);
		Logger.info("qrcode_event", target);
	}
}
