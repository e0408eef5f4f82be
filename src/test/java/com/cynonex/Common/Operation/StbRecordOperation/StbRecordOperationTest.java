package com.cynonex.Common.Operation.StbRecordOperation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cynonex.Common.Operation.InteractionOperation.InteractionOperation;
import com.cynonex.Common.Operation.InteractionOperation.InteractionOperation.InteractionOperationParam;
import com.cynonex.Common.Operation.InteractionOperation.InteractionOperation.InteractionOperationParam.InteractionType;
import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperation.StbSongOptType;
import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperationTest;
import com.cynonex.Common.Ops;
import com.cynonex.Common.model.SongInfo;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.BoxStandIn;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A song recorded on the box is listed (E426) and its share code checked for publishing (E428). */
@RunWith(RobolectricTestRunner.class)
public class StbRecordOperationTest
{
    @After
    public void leaveTheRoom()
    {
        EvAppState.getInstance().getSession().unbind();
    }

    @Test
    public void aRecordingOnTheBoxIsListedAndItsShareCodeChecked() throws Exception
    {
        BoxStandIn.bound();
        StbSongOptOperationTest.opt(StbSongOptType.StbSongOptType_Add, "1004");
        // Recording starts and stops around the ordered song, so the box has one recording to
        // list, as totalNum confirms.
        Ops.run(InteractionOperation.getInstance(), new InteractionOperationParam(InteractionType.RecordMV_Start_All));
        Ops.run(InteractionOperation.getInstance(), new InteractionOperationParam(InteractionType.RecordMV_Stop));

        StbRecordOperation.StbRecordOperationParam page = new StbRecordOperation.StbRecordOperationParam();
        page.num = 10;
        StbRecordOperation.StbRecordOperationResult list = Ops.run(StbRecordOperation.getInstance(), page);
        assertEquals(ResultType.Success, list.resultType);
        assertEquals(1, list.totalNum);
        assertTrue(list.downable);
        SongInfo recorded = list.resultList.get(0);
        // The listed recording keeps the id of the song that was recorded, and its shareCode is
        // used for the check below.
        assertEquals("1004", recorded.songId);

        EvNetPacket check = new EvNetPacket();   // the edit page's share-code check before it publishes (D378)
        check.msgId = "E428";
        check.sendBodyAttrs.put("sharecode", recorded.shareCode);
        // The binding code comes from the current session, which BoxStandIn.bound set up at the
        // start.
        check.sendBodyAttrs.put("roombindingcode", EvAppState.getInstance().getSession().getRoomBindingCode());
        assertEquals(0, BoxStandIn.send(check).errorCode);
        check.sendBodyAttrs.put("sharecode", "none");
        // The same packet with an unknown share code returns error code 2 instead of 0.
        assertEquals(2, BoxStandIn.send(check).errorCode);
    }
}
