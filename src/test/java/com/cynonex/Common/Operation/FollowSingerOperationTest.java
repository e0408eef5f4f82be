/*
 * Checks following singers against the cloud started by CloudStandIn.start(). It follows two
 * singers in one batch request and one singly, and confirms the followed list holds three. It then
 * unfollows one and checks the remaining list and its first entry. The follow helper and the list
 * helper use the same follower id, and that id ties the listed singers to these calls.
 */
package com.cynonex.Common.Operation;

import static org.junit.Assert.assertEquals;

import com.cynonex.Common.Ops;
import com.cynonex.EvSDK.CloudStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Follow and unfollow singers (D372), list the followed ones (DQ00). */
@RunWith(RobolectricTestRunner.class)
public class FollowSingerOperationTest
{
    private static void follow(String singerId, int operType) throws Exception
    {
        // Fills singerId for a single singer, leaving the batch list unset.
        FollowSingerOperation.FollowSingerOperationParam param = new FollowSingerOperation.FollowSingerOperationParam();
        param.userId = "follower-1";
        param.singerId = singerId;
        param.operType = operType;
        Ops.run(FollowSingerOperation.getInstance(), param);
    }

    private static FollowedSingerListOperation.FollowedSingerListOperationResult followed() throws Exception
    {
        FollowedSingerListOperation.FollowedSingerListOperationParam param =
                new FollowedSingerListOperation.FollowedSingerListOperationParam();
        param.customerId = "follower-1";
        // Asks for up to 10, more than the three followed, so the size checks see the whole list.
        param.requestNum = 10;
        return Ops.run(FollowedSingerListOperation.getInstance(), param);
    }

    @Test
    public void followedSingersAreListedUntilUnfollowed() throws Exception
    {
        CloudStandIn.start();
        FollowSingerOperation.FollowSingerOperationParam batch = new FollowSingerOperation.FollowSingerOperationParam();
        batch.userId = "follower-1";
        batch.operType = FollowSingerOperation.OperationType.FOLLOW;
        // A batch request fills singers instead of singerId, so one run follows two singers.
        batch.singers = new ArrayList<FollowSingerOperation.SingerItem>();
        for (String id : new String[]{"104", "107"})
        {
            FollowSingerOperation.SingerItem item = new FollowSingerOperation.SingerItem();
            item.singerId = id;
            batch.singers.add(item);
        }
        Ops.run(FollowSingerOperation.getInstance(), batch);
        follow("110", FollowSingerOperation.OperationType.FOLLOW);
        assertEquals(3, followed().singers.size());

        follow("107", FollowSingerOperation.OperationType.UNFOLLOW);
        FollowedSingerListOperation.FollowedSingerListOperationResult list = followed();
        assertEquals(2, list.singers.size());
        assertEquals("王菲", list.singers.get(0).singerName);
        assertEquals(1, list.singers.get(0).fansNum);
    }
}
