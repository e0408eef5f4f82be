/*
 * Runs SNS operations through CloudStandIn.run against the server started before each test. The
 * single test logs in twice with one SNS account, binds a second SNS type to the same user, logs
 * in with that account, and lists the user's bindings. fill gives every access info the same app
 * id and token, so only the type and the SNS user id tell accounts apart.
 */
package com.cynonex.EvSDK.operation.User.SNS;

import static com.cynonex.EvSDK.CloudStandIn.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.EvSDK.data.User.EvSDKUserSNSAccessInfo;
import com.cynonex.EvSDK.data.User.EvSDKUserSNSInfo;
import com.cynonex.EvSDK.data.User.EvSDKUserSNSType;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** SNS login, binding and bindings against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserSNSTest
{
    @Before
    public void setUp() throws Exception
    {
        CloudStandIn.start();
    }

    private static void fill(EvSDKUserSNSAccessInfo info, EvSDKUserSNSType type, String snsUserId)
    {
        info.snsType = type;
        info.snsAppId = "sns-app";
        info.snsUserId = snsUserId;
        info.snsAccessToken = "sns-token";
        // The nick name is built from the SNS user id; for example "wx-1" gives "nick wx-1".
        info.snsNickName = "nick " + snsUserId;
    }

    private static EvSDKUserSNSLoginKmi.EvSDKUserSNSLoginKmiResult login(EvSDKUserSNSType type, String snsUserId) throws Exception
    {
        EvSDKUserSNSLoginKmi.EvSDKUserSNSLoginKmiParam p = new EvSDKUserSNSLoginKmi.EvSDKUserSNSLoginKmiParam();
        fill(p.snsAccessInfo, type, snsUserId);
        return run(EvSDKUserSNSLoginKmi.getInstance(), p);
    }

    @Test
    public void snsLoginBindAndBindings() throws Exception
    {
        EvSDKUserSNSLoginKmi.EvSDKUserSNSLoginKmiResult first = login(EvSDKUserSNSType.WeChat, "wx-1");
        assertEquals(ResultType.Success, first.resultType);
        // The first login with an unknown SNS type and id creates a user. The second login with
        // the same pair returns that same user and creates none.
        assertTrue(first.userNewlyCreated);
        EvSDKUserSNSLoginKmi.EvSDKUserSNSLoginKmiResult again = login(EvSDKUserSNSType.WeChat, "wx-1");
        assertEquals(first.userId, again.userId);
        assertFalse(again.userNewlyCreated);

        EvSDKUserSNSBindKmi.EvSDKUserSNSBindKmiParam bind = new EvSDKUserSNSBindKmi.EvSDKUserSNSBindKmiParam();
        bind.userId = first.userId;
        fill(bind.snsAccessInfo, EvSDKUserSNSType.QQ, "qq-1");
        assertEquals(ResultType.Success, run(EvSDKUserSNSBindKmi.getInstance(), bind).resultType);
        // Logging in with the newly bound type and id lands on the first user rather than creating
        // a new one.
        assertEquals(first.userId, login(EvSDKUserSNSType.QQ, "qq-1").userId);

        EvSDKUserSNSInfoGetter.EvSDKUserSNSInfoGetterParam get = new EvSDKUserSNSInfoGetter.EvSDKUserSNSInfoGetterParam();
        get.userId = first.userId;
        List<EvSDKUserSNSInfo> bindings = ((EvSDKUserSNSInfoGetter.EvSDKUserSNSInfoGetterResult) run(EvSDKUserSNSInfoGetter.getInstance(), get)).userSNSInfoList;
        assertEquals(2, bindings.size());
        // Bindings come back in the order they were made: the one created by login first, the
        // bound one second. Only the bound one is checked for snsConnected.
        assertEquals(EvSDKUserSNSType.WeChat, bindings.get(0).snsType);
        assertEquals(EvSDKUserSNSType.QQ, bindings.get(1).snsType);
        assertTrue(bindings.get(1).snsConnected);
    }
}
