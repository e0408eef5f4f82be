/*
 * Handles the user opening a push notification. The activity takes the payload from the intent's
 * data URI, or failing that from the "JMessageExtra" extra, and parses it as JSON. It saves the
 * extras string to app storage under "push_content", reports the open to JPush and starts
 * MainActivity. Once MainApplication.appLoaded is true, it also passes the extras straight to
 * PushModule.
 */
package com.cynonex.duochang.phone.version2.jpush;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.cynonex.duochang.phone.version2.CommonModule;
import com.cynonex.duochang.phone.MainActivity;
import com.cynonex.duochang.phone.version2.MainApplication;
import com.cynonex.duochang.phone.version2.push.PushModule;

import org.json.JSONException;
import org.json.JSONObject;

public class PushActivity extends Activity {
    private static final String TAG = "PushActivity";
    private static final String KEY_MSGID = "msg_id";
    private static final String KEY_WHICH_PUSH_SDK = "rom_type";
    private static final String KEY_TITLE = "n_title";
    private static final String KEY_CONTENT = "n_content";
    private static final String KEY_EXTRAS = "n_extras";


    private TextView mTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTextView = new TextView(this);
        // The view is an empty TextView, and all work runs synchronously from onCreate through
        // handleOpenClick.
        setContentView(mTextView);
        handleOpenClick();
    }

    private void handleOpenClick() {
        Log.d(TAG, "用户点击打开了通知");
        
        String data = null;
        // The data URI takes priority; the JMessageExtra extra is read only when the URI is absent
        // or its text is empty.
        if (getIntent().getData() != null) {
            data = getIntent().getData().toString();
            Log.w("HHH", data);
        }

        if (TextUtils.isEmpty(data) && getIntent().getExtras() != null) {
            data = getIntent().getExtras().getString("JMessageExtra");
        }

        Log.w(TAG, "msg content is " + data);

        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject contentJson = new JSONObject(data);
                String msgId = contentJson.optString(KEY_MSGID);
                // optInt yields 0 when rom_type is missing, which getPushSDKName maps to "jpush";
                // the value is narrowed to a byte for reportNotificationOpened.
                byte whichPushSDK = (byte) contentJson.optInt(KEY_WHICH_PUSH_SDK);
                String title = contentJson.optString(KEY_TITLE);
                String content = contentJson.optString(KEY_CONTENT);
                String extras = contentJson.optString(KEY_EXTRAS);

                // The extras are stored whether or not the app has loaded, whereas handlePushMsg
                // below is called only when MainApplication.appLoaded is true.
                CommonModule.getInstance().setAppStorageItem("push_content",extras);
                
                Log.d("jpush content:", "msgId:" + msgId + "\ntitle:" + title + "\ncontent:" + content
                        + "\nextras:" + extras + "\nplatform:" + getPushSDKName(whichPushSDK));

                JPushInterface.reportNotificationOpened(this, msgId, whichPushSDK);

                Intent pushIntent = new Intent();
                pushIntent.setClass(this, MainActivity.class);
                // MainActivity is started for every payload that parses as JSON.
                startActivity(pushIntent);

                if(MainApplication.appLoaded){
                    PushModule.getInstance().handlePushMsg(extras);
                }
            } catch (JSONException e) {
                // Only the JSONObject constructor can throw here, so malformed data stores
                // nothing, reports nothing and starts no activity.
                Log.w(TAG, "parse notification error");
            }
        }
    }

    /**
     * Maps the rom_type index to a label used only in the debug log: 0, 7 and any unlisted value
     * give "jpush", e.g. 2 gives "huawei" and 12 gives "jpush".
     */
    private String getPushSDKName(byte pushSDKIndex) {
        String name = "jpush";
        switch (pushSDKIndex) {
            case 0:
                name = "jpush";
                break;
            case 1:
                name = "xiaomi";
                break;
            case 2:
                name = "huawei";
                break;
            case 3:
                name = "meizu";
                break;
            case 4:
                name = "oppo";
                break;
            case 5:
                name = "vivo";
                break;
            case 6:
                name = "asus";
                break;
            case 7:
                name = "jpush";
                break;
            case 8:
                name = "fcm";
                break;
            default:
                name = "jpush";
        }
        return name;
    }
}
