/*
 * Requests song lists through CommonSongOperation by type, topic, singer, rank and company, and
 * also checks paging, caching and the swap between the online and offline instances. setUp starts
 * the cloud, and both setUp and tearDown reset the instance to its default, so each test begins
 * online whatever the last one switched to. The list helper sets only the request type and the
 * query, and query() starts every query at 20 songs per page.
 */
package com.cynonex.Common.Operation.SongOperation.CommonSong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cynonex.Common.Ops;
import com.cynonex.Common.Operation.SongOperation.CommonSong.CommonSongOperationParam.RequestType;
import com.cynonex.Common.Operation.SongOperation.CommonSong.offline.CommonSongOfflineOperation;
import com.cynonex.Common.Operation.SongOperation.CommonSong.online.CommonSongOnlineOperation;
import com.cynonex.Common.model.RequestParams.HotSongRequestParams;
import com.cynonex.EvSDK.CloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Song lists as the pick-song pages ask for them, from the cloud and from the box's library. */
@RunWith(RobolectricTestRunner.class)
public class CommonSongOperationTest
{
    @Before
    public void setUp() throws Exception
    {
        CloudStandIn.start();
        CommonSongOperation.setInstance(null);
    }

    @After
    public void tearDown()
    {
        CommonSongOperation.setInstance(null);
    }

    private static CommonSongOperationResult list(RequestType type, HotSongRequestParams query) throws Exception
    {
        CommonSongOperationParam param = new CommonSongOperationParam();
        param.requestType = type;
        param.songQuery = query;
        return Ops.run(CommonSongOperation.getInstance(), param);
    }

    private static HotSongRequestParams query()
    {
        HotSongRequestParams q = new HotSongRequestParams();
        q.requestNum = 20;
        return q;
    }

    @Test
    public void browsesByTypeTopicSingerRankAndCompany() throws Exception
    {
        HotSongRequestParams byType = query();
        byType.typeCode = "yueyu";
        assertEquals(6, list(RequestType.SongRequestType_D554, byType).total);

        HotSongRequestParams byTopic = query();
        byTopic.tid = "1";
        CommonSongOperationResult topic = list(RequestType.SongRequestType_D332, byTopic);
        assertEquals(5, topic.songList.size());
        assertEquals("吻别", topic.songList.get(0).songName);

        HotSongRequestParams bySinger = query();
        bySinger.songsterId = "107";
        CommonSongOperationResult singer = list(RequestType.SongRequestType_D544, bySinger);
        assertEquals(3, singer.total);
        assertEquals("Beyond", singer.songList.get(0).singerName);

        CommonSongOperationResult rank = list(RequestType.SongRequestType_D366, query());
        assertEquals("月亮代表我的心", rank.songList.get(0).songName);
        assertFalse(rank.songList.get(2).isExist);   // kp 13: not on the box

        HotSongRequestParams venue = query();
        venue.companyCode = "C100";
        // Adding a company code to the same rank request changes the total to 10, so the rank is
        // scoped by company.
        assertEquals(10, list(RequestType.SongRequestType_D366, venue).total);
    }

    @Test
    public void offlineInstanceReadsTheBoxLibraryUntilSwitchedBack() throws Exception
    {
        // setInstance swaps the implementation that getInstance returns until it is reset.
        CommonSongOperation.setInstance(new CommonSongOfflineOperation());
        HotSongRequestParams q = query();
        q.songsterId = "105";
        CommonSongOperationResult result = list(RequestType.SongRequestType_D544, q);
        assertEquals(3, result.total);
        assertEquals("小城故事", result.songList.get(2).songName);
        assertFalse(result.songList.get(2).isExist);

        // Passing null restores the default, which is the online instance.
        CommonSongOperation.setInstance(null);
        assertTrue(CommonSongOperation.getInstance() instanceof CommonSongOnlineOperation);
    }

    @Test
    public void pagesCountFromZeroOnThePhoneAndFromOneOnTheCloud() throws Exception
    {
        HotSongRequestParams first = query();
        first.songTypeId = "1";
        first.requestNum = 5;
        HotSongRequestParams second = query();
        second.songTypeId = "1";
        second.requestNum = 5;
        // startPos counts from 0 on the phone, so 5 asks for the sixth song onward. The cloud
        // reports the same page as starting at 6, counting from 1. The first page is songs 1 to 5
        // and the second is songs 6 to 10.
        second.startPos = 5;
        CommonSongOperationResult a = list(RequestType.SongRequestType_D544, first);
        CommonSongOperationResult b = list(RequestType.SongRequestType_D544, second);
        assertEquals(a.total, b.total);
        assertEquals(5, b.songList.size());
        assertEquals(6, b.startPos);
        // The last song of the first page differs from the first of the second, so the pages do
        // not overlap.
        assertFalse(a.songList.get(4).songId.equals(b.songList.get(0).songId));
    }

    @Test
    public void cachedListIsServedWithoutTheCloudUntilItExpires() throws Exception
    {
        CommonSongOperationParam param = new CommonSongOperationParam();
        param.requestType = RequestType.SongRequestType_D366;
        param.songQuery = query();
        // A company code no other test uses gives this request its own cache entry, so an earlier
        // cached list cannot answer the first run.
        param.songQuery.companyCode = "cache-test";
        param.needCache = true;
        // The D366 count is read first, since other tests in the same process send D366 too.
        int before = CloudStandIn.received("D366");
        Ops.run(CommonSongOperation.getInstance(), param);
        CommonSongOperationResult cached = Ops.run(CommonSongOperation.getInstance(), param);
        // Two runs but one more request, so the second was served from the cache, still with all
        // 20 songs.
        assertEquals(before + 1, CloudStandIn.received("D366"));
        assertEquals(20, cached.songList.size());

        // With a zero expiry and a 5 ms wait, the cached list is older than allowed, so the next
        // run goes to the cloud again.
        CommonSongOperation.getInstance().cacheExpireTime = 0;
        Thread.sleep(5);
        Ops.run(CommonSongOperation.getInstance(), param);
        assertEquals(before + 2, CloudStandIn.received("D366"));
    }
}
