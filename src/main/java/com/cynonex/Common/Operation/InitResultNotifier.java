package com.cynonex.Common.Operation;

import android.content.Context;
import android.content.Intent;

import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.EvIntentAction;
import com.cynonex.EvUtils.ContextHolder;

/**
 * Tells the app's pages that the LAN link to the box is up: the broadcast ACTION_UPDATE_STATUS, with whether the
 * user is a guest ("guest") and the user's id ("userid").
 */
public final class InitResultNotifier
{
    private InitResultNotifier()
    {
    }

    public static void showInitResult(boolean guest, String userId)
    {
        Context context = ContextHolder.getContext();
        if (context != null)
        {
            Intent intent = new Intent(EvIntentAction.ACTION_UPDATE_STATUS);
            intent.putExtra("guest", guest);
            intent.putExtra("userid", userId);
            context.sendBroadcast(intent);
        }
    }
}
