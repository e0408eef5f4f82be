package com.cynonex.Common.Operation.SongOptOperation.CollectSongOpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cynonex.Common.Ops;
import com.cynonex.Common.Operation.SongOperation.CollectSong.CollectSongOperation;
import com.cynonex.Common.R;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Favourites: add and remove one (D314), list them (D312). */
@RunWith(RobolectricTestRunner.class)
public class CollectSongOptOperationTest
{
    @Before
    public void setUp() throws Exception
    {
        CloudStandIn.start();
    }

    private static CollectSongOptOperation.CollectSongOptOperationResult opt(CollectSongOptOperation.CollectOptType type,
            String songId) throws Exception
    {
        CollectSongOptOperation.CollectSongOptOperationParam param = new CollectSongOptOperation.CollectSongOptOperationParam();
        param.customerId = "fan-1";
        param.optType = type;
        param.songId = songId;
        return Ops.run(CollectSongOptOperation.getInstance(), param);
    }

    private static CollectSongOperation.CollectSongOperationResult favourites() throws Exception
    {
        CollectSongOperation.CollectSongOperationParam param = new CollectSongOperation.CollectSongOperationParam();
        param.customerId = "fan-1";
        // Twenty is more than the two favourites the test adds, so one call returns all of them.
        param.requestNum = 20;
        return Ops.run(CollectSongOperation.getInstance(), param);
    }

    @Test
    public void addedSongIsListedUntilRemoved() throws Exception
    {
        opt(CollectSongOptOperation.CollectOptType.CollectOptType_Add, "1004");
        opt(CollectSongOptOperation.CollectOptType.CollectOptType_Add, "1018");
        CollectSongOperation.CollectSongOperationResult list = favourites();
        assertEquals(2, list.total);
        assertEquals("吻别", list.songList.get(0).songName);
        assertEquals(true, list.songList.get(0).pkEnabled);

        // Deleting 1004 leaves 1018 in place, so Del removes only the named song.
        opt(CollectSongOptOperation.CollectOptType.CollectOptType_Del, "1004");
        list = favourites();
        assertEquals(1, list.total);
        assertEquals("1018", list.songList.get(0).songId);
    }

    @Test
    public void failedRequestCarriesTheCloudsErrorIntoTheText() throws Exception
    {
        // CollectOptType_None gives the cloud no operation to perform, and the cloud's error text
        // reaches errorMessage unchanged.
        CollectSongOptOperation.CollectSongOptOperationResult result = opt(CollectSongOptOperation.CollectOptType.CollectOptType_None, "1004");
        assertEquals(ResultType.Failed, result.resultType);
        assertEquals("missing opertype", result.errorMessage);
        // getErrorMessage combines the app name string with the inner code; the assertion shows
        // the result has the form 多唱(code).
        String text = StringUtils.getErrorMessage(RuntimeEnvironment.getApplication(), R.string.app_name, result.innerErrorCode);
        assertTrue(result.innerErrorCode.endsWith("1"));   // the cloud's code 1 after the net layer's network mark
        assertEquals("多唱(" + result.innerErrorCode + ")", text);
    }
}
