/*
 * Gives the page's JavaScript a set of @JavascriptInterface methods that reach into the app. These
 * methods are called on the WebView's bridge thread, not the main thread. Most calls post their
 * work to the owning CustomWebView through runInUiThread, so they return before the work has run.
 * The others call managers or the view directly, or return values read from EvAppState and
 * SettingsStore. The view is held only weakly: once it is collected, guarded calls do nothing and
 * posted work is dropped. The settings key "key_user_account_info" is written by both
 * saveUserAccountInfo and logoutFinish, and onPageStart and onPageFinish drive page statistics and
 * the order and sung list managers.
 */
package com.cynonex.duochang.phone.webview;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.cynonex.Common.constant.SourceConstants;
import com.cynonex.Common.data.json.JsUserAccountInfo;
import com.cynonex.Common.room.bind.RoomBindManager;
import com.cynonex.Common.server.host.ServerHost;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.UniqueDeviceTagUtil;
import com.cynonex.EvSDK.EvSDKNetImpl.Utils.MD5Util;
import com.cynonex.EvSDK.operation.common.EvSDKUserUtil;
import com.cynonex.EvUtils.ContextHolder;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.connect.DeviceConnectManager;
import com.cynonex.duochang.phone.share.ShareManager;
import com.cynonex.duochang.phone.share.ShareModels;
import com.cynonex.duochang.phone.update.UpdateManager;
import com.cynonex.duochang.phone.utils.DeviceInfoUtil;
import com.cynonex.duochang.phone.utils.RoomBindUtil;
import com.cynonex.duochang.phone.utils.ThemeUtils;
import com.cynonex.duochang.phone.webview.manager.ControlOperationManager;
import com.cynonex.duochang.phone.webview.manager.LocalPhotoManager;
import com.cynonex.duochang.phone.webview.manager.OfflineSingerManager;
import com.cynonex.duochang.phone.webview.manager.OfflineSongManager;
import com.cynonex.duochang.phone.webview.manager.SearchManager;
import com.cynonex.duochang.phone.webview.manager.SelectedViewManager;
import com.cynonex.duochang.phone.webview.manager.SungListManager;
import com.google.gson.Gson;

import cynonex.data.common.core.settings.SettingsStore;
import shared.base.core.data.stats.EventStats;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class MobileObject {
	/**
	 * A weak reference, so this bridge does not keep the view alive; after the view is collected,
	 * getWebView returns null.
	 */
	private WeakReference<CustomWebView> mWebView;
	
	public MobileObject(CustomWebView webView) {
		this.mWebView = new WeakReference<CustomWebView>(webView);
	}
	
	private CustomWebView getWebView() {
		return mWebView.get();
	}
	
	/**
	 * Posts to the view's message queue, so the runnable runs later on the main thread, in the
	 * order the calls were posted. If the view is already gone, the runnable is dropped without
	 * any signal to the page.
	 */
	private void runInUiThread(Runnable runnable) {
		if (getWebView() != null) {
			getWebView().post(runnable);
		}
	}
	
	
	@JavascriptInterface
	public void getSongOrderdOrSungList(boolean response) {
		
	}
	
	/**
	 * Returns the device model and the system version, each followed by "|", in the form
	 * model|version|.
	 */
	@JavascriptInterface
	public String getSystemInfo() {
		return DeviceInfoUtil.getDeviceModel() + "|" + DeviceInfoUtil.getSystemVersion() + "|";
	}
	
	@JavascriptInterface
	public void scanBtnClick() {
		if (getWebView() != null) {
			getWebView().showScanView();
		}
	}
	
	@JavascriptInterface
	public void sendPicture(boolean fromAlbum) {
		if (getWebView() != null) {
			getWebView().sendPicture(fromAlbum);
		}
	}
	
	@JavascriptInterface
	public void switchNewVersionBtnClick() {
		if (getWebView() != null) {
			getWebView().switchNewVersion();
		}
	}
	
	@JavascriptInterface
	public void showBindView() {
		if (getWebView() != null) {
			getWebView().showBindView();
		}
	}
	
	@JavascriptInterface
	public void autoLogin() {
		if (getWebView() != null) {
			getWebView().autoLogin();
		}
	}
	
	@JavascriptInterface
	public void disconnectDevice() {
		getWebView().disconnectDevice();
	}
	
	@JavascriptInterface
	public void thirdLogin(String type) {
		if (getWebView() != null) {
			getWebView().thirdLogin(type);
		}
	}
	
	@JavascriptInterface
	public void showDownloadManager(String from , String userId) {
		getWebView().showDownloadManager(from,
		                                 userId);
	}
	
	/**
	 * Parses the parameter as JSON and stores it in LocalPhotoManager before posting
	 * getLocalImage, so the parameters are already set when the view starts picking images. If the
	 * JSON is malformed, the exception is only printed and nothing is posted.
	 */
	@JavascriptInterface
	public void getLoacalPhoto(String param) {
		Logger.debug("照片MV",
		             param);
		
		try {
			JSONObject obj = new JSONObject(param);
			LocalPhotoManager.getInstance().setPhotoParams(obj);
			runInUiThread(new Runnable() {
				@Override
				public void run() {
					getWebView().getLocalImage();
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@JavascriptInterface
	public void makePhotoMV(String photos , String height , String width) {
	
	}
	
	@JavascriptInterface
	public void showScanView() {
		Logger.info("mobile show scan view");
		if (getWebView() != null) {
			getWebView().showScanView();
		}
	}
	
	/**
	 * The start position and count are passed on as the strings received, without being converted
	 * to numbers.
	 */
	@JavascriptInterface
	public void getOfflineSingerTypeList(final String startPos , final String requestNum) {
		runInUiThread(new Runnable() {
			@Override
			public void run() {
				OfflineSingerManager.getInstance().requestSingerTypeList(startPos,
				                                                         requestNum);
			}
		});
	}
	
	@JavascriptInterface
	public void getMainOfflineHotSongList() {
		runInUiThread(new Runnable() {
			@Override
			public void run() {
				OfflineSongManager.getInstance().requestMainHotSongList();
			}
		});
	}
	
	@JavascriptInterface
	public void getOfflineSingerList(final String categoryId , final String size , final String offset , final String typeCode) {
		Logger.debug("songCategory",
		             "start:" + categoryId + ";num:" + size + ";type:" + offset);
		
		runInUiThread(new Runnable() {
			@Override
			public void run() {
				OfflineSingerManager.getInstance().requestSingerList(categoryId,
				                                                     size,
				                                                     offset,
				                                                     typeCode);
			}
		});
	}
	
	/**
	 * The raw parameter string goes to OfflineSongManager unparsed; it is also logged before the
	 * work is posted.
	 */
	@JavascriptInterface
	public void getOfflineSongList(final String param) {
		Logger.debug("getOfflineSongList",
		             param);
		runInUiThread(new Runnable() {
			
			@Override
			public void run() {
				OfflineSongManager.getInstance().requestSongList(param);
			}
		});
	}
	
	@JavascriptInterface
	public void getStbSingerSongList(final String roomId , final String singerIdo , final String singerName) {
		runInUiThread(new Runnable() {
			@Override
			public void run() {
				OfflineSongManager.getInstance().requestStbSingerSongList(roomId,
				                                                          singerIdo,
				                                                          singerName);
			}
		});
	}
	
	/**
	 * Each search bridge posts the key and paging values unchanged to the matching SearchManager
	 * method on the main thread.
	 */
	@JavascriptInterface
	public void searchOfflineSingerWithKey(final String key , final int startPos , final int requestNum) {
		runInUiThread(new Runnable() {
			@Override
			public void run() {
				SearchManager.getInstance().searchOfflineSinger(key,
				                                                startPos,
				                                                requestNum);
			}
		});
	}
	
	@JavascriptInterface
	public void searchStbSongsWithKey(final String keyWord , final int startPos , final int requestNum) {
		runInUiThread(new Runnable() {
			@Override
			public void run() {
				SearchManager.getInstance().searchStbSongs(keyWord,
				                                           startPos,
				                                           requestNum);
			}
		});
	}
	
	@JavascriptInterface
	public void searchOfflineSongsWithKey(final String key , final int startPos , final int requestNum) {
		Logger.info("searchOfflineSongsWithKey key: " + key + " startPos: " + startPos + " requestNum: " + requestNum);
		runInUiThread(new Runnable() {
			@Override
			public void run() {
				SearchManager.getInstance().searchOfflineSongs(key,
				                                               startPos,
				                                               requestNum);
			}
		});
	}
	
	@JavascriptInterface
	public void getOfflineSongType(final String roomId) {
		Logger.debug("getOfflineSongType",
		             roomId);
		runInUiThread(new Runnable() {
			@Override
			public void run() {
				OfflineSongManager.getInstance().requestSongType(roomId);
			}
		});
	}
	
	@JavascriptInterface
	public void searchStbSingerWithKey(final String keyWord , final int startPos , final int requestNum) {
		runInUiThread(new Runnable() {
			@Override
			public void run() {
				SearchManager.getInstance().searchStbSinger(keyWord,
				                                            startPos,
				                                            requestNum);
			}
		});
	}
	
	/**
	 * Builds a share request whose song data is the raw parameter string and whose source type is
	 * the sung type, then hands it to ShareManager on the main thread.
	 */
	@JavascriptInterface
	public void uploadSongSung(final String param) {
		Logger.debug("D518",
		             "开始");
		runInUiThread(new Runnable() {
			
			@Override
			public void run() {
				ShareManager.ShareRequest request = new ShareManager.ShareRequest();
				request.content = new ShareModels.ShareContent();
				request.content.songData = param;
				Logger.debug("D518",
				             "通知机顶盒" + param);
				request.sourceType = SourceConstants.SourceType.SRC_TYPE_SUNG;
				Log.d("SharePreProcessor",
				      ShareManager.getInstance().toString());
				ShareManager.getInstance().share(request);
			}
		});
	}
	
	@JavascriptInterface
	public void userWorkShare(String shareUrl , String albumUrl , String songName , String singerName , String actualScore) {
		if (getWebView() != null) {
			Map<String, String> dataMap = new HashMap<String, String>();
			dataMap.put("shareUrl",
			            shareUrl);
			
			if (albumUrl != null && (albumUrl.contains("http://") || albumUrl.contains("https://"))) {
				dataMap.put("albumUrl",
				            albumUrl);
			} else {
				dataMap.put("albumUrl",
				            "");
			}
			Logger.debug("分享头像",
			             dataMap.get("albumUrl"));
			dataMap.put("songName",
			            songName);
			dataMap.put("singerName",
			            singerName);
			dataMap.put("score",
			            actualScore);
			getWebView().shareUserWork(dataMap);
		}
	}
	
	/**
	 * Unlike most bridges here, this dispatches straight away on the calling bridge thread instead
	 * of posting to the main thread.
	 */
	@JavascriptInterface
	public void controlOperation(String controlKey , String songOrderId , String songStatus) {
		Logger.info("control type: " + controlKey + " value: " + songOrderId + " style: " + songStatus);
		ControlOperationManager.getInstance().dispatch(controlKey,
		                                                      songOrderId,
		                                                      songStatus);
	}
	
	@JavascriptInterface
	public void selectedViewTopSong(final String songOrderId , final String songStatus) {
		Logger.info("selected view top song: " + songOrderId + " : " + songStatus);
		runInUiThread(new Runnable() {
			@Override
			public void run() {
				SelectedViewManager.getInstance().topSong(songOrderId,
				                                          songStatus);
			}
		});
	}
	
	@JavascriptInterface
	public void selectedViewDelSong(final String songOrderId , final String songStatus , final String name) {
		runInUiThread(new Runnable() {
			@Override
			public void run() {
				SelectedViewManager.getInstance().deleteSong(songOrderId,
				                                             songStatus,
				                                             name);
			}
		});
	}
	
	@JavascriptInterface
	public void selectedViewCutSong(final String param) {
		runInUiThread(new Runnable() {
			@Override
			public void run() {
				SelectedViewManager.getInstance().cutSong();
			}
		});
	}
	
	@JavascriptInterface
	public void songSungViewTopSong(final String json) {
		Logger.debug("已唱顶歌",
		             json);
		runInUiThread(new Runnable() {
			@Override
			public void run() {
				ControlOperationManager.getInstance().topSungSong(json);
			}
		});
	}
	
	@JavascriptInterface
	public void songSungViewAddSong(final String json) {
		Logger.debug("已唱点歌",
		             json);
		runInUiThread(new Runnable() {
			
			@Override
			public void run() {
				ControlOperationManager.getInstance().addSungSong(json);
			}
		});
	}
	
	/**
	 * Sends the emoji through the view when the view exists. Otherwise it shows the send-failure
	 * string through ToastHelper with a duration value of 1000.
	 */
	@JavascriptInterface
	public void sendEmoji(int index) {
		Logger.debug("emoji",
		             "index = " + index);
		
		if (getWebView() != null) {
			getWebView().sendEmoji(index);
		} else {
			ToastHelper.getInstance().show("error",
			                                    ContextHolder.getContext().getResources().getString(R.string.Send_Magic_Fail),
			                                    1000);
		}
	}
	
	@JavascriptInterface
	public void windowOnLoad() {
		runInUiThread(new Runnable() {
			@Override
			public void run() {
				getWebView().onWindowLoad();
			}
		});
	}
	
	@JavascriptInterface
	public void checkForUpdate() {
		Logger.debug("mobile_js",
		             "check for update");
		runInUiThread(new Runnable() {
			@Override
			public void run() {
				UpdateManager.getInstance().checkUpdate(false);
			}
		});
	}
	
	@JavascriptInterface
	public int getAndroidSDK() {
		return getWebView().getAndroidSDK();
	}
	
	/**
	 * Returns -1 when the view has been collected, so the page can tell that case apart from a
	 * real connect type.
	 */
	@JavascriptInterface
	public int getConnectType() {
		return getWebView() != null ? getWebView().getConnectType() : -1;
	}
	
	/**
	 * Reports only the session's room-bound flag.
	 */
	@JavascriptInterface
	public boolean isBoxBinded() {
		if (EvAppState.getInstance().getSession().isRoomBound()) {
			return true;
		}
		return false;
	}
	
	@JavascriptInterface
	public boolean isOfflineStb() {
		return EvAppState.getInstance().getSession().isLocalMode();
	}
	
	/**
	 * Within the same runnable, the view's onBindAuth runs before RoomBindManager sends the bind
	 * auth for the room id.
	 */
	@JavascriptInterface
	public void bindAuth(final String roomId) {
		runInUiThread(new Runnable() {
			@Override
			public void run() {
				getWebView().onBindAuth();
				RoomBindManager.getInstance().bindAuth(roomId);
			}
		});
	}
	
	/**
	 * Binds with -1 as the second argument; bindRoomBylocalNeedAuth differs only in passing 2.
	 */
	@JavascriptInterface
	public void bindRoomBylocal(final String roomId) {
		runInUiThread(new Runnable() {
			@Override
			public void run() {
				RoomBindManager.getInstance().bindRoom(roomId,
				                                       -1);
			}
		});
	}
	
	@JavascriptInterface
	public void bindRoomBylocalNeedAuth(final String roomId) {
		runInUiThread(new Runnable() {
			@Override
			public void run() {
				RoomBindManager.getInstance().bindRoom(roomId,
				                                       2);
			}
		});
	}
	
	/**
	 * Clears the stored bind info first, then unbinds the session, both in one main-thread
	 * runnable.
	 */
	@JavascriptInterface
	public void unBindRoomBylocal() {
		runInUiThread(new Runnable() {
			@Override
			public void run() {
				RoomBindUtil.clearBindInfo();
				EvAppState.getInstance().getSession().unbind();
			}
		});
		
	}
	
	/**
	 * Page start and page finish are both posted, so they run in the order the page reported them.
	 */
	@JavascriptInterface
	public void onPageStart(final String pageName) {
		Logger.debug("mobile_js",
		             "mobile on page start: " + pageName);
		
		runInUiThread(new Runnable() {
			@Override
			public void run() {
				doOnPageStart(pageName);
			}
		});
	}
	
	@JavascriptInterface
	public void onPageFinish(final String pageName) {
		Logger.debug("mobile_js",
		             "mobile on page finish: " + pageName);
		
		runInUiThread(new Runnable() {
			@Override
			public void run() {
				doOnPageFinish(pageName);
			}
		});
	}
	
	/**
	 * Records the current page name on the view even when it is empty, but sends statistics only
	 * for a non-empty name. For "page_sungList", an unbound room returns early, which skips both
	 * the sung list state update and SungListManager.
	 */
	private void doOnPageStart(String pageName) {
		if (getWebView() != null) {
			getWebView().setCurrentPageName(pageName);
		}
		
		if (!TextUtils.isEmpty(pageName)) {
			EventStats.getInstance().onPageStart(pageName);
		}
		
		if ("page_orderList".equals(pageName)) {
			SelectedViewManager.getInstance().onPageStart();
		} else if ("page_sungList".equals(pageName)) {
			if (!EvAppState.getInstance().getSession().isRoomBound()) {
				return;
			}
			if (getWebView() != null) {
				getWebView().updateSungListState();
			}
			SungListManager.getInstance().onPageStart();
		}
	}
	
	/**
	 * Mirrors doOnPageStart, but leaves the view's current page name unchanged.
	 */
	private void doOnPageFinish(String pageName) {
		if (!TextUtils.isEmpty(pageName)) {
			EventStats.getInstance().onPageEnd(pageName);
		}
		
		if ("page_orderList".equals(pageName)) {
			SelectedViewManager.getInstance().onPageFinish();
		} else if ("page_sungList".equals(pageName)) {
			if (!EvAppState.getInstance().getSession().isRoomBound()) {
				return;
			}
			if (getWebView() != null) {
				getWebView().updateSungListState();
			}
			SungListManager.getInstance().onPageFinish();
		}
	}
	
	@JavascriptInterface
	public void requestSungNextPageData() {
		runInUiThread(new Runnable() {
			@Override
			public void run() {
				SungListManager.getInstance().requestNextPage();
			}
		});
	}
	
	/**
	 * Posts through the view directly, which has the same effect as runInUiThread: nothing happens
	 * if the view is gone.
	 */
	@JavascriptInterface
	public void showConnectDeviceDialog() {
		Logger.info("show connect device dialog");
		if (getWebView() != null) {
			getWebView().post(new Runnable() {
				@Override
				public void run() {
					DeviceConnectManager.getInstance().showConnectDialog();
				}
			});
		}
	}
	
	/**
	 * Overwrites the saved account info with an empty string, under the same key
	 * saveUserAccountInfo writes, before logging the profile out.
	 */
	@JavascriptInterface
	public void logoutFinish() {
		Logger.info("退出登陆");
		runInUiThread(new Runnable() {
			@Override
			public void run() {
				SettingsStore.getInstance().putString("key_user_account_info",
				                                      "");
				EvAppState.getInstance().getProfile().logout();
			}
		});
		
	}
	
	/**
	 * Only the account is logged; the password is passed on to saveUserAccountInfo on the main
	 * thread.
	 */
	@JavascriptInterface
	public void saveUserLoginInfo(final String account , final String password , final int accountType , final boolean isThirdAccount) {
		Logger.debug("mobile_js",
		             "save user login info account: " + account);
		runInUiThread(new Runnable() {
			@Override
			public void run() {
				saveUserAccountInfo(account,
				                    password,
				                    accountType,
				                    isThirdAccount);
			}
		});
		
	}
	
	/**
	 * 保存用户账号信息
	 * (a password is kept as its MD5, the form the login sends; an SNS account's token as it is)
	 */
	private void saveUserAccountInfo(String account , String password , int accountType , boolean isThirdAccount) {
		JsUserAccountInfo info = new JsUserAccountInfo();
		// An empty account or password saves nothing, and any account info saved earlier stays in
		// place.
		if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
			return;
		}
		
		info.account = account;
		info.password = isThirdAccount ? password : MD5Util.getMD5String(password);
		info.accountType = accountType;
		info.isThirdAccount = isThirdAccount;
		
		Gson gson = new Gson();
		// The info is stored as Gson JSON under the key that logoutFinish clears; a failed write
		// is only logged.
		boolean savaResult = SettingsStore.getInstance().putString("key_user_account_info",
		                                                           gson.toJson(info));
		
		Logger.debug("save login info :",
		             "success:" + savaResult);
		
	}
	
	/**
	 * Nick name, avatar URL and user id are set even when empty. The logged-in flag is only ever
	 * set true here, for a non-empty user id, and is never cleared.
	 */
	@JavascriptInterface
	public void updateUserInfo(final String nickName , final String iconUrl , final String birthday , final String sex , final String userId) {
		Logger.debug("mobile_js",
		             "update user info nick name: " + nickName + " avatar url: " + iconUrl + " birthday: "
				             + birthday + " sex: " + sex + " userId: " + userId);
		
		runInUiThread(new Runnable() {
			@Override
			public void run() {
				EvAppState.getInstance().getProfile().setNickName(nickName);
				EvAppState.getInstance().getProfile().setAvatarUrl(iconUrl);
				EvAppState.getInstance().getProfile().setUserId(userId);
				if (!TextUtils.isEmpty(userId)) {
					EvAppState.getInstance().getProfile().setLoggedIn(true);
				}
				// The sex string is parsed to an int and turned back into a string, so "01"
				// becomes "1". A value such as "male" throws, the exception is logged, and the
				// gender is left unchanged.
				try {
					int Sex = Integer.parseInt(sex);
					EvAppState.getInstance().getProfile().setGender(EvSDKUserUtil.getGenderToEnum(String.valueOf(Sex)));
				} catch (Exception e) {
					Logger.printException(e);
				}
			}
		});
	}
	
	@JavascriptInterface
	public void setUserPortrait() {
		Logger.debug("mobile_js",
		             "set user portrait");
		runInUiThread(new Runnable() {
			@Override
			public void run() {
				if (getWebView() != null) {
					getWebView().setUserPortrait();
				}
			}
		});
	}
	
	
	/**
	 * Always returns 0.
	 */
	@JavascriptInterface
	public int getDeployServer() {
		return 0;
	}
	
	/**
	 * Passes the URL unchanged to ServerHost on the main thread.
	 */
	@JavascriptInterface
	public void setServerIP(final String url) {
		runInUiThread(new Runnable() {
			@Override
			public void run() {
				ServerHost.setCloudUrl(url);
			}
		});
	}
	
	@JavascriptInterface
	public void setLanguage(String language) {
		if (getWebView() != null) {
			getWebView().setLanguage(language);
		}
	}
	
	@JavascriptInterface
	public void showUserProtocol() {
		getWebView().showUserProtocol();
	}
	
	/**
	 * Falls back to "zh" when no country code is stored; the store is read once for the log and
	 * once for the result.
	 */
	@JavascriptInterface
	public String getCountryCode() {
		Logger.verbose("country",
		               "get country code " + SettingsStore.getInstance().getString("key_setting_country_code",
		                                                                           "zh"));
		return SettingsStore.getInstance().getString("key_setting_country_code",
		                                             "zh");
	}
	
	@JavascriptInterface
	public void setCountryCode(final String countryCode) {
		// The write is posted, so a getCountryCode call made right afterwards can still return the
		// previous value.
		runInUiThread(new Runnable() {
			
			@Override
			public void run() {
				Logger.verbose("country",
				               "set country code " + countryCode);
				
				// yn 按 vi 保存
				if ("yn".equals(countryCode)) {
					SettingsStore.getInstance().putString("key_setting_country_code",
					                                      "vi");
				} else {
					SettingsStore.getInstance().putString("key_setting_country_code",
					                                      countryCode);
				}
			}
		});
	}
	
	/**
	 * 获取用户ID
	 */
	@JavascriptInterface
	public String getUserID() {
		// When the profile has no user id, a guest id is returned instead, built from a fixed
		// prefix followed by the unique device tag.
		String userId = EvAppState.getInstance().getProfile().getUserId();
		if (TextUtils.isEmpty(userId)) {
			userId = "dcguest" + UniqueDeviceTagUtil.getUniqueDeviceTag();
		}
		return userId;
	}
	
	@JavascriptInterface
	public String getAppVersion() {
		Logger.debug("mobile_js",
		             "app version: " + ThemeUtils.getVersionName(ContextHolder.getContext()));
		return ThemeUtils.getVersionName(ContextHolder.getContext());
	}
	
	/**
	 * Forwards the event and label unchanged to EventStats.onEvent on the main thread.
	 */
	@JavascriptInterface
	public void umengEventStat(final String event , final String label) {
		runInUiThread(new Runnable() {
			
			@Override
			public void run() {
				EventStats.onEvent(ContextHolder.getContext(),
				                          event,
				                          label);
			}
		});
	}
	
}
