/*
 * Asks the cloud for three recommended songs. It checks that exactly three come back and which
 * song and singer lead the list.
 */
package com.cynonex.Common.Operation;

import static org.junit.Assert.assertEquals;

import com.cynonex.Common.Ops;
import com.cynonex.EvSDK.CloudStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecommendSongOperationTest
{
    @Test
    public void recommendsTheHotSongs() throws Exception
    {
        CloudStandIn.start();
        RecommendSongOperation.RecommendSongOperationParam param = new RecommendSongOperation.RecommendSongOperationParam();
        param.customerId = "nobody";
        // returnNum reports how many songs came back, which is 3 here, as many as were asked for.
        param.requestNum = 3;
        RecommendSongOperation.RecommendSongOperationResult result = Ops.run(RecommendSongOperation.getInstance(), param);
        assertEquals(3, result.returnNum);
        assertEquals("月亮代表我的心", result.songs.get(0).songName);
        assertEquals("邓丽君", result.songs.get(0).singerName);
    }
}
