/*
 * Publishes two box recordings for one user and deletes the first one the cloud lists. It then
 * checks that exactly one recording is left, with its song, score and visibility. A raw D508
 * packet sent through BoxStandIn finds the id to delete, because the publish calls return nothing
 * the test keeps.
 */
package com.cynonex.Common.Operation.RecordOperation;

import static org.junit.Assert.assertEquals;

import com.cynonex.Common.Ops;
import com.cynonex.Common.Operation.RecordOptOperation.RecordOptOperation;
import com.cynonex.Common.Operation.StbRecordOperation.StbRecordEditOperation;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.BoxStandIn;
import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My recordings: published from the box (D378), listed (D508), deleted (D514). */
@RunWith(RobolectricTestRunner.class)
public class RecordOperationTest
{
    private static RecordOptOperation.RecordOptOperationResult delete(RecordOptOperation.RecordOptType type, String ids)
            throws Exception
    {
        RecordOptOperation.RecordOptOperationParam param = new RecordOptOperation.RecordOptOperationParam();
        param.optType = type;
        param.customerId = "singer-1";
        param.soundRecordIds = ids;
        return Ops.run(RecordOptOperation.getInstance(), param);
    }

    @Test
    public void publishedRecordingsAreListedAndDeleted() throws Exception
    {
        CloudStandIn.start();
        // The publish param carries no user id, so the profile's id is set first and the later
        // list for singer-1 finds these recordings.
        EvAppState.getInstance().getProfile().setUserId("singer-1");
        for (String songId : new String[]{"1013", "1027"})
        {
            StbRecordEditOperation.StbRecordEditOperationParam publish = new StbRecordEditOperation.StbRecordEditOperationParam();
            publish.recordId = "box-" + songId;
            publish.songId = songId;
            // The score is sent as a string and comes back from the list as the float 95.
            publish.score = "95";
            Ops.run(StbRecordEditOperation.getInstance(), publish);
        }
        EvNetPacket first = new EvNetPacket();     // the first one's id (other tests publish on the same cloud)
        first.msgId = "D508";
        first.sendBodyAttrs.put("customerid", "singer-1");
        // startpos 1 with requestnum 1 returns the single first record.
        first.sendBodyAttrs.put("startpos", "1");
        first.sendBodyAttrs.put("requestnum", "1");
        delete(RecordOptOperation.RecordOptType.RecordOptType_Delete,
                BoxStandIn.send(first).recvRecords.get(0).getString("soundrecordid"));
        // With the None type the request fails even for an ordinary id.
        assertEquals(ResultType.Failed, delete(RecordOptOperation.RecordOptType.RecordOptType_None, "2").resultType);

        RecordOperation.RecordOperationParam param = new RecordOperation.RecordOperationParam();
        param.customerId = "singer-1";
        param.pageSize = 10;
        RecordOperation.RecordOperationResult list = Ops.run(RecordOperation.getInstance(), param);
        // Two were published and one deleted, so one remains. Its fields show that the list parses
        // the name, the score and the private flag.
        assertEquals(1, list.totalCount);
        assertEquals("十年", list.records.get(0).songName);
        assertEquals(95f, list.records.get(0).recordScore, 0);
        assertEquals(false, list.records.get(0).isPrivate);
    }
}
