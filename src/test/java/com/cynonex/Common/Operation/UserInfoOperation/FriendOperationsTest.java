package com.cynonex.Common.Operation.UserInfoOperation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cynonex.Common.Ops;
import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.EvUtils.EvSDKRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Friends: requests and their count (P102, P106), ask, accept, refuse (P104), friend ids (P100), infos (P010), recommendations (P108). */
@RunWith(RobolectricTestRunner.class)
public class FriendOperationsTest
{
    private static List<String> friendIds(String me) throws Exception
    {
        UserIdOperation.UserIdParam param = new UserIdOperation.UserIdParam();
        param.customerId = me;
        param.num = 20;
        // The cast is needed because, inside a call chain, Ops.run infers R as its bound
        // OperationResult, which has no idList.
        return ((UserIdOperation.UserIdResult) Ops.run(UserIdOperation.getInstance(), param)).idList;
    }

    private static void oper(String friendId, String type, String content) throws Exception
    {
        FriendOperOperation.FriendOperParam param = new FriendOperOperation.FriendOperParam();
        param.friendId = friendId;
        param.operType = type;
        param.content = content;
        Ops.run(FriendOperOperation.getInstance(), param);
    }

    private static String newRequests(String me) throws Exception
    {
        NewAddFriendCountOperation.NewAddFriendCountParam param = new NewAddFriendCountOperation.NewAddFriendCountParam();
        param.customerId = me;
        // The same cast applies here, and total is a String, so the test compares it with "2".
        return ((NewAddFriendCountOperation.NewAddFriendCountResult) Ops.run(NewAddFriendCountOperation.getInstance(), param)).total;
    }

    @Test
    public void requestsAreCountedListedAcceptedOrRefused() throws Exception
    {
        CloudStandIn.start();
        String a = Ops.newUser("friend-a");
        String b = Ops.newUser("friend-b");
        String c = Ops.newUser("friend-c");
        friendIds(b);
        // Type 0 sends a request to a with this message; b is the sender because friendIds(b) ran
        // just before.
        oper(a, "0", "我是b");
        friendIds(c);
        oper(a, "0", "我是c");

        assertEquals("2", newRequests(a));
        NewAddFriendListOperation.NewAddFriendListParam list = new NewAddFriendListOperation.NewAddFriendListParam();
        list.customerId = a;
        list.num = 10;
        NewAddFriendListOperation.NewAddFriendListResult requests = Ops.run(NewAddFriendListOperation.getInstance(), list);
        // The newest request comes first: c asked after b, so c is entry 0 and b's message is
        // entry 1.
        assertEquals(c, requests.friendList.get(0).id);
        assertEquals("我是b", requests.friendList.get(1).content);

        // With a now the acting user, type 1 accepts b and type 3 refuses c. Both requests drop
        // out of the count, but only b becomes a friend.
        oper(b, "1", null);
        oper(c, "3", null);
        assertEquals("0", newRequests(a));
        assertEquals(b, friendIds(a).get(0));
        assertEquals(1, friendIds(a).size());
    }

    @Test
    public void friendInfosComeBatchedAndOthersAreRecommended() throws Exception
    {
        CloudStandIn.start();
        String a = Ops.newUser("info-a");
        String b = Ops.newUser("info-b");
        // Makes a the acting user, which is why a is missing from the recommendations checked at
        // the end.
        friendIds(a);

        final List<EvSDKRequest.OperationResult> infos = new ArrayList<EvSDKRequest.OperationResult>();
        for (String id : new String[]{a, b})
        {
            UserInfoUpdateOperation.UserInfoUpdateOperationParam param = new UserInfoUpdateOperation.UserInfoUpdateOperationParam();
            param.userId = id;
            // Each lookup gets its own observer and is started directly. Ops.run would wait for
            // the first lookup to finish before the second could start, and this test needs both
            // pending at once.
            EvSDKRequest.OperationObserver observer = UserInfoUpdateOperation.getInstance().createObserver();
            observer.onFinishListener = e -> infos.add(e.result);
            UserInfoUpdateOperation.getInstance().start(param, observer);
        }
        // The count is read after both starts but before the looper runs, so the difference counts
        // only what these two lookups send.
        int before = CloudStandIn.received("P010");
        // Idling the main looper for 250 ms runs what the lookups posted to it; the assertion
        // below shows both ids then went out in a single P010.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        CloudStandIn.await(() -> infos.size() == 2);
        assertEquals(before + 1, CloudStandIn.received("P010"));
        // Names carry the nanoTime suffix that newUser adds, so only the prefix is compared.
        assertTrue(((UserInfoUpdateOperation.UserInfoUpdateOperationResult) infos.get(1)).userInfo.name.startsWith("info-b"));

        RecommendFriendOperation.RecommendFriendParam param = new RecommendFriendOperation.RecommendFriendParam();
        param.num = 100;
        RecommendFriendOperation.RecommendFriendResult recommended = Ops.run(RecommendFriendOperation.getInstance(), param);
        List<String> ids = new ArrayList<String>();
        for (FriendItem item : recommended.recommendList)
        {
            ids.add(item.id);
        }
        assertTrue(ids.contains(b));
        assertFalse(ids.contains(a));
    }

    @Test
    public void aUserTheCloudDoesNotKnowLeavesTheOthersTheirOwnInfo() throws Exception
    {
        CloudStandIn.start();
        String known = Ops.newUser("info-known");

        final Map<String, EvSDKRequest.OperationResult> infos = new HashMap<String, EvSDKRequest.OperationResult>();
        // Id 0 is unknown to the cloud; it is sent together with a known id to show that it fails
        // only its own lookup.
        for (final String id : new String[]{"0", known})
        {
            UserInfoUpdateOperation.UserInfoUpdateOperationParam param = new UserInfoUpdateOperation.UserInfoUpdateOperationParam();
            param.userId = id;
            EvSDKRequest.OperationObserver observer = UserInfoUpdateOperation.getInstance().createObserver();
            observer.onFinishListener = e -> infos.put(id, e.result);
            UserInfoUpdateOperation.getInstance().start(param, observer);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // Each wait names its own key, so every assertion checks the lookup it is meant to check.
        CloudStandIn.await(() -> infos.containsKey("0"));
        assertEquals(EvSDKRequest.OperationResult.ResultType.Failed, infos.get("0").resultType);
        CloudStandIn.await(() -> infos.containsKey(known));
        // The known user's info still arrives, even though it shared a request with the id that
        // failed.
        assertTrue(((UserInfoUpdateOperation.UserInfoUpdateOperationResult) infos.get(known)).userInfo.name.startsWith("info-known"));
    }
}
