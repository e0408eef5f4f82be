/*
 * Starts the CloudServer, runs EvNetworkChecker.initNetwork, and waits until the listener has
 * stored the result of a Check_InitNetwork check. Calls with any other check type keep the stored
 * value unchanged. The test then expects RESULT_SUCCESS, a non-null auth code from getDCAuthCode,
 * and no check still running. The listener is removed in finally so it does not outlive the test.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.NetworkCheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.cynonex.EvSDK.CloudStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EvNetworkCheckerTest
{
    @Test
    public void theAppCheckGivesAnAuthCode() throws Exception
    {
        CloudStandIn.start();
        final Integer[] result = new Integer[1];
        EvNetworkChecker checker = EvNetworkChecker.getInstance();
        // Each call reports Check_InitNetwork (a call after the first one rechecks, and reports Check_RecheckNetwork too).
        EvNetworkChecker.INetworkCheckerListener listener = (type, r, args) ->
                result[0] = type == EvNetworkChecker.CheckType.Check_InitNetwork ? Integer.valueOf(r) : result[0];
        checker.addCheckerListener(listener);
        try
        {
            checker.initNetwork();
            CloudStandIn.await(() -> result[0] != null);
        }
        finally
        {
            checker.removeCheckerListener(listener);
        }

        assertEquals(EvNetworkChecker.INetworkCheckerListener.RESULT_SUCCESS, result[0].intValue());
        assertNotNull(checker.getDCAuthCode());
        assertFalse(checker.isNetworkChecking());
    }
}
