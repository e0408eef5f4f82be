/*
 * Starts the box with the session unbound and Wi-Fi on, opens HomeActivity, waits for an
 * MDNSDeviceView in the overlay and taps the row naming the room. Then it checks the session's
 * binding code, the overlay emptying and the code that PreferenceStore saved. Teardown turns Wi-Fi
 * off through PhotomvActivityTest.onWifi, unbinds and releases the KmBoxManager instance, so its
 * state does not carry over to the next test.
 */
package com.cynonex.duochang.phone.kmbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.BoxStandIn;
import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.duochang.phone.activity.HomeActivity;
import com.cynonex.duochang.phone.activity.PhotomvActivityTest;
import com.cynonex.duochang.phone.mdns.MDNSDeviceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.box.BoxServer;

/** The home screen on Wi-Fi finds the room's box on the LAN, offers it, and binds it when tapped. */
@RunWith(RobolectricTestRunner.class)
public class KmBoxManagerTest
{
    @After
    public void leaveTheRoom()
    {
        PhotomvActivityTest.onWifi(false);
        EvAppState.getInstance().getSession().unbind();
        KmBoxManager.getInstance(RuntimeEnvironment.getApplication()).release();
    }

    /**
     * Depth-first search for the first TextView whose text contains the room's name;
     * String.valueOf turns a null text into "null" instead of throwing.
     */
    private static TextView row(View view)
    {
        if (view instanceof TextView && String.valueOf(((TextView) view).getText()).contains("808包厢"))
        {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            TextView found = row(((ViewGroup) view).getChildAt(i));
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theHomeScreenFindsTheBoxAndBindsIt() throws Exception
    {
        BoxStandIn.start();
        EvAppState.getInstance().getSession().unbind();
        // Wi-Fi is switched on before the home screen is built, and the session is unbound after
        // the box starts.
        PhotomvActivityTest.onWifi(true);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        CloudStandIn.await(() -> home.getOverlayView().getChildCount() > 0
                && home.getOverlayView().getChildAt(0) instanceof MDNSDeviceView);
        assertEquals(View.VISIBLE, home.getOverlayView().getVisibility());
        row(home.getOverlayView()).performClick();
        // Binding completes asynchronously after the tap; then the overlay empties and the code is
        // stored under "bindCode".
        CloudStandIn.await(() -> EvAppState.getInstance().getSession().isRoomBound());
        assertEquals(BoxServer.DEFAULT_BIND_CODE, EvAppState.getInstance().getSession().getRoomBindingCode());
        CloudStandIn.await(() -> home.getOverlayView().getChildCount() == 0);
        assertTrue(PreferenceStore.getSavedBox(home).get("bindCode").equals(BoxServer.DEFAULT_BIND_CODE));
    }
}
