/*
 * Sends the installed version name as a D010 packet and handles the D011 reply in a listener. A
 * reply is a failure when it carries an error code or no newversion. Otherwise isNewer compares
 * the reply's version with the current one part by part. A newer version opens a dialog on the
 * activity in front. The silent flag mutes only the two toasts, so a silent check still shows the
 * dialog when a release is newer.
 */
package com.cynonex.duochang.phone.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.cynonex.CommonUI.view.CommonDialog;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.ContextHolder;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.utils.ThemeUtils;
import com.cynonex.duochang.phone.version2.MainApplication;
import com.cynonex.duochang.phone.webview.ToastHelper;

/**
 * Checks the cloud for a newer release of the app (D010: the app's version; the reply's
 * newversion, updateurl and description). A newer one is offered in a dialog whose download
 * button opens its address; otherwise, unless the check is silent, the user is told the app is
 * the latest (or that the check failed).
 */
public class UpdateManager {

    private static UpdateManager instance = null;

    public static synchronized UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    public void checkUpdate(final boolean silent) {
        // The same version string is sent to the cloud and later compared against the reply.
        final String current = ThemeUtils.getVersionName(ContextHolder.getContext());
        EvNetPacket packet = new EvNetPacket();
        packet.msgId = "D010";
        packet.retMsgId = "D011";
        packet.sendBodyAttrs.put("appversion", current);
        packet.sendBodyAttrs.put("platform", "android");
        packet.listener = new IOnNetRecvListener() {
            @Override
            public void onRecv(EvNetPacket reply) {
                String latest = reply.recvBodyAttrs.get("newversion");
                // A reply without an error code but also without newversion counts as a failed
                // check.
                if (reply.errorCode != 0 || latest == null) {
                    if (!silent) {
                        ToastHelper.getInstance().show("error", ContextHolder.getContext().getString(R.string.check_update_failed), 1000);
                    }
                } else if (isNewer(latest, current)) {
                    offer(latest, reply.recvBodyAttrs.get("description"), reply.recvBodyAttrs.get("updateurl"));
                } else if (!silent) {
                    ToastHelper.getInstance().show("success", ContextHolder.getContext().getString(R.string.is_the_latest_version), 1000);
                }
            }
        };
        EvNetProxy.getInstance().send(packet);
    }

    /** Whether version a (dotted numbers) is after b. */
    static boolean isNewer(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        // The loop runs over the longer list, and a part missing from one side counts as 0. For
        // "1.10.0" against "1.9", part 1 compares 10 with 9 and returns true. For "2.0" against
        // "2", every part matches.
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0;
            int q = i < y.length ? parse(y[i]) : 0;
            if (p != q) {
                return p > q;
            }
        }
        // Equal versions are not newer, so a check against the same release ends in the "latest"
        // toast.
        return false;
    }

    private static int parse(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            // A part that is not a number counts as 0, so "1.x" equals "1.0".
            return 0;
        }
    }

    private void offer(String version, String description, final String url) {
        final Activity activity = MainApplication.topActivity;
        // With no activity in front, the newer version is dropped without a word, even when the
        // check was not silent.
        if (activity == null) {
            return;
        }
        CommonDialog dialog = new CommonDialog(activity);
        dialog.setTitleText(activity.getString(R.string.find_new_version) + " " + version);
        dialog.setMessageText(description);
        dialog.addButton(activity.getString(R.string.download_update_package), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The download button only hands the address to whatever app handles ACTION_VIEW;
                // nothing is downloaded here.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
        // Cancel is given no click action of its own.
        dialog.addButton(activity.getString(R.string.cancel), null);
        dialog.showDialog();
    }
}
