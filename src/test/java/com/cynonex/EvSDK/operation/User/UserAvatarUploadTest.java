/*
 * Registers a user, uploads a 16×16 solid red bitmap as that user's avatar through
 * EvSDKUserAvatarUpload, and then reads the user's info back. The test passes when the avatar URL
 * points under /files/ on the server returned by CloudStandIn.start() and ends in .jpg. It
 * therefore checks both that the upload reached that server and that the user's stored avatar now
 * refers to it.
 */
package com.cynonex.EvSDK.operation.User;

import static com.cynonex.EvSDK.CloudStandIn.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.EvSDK.data.User.EvSDKUserDetailInfo;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class UserAvatarUploadTest
{
    private CloudServer server;

    @Before
    public void setUp() throws Exception
    {
        server = CloudStandIn.start();
    }

    @Test
    public void theAvatarGoesUpAndBecomesTheUsersAvatar() throws Exception
    {
        EvSDKUserRegisterByName.EvSDKUserRegisterByNameParam reg = new EvSDKUserRegisterByName.EvSDKUserRegisterByNameParam();
        reg.userDetailInfo = new EvSDKUserDetailInfo();
        reg.userDetailInfo.userInfo.userName = "avatar-user";
        reg.userPassword = "md5";
        String id = ((EvSDKUserRegisterByName.EvSDKUserRegisterByNameResult) run(EvSDKUserRegisterByName.getInstance(), reg)).userId;
        Bitmap avatar = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        // eraseColor fills every pixel, so the bitmap has real content to encode.
        avatar.eraseColor(Color.RED);

        EvSDKUserAvatarUpload.EvSDKUserAvatarUploadParam p = new EvSDKUserAvatarUpload.EvSDKUserAvatarUploadParam();
        p.userId = id;
        p.userAvatar = avatar;
        assertEquals(ResultType.Success, run(EvSDKUserAvatarUpload.getInstance(), p).resultType);

        EvSDKUserInfoGetter.EvSDKUserInfoGetterParam get = new EvSDKUserInfoGetter.EvSDKUserInfoGetterParam();
        get.userIdList.add(id);
        String url = ((EvSDKUserInfoGetter.EvSDKUserInfoGetterResult) run(EvSDKUserInfoGetter.getInstance(), get)).userInfoList.get(0).userAvatarURL;
        // The URL doubles as the assertion message, so a failure shows what actually came back.
        assertTrue(url, url.startsWith(server.url() + "/files/") && url.endsWith(".jpg"));
    }
}
