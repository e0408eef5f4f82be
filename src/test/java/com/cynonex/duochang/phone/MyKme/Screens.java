package com.cynonex.duochang.phone.MyKme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.cynonex.CommonUI.view.BaseTabActivityTest;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.EvSDK.EvSDKNetImpl.Utils.MD5Util;
import com.cynonex.EvSDK.data.User.EvSDKUserDetailInfo;
import com.cynonex.EvSDK.operation.User.EvSDKUserLogin;
import com.cynonex.EvSDK.operation.User.EvSDKUserRegisterByName;
import com.cynonex.EvUIKit.page.PageActivity;
import com.cynonex.EvUIKit.page.PageItem;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
/** Drives the member screens as a user does: types, taps, waits for the cloud stand-in, reads toasts. */
public final class Screens
{
    /** A tabbed page host as the home screen is, pages started into it as the home screen starts them. */
    public static BaseTabActivityTest.TabActivity host()
    {
        return Robolectric.buildActivity(BaseTabActivityTest.TabActivity.class).setup().get();
    }

    /** What the image picker hands back: the picture's bytes ("resultOrNull"). */
    public static Intent pickedImage()
    {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 80, 120));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return new Intent().putExtra("resultOrNull", out.toByteArray());
    }

    /** Draws the activity's window into target/screens/name. */
    public static void save(android.app.Activity activity, String name) throws Exception
    {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name)))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
    /** Waits for a page of this class in front. */
    @SuppressWarnings("unchecked")
    public static <P extends PageItem> P front(PageActivity activity, Class<P> pageClass) throws Exception
    {
        CloudStandIn.await(() -> pageClass.isInstance(activity.getFrontPage()));
        return (P) activity.getFrontPage();
    }

    public static void type(View root, int id, String text)
    {
        TextView view = root.findViewById(id);
        assertNotNull(view);
        view.setText(text);
    }

    public static void tap(View root, int id)
    {
        View view = root.findViewById(id);
        assertNotNull(view);
        view.performClick();
    }

    /** Waits until the latest toast is this text. */
    public static void toast(String text) throws Exception
    {
        CloudStandIn.await(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    /** A new account named name plus a number (tests share the stand-in), with this password; returns the name. */
    public static String newAccount(String name, String password) throws Exception
    {
        EvSDKUserRegisterByName.EvSDKUserRegisterByNameParam p = new EvSDKUserRegisterByName.EvSDKUserRegisterByNameParam();
        p.userDetailInfo = new EvSDKUserDetailInfo();
        p.userDetailInfo.userInfo.userName = name + System.nanoTime();
        p.userDetailInfo.userInfo.userNickName = name;
        p.userPassword = MD5Util.getMD5String(password);
        assertEquals(ResultType.Success, CloudStandIn.run(EvSDKUserRegisterByName.getInstance(), p).resultType);
        return p.userDetailInfo.userInfo.userName;
    }

    /** Logs in as the app does after its login page; returns the user id. */
    public static String logIn(String name, String password) throws Exception
    {
        EvSDKUserLogin.EvSDKUserLoginParam p = new EvSDKUserLogin.EvSDKUserLoginParam();
        p.userName = name;
        p.userPhoneNumber = name;
        p.userPassword = MD5Util.getMD5String(password);
        EvSDKUserLogin.EvSDKUserLoginResult r = CloudStandIn.run(EvSDKUserLogin.getInstance(), p);
        assertEquals(ResultType.Success, r.resultType);
        EvAppState.getInstance().getProfile().setUserId(r.userId);
        EvAppState.getInstance().getProfile().setLoggedIn(true);
        return r.userId;
    }
}
