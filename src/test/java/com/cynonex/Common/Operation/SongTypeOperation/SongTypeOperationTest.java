package com.cynonex.Common.Operation.SongTypeOperation;

import static org.junit.Assert.assertEquals;

import com.cynonex.Common.Ops;
import com.cynonex.Common.Operation.SongTypeOperation.SongTypeOffLine.SongTypeOfflineOperation;
import com.cynonex.Common.model.RequestParams;
import com.cynonex.EvSDK.CloudStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SongTypeOperationTest
{
    @After
    public void tearDown()
    {
        SongTypeOperation.setInstance(null);
    }

    private static SongTypeOperationResult types() throws Exception
    {
        SongTypeOperationParam param = new SongTypeOperationParam();
        param.pageInfo = new RequestParams.PageInfo();
        param.pageInfo.requestNum = 4;
        return Ops.run(SongTypeOperation.getInstance(), param);
    }

    @Test
    public void listsSongTypesFromTheCloudAndFromTheBoxLibrary() throws Exception
    {
        CloudStandIn.start();
        SongTypeOperationResult online = types();
        // total is every type the cloud has (6), while items holds only the page of 4 that was
        // requested.
        assertEquals(6, online.total);
        assertEquals(4, online.items.size());
        assertEquals("yueyu", online.items.get(1).typeCode);

        SongTypeOperation.setInstance(new SongTypeOfflineOperation());
        SongTypeOperationResult offline = types();
        assertEquals(4, offline.items.size());
        // The offline source gives the second type its name 粤语, while the cloud check above read
        // its type code yueyu.
        assertEquals("粤语", offline.items.get(1).name);
    }
}
