package com.cynonex.duochang.phone.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Message;

import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.CommonUI.view.BaseTabActivity;
import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.page.ActivityResultHelper;
import com.cynonex.EvUIKit.page.PageActivity;
import com.cynonex.EvUIKit.page.PageItem;
import com.cynonex.EvUIKit.res.style.StyleManager;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.activity.InitActivity;
import com.cynonex.duochang.phone.qrcode.QrcodeScanPage;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

import cynonex.data.common.core.settings.SettingsStore;

/**
 * The home screen's helpers for every screen: the app's colours and sizes, the pages of the home
 * screen's tabs, and the ways to the scanner, the bind page and the login.
 */
public final class ThemeUtils {

    private static final String TAG = "ThemeUtils";

    /** The request code the screens start the scanner with; the home screen handles its result. */
    public static final int REQUEST_SCAN = 511;

    /** The scanner and login screens, started by class name. */
    static final String SCANNER_ACTIVITY = "com.cynonex.duochang.phone.qrcode.CaptureQrCodeActivity";
    static final String LOGIN_ACTIVITY = "com.cynonex.duochang.phone.activity.UserLoginActivity";

    /** The message WebPage takes as "show the web front end's start page again". */
    static final int MSG_WEB_HOME = 241;

    private static WeakReference<Activity> homeRef = new WeakReference<Activity>(null);

    private ThemeUtils() {
    }

    // MARK: colours and sizes

    public static int getPageBackgroundColor() {
        return 0xFFF2F2F2;
    }

    public static int getBackgroundColor() {
        return Color.WHITE;
    }

    public static int getTableBackgroundColor() {
        return 0xFFF7F7F7;
    }

    public static int getTextColor() {
        return 0xFF333333;
    }

    /** The title bar buttons' text: white, dimmed while pressed. */
    public static ColorStateList getTitleButtonTextColor() {
        return createColorStateList(Color.WHITE, Color.WHITE, Color.WHITE, 0x99FFFFFF);
    }

    /** The title bar buttons' background: clear, darkened while pressed. */
    public static Drawable getTitleButtonBackground() {
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0x33000000));
        d.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        return d;
    }

    public static Drawable getTransparentDrawable() {
        return new ColorDrawable(Color.TRANSPARENT);
    }

    /** Text colours by state: normal, selected, focused, pressed. */
    public static ColorStateList createColorStateList(int normal, int selected, int focused, int pressed) {
        return new ColorStateList(new int[][]{
                {android.R.attr.state_pressed}, {android.R.attr.state_selected},
                {android.R.attr.state_focused}, {}},
                new int[]{pressed, selected, focused, normal});
    }

    public static int getScreenWidth() {
        return DisplayUtils.getScreenWidth();
    }

    public static int getTitleBarHeight(Context context) {
        return StyleManager.getInstance().titleBarHeight;
    }

    public static int getStatusBarHeight(Context context) {
        return StyleManager.getInstance().statusBarHeight;
    }

    /** The height of a page's filter tabs (all / mine…). */
    public static int getFilterBarHeight(Context context) {
        return (int) (40 * DisplayUtils.getDensity());
    }

    // MARK: the app and the home screen

    /** The home screen starts: it is not ready until onHomeReady. */
    public static void init() {
        homeRef = new WeakReference<Activity>(null);
    }

    /** The home screen is set up (and again each time it resumes). */
    public static void onHomeReady(Activity home) {
        homeRef = new WeakReference<Activity>(home);
    }

    public static void exitApp(Activity activity) {
        activity.finish();
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The user changed: the web front end shows its start page again, for the new user. */
    public static void update(Object reason) {
        Message msg = new Message();
        msg.what = MSG_WEB_HOME;
        msg.obj = "WebPage";
        MessageCenter.getInstance().sendMessage(msg);
    }

    /** Another user logged in: the account the web front end saved for this one is forgotten. */
    public static void clearUserCache(String userName) {
        String saved = SettingsStore.getInstance().getString("key_user_account_info", "");
        try {
            if (saved.length() > 0 && userName.equals(new JSONObject(saved).optString("account"))) {
                SettingsStore.getInstance().putString("key_user_account_info", "");
            }
        } catch (Exception e) {
            Logger.warn(TAG, "saved account unreadable: " + e);
        }
    }

    // MARK: the pages of the home screen's tabs

    /** The tab in front, or -1 when the activity has no tabs or no page. */
    public static int getCurrentTabIndex(Activity activity) {
        return activity instanceof BaseTabActivity ? ((BaseTabActivity) activity).getCurrentTabIndex() : -1;
    }

    /** Whether the page in front is of this class. */
    public static boolean isCurrentPage(Activity activity, Class<?> pageClass) {
        PageItem front = activity instanceof PageActivity ? ((PageActivity) activity).getFrontPage() : null;
        return front != null && front.getClass() == pageClass;
    }

    /** Closes every page of this class. */
    public static void closePage(Activity activity, Class<?> pageClass) {
        if (!(activity instanceof PageActivity)) {
            return;
        }
        PageActivity pages = (PageActivity) activity;
        for (int i = pages.getPageCount() - 1; i >= 0; i--) {
            PageItem page = pages.getPageAt(i);
            if (page != null && page.getClass() == pageClass) {
                page.close();
            }
        }
    }

    /**
     * Brings the home screen to the front, closing the screens above it; the launcher opens it
     * when it is not running. The reason goes to the log.
     */
    public static void redirectHome(Activity activity, int reason) {
        Logger.debug(TAG, "redirect home, reason " + reason);
        Activity home = homeRef.get();
        if (home == activity) {
            return;
        }
        Intent intent = new Intent(activity, home != null ? home.getClass() : InitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    // MARK: scanner, bind page, login

    /** Opens the QR scanner; its result comes back to the activity under requestCode. */
    public static void startScanForResult(Context context, int requestCode, Bundle extras) {
        Intent intent = new Intent();
        intent.setClassName(context, SCANNER_ACTIVITY);
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /** Opens the bind page in the home screen's current tab, bringing the home screen to the front. */
    public static void openBindRoom(Activity activity) {
        if (activity != homeRef.get()) {
            redirectHome(activity, 2);
        }
        PageSwitchManager.getInstance().switchPage(QrcodeScanPage.class, new BasePage.BasePageParams(-1), true);
    }

    /** The box refused the room's binding (it has been dropped): the user binds again. */
    public static void onRoomUnbound(ActivityResultHelper host) {
        if (host instanceof Activity) {
            openBindRoom((Activity) host);
        }
    }

    /** Opens the login screen; page is the page that asks, if any. */
    public static void gotoLogin(Context context, BasePage page) {
        Context from = page != null && page.getActivity() != null ? page.getActivity() : context;
        Intent intent = new Intent();
        intent.setClassName(from, LOGIN_ACTIVITY);
        if (!(from instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        from.startActivity(intent);
    }
}
