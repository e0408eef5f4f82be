/*
 * Holds process-wide application state as a lazily created singleton: a UserSession, a
 * UserProfile, user-agent strings, and optional location and channel providers. Constructing the
 * instance wires it into the network layer through token-error, room-close and network-change
 * callbacks. It also installs a state listener through which EvNetUtil queries session and profile
 * values by numeric code. Four listeners are added to the user-info getters; each ignores failed
 * results and results for any user other than the one EvSDKUserLoginState reports, and copies the
 * rest into the profile. reset() removes those four listeners and drops the instance, so the next
 * getInstance() builds a fresh one and registers again.
 */
package com.cynonex.Common.utils;

import android.os.Build;

import com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IOnEventListener;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.NetState;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.EvNetUtil;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.MSTBState;
import com.cynonex.EvSDK.EvSDKNetImpl.NetworkCheck.EvNetworkChecker;
import com.cynonex.EvSDK.data.User.EvSDKUserDetailInfo;
import com.cynonex.EvSDK.data.User.EvSDKUserInfo;
import com.cynonex.EvSDK.data.User.EvSDKUserSNSInfo;
import com.cynonex.EvSDK.data.User.EvSDKUserSNSType;
import com.cynonex.EvSDK.operation.User.EvSDKUserAutoRegisterGetter;
import com.cynonex.EvSDK.operation.User.EvSDKUserDetailInfoGetter;
import com.cynonex.EvSDK.operation.User.EvSDKUserInfoGetter;
import com.cynonex.EvSDK.operation.User.EvSDKUserLoginState;
import com.cynonex.EvSDK.operation.User.SNS.EvSDKUserSNSInfoGetter;
import com.cynonex.Common.room.bind.RoomBindManager;
import com.cynonex.EvUtils.Logger;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.EvSDKRequest.OperationListener;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult;

/**
 * 应用的全局信息
 * 
 */
public class EvAppState {
	/**
	 * Supplied by the host app through setLocationProvider; without one, getCityName returns null
	 * and the coordinate getters return -1.
	 */
	public interface LocationProvider {
		String getCityName(); // 城市信息

		double getLongitude(); // 经度信息

		double getLatitude(); // 纬度信息
	}

	/**
	 * Supplied through setChannelProvider; without one, getChannelId returns null.
	 */
	public interface ChannelProvider {
		String getChannelId();
	}

	public static final String TAG = "com.cynonex.Common.utils.EvAppState";

	/**
	 * Read and written only inside the synchronized getInstance and reset.
	 */
	private static EvAppState instance = null;
	/**
	 * Replaced by setChannelCode when a non-empty code is given; the net layer reads this value as
	 * state code 21.
	 */
	private String userAgent = "kmdg/1.0.0.1/1/android"; // 用户代理串
	private String apiUserAgent = "kmdg/1.0.0.1/1/android"; // 接口的用户代理串
	private String channelCode = null; // 渠道号
	private UserSession session = null;
	private UserProfile profile = null;
	private boolean enabled = true;

	private LocationProvider locationProvider = null; // 位置信息提供管理器
	private ChannelProvider channelProvider = null; // 渠道信息提供管理器

	/**
	 * Goes through getInstance() rather than this object, so it acts on whichever instance is
	 * current. It reads the session id, marks the session logged out, and then asks
	 * RoomBindManager to rebind with that id and the session's room id.
	 */
	private IOnEventListener tokenErrorListener = new IOnEventListener() {
		@Override
		public void onEvent(Object param) {
			// 令牌出错时更新会话状态并重新绑定
			String sid = EvAppState.getInstance().getSession().getSessionId(); // 会话ID
			EvAppState.getInstance().getSession().setLoginState(false, true);
			RoomBindManager.getInstance().rebind(sid, EvAppState.getInstance().getSession().getRoomId(), 2);
		}
	};

	/**
	 * Also resolves the instance through getInstance(), so a room-close event resets the current
	 * session.
	 */
	private IOnEventListener mstbCloseListener = new IOnEventListener() {
		@Override
		public void onEvent(Object param) {

			// 房间关闭时重置会话
			EvAppState.getInstance().getSession().resetSession();
		}
	};

	private IOnEventListener networkChangedListener = new IOnEventListener() {
		@Override
		public void onEvent(Object param) {
			// 网络变化
			RoomBindManager.getInstance().onNetworkChanged();
		}
	};

	/**
	 * This maps the net layer's EvNetUtil.StateType codes to session and profile values. Boolean
	 * codes are 1, 5, 6, 7 and 11; string codes are 2, 3, 4, 8, 9, 12, 13 and 21. Any other code
	 * gives false or null.
	 */
	private EvNetUtil.IGetStateListener stateListener = new EvNetUtil.IGetStateListener() {
		@Override
		public boolean getBoolean(int nType) {
			// session and profile are assigned in the constructor before this listener is handed
			// to EvNetUtil, so these lookups find both objects in place.
			switch (nType) {
				case 1:
					return session.isRoomBound();
				case 5:
					return session.isLoginTypeEnabled();
				case 6:
					return session.isRequestWithLink();
				case 7:
					return session.isRequestWithSecret();
				case 11:
					return profile.isLoggedIn();
				default:
					return false;
			}
		}

		@Override
		public String getString(int nType) {
			switch (nType) {
				case 2:
					return session.getBoxAddress();
				case 3:
					return session.getCompanyCode();
				case 4:
					return session.getRoomBindingCode();
				case 8:
					return session.getGateAddress();
				case 9:
					return session.getRequestKmid();
				case 12:
					return profile.getUserId();
				case 13:
					return profile.getCustomer();
				case 21:
					return userAgent;
				default:
					return null;
			}
		}
	};

	/**
	 * Applies only to the logged-in user. If a successful event's param lists ids [A, B] and the
	 * logged-in id is B, the loop skips A's entry, saves B's info into the profile and stops. If
	 * the login id is empty, or is not among the requested ids, the profile is left unchanged.
	 */
	private OperationListener userInfoListener = new OperationListener() {
		@Override
		public void onEvent(OperationEvent e) {
			if (e.result.resultType != OperationResult.ResultType.Success)
				return;

			String sid = EvSDKUserLoginState.getInstance().userId();
			if (StringUtils.isEmpty(sid)) {
				return;
			}

			EvSDKUserInfoGetter.EvSDKUserInfoGetterParam userInfoGetterParam = (EvSDKUserInfoGetter.EvSDKUserInfoGetterParam) e.param;
			if (!userInfoGetterParam.userIdList.contains(sid)) {
				return;
			}

			EvSDKUserInfoGetter.EvSDKUserInfoGetterResult userInfoGetterResult = (EvSDKUserInfoGetter.EvSDKUserInfoGetterResult) e.result;
			int size = userInfoGetterResult.userInfoList.size();
			if (size <= 0) {
				return;
			}

			for (int i = 0; i < size; i++) {
				EvSDKUserInfo userInfo = userInfoGetterResult.userInfoList.get(i);
				if (!StringUtils.isEqual(sid, userInfo.userId, false)) {
					continue;
				}

				saveUserInfo(userInfo); // 保存用户信息

				break;
			}
		}
	};

	/**
	 * Follows the same filtering as userInfoListener, but reads the detail getter's result and
	 * also stores the matching user's phone number.
	 */
	private OperationListener userDetailListener = new OperationListener() {
		@Override
		public void onEvent(OperationEvent e) {
			Logger.debug("userDetailInfo update," + e.result.resultType.toString());
			if (e.result.resultType != OperationResult.ResultType.Success)
				return;

			String sid = EvSDKUserLoginState.getInstance().userId();
			if (StringUtils.isEmpty(sid)) {
				Logger.debug("userDetailInfo update,userid is empty");
				return;
			}

			EvSDKUserDetailInfoGetter.EvSDKUserDetailInfoGetterParam userInfoGetterParam = (EvSDKUserDetailInfoGetter.EvSDKUserDetailInfoGetterParam) e.param;
			Logger.debug("userDetailInfo update,ids :" + userInfoGetterParam.userIdList + "," + sid);
			if (!userInfoGetterParam.userIdList.contains(sid)) {
				return;
			}

			EvSDKUserDetailInfoGetter.EvSDKUserDetailInfoGetterResult userInfoGetterResult = (EvSDKUserDetailInfoGetter.EvSDKUserDetailInfoGetterResult) e.result;
			int size = userInfoGetterResult.userDetailInfoList.size();
			if (size <= 0) {
				return;
			}

			for (int i = 0; i < size; i++) {
				EvSDKUserDetailInfo userDetailInfo = userInfoGetterResult.userDetailInfoList.get(i);
				if (!StringUtils.isEqual(sid, userDetailInfo.userInfo.userId, false)) {
					continue;
				}

				saveUserInfo(userDetailInfo.userInfo); // 保存用户信息
				profile.setPhoneNumber(userDetailInfo.userPhoneNumber); // 保存手机号码

				break;
			}
		}
	};

	private OperationListener snsListener = new OperationListener() {
		@Override
		public void onEvent(OperationEvent e) {
			if (e.result.resultType != OperationResult.ResultType.Success)
				return;

			String sid = EvSDKUserLoginState.getInstance().userId();
			if (StringUtils.isEmpty(sid)) {
				return;
			}

			EvSDKUserSNSInfoGetter.EvSDKUserSNSInfoGetterParam snsInfoGetterParam = (EvSDKUserSNSInfoGetter.EvSDKUserSNSInfoGetterParam) e.param;
			if (!StringUtils.isEqual(sid, snsInfoGetterParam.userId, false)) {
				return;
			}

			EvSDKUserSNSInfoGetter.EvSDKUserSNSInfoGetterResult snsInfoGetterResult = (EvSDKUserSNSInfoGetter.EvSDKUserSNSInfoGetterResult) e.result;
			int size = snsInfoGetterResult.userSNSInfoList.size();
			if (size <= 0) {
				return;
			}

			// QQ and QZONE entries are merged: once either is connected the flag stays true, so QQ
			// connected plus QZONE disconnected gives true. With no QQ or QZONE entries the flag
			// stays false and setQQConnected(false) is still applied. SinaWeibo and WeChat take
			// the value of their last matching entry.
			boolean isQQAvaiable = false;
			for (int i = 0; i < size; i++) {
				EvSDKUserSNSInfo sns = snsInfoGetterResult.userSNSInfoList.get(i);
				if (sns.snsType == EvSDKUserSNSType.QQ || sns.snsType == EvSDKUserSNSType.QZONE) {
					if (isQQAvaiable || sns.snsConnected) {
						isQQAvaiable = true;
					} else {
						isQQAvaiable = false;
					}
				} else if (sns.snsType == EvSDKUserSNSType.SinaWeibo) {
					profile.setSinaWeiboConnected(sns.snsConnected);
				} else if (sns.snsType == EvSDKUserSNSType.WeChat) {
					profile.setWeChatConnected(sns.snsConnected);
				}
			}

			profile.setQQConnected(isQQAvaiable);
		}
	};

	/**
	 * Updates the auto-register flag only when the result was requested for the logged-in user.
	 */
	private OperationListener autoRegisterListener = new OperationListener() {
		@Override
		public void onEvent(OperationEvent e) {
			if (e.result.resultType != OperationResult.ResultType.Success)
				return;

			String sid = EvSDKUserLoginState.getInstance().userId();
			if (StringUtils.isEmpty(sid)) {
				return;
			}

			EvSDKUserAutoRegisterGetter.EvSDKUserAutoRegisterGetterParam autoRegisterGetterParam = (EvSDKUserAutoRegisterGetter.EvSDKUserAutoRegisterGetterParam) e.param;
			if (!StringUtils.isEqual(sid, autoRegisterGetterParam.userId, false)) {
				return;
			}

			EvSDKUserAutoRegisterGetter.EvSDKUserAutoRegisterGetterResult autoRegisterGetterResult = (EvSDKUserAutoRegisterGetter.EvSDKUserAutoRegisterGetterResult) e.result;

			profile.setAutoRegister(autoRegisterGetterResult.userIsAutoRegister);
		}
	};

	/**
	 * Detaches the four getter listeners so a dropped instance no longer writes into its profile.
	 * The next getInstance() constructs a new instance, which adds its own listeners and sets the
	 * EvNetUtil and MSTBState callbacks again.
	 */
	public static synchronized void reset() {
		if (instance != null) {
			EvSDKUserInfoGetter.getInstance().taskOnStopListeners.remove(instance.userInfoListener);
			EvSDKUserDetailInfoGetter.getInstance().taskOnStopListeners.remove(instance.userDetailListener);
			EvSDKUserSNSInfoGetter.getInstance().taskOnStopListeners.remove(instance.snsListener);
			EvSDKUserAutoRegisterGetter.getInstance().taskOnStopListeners.remove(instance.autoRegisterListener);
		}
		instance = null;
	}

	/**
	 * Creates the instance on first use; sharing the class lock with reset keeps a reset from
	 * interleaving with creation.
	 */
	public static synchronized EvAppState getInstance() {
		if (instance == null) {
			instance = new EvAppState();
		}

		return instance;
	}

	public String getChannelCode() {
		return channelCode;
	}

	public String getChannelId() {
		if (channelProvider != null) {
			return channelProvider.getChannelId();
		}

		return null;
	}

	public UserProfile getProfile() {
		return profile;
	}

	public String getCityName() {
		if (locationProvider != null) {
			return locationProvider.getCityName();
		}

		return null;
	}

	/**
	 * -1 is the value returned when no location provider is set; getLongitude does the same.
	 */
	public double getLatitude() {
		if (locationProvider != null) {
			return locationProvider.getLatitude();
		}

		return -1;
	}

	public double getLongitude() {
		if (locationProvider != null) {
			return locationProvider.getLongitude();
		}

		return -1;
	}

	public UserSession getSession() {
		return session;
	}

	public String getApiUserAgent() {
		return apiUserAgent;
	}

	public boolean isGrayTest2() {
		return EvNetworkChecker.getInstance().isGrayTest();
	}

	public boolean isInternalMode2() {
		return NetState.getInstance().isInternalMode();
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setAppIdKey(String appId, String key) {
		EvNetworkChecker.getInstance().setAppIDKey(appId, key);
	}

	public void setSessionToken(String token) {
		session.setSessionToken(token);
	}

	public void setSessionId(String sid) {
		session.setSessionId(sid);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setChannelProvider(ChannelProvider channelProvider) {
		this.channelProvider = channelProvider;
	}

	public void setLocationProvider(LocationProvider locationProvider) {
		this.locationProvider = locationProvider;
	}

	/**
	 * A null or empty code leaves channelCode and both user agents unchanged. For the code "abc",
	 * apiUserAgent becomes "kmdg/abc/2/android/" followed by Build.VERSION.RELEASE, and userAgent
	 * gets "abc" in its second segment.
	 */
	public void setChannelCode(String channelCode) {
		if (channelCode != null && channelCode.length() > 0) {
			this.channelCode = channelCode;
			this.userAgent = "dc_phone/" + channelCode + "/1.0.9/android/" + "xiaomi";
			this.apiUserAgent = "kmdg/" + channelCode + "/2/android/" + Build.VERSION.RELEASE;
		}
	}

	/**
	 * Reached only through getInstance. session and profile are created first because the state
	 * listener and the getter listeners registered next dereference them.
	 */
	private EvAppState() {
		session = new UserSession();
		profile = new UserProfile();

		EvNetUtil.setProcessTokenErrorListener(tokenErrorListener);

		// 注册消息回调
		MSTBState.setProcessMSTBCloseRoomListener(mstbCloseListener);

		// 网络变化回调
		EvNetUtil.setNetworkChangedListener(networkChangedListener);

		EvNetUtil.setStateListener(stateListener);

		registerListeners();
	}

	// 注册所有EvSDK网络返回消息
	private void registerListeners() {
		// 用户基本信息
		EvSDKUserInfoGetter.getInstance().taskOnStopListeners.add(userInfoListener);

		// 用户全部信息
		EvSDKUserDetailInfoGetter.getInstance().taskOnStopListeners.add(userDetailListener);

		// 用户SNS信息
		EvSDKUserSNSInfoGetter.getInstance().taskOnStopListeners.add(snsListener);

		// 用户自动注册信息
		EvSDKUserAutoRegisterGetter.getInstance().taskOnStopListeners.add(autoRegisterListener);
	}

	/**
	 * Copies five basic fields into the profile; the phone number, the SNS flags and the
	 * auto-register flag are set by the listeners above.
	 */
	private void saveUserInfo(EvSDKUserInfo userInfo) {
		// 昵称
		profile.setNickName(userInfo.userNickName);

		// 用户ID
		profile.setUserId(userInfo.userId);

		// 用户名
		profile.setUserName(userInfo.userName);

		// 用户头像
		profile.setAvatarUrl(userInfo.userAvatarURL);

		// 用户性别
		profile.setGender(userInfo.userGender);
	}
}
