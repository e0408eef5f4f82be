/*
 * Runs the QR scan screen: a camera preview decodes QR codes, and a typed room bind code can be
 * sent instead; either one goes to BindController, and the result comes back through bindCallback.
 * onResume builds a new CameraManager and waits for the preview surface. initCamera2 then opens
 * the camera in an async task and creates the CaptureHandler, whose ResultCallback passes decoded
 * text to startBind. onPause reverses these steps: it cancels an unfinished open, quits the
 * handler, closes the driver and sets cameraManager and captureHandler to null. Methods that can
 * run in that gap check both fields for null. bindInProgress lets only one bind run at a time, and
 * a successful bind ends the page with RESULT_OK and an intent carrying the bind details.
 */
package com.cynonex.MobileKTV.qrcode;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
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

import com.cynonex.CommonUI.view.DividedEditText;
import com.cynonex.Common.analytics.AnalyticsHelper;
import com.cynonex.Common.room.bind.BindCodeValidator;
import com.cynonex.Common.room.bind.RoomBindManager;
import com.cynonex.Common.utils.ActivityHelper;
import com.cynonex.Common.utils.ActivityStateHelper;
import com.cynonex.Common.utils.AppRuntime;
import com.cynonex.EvSDK.common.os.AsyncTaskCompat;
import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.widget.ToastUtil;
import com.cynonex.EvUtils.EvUtilsInitializer;
import com.cynonex.EvUtils.Logger;
import com.cynonex.MobileKTV.Company.hint.CompanyDialogHelper;
import com.cynonex.MobileKTV.util.KeyboardHelper;
import com.cynonex.MobileKTV.qrcode.camera.CameraManager;
import com.cynonex.MobileKTV.webview.WebViewManager;
import com.cynonex.duochang.report.page.PageTracker;
import com.cynonex.duochang.phone.R;
import com.google.zxing.BarcodeFormat;

import java.io.IOException;
import java.util.EnumSet;

/**
 * This activity opens the camera and draws a viewfinder to help the user place the barcode correctly.
 */
public final class CaptureQrCodeActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * Request code passed to requestPermissions in initCamera2 and matched in
     * onRequestPermissionsResult; both sides must use this same constant.
     */
    private static final int cameraPermissionRequestCode = 0x462;
    private static final String logTag = CaptureQrCodeActivity.class.getSimpleName();

    private static final String separator = " ";

    /**
     * Draws the scan frame; it gets the CameraManager in onResume and shows the default
     * placeholder bitmap whenever resetPreview stops the camera.
     */
    private ViewfinderView viewfinderView;
    /**
     * Built in code by initInputView, so it exists only after initViews has run in onCreate; its
     * text watcher trims input to the length allowed for its code type.
     */
    private DividedEditText inputView;
    /**
     * Shown by the text watcher from 12 characters and by onResume whenever the field is not
     * empty; hidden otherwise.
     */
    private Button checkButton;

    /** 如果没有修改 页面上默认的二维码Code，为false */
    private boolean codeChanged = false;
    /** 如果已经开启了预览，为true */
    private boolean hasSurface;
    /** 解码两个处理话的子线程 */
    private CaptureHandler captureHandler = null;
    /**
     * Replaced with a new instance on each onResume and set to null in onPause, so resetPreview,
     * setFlashLight, requestPreview and the positioning methods check it for null first.
     */
    private CameraManager cameraManager;
    private ImageButton flashLightButton = null;
    private View flashLightLayout = null;
    /**
     * True while the flash is lit, because setFlashLight(false) turns the light on and sets it.
     * The flash button passes this value, which makes it a toggle: false turns the light on, and
     * the next click passes true and turns it off.
     */
    private boolean flashLightOff = false;
    private FrameLayout inputContainer = null;
    private FrameLayout rootLayout = null;
    private RelativeLayout qrcodePanel = null;
    private RelativeLayout titleLayout = null;
    private ImageView titleBack = null;
    private LinearLayout shortcutLayout = null;
    private ImageView showHintView = null;
    private TextView showHintTextView = null;
    private ImageView shortcutKeyboard = null;
    private LinearLayout editLayout = null;

    private boolean bindPending = false;
    /**
     * Read from the SUPPORT_TYPES extra in onCreate (511 when absent) and passed unchanged into
     * the CaptureConfig and into every BindRequest.
     */
    private int supportTypes = 0;

    /**
     * Code from the SAVED_BIND_CODE extra; onResume puts it back in the input and binds it again
     * when a bind is running and a pending bind exists.
     */
    private String savedBindCode = null;

    /**
     * From the bind_wan_type extra; copied into the wanType of every BindRequest.
     */
    private boolean bindWanType = false;
    /**
     * The latest camera-open task; onPause cancels it if it has not finished, so a late open does
     * not set up a handler on a camera the pause already closed.
     */
    private AsyncTaskCompat initCameraTask;
    /**
     * Full-screen overlay added on top of the inflated layout in initViews; showHint,
     * showHintScaled and hideHint use it to show bind progress.
     */
    private HintOverlayView hintOverlay = null;
    /**
     * Hint below the scan frame; its tag becomes true once positionHintView has moved it.
     */
    private View hintLayout;
    /**
     * Built on first use by initDialog. Its visibility is copied into CaptureConfig.dialogShowing,
     * and while it is shown, Back closes it first.
     */
    private View dialogView = null;
    /**
     * Set in onPause and cleared in onResume; surfaceCreated ignores a surface that appears while
     * paused, so the camera is opened only from a resumed activity.
     */
    private boolean paused = false;
    /**
     * Lets onResume show the hint dialog at most once for each instance of this activity.
     */
    private boolean firstResume = true;

    /**
     * 获取结果，进行绑定
     */
    private CaptureHandler.ResultCallback resultCallback = new CaptureHandler.ResultCallback() {

        // Receives decoded QR text. The flash is switched off first (passing true turns it off),
        // and the text is bound as a scanned code, not as typed input.
        @Override
        public void onResult(String text) {
            setFlashLight(true);
            startBind(text, false, false);
        }
    };

    /**
     * Set only by a Back key-down that was not used to close the dialog, so onKeyUp clears the
     * bind code only for a full Back press handled by this activity.
     */
    private boolean backKeyDown = false;
    /**
     * 按钮点击 事件
     */
    private OnClickListener viewClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // titleLayout also uses this listener, but its id has no case here, so its clicks fall
            // through to default and do nothing.
            switch (v.getId()) {
                case R.id.title_back:
                    // Back in the title bar clears the stored bind code unless it is unchanged and
                    // the room is bound, then returns RESULT_CANCELED.
                    clearBindCode();
                    setResult(RESULT_CANCELED);
                    closePage();
                    break;
                case R.id.flash_light:
                    // While RoomBindManager reports a bind in progress, clicks on flash, hint and
                    // keyboard are ignored, so the preview and overlays stay as they are during
                    // the bind.
                    if (isBinding()) {
                        Logger.debug(logTag, "is binding, do not exit");
                        return;
                    }
                    // Toggle trace: when the light is off the field is false, so this call lights
                    // the flash; on the next click the field is true and the flash turns off.
                    setFlashLight(flashLightOff);
                    break;
                case R.id.qrcode_panel:
                    // Tapping the scan area hides the keyboard, restarts preview frames at once
                    // and swaps the input row back to the shortcut row.
                    restartPreview(true);
                    editLayout.setVisibility(View.GONE);
                    shortcutLayout.setVisibility(View.VISIBLE);
                    break;
                case R.id.show_hint_view:
                case R.id.show_hint_textview:
                    if (isBinding()) {
                        Logger.debug(logTag, "is binding, do not exit");
                        return;
                    }
                    // With no handler the hint is not shown; requestPreview, which the dialog
                    // calls when it closes, would also return early without one.
                    if (captureHandler == null) {
                        return;
                    }
                    // Preview stops and the placeholder is shown while the dialog covers the
                    // scanner.
                    resetPreview();
                    showHintDialog();
                    break;
                case R.id.shortcut_keyboard:
                    if (isBinding()) {
                        Logger.debug(logTag, "is binding, do not exit");
                        return;
                    }
                    // showKeyboard calls resetPreview, so switching to manual input also stops the
                    // camera, and scanning and typing are not active together.
                    shortcutLayout.setVisibility(View.GONE);
                    editLayout.setVisibility(View.VISIBLE);
                    inputView.requestFocus();
                    showKeyboard();
                    break;
                default:
                    break;
            }
        }
    };

    /** [缩短包厢码-输入框-检查按钮] 组中的检查按钮 */
    private OnClickListener checkClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            logEvent("手动输入");
            // 关闭软键盘
            KeyboardHelper.hideKeyboard(CaptureQrCodeActivity.this, inputView);
            // The keyboard is hidden before the busy check, so it closes even when the click is
            // ignored.
            if (isBinding()) {
                Logger.debug(logTag, "binding already...");
                return;
            }
            // Passing false only hides the keyboard; the preview is not restarted while the typed
            // code is bound.
            restartPreview(false);
            String text = inputView.getText().toString();
            // codeChanged is set only when the text passes BindCodeValidator; text that fails the
            // check is still passed to startBind.
            if (BindCodeValidator.isValid(text)) {
                codeChanged = true;
            }

            startBind(text, true, false);

        }
    };
    /**
     * Set by startBind and cleared when a type 1 result arrives; while it is true, any further
     * scanned or typed code is dropped.
     */
    boolean bindInProgress = false;

    /**
     * 绑定过程的回调函数
     * 
     * 显示升级数据库的进度
     * 
     * 绑定成功，返回到上一界面
     */
    private BindController.BindListener bindCallback = new BindController.BindListener() {

        // Acts on result.type. Type 2 reports database-upgrade progress and leaves the bind
        // running, type 1 is the final outcome, type 3 opens a web page and closes the scanner,
        // and other values do nothing.
        @Override
        public void onBindResult(BindController.BindResult result) {
            if (result.type == 2) {
                // 数据库将升级， 提示正在升级数据库，并且渐变进度条
                showHintScaled(getResources().getString(R.string.loading_db_file), result.progress);
                return;
            }

            if (result.type == 1) {

                hideHint();
                // Takes the controller's value, so a later Back or title-bar click decides
                // correctly whether the bind code must be cleared.
                codeChanged = result.codeChanged;
                boolean isBind = result.success;
                boolean isWanBind = result.wanBind;

                if (isBind) {
                    Intent intent = new Intent();
                    intent.putExtra("ROOM_IS_BINDED", result.roomBinded); // 是否已经绑定过了
                    intent.putExtra("QRCODETYPE", result.qrcodeType);
                    // BINDTYPE is 1 for a WAN bind and 0 otherwise.
                    intent.putExtra("BINDTYPE", isWanBind ? 1 : 0);
                    // Every extra in the result is copied into the reply intent under its own
                    // name, next to the three fixed keys.
                    if (result.extras.size() > 0) {
                        for (String s : result
                                .extras
                                .keySet()) {
                            intent.putExtra(s, result.extras.get(s));
                        }
                    }
                    Logger.i("照片MV", "intent:" + result.qrcodeType);
                    setResult(RESULT_OK, intent);
                    // Cleared before closePage, which also releases the BindController.
                    bindInProgress = false;
                    // 绑定成功，关闭页面
                    closePage();
                } else {
                    // binding failed
                    if (isWanBind) {
                        // 如果外网输入码，则显示键盘重试
                        showKeyboard();
                    } else {
                        // 报错之后重新启动扫码
                        restartPreview(true);
                    }
                    // On failure the guard is cleared, so the next scan, which
                    // restartPreview(true) resumes, or the next typed code can start a new bind.
                    bindInProgress = false;
                }
                return;
            }

            if (result.type == 3) {
                // open webview
                hideHint();
                // close scan page...
                WebViewManager.getInstance().open(result.webUrl, result.webParams);
                closePage();
            }

        }
    };

    /**
     * 初始化相机
     */
    private void initCamera2(SurfaceHolder holder) {
        // The holder is captured by the task below and passed to openDriver, so it must be
        // present.
        if (holder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        // Stops a second surfaceCreated or onResume call from opening the camera again while the
        // driver is already open.
        if (cameraManager.isOpen()) {
            Log.w(logTag, "initCamera() while already open -- late SurfaceView callback?");
            return;
        }
        // The task keeps its own reference, because onPause sets the field to null and onResume
        // replaces it; handleCancel must close the same manager the task opened.
        final CameraManager manager = cameraManager;
        initCameraTask = new AsyncTaskCompat() {
            // Set by handleCancel, so a result that still arrives after cancellation builds no
            // handler and only resets the preview.
            boolean cancelled = false;

            // Opens the camera on the captured holder; both IOException and RuntimeException
            // become false, which handleResult turns into the placeholder image.
            protected Boolean initCamera(Object... params) {
                try {
                    manager.openDriver(holder);
                } catch (IOException e) {
                    Logger.e(logTag, e.toString());
                    e.printStackTrace();
                    return false;
                } catch (RuntimeException e) {
                    Logger.e(logTag, "Unexpected error initializing camera");
                    e.printStackTrace();
                    return false;
                }
                return true;
            }

            // On success it creates the decode handler only if none exists, then places the hint
            // and flash controls from the framing rect. On failure or cancellation it resets the
            // preview to the placeholder.
            protected void handleResult(Boolean result) {
                if (!cancelled && result) {
                    if (captureHandler == null) {
                        CaptureHandler.CaptureConfig config = new CaptureHandler.CaptureConfig();
                        config.activity = CaptureQrCodeActivity.this;
                        config.decodeFormats = EnumSet.of(BarcodeFormat.QR_CODE);
                        config.action = getIntent().getAction();
                        config.cameraManager = cameraManager;
                        config.supportTypes = supportTypes;
                        // Tells the handler whether the hint dialog view is visible at the moment
                        // it is created.
                        if (null != dialogView && View.VISIBLE == dialogView.getVisibility()) {
                            config.dialogShowing = true;
                        } else {
                            config.dialogShowing = false;
                        }
                        config.resultCallback = resultCallback;

                        captureHandler = new CaptureHandler(config);
                    }
                    positionHintView();
                    if (cameraManager.hasFlashLight()) {
                        flashLightButton.setVisibility(View.VISIBLE);
                        positionFlashLight();
                    }
                    // If the manual input row opened while the camera was starting, the preview is
                    // stopped again so the camera and keyboard are not both active.
                    if (CaptureQrCodeActivity.this.editLayout.getVisibility() == View.VISIBLE) {
                        resetPreview();
                    }
                } else {
                    resetPreview();
                }
            }

            protected void handleCancel(Boolean result) {
                cancelled = true;
                // An open still running when onPause closed the driver ends after that close, so
                // the camera it opened is released here; onResume opens a new manager.
                manager.closeDriver();
                super.onCancelled(result);
            }

            @Override
            protected Object doInBackground(Object... params) {
                return initCamera(params);
            }

            @Override
            protected void onCancelled(Object result) {
                handleCancel((Boolean) result);
            }

            @Override
            protected void onPostExecute(Object result) {
                handleResult((Boolean) result);
            }
        };
        // From API 23 the camera permission is checked at runtime; when it is missing, the
        // permission is requested and the task is not started in this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, cameraPermissionRequestCode);
            } else {
                initCameraTask.executeParallely();
            }
        } else {
            initCameraTask.executeParallely();
        }
    }

    /**
     * 开始绑定
     * 
     * @param text
     *            绑定码
     * @param isFromInput
     *            是否是输入码
     */
    private void startBind(String text, boolean isFromInput, boolean isFromOpenWeb) {
        // Only one bind runs at a time: a scan or typed code that arrives while the flag is set is
        // dropped without any message.
        if (bindInProgress) {
            return;
        }
        bindInProgress = true;
        // show binding hint
        showHint(getResources().getString(R.string.room_bind_dialog_message));

        // The request carries the code, flags for where it came from, and the supportTypes and WAN
        // flag taken from the intent; bindCallback receives every result for it.
        BindController.BindRequest request = new BindController.BindRequest();
        request.code = text;
        request.fromInput = isFromInput;
        request.supportTypes = supportTypes;
        request.fromOpenWeb = isFromOpenWeb;
        request.listener = bindCallback;
        request.wanType = bindWanType;
        BindController.getInstance().bind(request);
    }

    /**
     * 打开/关闭 闪光灯
     */
    private void setFlashLight(boolean flag) {
        // Does nothing between onPause and onResume, when there is no manager. Example: false
        // lights the flash and shows the flash_light_off icon; true turns it off and shows
        // flash_light_on.
        if (cameraManager != null) {
            if (flag == false) {
                flashLightOff = true;
                cameraManager.openFlashLight();
                flashLightButton.setImageResource(R.drawable.flash_light_off);
            } else {
                flashLightOff = false;
                cameraManager.closeFlashLight();
                flashLightButton.setImageResource(R.drawable.flash_light_on);
            }
        }
    }

    /**
     * 隐藏键盘和重新开启预览
     * 
     * @param needReStart
     *            是否需要重新开启预览
     * @param needDelay
     *            是否需要延时
     */
    private void hideKeyboardAndRestart(boolean needReStart, boolean needDelay) {
        /* hide keyboard */
        InputMethodManager controlManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden whether or not the preview is restarted.
        controlManager.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
        if (needReStart) {
            if (needDelay) {
                // The delayed path calls requestPreview after 1000 ms. requestPreview checks the
                // manager and handler again at that time, so if the activity paused in the
                // meantime, both are null and it returns.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        CaptureQrCodeActivity.this.requestPreview();
                    }
                }, 1000);
            } else {
                CaptureQrCodeActivity.this.requestPreview();
            }
        }
    }

    /**
     * Sends the label to analytics under qrcode_event and prints it to the log.
     */
    private void logEvent(String label) {
        AnalyticsHelper.onEvent(CaptureQrCodeActivity.this, "qrcode_event", label);
        Logger.print("qrcode_event", label);
        return;
    }

    /**
     * 隐藏键盘
     * 
     * @param needReStart
     *            是否需要重新开启扫描
     */
    private void restartPreview(boolean needReStart) {
        // false only hides the keyboard; true also restarts preview frames at once.
        hideKeyboardAndRestart(needReStart, false);
        return;
    }

    /**
     * Releases BindController, finishes the activity and replaces the closing animation with the
     * slide-right exit and no enter animation.
     */
    private void closePage() {
        BindController.getInstance().release();
        finish();
        overridePendingTransition(0, R.anim.slide_right_exit);
    }

    /**
     * Moves the hint below the scan frame only once. The tag records that topMargin was already
     * increased, because adding framingRect.bottom again on a later camera start would push the
     * hint further down. Example: a 20 px margin and a frame bottom of 900 px give 920 px.
     */
    private void positionHintView() {
        if (cameraManager == null) {
            return;
        }
        boolean initialized = false;
        Object tag = hintLayout.getTag();
        if (tag != null && tag instanceof Boolean) {
            initialized = (Boolean) tag;
        }
        Rect framingRect = cameraManager.getFramingRect();
        if (!initialized && framingRect != null) {
            RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) hintLayout.getLayoutParams();
            textParams.topMargin += framingRect.bottom;
            hintLayout.requestLayout();
            hintLayout.setVisibility(View.VISIBLE);
            hintLayout.setTag(true);
        }
        return;
    }

    /**
     * 闪光灯位置
     */
    private void positionFlashLight() {
        // Sets, rather than adds to, the flash control's top margin so it sits 80 dp above the
        // frame top, once per view as its tag records. Example: density 2 and a frame top of 400
        // px give 400 − 160 = 240 px.
        if (cameraManager == null) {
            return;
        }
        boolean inited = false;
        Object tag = flashLightLayout.getTag();
        if (tag != null) {
            if (tag instanceof Boolean) {
                inited = (Boolean) tag;
            }
        }
        Rect framingRect = cameraManager.getFramingRect();
        if (!inited && framingRect != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) flashLightLayout.getLayoutParams();
            layoutParams.topMargin = (framingRect.top - (int) (80 * DisplayUtils.getDensity()));
            flashLightLayout.requestLayout();
            flashLightLayout.setVisibility(View.VISIBLE);
            flashLightLayout.setTag(true);
        }
        return;
    }

    /**
     * 设置界面各个控件
     */
    private void initViews() {
        // The layout is inflated by hand so the overlay can be added to its root before
        // setContentView; the overlay fills the screen except for a 40 dp top margin.
        rootLayout = (FrameLayout) getLayoutInflater().inflate(R.layout.qrcode_capture_qrcode, null);
        hintOverlay = new HintOverlayView(this);
        rootLayout.addView(hintOverlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) hintOverlay.getLayoutParams();
        layoutParams.topMargin = (int) (40 * DisplayUtils.getDensity());
        this.setContentView(rootLayout);

        /* 二维码板子 */
        qrcodePanel = (RelativeLayout) findViewById(R.id.qrcode_panel);

        /* 返回按钮 */
        titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
        titleBack = (ImageView) findViewById(R.id.title_back);

        /* 闪光灯 */
        flashLightLayout = findViewById(R.id.flash_light_layout);
        flashLightButton = (ImageButton) findViewById(R.id.flash_light);
        // The flash button stays hidden until an opened camera reports that it has a flash.
        flashLightButton.setVisibility(View.GONE);

        /* 扫码框 */
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);

        /* [显示说明-切换到输入框] */
        shortcutLayout = (LinearLayout) findViewById(R.id.shortcut_layout);
        shortcutKeyboard = (ImageView) findViewById(R.id.shortcut_keyboard);
        showHintView = (ImageView) findViewById(R.id.show_hint_view);
        showHintTextView = (TextView) findViewById(R.id.show_hint_textview);

        /* [缩短包厢码-输入框-检查按钮] */
        editLayout = (LinearLayout) findViewById(R.id.edit_layout);
        // initInputView adds views to editLayout, so it must run after that lookup.
        initInputView();

        /* normal hint */
        hintLayout = findViewById(R.id.hint_layout);
        // INVISIBLE keeps the hint's size in the layout until positionHintView moves it and shows
        // it.
        hintLayout.setVisibility(View.INVISIBLE);

    }

    /**
     * 设置所有控件点击事件
     */
    private void bindListeners() {
        // Must run after initViews, which looks up every view used here; the check button already
        // got its listener in initInputView.
        qrcodePanel.setOnClickListener(viewClickListener);
        titleLayout.setOnClickListener(viewClickListener);
        titleBack.setOnClickListener(viewClickListener);
        flashLightButton.setOnClickListener(viewClickListener);
        shortcutKeyboard.setOnClickListener(viewClickListener);
        showHintView.setOnClickListener(viewClickListener);
        showHintTextView.setOnClickListener(viewClickListener);
    }

    /**
     * 请求预览
     */
    private void requestPreview() {
        // Returns quietly while paused or before the open task has created the handler. Otherwise
        // it restarts the camera preview and sends the handler request_preview_frame to ask for
        // the next frame.
        if (cameraManager == null || captureHandler == null) {
            return;
        }
        cameraManager.startPreview();
        Message message = Message.obtain(captureHandler, R.id.request_preview_frame);
        captureHandler.sendMessage(message);
        if (cameraManager.hasFlashLight()) {
            flashLightButton.setVisibility(View.VISIBLE);
            positionFlashLight();
        }

    }

    /**
     * 初始化固定码输入框
     */
    private void initInputView() {

        // The input field is built in code and split by DividedEditText on spaces.
        this.inputView = new DividedEditText(this);
        inputView.setDivideToken(' ');
        inputView.setHint(R.string.qrcode_input_label);
        inputView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trims the text to the maximum length for the code type that BindCodeValidator
                // reports. Example: a 16-character type 1 code loses its last 2 characters,
                // leaving 14. An unknown type keeps only the first character and shows a toast.
                // Each delete fires this watcher again, and the second pass finds the text within
                // its limit.
                String text = s == null ? null : s.toString();
                if (text != null && text.length() > 0) {
                    int len = text.length();
                    int checkcodeType = BindCodeValidator.getCodeType(text);
                    if (checkcodeType == 0) {
                        if (len > 12) {
                            s.delete(12, len);
                        }
                    } else if (checkcodeType == 1) {
                        if (len > 14) {
                            s.delete(14, len);
                        }
                    } else if (checkcodeType == 2) {
                        if (len > 20) {
                            s.delete(20, len);
                        }
                    } else if (checkcodeType == 3) {
                        if (len > 22) {
                            s.delete(22, len);
                        }
                    } else {
                        Logger.debug(logTag, getResources().getString(R.string.em_bindcode_format_not_supported) + "," + s);
                        ToastUtil.show(CaptureQrCodeActivity.this, getResources().getString(R.string.em_bindcode_format_not_supported));
                        s.delete(1, len); // 删除除首字符以外的字符
                    }
                }
                // The check button appears from 12 characters, the shortest of the limits above.
                if (s.length() >= 12) {
                    checkButton.setVisibility(View.VISIBLE);
                } else {
                    checkButton.setVisibility(View.GONE);
                }
            }

        });

        /* input */
        inputContainer = new FrameLayout(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        inputContainer.addView(inputView, layoutParams);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
        layoutParams2.gravity = Gravity.CENTER_VERTICAL;
        editLayout.addView(inputContainer, layoutParams2);
        LinearLayout.LayoutParams inputView_Layout_params = (LinearLayout.LayoutParams) inputContainer.getLayoutParams();
        inputView_Layout_params.topMargin = (int) (2 * DisplayUtils.getDensity());

        // check
        checkButton = new Button(this);
        checkButton.setVisibility(View.GONE);
        checkButton.setBackgroundResource(R.drawable.btn_orange);
        checkButton.setText(R.string.check);
        checkButton.setTextColor(Color.WHITE);
        checkButton.setEnabled(true);
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams3.gravity = Gravity.CENTER_VERTICAL;
        editLayout.addView(checkButton, layoutParams3);

        checkButton.setOnClickListener(checkClickListener);
        // The input row starts hidden; the keyboard shortcut shows it.
        editLayout.setVisibility(View.GONE);

    }

    /**
     * 查询当前是否正在绑定
     */
    private boolean isBinding() {
        // Reads the shared RoomBindManager state, not this activity's bindInProgress flag, so a
        // bind started elsewhere also blocks the buttons.
        boolean ret = false;
        if (RoomBindManager.getInstance().isBinding()) {
            Logger.debug(logTag, "EvRoomBindManager isbinding...");
            ret = true;
        }
        return ret;
    }

    /**
     * 清空包厢绑定码
     */
    private void clearBindCode() {
        // The stored code is kept only when it was not changed here and the room is bound; in
        // every other case, such as an unbound room, it is cleared.
        if (!codeChanged && AppRuntime.getInstance().getRoomState().isBound()) {
            Logger.debug(logTag, "no need to clear code ...");
        } else {
            Logger.debug(logTag, "clear code ...:isCodeChanged:" + codeChanged + ",bindState:" + AppRuntime.getInstance().getRoomState().isBound());
            AppRuntime.getInstance().getRoomState().clearBindCode();
        }
    }

    /**
     * 开启软键盘
     */
    private void showKeyboard() {
        // The preview is stopped first so the camera is idle while the user types; showSoftInput
        // is given inputView.
        resetPreview();
        InputMethodManager controlManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        controlManager.showSoftInput(inputView, 0);
    }

    /**
     * 显示提示对话框
     */

    private void showHintDialog() {
        // Records through CompanyDialogHelper that the hint was shown, then builds the dialog view
        // once and reuses it after that.
        CompanyDialogHelper.setShowHint(this, false);
        if (dialogView == null) {
            initDialog();
        }
        dialogView.setVisibility(View.VISIBLE);
    }

    /**
     * 初始化弹出Dialog
     */
    private void initDialog() {
        // Added as a full-size child of rootLayout and hidden until showHintDialog. A tap anywhere
        // hides it and restarts the preview unless the input row is open, and shows the
        // placeholder if that throws.
        dialogView = View.inflate(CaptureQrCodeActivity.this, R.layout.qrcode_dialog_layout, null);
        rootLayout.addView(dialogView, new FrameLayout.LayoutParams(-1, -1));
        dialogView.setVisibility(View.GONE);
        dialogView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                dialogView.setVisibility(View.GONE);
                try {
                    if (editLayout.getVisibility() != View.VISIBLE) {
                        requestPreview();
                    }
                } catch (Exception e) {
                    resetPreview();
                }
            }
        });

    }

    ViewfinderView getViewfinder() {
        return viewfinderView;
    }

    public void showHint(String text) {
        if (null != hintOverlay) {
            hintOverlay.setVisibility(View.VISIBLE);
            hintOverlay.showMessage(text);
        }
    }

    public void showHintScaled(String text, float scale) {
        if (null != hintOverlay) {
            hintOverlay.setVisibility(View.VISIBLE);
            hintOverlay.showMessage(text, scale);
        }
    }

    /**
     * Null from onPause until the next camera open has finished.
     */
    public Handler getCaptureHandler() {
        return captureHandler;
    }

    CameraManager getCameraManager() {
        return cameraManager;
    }

    public void clearViewfinder() {
        viewfinderView.drawViewfinder();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // An Enter key with empty input shows a toast; the event still goes to the default
        // dispatch in every case.
        if (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) {
            String nextCheckBindCode = inputView.getText().toString();

            if (null == nextCheckBindCode || nextCheckBindCode.isEmpty()) {
                ToastUtil.show(getApplicationContext(), "包厢绑定码不能为空");
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 停止预览，显示默认图片
     */
    public void resetPreview() {
        // Stops the preview and turns the flash off, then shows the default picture and hides the
        // flash button; the picture is set even when there is no manager, as on a device without a
        // camera.
        if (cameraManager != null) {
            cameraManager.stopPreview();
            cameraManager.closeFlashLight();
            setFlashLight(true);
        }
        viewfinderView.setPreviewBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.image_take_pic_default), true);
        viewfinderView.invalidate();
        flashLightButton.setVisibility(View.GONE);
    }

    /**
     * 隐藏提示框提示框
     */
    public void hideHint() {
        // Hides the overlay and clears its message.
        if (hintOverlay != null) {
            hintOverlay.setVisibility(View.GONE);
            hintOverlay.clear();
        }
    }

    /**
     * 生命周期，创建
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Intent extras are read around initViews, and hasSurface starts false, so the first
        // onResume registers for the surface callback.
        super.onCreate(savedInstanceState);
        ActivityHelper.init(this);
        EvUtilsInitializer.init(getApplicationContext());
        supportTypes = getIntent().getIntExtra("SUPPORT_TYPES", 511);
        Logger.debug(logTag, "type=" + supportTypes);
        bindWanType = getIntent().getBooleanExtra("bind_wan_type", false);

        Window window = getWindow();
        // Keeps the screen on while scanning; adjust-resize keeps the input row above the soft
        // keyboard.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        initViews();
        bindListeners();

        hasSurface = false;
        savedBindCode = getIntent().getStringExtra("SAVED_BIND_CODE");
    }

    /**
     * 生命周期，销毁
     */
    @Override
    protected void onDestroy() {
        // Drops the preview bitmap and puts the window back in pan mode for the keyboard.
        if (viewfinderView != null) {
            viewfinderView.setPreviewBitmap(null, true);
        }
        /* 设置键盘弹出模式 */
        Window window = getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes a visible hint dialog and uses up the event; otherwise the press is
        // remembered so onKeyUp can clear the bind code before the default handling closes the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (dialogView != null && dialogView.isShown()) {
                dialogView.setVisibility(View.GONE);
                if (editLayout.getVisibility() != View.VISIBLE) {
                    requestPreview();
                }
                return true;
            }
            backKeyDown = true;
        } else {
            backKeyDown = false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && backKeyDown) {
            clearBindCode();
        }
        // Reset after every key-up, so a Back key-up without a matching key-down here does
        // nothing.
        backKeyDown = false;
        return super.onKeyUp(keyCode, event);
    }

    /**
     * 生命周期，暂停，取消
     */
    @Override
    protected void onPause() {
        // Undoes onResume in reverse order: cancel an unfinished open, quit the decode handler,
        // close the driver and drop the manager.
        if (initCameraTask != null && initCameraTask.getStatus() != AsyncTaskCompat.Status.FINISHED) {
            initCameraTask.cancel(true);
        }

        if (captureHandler != null) {
            captureHandler.quit();
            captureHandler = null;
        }

        cameraManager.closeDriver();
        cameraManager = null;

        // If no surface exists yet, the callback registered in onResume is removed, so a surface
        // created while paused is not reported here.
        if (!hasSurface) {
            SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.removeCallback(this);
        }
        PageTracker.getInstance().onPageEnd("page_qr_code_scan");
        ActivityStateHelper.onPause(this, false);
        paused = true;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case cameraPermissionRequestCode:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // granted,do nothing
                } else {
                    // denied,show a hint
                    ToastUtil.show(this, getResources().getString(R.string.need_camera_permission));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 生命周期，启动
     */
    @Override
    protected void onResume() {
        // A new CameraManager is built on every resume. With an existing surface the camera opens
        // at once; otherwise surfaceCreated starts it.
        super.onResume();

        Logger.print(logTag, "onresume CaptureQrCodeActivity taskid=" + this.getTaskId());
        paused = false;
        AnalyticsHelper.onResume(this);
        AnalyticsHelper.onPageStart("二维码扫描");
        PageTracker.getInstance().onPageStart("page_qr_code_scan");
        ActivityStateHelper.onResume(this, false);

        PackageManager pm = getPackageManager();
        // Without the camera feature the placeholder is shown; the manager is still created below.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            Logger.e(logTag, "camera is not exist");
            resetPreview();
        }
        cameraManager = new CameraManager(this);
        viewfinderView.setCameraManager(cameraManager);

        // Cleared so the open task builds a new handler for the new manager.
        captureHandler = null;

        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            initCamera2(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            if (CaptureQrCodeActivity.this.editLayout.getVisibility() == View.VISIBLE) {
                resetPreview();
            }

        }

        // The flash starts off after every resume, with the matching icon.
        flashLightOff = false;
        cameraManager.closeFlashLight();
        flashLightButton.setImageResource(R.drawable.flash_light_on);

        /* reset visibility */
        if (this.inputView.getText().length() > 0) {
            checkButton.setVisibility(View.VISIBLE);
        } else {
            checkButton.setVisibility(View.GONE);
        }

        // When a bind is still running and a pending bind exists, the saved code is bound again as
        // an open-web bind; otherwise the hint dialog may be shown, but only on the first resume.
        if (RoomBindManager.getInstance().isBinding() && AppRuntime.getInstance().getRoomState().hasPendingBind()) {
            Logger.debug(logTag, "EvRoomBindManager isbinding...:" + savedBindCode);
            this.inputView.setText(savedBindCode);
            startBind(savedBindCode, false, true);
        } else {
            if (firstResume && CompanyDialogHelper.shouldShowHint(this, true)) {
                firstResume = false;
                showHintDialog();
            }
        }
        Logger.print(logTag, "onresume end");
    }

    @Override
    protected void onStop() {
        ActivityStateHelper.onStop(this);
        super.onStop();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // SurfaceView划分尺寸改变
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.verbose(logTag, "surfaceCreated start");
        if (!paused) {
            if (holder == null) {
                Logger.verbose(logTag, "*** WARNING *** surfaceCreated() gave us a null surface!");
            }
            if (!hasSurface) {
                hasSurface = true;
                initCamera2(holder);
            }
        }
        Logger.verbose(logTag, "surfaceCreated end");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The next onResume then waits for a new surface before opening the camera.
        hasSurface = false;
    }

}
