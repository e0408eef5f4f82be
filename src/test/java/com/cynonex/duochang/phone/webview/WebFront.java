package com.cynonex.duochang.phone.webview;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynonex.Common.Operation.InitOperation.MSTBOperationManager;
import com.cynonex.Common.server.host.ServerHost;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.duochang.phone.activity.HomeActivity;
import com.cynonex.duochang.phone.activity.InitActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * The web front end as the tests play it: the page HomeActivity opened at tab 5, the bridge its
 * script calls (the MobileObject WebPage attached) and what the app answers it (the calls to its
 * script, the web view's last evaluated script).
 */
final class WebFront {

    final ActivityController<HomeActivity> controller;
    final HomeActivity home;
    final CustomWebView view;
    final MobileObject mobile;
    private final ShadowWebView script;

    private WebFront(ActivityController<HomeActivity> controller) {
        this.controller = controller;
        home = controller.get();
        view = ((WebPage) home.getFrontPage()).getWebView();
        script = shadowOf(view.getWebView());
        mobile = (MobileObject) script.getJavascriptInterface(CustomWebView.JS_NAME);
    }

    /** The launcher starts, with the cloud stand-in running; the home screen shows the web page. */
    static WebFront open() throws Exception {
        ServerHost.setCloudUrl(CloudStandIn.start().url());
        EvAppState.getInstance().getSession().clearRoomBinding();
        InitActivity launcher = Robolectric.buildActivity(InitActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        return new WebFront(Robolectric.buildActivity(HomeActivity.class, next).setup());
    }

    /** The home screen closes; the room, the LAN link and the user are left. */
    void close() {
        controller.pause().stop().destroy();
        MSTBOperationManager.getInstance().release();
        EvAppState.getInstance().getSession().unbind();
        EvAppState.getInstance().getProfile().clear();
    }

    /** Runs the bridge call as the page's script does and waits for the app's next call of function; its arguments. */
    JSONArray call(String function, Runnable bridgeCall) throws Exception {
        String before = script.getLastEvaluatedJavascript();
        bridgeCall.run();
        CloudStandIn.await(() -> {
            String last = script.getLastEvaluatedJavascript();
            return last != before && last.startsWith(function + "(");
        });
        String last = script.getLastEvaluatedJavascript();
        return new JSONArray("[" + last.substring(function.length() + 1, last.length() - 1) + "]");
    }

    /** Runs the bridge call and waits for the result named name (onNativeResult); its JSON. */
    JSONObject result(String name, Runnable bridgeCall) throws Exception {
        String before = script.getLastEvaluatedJavascript();
        bridgeCall.run();
        CloudStandIn.await(() -> {
            String last = script.getLastEvaluatedJavascript();
            return last != before && last.startsWith("onNativeResult(" + JSONObject.quote(name) + ",");
        });
        String last = script.getLastEvaluatedJavascript();
        return new JSONObject(new JSONArray("[" + last.substring(15, last.length() - 1) + "]").getString(1));
    }

    /** The page's toast after the bridge call: its type and text. */
    JSONArray toast(Runnable bridgeCall) throws Exception {
        return call("showToast", bridgeCall);
    }

    /** The view under root that shows this text, or null. */
    static View viewWithText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The next activity the home screen started for a result that is of this class (the others before it are passed). */
    ShadowActivity.IntentForResult startedForResult(Class<?> activityClass) throws Exception {
        CloudStandIn.await(() -> {
            ShadowActivity.IntentForResult next = shadowOf(home).peekNextStartedActivityForResult();
            if (next != null && !isOf(next.intent, activityClass)) {
                shadowOf(home).getNextStartedActivityForResult();
                return false;
            }
            return next != null;
        });
        return shadowOf(home).getNextStartedActivityForResult();
    }

    /** The next activity the home screen started that is of this class (the others before it are passed). */
    Intent started(Class<?> activityClass) throws Exception {
        CloudStandIn.await(() -> {
            Intent next = shadowOf(home).peekNextStartedActivity();
            if (next != null && !isOf(next, activityClass)) {
                shadowOf(home).getNextStartedActivity();
                return false;
            }
            return next != null;
        });
        return shadowOf(home).getNextStartedActivity();
    }

    private static boolean isOf(Intent intent, Class<?> activityClass) {
        return intent.getComponent() != null && intent.getComponent().getClassName().equals(activityClass.getName());
    }
}
