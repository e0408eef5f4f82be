/*
 * Runs a remote-control screen that turns button taps into commands for a playback device and
 * shows that device's next song. Each tap passes a login check and a connection check. It then
 * starts an interaction, light, microphone-sound or service operation, and that operation reports
 * back to its own Listener field. On resume the activity subscribes to StbManager status events
 * and may send a binding request through EvNetProxy. The reply sets statusId, which picks the
 * light protocol. The light and sound buttons step through enum values with index fields that wrap
 * at their counts, and onPause undoes the subscriptions and drops any pending status request or
 * retry.
 */
package com.cynonex.MobileKTV.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynonex.Common.Operation.InteractionOperation.InteractionOperation;
import com.cynonex.Common.Operation.InteractionOperation.InteractionOperation.InteractionOperationParam;
import com.cynonex.Common.Operation.InteractionOperation.InteractionOperation.InteractionOperationParam.Action;
import com.cynonex.Common.Operation.InteractionOperation.InteractionOperation.InteractionOperationResult;
import com.cynonex.Common.Operation.LightCtrlOperation.LightCtrlOperation;
import com.cynonex.Common.Operation.LightCtrlOperation.LightCtrlOperation.LightCtrlOperationParam;
import com.cynonex.Common.Operation.LightCtrlOperation.LightCtrlOperation.LightCtrlOperationParam.NewLightType;
import com.cynonex.Common.Operation.LightCtrlOperation.LightCtrlOperation.LightCtrlOperationParam.OldLightType;
import com.cynonex.Common.Operation.LightCtrlOperation.LightCtrlOperation.LightCtrlOperationResult;
import com.cynonex.Common.Operation.MicroPhoneSoundOperation.MicroPhoneSoundOperation;
import com.cynonex.Common.Operation.MicroPhoneSoundOperation.MicroPhoneSoundOperation.MicroPhoneSoundOperationParam;
import com.cynonex.Common.Operation.MicroPhoneSoundOperation.MicroPhoneSoundOperation.MicroPhoneSoundOperationParam.MicroPhoneSoundType;
import com.cynonex.Common.Operation.MicroPhoneSoundOperation.MicroPhoneSoundOperation.MicroPhoneSoundOperationResult;
import com.cynonex.Common.Operation.ServiceOperation.ServiceOperation;
import com.cynonex.Common.Operation.ServiceOperation.ServiceOperation.ServiceOperationParam;
import com.cynonex.Common.Operation.ServiceOperation.ServiceOperation.ServiceOperationResult;
import com.cynonex.Common.analytics.AnalyticsHelper;
import com.cynonex.Common.utils.ActivityStateHelper;
import com.cynonex.Common.utils.AppRuntime;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.CommonUI.view.ConfirmDialog;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IOnEventListener;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUIKit.widget.DialogListener;
import com.cynonex.EvUIKit.widget.ToastUtil;
import com.cynonex.EvUtils.Logger;
import com.cynonex.EvUtils.Operations.Event;
import com.cynonex.EvUtils.Operations.Listener;
import com.cynonex.EvUtils.Operations.Options;
import com.cynonex.EvUtils.Operations.Result.ResultType;
import com.cynonex.MobileKTV.Stb.Interaction.InteractionType;
import com.cynonex.MobileKTV.Stb.StbManager;
import com.cynonex.MobileKTV.Stb.StbManager.StbEvent;
import com.cynonex.MobileKTV.utils.Navigator;
import com.cynonex.duochang.phone.R;

/**
 * Acts as the single click handler for its buttons; onClick tells them apart by comparing the
 * clicked view with the stored Button fields.
 */
public class RemoteControlActivity extends Activity implements View.OnClickListener {
	private static final String TAG = RemoteControlActivity.class
			.getSimpleName();
	/**
	 * When true, showToast forwards its message to AnalyticsHelper; when false, showToast does
	 * nothing.
	 */
	private static final boolean DEBUG = true;
	private static final int ANIMATION_DURATION = 300;
	/**
	 * Delay in milliseconds before the binding request is sent again after a reply whose error
	 * code is neither 0 nor 199.
	 */
	private static final long STATUS_RETRY_MS = 2000;

	private View contentView;
	private TextView nextSongLabel;
	private View nextSongLabelLayout;
	/**
	 * Used as the pivot of the scale animation built in animateOut.
	 */
	private int pivotX, pivotY;
	private Button pausePlayButton;
	private Button oriAccButton;
	private Button cutSongButton;
	private Button resongButton;
	private Button micVolumeDownButton;
	private Button micVolumeUpButton;
	private Button musicVolumeDownButton;
	private Button musicVolumeUpButton;
	private Button controlLightButton;
	private Button controlMicroButton;
	private Button controlServiceButton;
	private Button switchGradeModeButton = null;
	private Button mvCtrlButton = null;
	private TextView switchGradeModeText = null;
	private TextView mvCtrlText = null;
	private LinearLayout controlLightLayout;
	private LinearLayout controlMicroLayout;
	private LinearLayout switchGradeModeLayout;
	private LinearLayout mvCtrlLayout;
	
	private static final int SERVICE_TYPE = 6;
	private static final int LIGHT_NEW_TYPE = 1;
	private static final int LIGHT_OLD_TYPE = 2;
	/**
	 * initCounters gives both light cycles this count, so their indexes run 0 to 4 until a status
	 * reply changes the new-protocol count.
	 */
	private static final int LIGHT_TYPE_COUNT = 5;

	/**
	 * Registered in onResume and removed in onPause, so next-song updates arrive only while the
	 * screen is in front; payloads that are not StbEvent are ignored.
	 */
	protected IOnEventListener stbEventListener = new IOnEventListener() {
		@Override
		public void onEvent(Object param) {
			if (param != null && param instanceof StbEvent) {
				StbEvent event = (StbEvent) param;
				Logger.log(TAG, event.message);
				showNextSong(event);
			}
		}
	};

	/**
	 * Handles the result of the call-service request in three cases: code 199 clears login state
	 * and leaves the screen, a null param shows the result message, and otherwise a Call request
	 * logs and shows a toast chosen by success or failure.
	 */
	private Listener serviceResultListener = new Listener() {

		@Override
		public void onEvent(Event e) {
			ServiceOperationResult result = (ServiceOperationResult) e.result;
			if (result.code == 199) {
				// 清除用户状态
				AppRuntime.getInstance().getUserState().clearLoginState();
				exitActivity(RemoteControlActivity.this);
			} else if (e.param == null) {
				Logger.log(TAG, result.message);
				ToastUtil.show(getApplicationContext(), result.message);
			} else {
				ServiceOperationParam param = (ServiceOperationParam) e.param;
				if (param.type == ServiceOperationParam.ServiceType.Call) {
					Logger.log(TAG, "" + result.message);
					if (result.resultType == ResultType.Success) {
						ToastUtil.show(getApplicationContext(), "");
					} else {
						ToastUtil.show(getApplicationContext(), "");
					}
				}
			}
		}
	};

	/*
	 * 新灯光类型数目
	 */
	private int newLightCtrlCount = 0;

	/*
	 * 新灯光控制循环发送
	 */
	private int newLightCtrlIndex = 0;
	/**
	 * Receives every light command result from sendLightCommand, following the same 199 and
	 * null-param pattern as the service listener; a success is only logged, and a failure is
	 * logged and shown as a toast.
	 */
	private Listener lightResultListener = new Listener() {
		@Override
		public void onEvent(Event e) {
			LightCtrlOperationResult result = (LightCtrlOperationResult) e.result;
			if (result.code == 199) {
				// 清除用户状态
				AppRuntime.getInstance().getUserState().clearLoginState();
				exitActivity(RemoteControlActivity.this);
			} else if (e.param == null) {
				Logger.log(TAG, result.message);
				ToastUtil.show(getApplicationContext(), result.message);
			} else {
				LightCtrlOperationParam param = (LightCtrlOperationParam) e.param;
				// Both branches act the same, whether the request carried one protocol type or
				// both.
				if (param.oldType == null || param.newType == null) {
					if (result.resultType == ResultType.Success) {
						Logger.log(TAG, "灯光切换成功");
					} else {
						Logger.log(TAG, "");
						ToastUtil.show(getApplicationContext(), "");
					}
				} else {
					if (result.resultType == ResultType.Success) {
						Logger.log(TAG, "灯光切换成功");
					} else {
						Logger.log(TAG, "");
						ToastUtil.show(getApplicationContext(), "");
					}
				}
			}
		}
	};

	/*
	 * 旧版灯控
	 */
	private int oldLightCtrlCount = 0;

	/*
	 * 旧版灯控循环发送
	 */
	private int oldLightCtrlIndex = 0;

	/*
	 * 音效类型数目
	 */
	private int microSoundCtrlCount = 0;

	/*
	 * 音效循环发送
	 */
	private int microSoundCtrlIndex = 0;
	/**
	 * Receives microphone sound results from sendMicroSoundCommand; code 199 ends the session, a
	 * null param shows the message, and otherwise a success is logged and a failure is also shown
	 * as a toast.
	 */
	private Listener microSoundResultListener = new Listener() {

		@Override
		public void onEvent(Event e) {
			MicroPhoneSoundOperationResult result = (MicroPhoneSoundOperationResult) e.result;
			if (result.code == 199) {
				// 清除用户状态
				AppRuntime.getInstance().getUserState().clearLoginState();
				exitActivity(RemoteControlActivity.this);
			} else if (e.param == null) {
				Logger.log(TAG, result.message);
				ToastUtil.show(getApplicationContext(), result.message);
			} else {
				if (result.resultType == ResultType.Success) {
					Logger.log(TAG, "音效切换成功");
				} else {
					Logger.log(TAG, "");
					ToastUtil.show(getApplicationContext(), "");
				}
			}
		}
	};

	/**
	 * Shared by every command that onClick sends through its Options. A failure with code 199
	 * shows the bind-code error, clears login state and stops. Other failures fall through. A
	 * successful skip first refreshes StbManager so the next-song label can update.
	 */
	private Listener interactionResultListener = new Listener() {
		@Override
		public void onEvent(Event e) {
			InteractionOperationResult res = (InteractionOperationResult) e.result;
			InteractionOperationParam par = (InteractionOperationParam) e.param;
			if (res.resultType != ResultType.Success) {
				if (res.code == 199) {
					ToastUtil.show(
									RemoteControlActivity.this,
									RemoteControlActivity.this
											.getResources()
											.getText(
													R.string.em_error_bindcode),
									Toast.LENGTH_SHORT);
					// 清空绑定状态
					clearBindState();
					return;
				}
			} else if (par.action == Action.SkipSong) {
				StbManager.refreshState();
			}

			// Reached on success and on failures other than 199, so a skip always shows the
			// returned message unless the bind-code error was handled above.
			if (par.action == Action.SkipSong) {
				ToastUtil.show(RemoteControlActivity.this, res.message);
			}
		}
	};

	/**
	 * Stays -1 until a binding reply parses. sendLightCommand uses 1 for the new light protocol, 2
	 * for the old one, and any other value (including -1) to send both.
	 */
	private int statusId = -1;
	// The status request in flight, and its re-send after a failed reply; onPause stops both.
	private long statusRequestId = -1;
	/**
	 * Posted on contentView rather than run inline, so onPause can drop it with removeCallbacks
	 * before it fires.
	 */
	private final Runnable statusRetry = new Runnable() {
		@Override
		public void run() {
			sendBindingRequest();
		}
	};
	/**
	 * Attached to every binding request; each reply goes on to handleStatusPacket.
	 */
	private IOnNetRecvListener statusListener = new IOnNetRecvListener() {
		@Override
		public void onRecv(EvNetPacket packet) {
			handleStatusPacket(packet);
		}
	};

	/**
	 * A null activity does nothing; otherwise it shows a toast and then asks Navigator to go to
	 * destination 2.
	 */
	private void exitActivity(Activity activity) {
		if (activity != null) {
			ToastUtil.show(activity, "");
			Navigator.navigateTo(activity, 2);
		}
	}

	/**
	 * Wraps the action in a param and starts the shared InteractionOperation; the result reaches
	 * options.onFinishListener.
	 */
	private void sendInteraction(final InteractionOperationParam.Action action,
			Options options) {
		InteractionOperationParam param = new InteractionOperationParam(action);
		InteractionOperation.getInstance().start(param, options);
	}

	/**
	 * Handles a binding reply by error code: 199 ends the session, other non-zero codes schedule a
	 * retry, and 0 reads the status id.
	 */
	private void handleStatusPacket(EvNetPacket packet) {
		if (packet.errorCode == 199) {
			AppRuntime.getInstance().getUserState().clearLoginState();
			exitActivity(RemoteControlActivity.this);
		} else if (packet.errorCode != 0) {
			// Each failed reply schedules one more send, so the request repeats every 2 seconds
			// until a reply succeeds, returns 199, or onPause removes the pending retry.
			contentView.postDelayed(statusRetry, STATUS_RETRY_MS);
		} else {
			// A missing attribute makes parseInt throw NumberFormatException. The exception is
			// caught, so statusId keeps its earlier value.
			try {
				String id = packet.recvBodyAttrs.get("statusid");
				statusId = Integer.parseInt(id);
				// Replaces the count of 5 set by initCounters, so after a successful reply the
				// new-protocol light index wraps after six sends.
				newLightCtrlCount = 6;
				Logger.log(TAG, "statusid = " + statusId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs after the slide-out animation has hidden the content and called finish; when no
	 * callback is given, the exit transition is turned off instead.
	 */
	private interface FinishCallback {
		void onFinish();
	}

	/**
	 * 显示下一首
	 * 
	 * @param event
	 *            点歌机状态
	 */
	private void showNextSong(StbEvent event) {
		// 校验 stbEvent
		// 校验 UserState
		if (null == event || !AppRuntime.getInstance().getUserState().isLoggedIn()) {
			return;
		}
		// A non-empty next song is shown as it is; an empty or missing one shows a prompt to pick
		// songs.
		String nextText = "";
		if (!StringUtils.isEmpty(event.nextSong)) {
			nextText += event.nextSong;
		} else {
			nextText = "没有下一首啦，快去点歌吧";
		}
		nextSongLabel.setText(nextText);
	}

	/**
	 * Despite its name, shows nothing on screen: when DEBUG is set, it passes the message to
	 * AnalyticsHelper.onPageStart as a page name.
	 */
	private void showToast(String message) {
		if (DEBUG) {
			AnalyticsHelper.onPageStart(this,message);
		}
	}

	/**
	 * Affects only the grade-mode and MV controls (layouts, buttons and labels); labels turn white
	 * when enabled.
	 */
	private void setControlsEnabled(boolean enable) {
		switchGradeModeLayout.setEnabled(enable);
		switchGradeModeButton.setEnabled(enable);
		mvCtrlLayout.setEnabled(enable);
		mvCtrlButton.setEnabled(enable);
		switchGradeModeText.setTextColor(enable ? Color.WHITE : Color
				.parseColor(""));
		mvCtrlText.setTextColor(enable ? Color.WHITE : Color.parseColor(""));
	}

	/**
	 * Moves the content from its place down by its own full height over ANIMATION_DURATION.
	 * fillAfter keeps it off screen until the end listener hides it and finishes the activity.
	 */
	private void slideOut(final FinishCallback callback) {
		TranslateAnimation ta = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				1f);
		ta.setDuration(ANIMATION_DURATION);
		ta.setRepeatMode(Animation.REVERSE);
		ta.setFillAfter(true);
		ta.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				contentView.setVisibility(View.GONE);
				// finish is called before the callback, so any callback runs while the activity is
				// already finishing.
				finish();
				if (callback != null) {
					callback.onFinish();
				} else {
					overridePendingTransition(0, 0);
				}
			}
		});
		contentView.startAnimation(ta);
	}

	/**
	 * Returns the login state at the time of the call. The dialog is only shown, not waited for,
	 * so a caller that gets false returns at once.
	 */
	private boolean checkLoginOrPrompt(boolean prompt) {
		boolean loginOk = AppRuntime.getInstance().getUserState().isLoggedIn();
		if (!loginOk) {
			if (prompt) {
				ConfirmDialog dialog = new ConfirmDialog(
						RemoteControlActivity.this);
				dialog.setTitle("");
				dialog.setMessage("");
				dialog.addButton("",
						new android.view.View.OnClickListener() {
							@Override
							public void onClick(View v) {

							}
						});
				dialog.addButton("",
						new android.view.View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Only this second button acts; it navigates to destination 511,
								// and the first button just closes the dialog.
								Navigator.navigateTo(
										RemoteControlActivity.this,
										511,
										null);
							}
						});
				dialog.setOnDismissListener((DialogListener) null);
				dialog.setOnCancelListener((DialogListener) null);
				dialog.show();
			}
		}
		return loginOk;
	}

	/**
	 * Must run after setContentView, because every later step reads these fields. Light, micro,
	 * grade-mode and MV layouts share the click handler, but onClick compares only against
	 * buttons, so tapping one of those layouts runs the checks and sends nothing.
	 */
	private void initViews() {
		contentView = findViewById(R.id.content);
		nextSongLabelLayout = findViewById(R.id.nextsonglabel_layout);
		nextSongLabel = (TextView) findViewById(R.id.nextsonglabel);
		cutSongButton = (Button) findViewById(R.id.cut_song);
		cutSongButton.setOnClickListener(this);
		resongButton = (Button) findViewById(R.id.resong);
		resongButton.setOnClickListener(this);
		pausePlayButton = (Button) findViewById(R.id.pause_play);
		pausePlayButton.setOnClickListener(this);
		oriAccButton = (Button) findViewById(R.id.ori_acc);
		oriAccButton.setOnClickListener(this);
		micVolumeDownButton = (Button) findViewById(R.id.mic_volume_decrease);
		micVolumeDownButton.setOnClickListener(this);
		micVolumeUpButton = (Button) findViewById(R.id.mic_volume_increase);
		micVolumeUpButton.setOnClickListener(this);
		musicVolumeDownButton = (Button) findViewById(R.id.music_volume_decrease);
		musicVolumeDownButton.setOnClickListener(this);
		musicVolumeUpButton = (Button) findViewById(R.id.music_volume_increase);
		musicVolumeUpButton.setOnClickListener(this);
		controlLightLayout = (LinearLayout) findViewById(R.id.layout_control_light);
		controlLightButton = (Button) findViewById(R.id.control_light_btn);
		controlLightLayout.setOnClickListener(this);
		controlLightButton.setOnClickListener(this);
		controlMicroLayout = (LinearLayout) findViewById(R.id.layout_control_micro);
		controlMicroButton = (Button) findViewById(R.id.control_micro_btn);
		controlMicroLayout.setOnClickListener(this);
		controlMicroButton.setOnClickListener(this);
		controlServiceButton = (Button) findViewById(R.id.control_service_btn);
		controlServiceButton.setOnClickListener(this);
		switchGradeModeLayout = (LinearLayout) findViewById(R.id.layout_switch_grade_mode);
		switchGradeModeButton = (Button) findViewById(R.id.switch_grade_mode_btn);
		switchGradeModeText = (TextView) findViewById(R.id.switch_grade_mode_text);
		switchGradeModeLayout.setOnClickListener(this);
		switchGradeModeButton.setOnClickListener(this);

		mvCtrlLayout = (LinearLayout) findViewById(R.id.layout_mv_ctrl);
		mvCtrlButton = (Button) findViewById(R.id.mv_ctrl_btn);
		mvCtrlText = (TextView) findViewById(R.id.mv_ctrl_text);
		mvCtrlLayout.setOnClickListener(this);
		mvCtrlButton.setOnClickListener(this);
		// Grade-mode and MV controls start disabled; refreshControls in onResume enables them from
		// the login state.
		setControlsEnabled(false);
	}

	@Override
	public void onBackPressed() {
		// Back uses the same exit path as the close button, passing a null callback so the
		// transition is disabled.
		animateOut(null);
	}

	/**
	 * Checks run in order: login first, with a dialog if missing, then connection, which opens the
	 * login screen when false. Only then is a command sent.
	 */
	@Override
	public void onClick(View v) {
		// 校验登陆
		if (!checkLoginOrPrompt(true)) {
			return;
		}
		// 校验连接
		if (!AppRuntime.getInstance().getUserState().isConnected()) {
			Navigator.showLogin(this);
			return;
		}
		// One Options object serves all actions in this click; the skip dialog's listener captures
		// it for later use.
		final Options options = new Options();
		options.onFinishListener = interactionResultListener;
		if (v == pausePlayButton) {
			showToast(InteractionType.PAUSE_PLAY);
			sendInteraction(Action.PausePlaySwitch, options);
		} else if (v == oriAccButton) {
			showToast(InteractionType.ORI_ACC);
			sendInteraction(Action.OriAccSwitch, options);
		} else if (v == cutSongButton) {
			showToast(InteractionType.CUT_SONG);
			// Skipping needs confirmation: only the second dialog button sends SkipSong, and the
			// first does nothing.
			final ConfirmDialog dialog = new ConfirmDialog(
					RemoteControlActivity.this);
			dialog.setTitle("");
			dialog.setMessage("是否切换到下一首歌曲？");
			dialog.addButton("",
					new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
			dialog.addButton("",
					new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							sendInteraction(Action.SkipSong, options);
						}
					});
			dialog.show();
		} else if (v == resongButton) {
			showToast(InteractionType.RESONG);
			sendInteraction(Action.ReSong, options);
		} else if (v == micVolumeUpButton) {
			showToast(InteractionType.MIC_VOLUME_INC);
			sendInteraction(Action.MicVolumeInc, options);
		} else if (v == micVolumeDownButton) {
			showToast(InteractionType.MIC_VOLUME_DEC);
			sendInteraction(Action.MicVolumeDec, options);
		} else if (v == musicVolumeUpButton) {
			showToast(InteractionType.MUSIC_VOLUME_INC);
			sendInteraction(Action.MusicVolumeInc, options);
		} else if (v == musicVolumeDownButton) {
			showToast(InteractionType.MUSIC_VOLUME_DEC);
			sendInteraction(Action.MusicVolumeDec, options);
		} else if (v == controlLightButton) {
			showToast(InteractionType.CONTROL_LIGHT);
			sendLightCommand();
		} else if (v == controlMicroButton) {
			showToast(InteractionType.CONTROL_MICRO);
			sendMicroSoundCommand();
		} else if (v == controlServiceButton) {
			showToast(InteractionType.CONTROL_SERVICE);
			showServiceDialog();
		} else if (v == switchGradeModeButton) {
			// Builds the grade-mode command directly instead of through sendInteraction, and makes
			// no analytics call, unlike the other buttons.
			InteractionOperationParam param = new InteractionOperationParam(
					Action.SwitchGradeMode);
			InteractionOperation.getInstance().start(param, options);
		} else if (v == mvCtrlButton) {
			onMvControl();
		}
	}

	private void playSlideIn() {
		slideIn();
	}

	/**
	 * Moves the content up from one own height below into place over ANIMATION_DURATION; its end
	 * listener does nothing.
	 */
	private void slideIn() {
		TranslateAnimation ta = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF,
				0f);
		ta.setDuration(ANIMATION_DURATION);
		ta.setRepeatMode(Animation.REVERSE);
		ta.setFillAfter(true);
		ta.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
			}
		});
		contentView.startAnimation(ta);
	}

	private void animateOut(final FinishCallback callback) {
		// 缩放动画只被创建，实际执行的是下滑动画
		ScaleAnimation sa = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, pivotX,
				pivotY);
		sa.setDuration(ANIMATION_DURATION);
		sa.setFillAfter(true);
		sa.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				contentView.setVisibility(View.GONE);
				finish();
				if (callback != null) {
					callback.onFinish();
				} else {
					overridePendingTransition(0, 0);
				}
			}
		});
		// The visible exit comes entirely from slideOut, which receives the same callback.
		slideOut(callback);
	}

	/**
	 * initViews must come before setupCloseButton and playSlideIn, which both need views it looks
	 * up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remote_control);
		initViews();
		initCounters();
		setupCloseButton();
		playSlideIn();
	}

	/**
	 * The sound count equals the number of MicroPhoneSoundType values, so the sound index covers
	 * every value; both light counts start at LIGHT_TYPE_COUNT.
	 */
	private void initCounters() {
		// 旧灯控
		oldLightCtrlCount = LIGHT_TYPE_COUNT;
		// 新灯控
		newLightCtrlCount = LIGHT_TYPE_COUNT;
		// 音效控制
		microSoundCtrlCount = MicroPhoneSoundType.values().length;
	}

	private void setupCloseButton() {
		View closeLayout = findViewById(R.id.close_layout);
		closeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				animateOut(null);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Reverses what onResume set up: analytics page, activity state, the StbManager listener and
	 * the status request.
	 */
	@Override
	protected void onPause() {
		AnalyticsHelper.onPageEnd("");
		ActivityStateHelper.onActivityPaused(this, false);
		StbManager.removeListener(stbEventListener);
		StbManager.pause();
		// onResume asks for the status again.
		EvNetProxy.getInstance().cancel(statusRequestId);
		// Cancelling the request does not touch a retry that is already posted; this removes it so
		// nothing is sent while paused.
		contentView.removeCallbacks(statusRetry);
		super.onPause();
	}

	/**
	 * Controls are refreshed first, then a binding request is sent if needed, then the label is
	 * filled from StbManager's last event before the listener is added and a refresh and sync are
	 * requested.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsHelper.onPageStart("");
		ActivityStateHelper.onActivityResumed(this, false);
		refreshControls();
		if (AppRuntime.getInstance().getUserState().needsBindingRequest()) {
			sendBindingRequest();
		}
		// A null last event is allowed; showNextSong returns without changing the label.
		showNextSong(StbManager.getLastEvent());
		StbManager.addListener(stbEventListener);
		StbManager.refreshState();
		StbManager.syncState();
	}

	/**
	 * Logged-out users get the controls disabled. For logged-in users it enables everything, then
	 * turns grade-mode and MV back off where the user state does not allow them. MV text stays
	 * white when allowed, because setControlsEnabled(true) has already set it.
	 */
	private void refreshControls() {
		boolean loginOk = AppRuntime.getInstance().getUserState().isLoggedIn();
		if (!loginOk) {
			setControlsEnabled(false);
			return;
		} else {
			setControlsEnabled(true);
		}
		if (AppRuntime.getInstance().getUserState().canSwitchGradeMode()) {
			switchGradeModeButton.setEnabled(true);
			switchGradeModeText.setTextColor(Color.WHITE);
		} else {
			switchGradeModeButton.setEnabled(false);
			switchGradeModeText.setTextColor(Color.parseColor(""));
		}
		if (AppRuntime.getInstance().getUserState().canMvControl()) {
			mvCtrlButton.setEnabled(true);
		} else {
			mvCtrlButton.setEnabled(false);
			mvCtrlText.setTextColor(Color.parseColor(""));
		}
	}

	@Override
	protected void onStop() {
		ActivityStateHelper.onActivityStopped(this);
		super.onStop();
	}

	/**
	 * Asks for confirmation before calling service: the first button starts a Call
	 * ServiceOperation reported to serviceResultListener, and the second only closes the dialog.
	 */
	private void showServiceDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(RemoteControlActivity.this);
		dialog.setTitle(null);
		dialog.setMessage("是否需要呼叫服务?");
		dialog.addButton("", new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ServiceOperationParam parm = new ServiceOperationParam(ServiceOperationParam.ServiceType.Call);
				Options opt = new Options();
				opt.onFinishListener = serviceResultListener;
				ServiceOperation.getInstance().start(parm, opt);
			}
		});
		dialog.addButton("", new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		dialog.setOnDismissListener((DialogListener)null);
		dialog.setOnCancelListener((DialogListener)null);
		dialog.show();
	}

	/**
	 * Sends one light command per tap and moves to the next type. Example with statusId 1 and a
	 * count of 5: index 4 sends value 4, the index becomes 5, and since 5 >= 5 it wraps to 0.
	 */
	private void sendLightCommand() {
		if (statusId == 1) {// 新协议

			Logger.log(TAG, "NewLightCtrlType.values()[newLightCtrlIndex] = "
					+ NewLightType.values()[newLightCtrlIndex]);
			LightCtrlOperationParam param = new LightCtrlOperationParam(
					NewLightType.values()[newLightCtrlIndex]);
			Options opt = new Options();
			opt.onFinishListener = lightResultListener;
			LightCtrlOperation.getInstance().start(param, opt);
			newLightCtrlIndex++;
			if (newLightCtrlIndex >= newLightCtrlCount) {
				// The index grows by only one per call, so this subtraction always gives 0.
				newLightCtrlIndex = newLightCtrlIndex - newLightCtrlCount;
			}
			Logger.log(TAG, "newLightCtrlIndex = " + newLightCtrlIndex);
		} else if (statusId == 2) {// 旧协议
			Logger.log(TAG, "OldLightCtrlType.values()[oldLightCtrlIndex] = "
					+ OldLightType.values()[oldLightCtrlIndex]);
			LightCtrlOperationParam param = new LightCtrlOperationParam(
					OldLightType.values()[oldLightCtrlIndex]);
			Options opt = new Options();
			opt.onFinishListener = lightResultListener;
			LightCtrlOperation.getInstance().start(param, opt);
			oldLightCtrlIndex++;
			if (oldLightCtrlIndex >= oldLightCtrlCount) {
				oldLightCtrlIndex = oldLightCtrlIndex - oldLightCtrlCount;
			}
			Logger.log(TAG, "oldLightCtrlIndex = " + oldLightCtrlIndex);
		} else {// 两个都发
			Logger.log(TAG, "send two light protocol");
			Logger.log(TAG,
					"OldLightCtrlType lenght = "
							+ LIGHT_TYPE_COUNT);
			Logger.log(TAG, "OldLightCtrlType.values()[oldLightCtrlIndex] = "
					+ OldLightType.values()[oldLightCtrlIndex]);
			Logger.log(TAG,
					"NewLightCtrlType lenght = "
							+ LIGHT_TYPE_COUNT);
			Logger.log(TAG, "NewLightCtrlType.values()[newLightCtrlIndex] = "
					+ NewLightType.values()[newLightCtrlIndex]);
			LightCtrlOperationParam param = new LightCtrlOperationParam(
					OldLightType.values()[oldLightCtrlIndex],
					NewLightType.values()[newLightCtrlIndex]);
			Options opt = new Options();
			opt.onFinishListener = lightResultListener;
			LightCtrlOperation.getInstance().start(param, opt);
			oldLightCtrlIndex++;
			if (oldLightCtrlIndex >= oldLightCtrlCount) {
				oldLightCtrlIndex = oldLightCtrlIndex - oldLightCtrlCount;
			}
			Logger.log(TAG, "oldLightCtrlIndex = " + oldLightCtrlIndex);
			newLightCtrlIndex++;
			if (newLightCtrlIndex >= newLightCtrlCount) {
				newLightCtrlIndex = newLightCtrlIndex - newLightCtrlCount;
			}
			Logger.log(TAG, "newLightCtrlIndex = " + newLightCtrlIndex);
		}
	}

	/**
	 * Sends the current microphone sound type and moves to the next one. With n types, index n-1
	 * sends the last type, becomes n, and wraps to 0, so every type is sent in turn.
	 */
	private void sendMicroSoundCommand() {
		Logger.log(
				TAG,
				"MicroPhoneSoundType lenght = "
						+ MicroPhoneSoundType.values().length);
		Logger.log(TAG,
				"MicroPhoneSoundType.values()[microSoundCtrlIndex] = "
						+ MicroPhoneSoundType.values()[microSoundCtrlIndex]);
		MicroPhoneSoundOperationParam param = new MicroPhoneSoundOperationParam(
				MicroPhoneSoundType.values()[microSoundCtrlIndex]);
		Options opt = new Options();
		opt.onFinishListener = microSoundResultListener;
		MicroPhoneSoundOperation.getInstance().start(param, opt);
		microSoundCtrlIndex++;
		if (microSoundCtrlIndex >= microSoundCtrlCount) {
			microSoundCtrlIndex = microSoundCtrlIndex - microSoundCtrlCount;
		}
		Logger.log(TAG, "microSoundCtrlIndex = " + microSoundCtrlIndex);
	}

	private void onMvControl() {

	}

	/**
	 * Clears the same login state that the 199 handlers clear, but does not leave the screen.
	 */
	private void clearBindState() {
		AppRuntime.getInstance().getUserState().clearLoginState();
	}

	/**
	 * Sends the room binding code with control type 20. The reply goes to statusListener and then
	 * handleStatusPacket. Called from onResume and statusRetry, and each send overwrites
	 * statusRequestId, so onPause can cancel only the latest one.
	 */
	private void sendBindingRequest() {
		EvNetPacket request = new EvNetPacket();
		request.msgId = "";
		request.retMsgId = "";
		request.sendBodyAttrs.put("roombindingcode", AppRuntime.getInstance()
				.getUserState().getRoomBindingCode());
		request.sendBodyAttrs.put("controltype", String.valueOf(20));
		request.listener = statusListener;
		statusRequestId = EvNetProxy.getInstance().send(request);
	}
}
