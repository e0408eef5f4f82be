/*
 * Tests user info, detail, search and privacy operations against the server started before each
 * test. register creates a user by name and returns its id, and info fetches basic info for a list
 * of ids. lastRequest finds the most recent request of a given message id in the server log. The
 * batching test counts P518 requests to show three things: one request serves several ids, a
 * request whose ids are all known is answered from the cache, and a partly cached list sends only
 * the missing ids while the caller's order is kept. The other tests set and read details, search
 * by name, and change one privacy setting.
 */
package com.cynonex.EvSDK.operation.User;

import static com.cynonex.EvSDK.CloudStandIn.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.EvSDK.data.User.EvSDKUserDetailInfo;
import com.cynonex.EvSDK.data.User.EvSDKUserGender;
import com.cynonex.EvSDK.data.User.EvSDKUserInfo;
import com.cynonex.EvSDK.data.User.EvSDKUserPrivacyInfo;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import standin.cloud.CloudServer;

/** User info, details, search and privacy against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoTest
{
    private CloudServer server;

    @Before
    public void setUp() throws Exception
    {
        server = CloudStandIn.start();
    }

    private static String register(String name) throws Exception
    {
        EvSDKUserRegisterByName.EvSDKUserRegisterByNameParam p = new EvSDKUserRegisterByName.EvSDKUserRegisterByNameParam();
        p.userDetailInfo = new EvSDKUserDetailInfo();
        p.userDetailInfo.userInfo.userName = name;
        p.userDetailInfo.userInfo.userNickName = name;
        p.userPassword = "md5";
        return ((EvSDKUserRegisterByName.EvSDKUserRegisterByNameResult) run(EvSDKUserRegisterByName.getInstance(), p)).userId;
    }

    private static List<EvSDKUserInfo> info(String... ids) throws Exception
    {
        EvSDKUserInfoGetter.EvSDKUserInfoGetterParam p = new EvSDKUserInfoGetter.EvSDKUserInfoGetterParam();
        p.userIdList.addAll(Arrays.asList(ids));
        EvSDKUserInfoGetter.EvSDKUserInfoGetterResult r = run(EvSDKUserInfoGetter.getInstance(), p);
        assertEquals(ResultType.Success, r.resultType);
        return r.userInfoList;
    }

    /**
     * Scans the whole log and keeps the last line that starts with "<- ", the message id and a
     * space, or returns null if there is none. The trailing space stops a longer id that begins
     * with msgId from matching.
     */
    private String lastRequest(String msgId)
    {
        String last = null;
        for (String line : server.log())
        {
            last = line.startsWith("<- " + msgId + " ") ? line : last;
        }
        return last;
    }

    @Test
    public void basicInfoComesInBatchesAndFromTheCache() throws Exception
    {
        String a = register("info-a");
        String b = register("info-b");
        String c = register("info-c");
        // A baseline count, because the registrations and other tests may already have sent P518.
        int sent = CloudStandIn.received("P518");

        List<EvSDKUserInfo> first = info(a, b);
        assertEquals("info-a", first.get(0).userName);
        assertEquals("info-b", first.get(1).userName);
        // Two ids cost a single request.
        assertEquals(sent + 1, CloudStandIn.received("P518"));

        // The same ids in another order send nothing, because both come from the cache.
        info(b, a);
        assertEquals(sent + 1, CloudStandIn.received("P518"));

        List<EvSDKUserInfo> partly = info(a, c, b);
        assertEquals(sent + 2, CloudStandIn.received("P518"));
        // The new request names c but not a, so ids already cached are left out of it. The result
        // still lists a, c, b in the order asked.
        assertTrue(lastRequest("P518").contains("\"" + c + "\""));
        assertFalse(lastRequest("P518").contains("\"" + a + "\""));
        assertEquals(Arrays.asList(a, c, b), Arrays.asList(partly.get(0).userId, partly.get(1).userId, partly.get(2).userId));
    }

    @Test
    public void setDetailsThenGetThem() throws Exception
    {
        String id = register("info-d");
        EvSDKUserDetailInfoSetter.EvSDKUserDetailInfoSetterParam set = new EvSDKUserDetailInfoSetter.EvSDKUserDetailInfoSetterParam();
        set.userDetailInfo.userInfo.userId = id;
        set.userDetailInfo.userInfo.userNickName = "Dee";
        set.userDetailInfo.userInfo.userGender = EvSDKUserGender.Female;
        set.userDetailInfo.userBirthday = "645451200000";    // 1990-06-15 12:00 UTC
        assertEquals(ResultType.Success, run(EvSDKUserDetailInfoSetter.getInstance(), set).resultType);

        EvSDKUserDetailInfoGetter.EvSDKUserDetailInfoGetterParam get = new EvSDKUserDetailInfoGetter.EvSDKUserDetailInfoGetterParam();
        get.userIdList.add(id);
        EvSDKUserDetailInfoGetter.EvSDKUserDetailInfoGetterResult r = run(EvSDKUserDetailInfoGetter.getInstance(), get);
        EvSDKUserDetailInfo detail = r.userDetailInfoList.get(0);
        assertEquals("Dee", detail.userInfo.userNickName);
        assertEquals(EvSDKUserGender.Female, detail.userInfo.userGender);
        // The birthday goes in as a millisecond string and comes back as a year-month-day string.
        assertEquals("1990-06-15", detail.userBirthday);
    }

    @Test
    public void searchUsersByName() throws Exception
    {
        String x = register("searchable-x");
        String y = register("searchable-y");
        EvSDKUserSearchByName.EvSDKUserSearchByNameParam p = new EvSDKUserSearchByName.EvSDKUserSearchByNameParam();
        // An upper-case keyword finds lower-case names, and the result lists x before y.
        p.searchKeyword = "SEARCHABLE";
        p.rangeIndex = 0;
        p.rangeCount = 10;
        EvSDKUserSearchByName.EvSDKUserSearchByNameResult r = run(EvSDKUserSearchByName.getInstance(), p);
        assertEquals(Arrays.asList(x, y), r.userIdList);
    }

    @Test
    public void privacySettingsAreKept() throws Exception
    {
        String id = register("info-private");
        EvSDKUserPrivacyGetter.EvSDKUserPrivacyGetterParam get = new EvSDKUserPrivacyGetter.EvSDKUserPrivacyGetterParam();
        get.userId = id;
        List<EvSDKUserPrivacyInfo> before = ((EvSDKUserPrivacyGetter.EvSDKUserPrivacyGetterResult) run(EvSDKUserPrivacyGetter.getInstance(), get)).userPrivacyList;
        // The second entry starts out true for a new user.
        assertTrue(before.get(1).privacyValue);

        EvSDKUserPrivacySetter.EvSDKUserPrivacySetterParam set = new EvSDKUserPrivacySetter.EvSDKUserPrivacySetterParam();
        set.userId = id;
        // Flips the second entry of the list just read and sends the whole list back. The other
        // entries therefore keep their values, which the check on entry 0 confirms.
        before.get(1).privacyValue = false;
        set.userPrivacyList.addAll(before);
        assertEquals(ResultType.Success, run(EvSDKUserPrivacySetter.getInstance(), set).resultType);

        List<EvSDKUserPrivacyInfo> after = ((EvSDKUserPrivacyGetter.EvSDKUserPrivacyGetterResult) run(EvSDKUserPrivacyGetter.getInstance(), get)).userPrivacyList;
        assertEquals(before.get(1).privacyId, after.get(1).privacyId);
        assertFalse(after.get(1).privacyValue);
        assertTrue(after.get(0).privacyValue);
    }
}
