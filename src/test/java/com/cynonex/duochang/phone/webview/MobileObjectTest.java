/*
 * Exercises the bridge object that the home screen's web page calls, under Robolectric. Each test
 * drives a method of web.mobile and then checks a plain return value, or state left in the shared
 * singletons (the EvAppState profile, SettingsStore, ServerHost), or the answer the app evaluates
 * back into the page's script. Answers come as onNativeResult JSON read through web.result, or as
 * showToast arguments read through web.toast. Work that finishes later is polled with
 * CloudStandIn.await rather than asserted at once. A fresh page is opened before every test and
 * closed after it, and the close clears the profile, so a login does not carry into the next test.
 */
package com.cynonex.duochang.phone.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.cynonex.Common.server.host.ServerHost;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.CommonUI.ImagePicker.singlephoto.ImagePickerActivity;
import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.UniqueDeviceTagUtil;
import com.cynonex.EvSDK.EvSDKNetImpl.Utils.MD5Util;
import com.cynonex.duochang.phone.MyKme.Screens;
import com.cynonex.duochang.phone.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import cynonex.data.common.core.settings.SettingsStore;
import standin.cloud.CloudServer;

/** The web page's bridge: what the page asks of the phone, the app and the user, the offline lists, search, share and update. */
@RunWith(RobolectricTestRunner.class)
public class MobileObjectTest {

    private WebFront web;

    @Before
    public void openThePage() throws Exception {
        web = WebFront.open();
    }

    @After
    public void closeThePage() {
        // Destroys the activity, releases MSTBOperationManager, unbinds the session and clears the
        // profile; without it a login or binding would leak into the next test.
        web.close();
    }

    /**
     * Resolves a string resource against the test application, so toast texts are compared with
     * the same localized strings the app shows.
     */
    private static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    // MARK: the phone and the app

    @Test
    public void systemInfoIsTheModelAndTheAndroidVersion() {
        // The expected format puts a bar after both the model and the release, so the string ends
        // with a trailing separator.
        assertEquals(Build.MODEL + "|" + Build.VERSION.RELEASE + "|", web.mobile.getSystemInfo());
    }

    @Test
    public void appVersionIsTheInstalledOne() {
        // Tied to the installed build's version name; the update test below relies on the same
        // 1.5.3 being current.
        assertEquals("1.5.3", web.mobile.getAppVersion());
    }

    @Test
    public void sdkLevelIsTheDevicesOne() {
        // Depends on the SDK level the test runner emulates; a different configured level changes
        // this expectation.
        assertEquals(35, web.mobile.getAndroidSDK());
    }

    @Test
    public void connectionTypeFollowsTheNetwork() {
        ConnectivityManager cm = (ConnectivityManager) web.home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadowed ConnectivityManager lets the test set the active network directly, here a
        // connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(ConnectivityManager.TYPE_WIFI, web.mobile.getConnectType());
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network the bridge is expected to report -1 rather than fail.
        assertEquals(-1, web.mobile.getConnectType());
    }

    @Test
    public void userIdIsAGuestOneUntilTheUserLogsIn() {
        // Before any login the id is dcguest followed by the device tag, so a guest keeps one id
        // per device.
        assertEquals("dcguest" + UniqueDeviceTagUtil.getUniqueDeviceTag(), web.mobile.getUserID());
        // Setting an id on the shared profile is enough for the bridge to report it; no cloud
        // login is involved.
        EvAppState.getInstance().getProfile().setUserId("10086");
        assertEquals("10086", web.mobile.getUserID());
    }

    @Test
    public void languageAndCountryCodeAreKept() throws Exception {
        // Country code yn is expected to show up as vi only after asynchronous work, hence the
        // await instead of a direct assertion.
        web.mobile.setCountryCode("yn");
        CloudStandIn.await(() -> "vi".equals(web.mobile.getCountryCode()));
        web.mobile.setLanguage("vi");
        // The language is checked both in the application's current locale and in the persisted
        // key_setting_language setting.
        assertEquals("vi", RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("vi", SettingsStore.getInstance().getString("key_setting_language", null));
    }

    @Test
    public void serverAddressIsTheCloudSetting() throws Exception {
        // Saved here and put back at the end because ServerHost holds the address process-wide.
        String before = ServerHost.getCloudUrl();
        web.mobile.setServerIP("http://127.0.0.1:8101");
        CloudStandIn.await(() -> "http://127.0.0.1:8101".equals(ServerHost.getCloudUrl()));
        ServerHost.setCloudUrl(before);
    }

    // MARK: the box's library kept on the phone, and search

    @Test
    public void offlineSongTypesComeFromTheLibrary() throws Exception {
        // total counts the types and r holds them; each entry pairs a display name with a type
        // key.
        JSONObject types = web.result("getOfflineSongType", () -> web.mobile.getOfflineSongType("room"));
        assertEquals(6, types.getInt("total"));
        assertEquals("国语", types.getJSONArray("r").getJSONObject(0).getString("name"));
        assertEquals("guoyu", types.getJSONArray("r").getJSONObject(0).getString("type"));
    }

    @Test
    public void offlineHotSongsAreTheMainListsFirstPage() throws Exception {
        JSONObject hot = web.result("getMainOfflineHotSongList", () -> web.mobile.getMainOfflineHotSongList());
        JSONArray songs = hot.getJSONArray("r");
        // The hot list is one first page: at most 20 entries come back, while total may count
        // more.
        assertTrue(songs.length() > 0 && songs.length() <= 20);
        assertTrue(hot.getInt("total") >= songs.length());
        assertTrue(songs.getJSONObject(0).has("songname"));
    }

    @Test
    public void offlineSongListFollowsThePagesQuery() throws Exception {
        // The query travels as a JSON string with a singer id, a start of 0 and a count of 2; r
        // must hold exactly that page and total the full count, hence total > 2.
        JSONObject list = web.result("getOfflineSongList",
                () -> web.mobile.getOfflineSongList("{\"songsterid\":\"105\",\"startpos\":\"0\",\"requestnum\":\"2\"}"));
        JSONArray songs = list.getJSONArray("r");
        assertEquals(2, songs.length());
        assertTrue(list.getInt("total") > 2);
        assertEquals("邓丽君", songs.getJSONObject(1).getString("singername"));
    }

    @Test
    public void offlineSingerTypesAreTheLibrarysTypes() throws Exception {
        // With 3 types in total and the arguments 1 and 5, only 2 come back and the first has id
        // 2, so the first argument acts as a start offset that skips one entry.
        JSONObject types = web.result("getOfflineSingerTypeList", () -> web.mobile.getOfflineSingerTypeList("1", "5"));
        assertEquals(3, types.getInt("total"));
        assertEquals(2, types.getJSONArray("r").length());
        assertEquals("2", types.getJSONArray("r").getJSONObject(0).getString("id"));
        assertEquals("女歌手", types.getJSONArray("r").getJSONObject(0).getString("name"));
    }

    @Test
    public void offlineSingersOfATypeByInitials() throws Exception {
        // Type 2 filtered by the initials d is expected to match a single singer, whose picture
        // url points into the picsongster path.
        JSONObject singers = web.result("getOfflineSingerList", () -> web.mobile.getOfflineSingerList("2", "20", "0", "d"));
        assertEquals(1, singers.getJSONArray("r").length());
        assertEquals("邓丽君", singers.getJSONArray("r").getJSONObject(0).getString("name"));
        assertTrue(singers.getJSONArray("r").getJSONObject(0).getString("url").contains("picsongster"));
    }

    @Test
    public void aSingersSongsAreAllOfTheirs() throws Exception {
        // Every returned song must carry the requested singer's name, so no other singer's songs
        // slip into the list.
        JSONArray songs = web.result("getStbSingerSongList", () -> web.mobile.getStbSingerSongList("room", "107", "Beyond"))
                .getJSONArray("r");
        assertTrue(songs.length() > 0);
        for (int i = 0; i < songs.length(); i++) {
            assertEquals("Beyond", songs.getJSONObject(i).getString("singername"));
        }
    }

    @Test
    public void searchInTheLibraryFindsSongsAndSingers() throws Exception {
        // Both searches take a key, a start and a count; a title prefix finds the song and an
        // initials key finds the singer.
        JSONArray songs = web.result("searchOfflineSongsWithKey", () -> web.mobile.searchOfflineSongsWithKey("海阔", 0, 10))
                .getJSONArray("r");
        assertEquals("海阔天空", songs.getJSONObject(0).getString("songname"));
        JSONArray singers = web.result("searchOfflineSingerWithKey", () -> web.mobile.searchOfflineSingerWithKey("zxy", 0, 10))
                .getJSONArray("r");
        assertEquals("张学友", singers.getJSONObject(0).getString("name"));
    }

    @Test
    public void searchInTheBoxsCatalogueAsksTheCloud() throws Exception {
        JSONArray songs = web.result("searchStbSongsWithKey", () -> web.mobile.searchStbSongsWithKey("海阔", 0, 10))
                .getJSONArray("r");
        assertEquals("海阔天空", songs.getJSONObject(0).getString("songname"));
        JSONArray singers = web.result("searchStbSingerWithKey", () -> web.mobile.searchStbSingerWithKey("五月", 0, 10))
                .getJSONArray("r");
        assertEquals("五月天", singers.getJSONObject(0).getString("name"));
        assertTrue(CloudStandIn.received("D544") > 0 && CloudStandIn.received("D302") > 0);
    }

    // MARK: the user

    @Test
    public void savedLoginLogsInAgainAndLogoutForgetsIt() throws Exception {
        // The account's real password is 123456; saving 654321 first shows that autoLogin fails
        // with a wrong stored password.
        String name = Screens.newAccount("web", "123456");
        web.mobile.saveUserLoginInfo(name, "654321", 0, false);
        // Saving is asynchronous, so the stored account info is awaited before autoLogin is tried.
        CloudStandIn.await(() -> SettingsStore.getInstance().getString("key_user_account_info", "").contains(name));
        assertFalse(web.result("autoLogin", () -> web.mobile.autoLogin()).getBoolean("result"));

        web.mobile.saveUserLoginInfo(name, "123456", 0, false);
        // The second save is detected by the MD5 of 123456 appearing in the stored account info.
        CloudStandIn.await(() -> SettingsStore.getInstance().getString("key_user_account_info", "").contains(MD5Util.getMD5String("123456")));
        JSONObject login = web.result("autoLogin", () -> web.mobile.autoLogin());
        assertTrue(login.getBoolean("result"));
        assertEquals(login.getString("userid"), EvAppState.getInstance().getProfile().getUserId());
        assertTrue(EvAppState.getInstance().getProfile().isLoggedIn());
        CloudStandIn.await(() -> name.equals(EvAppState.getInstance().getProfile().getUserName()));     // the photo MV's signature

        web.mobile.logoutFinish();
        CloudStandIn.await(() -> !EvAppState.getInstance().getProfile().isLoggedIn());
        // Logout leaves an empty string under the key; with the null default, a removed key would
        // read as null and fail this check.
        assertEquals("", SettingsStore.getInstance().getString("key_user_account_info", null));
    }

    @Test
    public void userInfoFromThePageIsTheProfiles() throws Exception {
        // The user id is the last argument; after this call the profile is expected to be logged
        // in, with nickname and avatar taken as given.
        web.mobile.updateUserInfo("小唱", "http://127.0.0.1/a.jpg", "2000-01-01", "1", "20001");
        CloudStandIn.await(() -> EvAppState.getInstance().getProfile().isLoggedIn());
        assertEquals("小唱", EvAppState.getInstance().getProfile().getNickname());
        assertEquals("20001", EvAppState.getInstance().getProfile().getUserId());
        assertEquals("http://127.0.0.1/a.jpg", EvAppState.getInstance().getProfile().getAvatarUrl());
    }

    @Test
    public void aPortraitNeedsALogin() throws Exception {
        // Without a login the bridge answers with a toast instead of opening a picker; element 0
        // is the toast type and element 1 its text.
        JSONArray toast = web.toast(() -> web.mobile.setUserPortrait());
        assertEquals("error", toast.getString(0));
        assertEquals(text(R.string.hint_login_first), toast.getString(1));
    }

    @Test
    public void aNewPortraitIsUploadedForTheUser() throws Exception {
        Screens.logIn(Screens.newAccount("portrait", "secret1"), "secret1");
        web.mobile.setUserPortrait();
        // startedForResult passes over any other started activity until the image picker shows up,
        // and keeps its intent for the reply.
        Intent picker = web.startedForResult(ImagePickerActivity.class).intent;
        JSONObject answer = web.result("setUserPortrait",
                () -> shadowOf(web.home).receiveResult(picker, Activity.RESULT_OK, Screens.pickedImage()));
        assertEquals("0", answer.getString("errorcode"));
        assertTrue(answer.getString("avatar_url").contains("/files/"));
        assertEquals(answer.getString("avatar_url"), EvAppState.getInstance().getProfile().getAvatarUrl());
    }

    @Test
    public void thirdLoginHandsThePageTheSnsUser() throws Exception {
        // The result is named after the platform argument, qq, not after the bridge method.
        JSONObject user = web.result("qq", () -> web.mobile.thirdLogin("qq"));
        assertTrue(user.has("uid"));
    }

    // MARK: sharing and updates

    @Test
    public void aSungSongIsUploadedAsAWork() throws Exception {
        CloudServer cloud = CloudStandIn.start();
        JSONObject work = web.result("uploadSongSung",
                () -> web.mobile.uploadSongSung("{\"songid\":\"1018\",\"songname\":\"海阔天空\",\"score\":\"92\"}"));
        String id = work.getString("workid");
        assertEquals(cloud.url() + "/work/" + id, work.getString("shareurl"));
        // Stored works are indexed from 0 while work ids start at 1, hence id - 1.
        assertEquals("92", cloud.web.works.get(Integer.parseInt(id) - 1).get("score").getAsString());
    }

    @Test
    public void aNewerReleaseIsOfferedAndTheLatestIsSaidSo() throws Exception {
        CloudServer cloud = CloudStandIn.start();
        JSONArray toast = web.toast(() -> web.mobile.checkForUpdate());
        assertEquals(text(R.string.is_the_latest_version), toast.getString(1));

        cloud.web.latestVersion = "1.6.0";
        try {
            web.mobile.checkForUpdate();
            CloudStandIn.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            WebFront.viewWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                    text(R.string.download_update_package)).performClick();
            // Clicking the download button starts an activity whose data is the apk url built from
            // the cloud url and the new version.
            assertEquals(cloud.url() + "/release/duochang-1.6.0.apk", shadowOf(web.home).getNextStartedActivity().getDataString());
        } finally {
            cloud.web.latestVersion = "1.5.3";
        }
    }

    // MARK: statistics

    @Test
    public void pagesShownAreCountedWithTheirTime() throws Exception {
        web.mobile.onPageStart("page_home");
        web.mobile.onPageFinish("page_home");
        // Only the page name after the prefix is matched; the rest of the INFO line in EventStats
        // carries the time and is left unchecked.
        CloudStandIn.await(() -> ShadowLog.getLogsForTag("EventStats").stream()
                .anyMatch(l -> l.type == Log.INFO && l.msg.startsWith("page end: page_home, ")));
    }
}
