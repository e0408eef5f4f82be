/*
 * Drives the download manager end to end under Robolectric. Each test opens
 * DownloadManagerActivity, or the search browser it starts, with chip, device-name and user
 * extras. It then plays the page's script by calling the JsBridge registered as "android" and
 * checks views, toasts, preferences and files. setUp starts two loopback HTTP servers on free
 * ports: a download-task server that writes into a temporary storage folder and whose address goes
 * to ServerHost, and a site that serves the links. Work that finishes on other threads is waited
 * for with await, which also drains the main looper so posted UI changes land; tearDown stops both
 * servers.
 */
package com.evtalix.downloadmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cynonex.Common.server.host.ServerHost;
import com.cynonex.EvUtils.ContextHolder;
import com.evtalix.downloadmanager.activity.DownloadManagerActivity;
import com.evtalix.downloadmanager.activity.SearchResoucesActivity;
import com.evtalix.downloadmanager.bridge.JsBridge;
import com.evtalix.downloadmanager.util.ValidationUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.downloads.DownloadTaskServer;

/** The download manager's jobs, each from its activity, with the bridge called as the page's script would. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    // A torrent of a folder "album" with a.mp4 (1000 bytes) and sub/b.mkv (2048 bytes).
    private static final String TORRENT =
            "d4:infod5:filesld6:lengthi1000e4:pathl5:a.mp4eed6:lengthi2048e4:pathl3:sub5:b.mkveee4:name5:albumee";

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, so one test's downloaded
     * files never reach the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private File storage;
    private DownloadTaskServer taskServer;
    private HttpServer site;
    private String siteUrl;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ContextHolder.init(app);
        // On a device the WebView that the layout creates allows CookieSyncManager.getInstance(); here this does.
        CookieSyncManager.createInstance(app);
        storage = tmp.newFolder("storage");
        // Port 0 lets the system pick a free port, which is read back through getPort for
        // ServerHost. Downloads land under storage, e.g. storage/chip-1/song.mp4 in
        // createsDownloadTaskFromLink.
        taskServer = new DownloadTaskServer(0, storage);
        ServerHost.setDownloadTaskUrl("http://127.0.0.1:" + taskServer.getPort());
        // The web site whose links are downloaded.
        site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path gets status 200. Paths ending in .torrent get TORRENT and all others the
        // 10-byte body "0123456789", so a finished plain download is exactly 10 bytes long.
        site.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = (path.endsWith(".torrent") ? TORRENT : "0123456789").getBytes(StandardCharsets.US_ASCII);
            // The declared length must equal body.length so the client knows where the body ends.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        site.start();
        // Built from the port actually bound, since port 0 was asked for.
        siteUrl = "http://127.0.0.1:" + site.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Both servers stop so their ports and threads do not outlive the test; stop(0) closes the
        // site without waiting for exchanges in progress.
        taskServer.stop();
        site.stop(0);
    }

    /**
     * setup() runs create, start and resume. The three extras are the values that
     * opensWithDeviceAndUser expects back as query parameters and cookies.
     */
    private DownloadManagerActivity openManager() {
        Intent intent = new Intent(app, DownloadManagerActivity.class)
                .putExtra("chip_id", "chip-1").putExtra("device_name", "包厢1").putExtra("user_id", "u7");
        return Robolectric.buildActivity(DownloadManagerActivity.class, intent).setup().get();
    }

    /**
     * Calls the bridge under the name "android", as the page's script would. It then runs the main
     * looper, so anything the bridge posted to the UI thread has happened when this returns.
     */
    private static void page(WebView webView, String action, String data) {
        ((JsBridge) shadowOf(webView).getJavascriptInterface("android")).postMessage(action, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 20 ms for up to 20 seconds and fails with "timed out" after the deadline. Idling
     * the main looper after each sleep applies what background threads posted, since Robolectric
     * runs those posts only when the looper is idled.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Types the link in the new-task view and presses its start button. */
    private static View startTask(Activity activity, String link) {
        View taskView = activity.findViewById(R.id.taskView);
        ((EditText) taskView.findViewById(R.id.urlEditText)).setText(link);
        // Idling applies what the click posted to the main thread; server replies come later and
        // callers await them.
        taskView.findViewById(R.id.startButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return taskView;
    }

    /**
     * Only the latest toast is compared. Each awaited step must therefore expect text different
     * from the toast before it, or the wait ends at once.
     */
    private static void awaitToast(String text) throws InterruptedException {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void opensWithDeviceAndUser() throws Exception {
        DownloadManagerActivity activity = openManager();
        String base = "file:///android_asset/DownloadManager/index.html";
        // The extras come back as query parameters on the asset page, with the device name not
        // percent-encoded.
        assertEquals(base + "?DEVICE_ID=chip-1&DEVICE_NAME=包厢1&USER_ID=u7", shadowOf(activity.webView).getLastLoadedUrl());
        // The same three values must also be set as cookies for the page's base URL.
        String cookies = CookieManager.getInstance().getCookie(base);
        assertTrue(cookies, cookies.contains("DEVICE_ID=chip-1") && cookies.contains("DEVICE_NAME=包厢1") && cookies.contains("USER_ID=u7"));
        // The bundled page must define setCreatingList, the function the GET_CREATING_LIST reply
        // calls.
        try (InputStream in = app.getAssets().open("DownloadManager/index.html")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("function setCreatingList("));
        }
    }

    @Test
    public void savesAndReadsBackCreatingList() throws Exception {
        String list = "[{\"taskId\":\"9\",\"name\":\"a.mp4\"}]";
        // The list travels as a string inside the message, so the saved text is the page's JSON
        // exactly.
        page(openManager().webView, "SAVE_CREATING_LIST", new JSONObject().put("list", list).toString());
        // A second activity reads back what the first saved, so the list must outlive the activity
        // that stored it.
        DownloadManagerActivity reopened = openManager();
        page(reopened.webView, "GET_CREATING_LIST", "{}");
        // The reply is script evaluated in the page: setCreatingList with the saved text as a
        // quoted string literal.
        assertEquals("setCreatingList(" + JSONObject.quote(list) + ")", shadowOf(reopened.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void searchOpensBrowserThatCatchesDownloadLinks() {
        DownloadManagerActivity manager = openManager();
        // SEARCH must start the search activity with the URL and pass the user and chip ids along.
        page(manager.webView, "SEARCH", "{\"url\":\"" + siteUrl + "/index.html\"}");
        Intent intent = shadowOf(manager).getNextStartedActivity();
        assertEquals(SearchResoucesActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("u7", intent.getStringExtra("user_id"));
        assertEquals("chip-1", intent.getStringExtra("chip_id"));

        SearchResoucesActivity search = Robolectric.buildActivity(SearchResoucesActivity.class, intent).setup().get();
        assertEquals(siteUrl + "/index.html", shadowOf(search.webView).getLastLoadedUrl());
        String link = siteUrl + "/album.torrent";
        // Simulates the browser starting to load a torrent link. The search activity must then
        // show the task view filled with the link, label the button for parsing and copy the link
        // to the clipboard.
        shadowOf(search.webView).getWebViewClient().onPageStarted(search.webView, link, null);
        View taskView = search.findViewById(R.id.taskView);
        assertEquals(View.VISIBLE, taskView.getVisibility());
        assertEquals(link, ((EditText) taskView.findViewById(R.id.urlEditText)).getText().toString());
        assertEquals("开始解析", ((Button) taskView.findViewById(R.id.startButton)).getText().toString());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void createsDownloadTaskFromLink() throws Exception {
        DownloadManagerActivity activity = openManager();
        // NEW_TASK opens the task view in which the link is typed.
        page(activity.webView, "NEW_TASK", "{}");
        View taskView = startTask(activity, siteUrl + "/songs/song.mp4");
        // The view closes once the task is accepted. The test then expects the success toast, the
        // page told through onNewDownloadFileSuccess, and the link saved in the CreatingList
        // preferences.
        await(() -> taskView.getVisibility() == View.GONE);
        awaitToast("创建任务成功，等待列表同步");
        assertEquals("javascript:onNewDownloadFileSuccess()", shadowOf(activity.webView).getLastLoadedUrl());
        String saved = app.getSharedPreferences("CreatingList", Context.MODE_PRIVATE).getString("list", "[]");
        assertEquals(siteUrl + "/songs/song.mp4", new org.json.JSONArray(saved).getJSONObject(0).getString("url"));
        // The download counts as done when the file in the chip's folder holds the site's 10
        // bytes.
        File file = new File(storage, "chip-1/song.mp4");
        await(() -> file.length() == 10);
    }

    @Test
    public void parseTaskListsChoosesAndCreates() throws Exception {
        DownloadManagerActivity activity = openManager();
        page(activity.webView, "NEW_TASK", "{}");
        // A .torrent link needs parsing: the button shows its parsing label and a list of the
        // torrent's files appears instead of a task being created at once.
        View taskView = startTask(activity, siteUrl + "/album.torrent");
        Button start = taskView.findViewById(R.id.startButton);
        await(() -> start.getText().toString().equals("解析中..."));
        View resultView = taskView.findViewById(R.id.resultView);
        await(() -> resultView.getVisibility() == View.VISIBLE);

        ListView list = resultView.findViewById(R.id.resultListView);
        // There is one row per file in TORRENT. Row 1 is sub/b.mkv, with its folder kept and its
        // extension shown apart. The destination is storage/chip-1/album, the torrent's name under
        // the chip's folder.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("sub/b.mkv", ((TextView) row.findViewById(R.id.itemName)).getText().toString());
        assertEquals(".mkv", ((TextView) row.findViewById(R.id.itemExtension)).getText().toString());
        assertEquals("下载至：" + new File(storage, "chip-1/album").getPath(),
                ((EditText) resultView.findViewById(R.id.resultDestText)).getText().toString());

        // Select all, then take b.mkv out again: a.mp4 alone is sent.
        resultView.findViewById(R.id.listTitle).performClick();
        list.performItemClick(row, 1, 1);
        resultView.findViewById(R.id.startButton).performClick();
        awaitToast("创建任务成功，等待列表同步");
        // After success both views close and the link field is emptied for the next task.
        assertEquals(View.GONE, resultView.getVisibility());
        assertEquals(View.GONE, taskView.getVisibility());
        assertEquals("", ((EditText) taskView.findViewById(R.id.urlEditText)).getText().toString());
    }

    @Test
    public void badLinkIsRefused() {
        DownloadManagerActivity activity = openManager();
        page(activity.webView, "NEW_TASK", "{}");
        // A link with spaces and no scheme fails validation. The toast is checked without
        // awaiting, and the task view must stay open.
        View taskView = startTask(activity, "www example com");
        assertEquals("请输入有效的下载地址", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, taskView.getVisibility());
    }

    @Test
    public void networkStateChangeIsShown() {
        openManager();
        // With no active network, the connectivity broadcast must make the open manager show the
        // no-network toast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("当前无网络，请检查设置", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitLeaves() {
        DownloadManagerActivity activity = openManager();
        page(activity.webView, "EXIT", "{}");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linkRules() {
        // Download links are recognised by extension, ignoring case and query (Song.MP4?x=1);
        // torrent and magnet links need parsing first.
        assertTrue(ValidationUtil.isValidUrl("https://host/a"));
        assertTrue(ValidationUtil.isValidUrl("magnet:?xt=urn:btih:abc"));
        assertFalse(ValidationUtil.isValidUrl("http://"));
        assertFalse(ValidationUtil.isValidUrl("file:///sdcard/a.mp4"));
        assertTrue(ValidationUtil.isDownloadLink("http://host/dir/Song.MP4?x=1"));
        assertFalse(ValidationUtil.isDownloadLink("http://host/dir/page.html"));
        assertTrue(ValidationUtil.needsParsing("http://host/a.torrent"));
        assertTrue(ValidationUtil.needsParsing("magnet:?xt=urn:btih:abc"));
        assertFalse(ValidationUtil.needsParsing("http://host/a.mp4"));
    }

    @Test
    public void taskServerFailuresAreShown() throws Exception {
        DownloadManagerActivity activity = openManager();
        page(activity.webView, "NEW_TASK", "{}");
        // Refused by the server: its message is shown.
        startTask(activity, "magnet:?xt=urn:btih:abc");
        awaitToast("不支持的链接：magnet");
        // A server that answers with an HTTP error gives no message.
        ServerHost.setDownloadTaskUrl("http://127.0.0.1:" + taskServer.getPort() + "/none");
        startTask(activity, siteUrl + "/song.mp4");
        awaitToast("创建任务失败，可能由于网络问题");
        // No server at all.
        taskServer.stop();
        // The stopped server's port is now closed, so the request itself fails and the
        // network-failure toast shows; each of the three toasts differs, as awaitToast needs.
        ServerHost.setDownloadTaskUrl("http://127.0.0.1:" + taskServer.getPort());
        startTask(activity, siteUrl + "/song.mp4");
        awaitToast("网络请求失败");
    }
}
