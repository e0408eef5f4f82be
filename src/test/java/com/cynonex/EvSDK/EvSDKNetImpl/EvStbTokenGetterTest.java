/*
 * Checks that the bind token is fetched from the cloud started by CloudStandIn: the call is
 * accepted at once, its callback reports success, and the token kept by EvNetEncryptUtil is 32
 * characters long and appears in the last D027 reply the cloud logged.
 */
package com.cynonex.EvSDK.EvSDKNetImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.EvSDK.EvSDKNetImpl.Encrypt.EvNetEncryptUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class EvStbTokenGetterTest
{
    @Test
    public void theBindTokenComesFromTheCloud() throws Exception
    {
        CloudServer server = CloudStandIn.start();
        final Boolean[] ok = new Boolean[1];
        assertTrue(EvStbTokenGetter.getInstance().getTokenFromServer("KTV01", (success, code, msg) -> ok[0] = success));
        CloudStandIn.await(() -> ok[0] != null);

        assertTrue(ok[0]);
        // reduce((a, b) -> b) keeps the last matching line; get() throws if the cloud never
        // replied to D027.
        String reply = server.log().stream().filter(l -> l.startsWith("-> {\"cmdid\":\"D027\"")).reduce((a, b) -> b).get();
        assertTrue(reply.contains(EvNetEncryptUtil.getEncryptedBindToken()));
        assertEquals(32, EvNetEncryptUtil.getEncryptedBindToken().length());
    }
}
