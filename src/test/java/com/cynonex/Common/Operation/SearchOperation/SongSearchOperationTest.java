/*
 * Searches songs by keyword through the default instance against the cloud, checking the total and
 * the first title. It then repeats the search through a SongSearchOperationFromDB instance swapped
 * in with setInstance.
 */
package com.cynonex.Common.Operation.SearchOperation;

import static org.junit.Assert.assertEquals;

import com.cynonex.Common.Ops;
import com.cynonex.EvSDK.CloudStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SongSearchOperationTest
{
    @After
    public void tearDown()
    {
        // Resets the instance so the database search set in the test does not carry into later
        // tests.
        SongSearchOperation.setInstance(null);
    }

    private static SongSearchOperation.SongSearchOperationResult search(String key) throws Exception
    {
        SongSearchOperation.SongSearchOperationParam param = new SongSearchOperation.SongSearchOperationParam();
        param.searchKey = key;
        return Ops.run(SongSearchOperation.getInstance(), param);
    }

    @Test
    public void searchesByKeywordOnTheCloudAndInTheBoxLibrary() throws Exception
    {
        CloudStandIn.start();
        SongSearchOperation.SongSearchOperationResult online = search("Beyond");
        assertEquals(3, online.totalCount);
        assertEquals("海阔天空", online.songs.get(0).songName);

        SongSearchOperation.setInstance(new SongSearchOperationFromDB());
        // The offline search matches the short key wqs to a single song.
        SongSearchOperation.SongSearchOperationResult offline = search("wqs");
        assertEquals(1, offline.totalCount);
        assertEquals("忘情水", offline.songs.get(0).songName);
    }
}
