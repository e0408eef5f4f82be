/*
 * Lists singers by type alone and by type plus an initial letter through the default instance. It
 * then lists them again through SingerOfflineOperation, set with setInstance. The request type in
 * the param selects which query the operation makes, and each result holds the singers in its
 * songs list.
 */
package com.cynonex.Common.Operation.SingerOperation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cynonex.Common.Ops;
import com.cynonex.Common.Operation.SingerOperation.SingerOfflineDB.SingerOfflineOperation;
import com.cynonex.Common.model.RequestParams;
import com.cynonex.EvSDK.CloudStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SingerOperationTest
{
    @After
    public void tearDown()
    {
        // Resetting keeps the offline instance from leaking into later tests.
        SingerOperation.setInstance(null);
    }

    /**
     * Builds a SingerQueryParam from the type id and letter and wraps it in the param, so every
     * request shares one path.
     */
    private static SingerOperationResult singers(SingerOperationParam.RequestType type, String typeId, String letter)
            throws Exception
    {
        RequestParams.SingerQueryParam query = new RequestParams.SingerQueryParam();
        query.songsterTypeId = typeId;
        query.letterIndex = letter;
        SingerOperationParam param = new SingerOperationParam(query);
        param.requestType = type;
        return Ops.run(SingerOperation.getInstance(), param);
    }

    @Test
    public void listsSingersByTypeAndLetterOnlineAndOffline() throws Exception
    {
        CloudStandIn.start();
        // The by-type request needs no letter, so null is passed.
        SingerOperationResult byType = singers(SingerOperationParam.RequestType.SingerRequestType_D302, "2", null);
        assertEquals(4, byType.totalNum);
        assertNull(byType.songs.get(0).mfId);   // no photo

        SingerOperationResult byLetter = singers(SingerOperationParam.RequestType.SingerRequestType_D324, "1", "Z");
        assertEquals(2, byLetter.totalNum);
        assertEquals("周华健", byLetter.songs.get(0).name);

        SingerOperation.setInstance(new SingerOfflineOperation());
        // A lowercase letter still finds a singer offline.
        SingerOperationResult offline = singers(SingerOperationParam.RequestType.SingerRequestType_D324, "3", "b");
        assertEquals(1, offline.songs.size());
        assertEquals("Beyond", offline.songs.get(0).name);
    }
}
