package com.cynonex.duochang.phone.MyKme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.cynonex.Common.server.host.ServerHost;
import com.cynonex.CommonUI.view.BaseTabActivityTest;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.EvSDK.EvSDKNetImpl.Utils.MD5Util;
import com.cynonex.EvSDK.data.User.EvSDKUserDetailInfo;
import com.cynonex.EvSDK.operation.User.EvSDKUserLogin;
import com.cynonex.EvSDK.operation.User.EvSDKUserRegisterByName;
import com.cynonex.EvSDK.operation.User.EvSDKUserRegisterByPhone;
import com.cynonex.EvSDK.operation.User.EvSDKUserRegisterByPhoneGetCode;
import com.cynonex.EvUIKit.page.PageActivity;
import com.cynonex.EvUIKit.page.PageItem;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;
import com.cynonex.duochang.phone.activity.HomeActivity;
import com.cynonex.duochang.phone.activity.InitActivity;
import com.cynonex.duochang.phone.view.bottomview.BottomTabView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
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

    private static final java.util.List<ActivityController<HomeActivity>> homes = new java.util.ArrayList<>();

    /** The home screen as the launcher opens it, with its My tab (10) tapped: the tab's KmeHomePage is in front. */
    public static HomeActivity myTab() throws Exception
    {
        ServerHost.setCloudUrl(CloudStandIn.start().url());
        InitActivity launcher = Robolectric.buildActivity(InitActivity.class).setup().get();
        homes.add(Robolectric.buildActivity(HomeActivity.class, shadowOf(launcher).getNextStartedActivity()).setup());
        HomeActivity home = homes.get(homes.size() - 1).get();
        find(home.getWindow().getDecorView(), BottomTabView.class, v -> ((BottomTabView) v).getTabIndex() == 10).performClick();
        return home;
    }

    /** Closes the home screens that myTab opened (after a test: their pages no longer follow the login). */
    public static void closeHomes()
    {
        for (ActivityController<HomeActivity> home : homes)
        {
            home.pause().stop().destroy();
        }
        homes.clear();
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
    /** Runs the main looper, its clock going on at about the real pace (delayed messages run), until done holds; fails after 10 s. */
    public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                org.junit.Assert.fail("timed out");
            }
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5));
            Thread.sleep(5);
        }
    }

    /** Waits for a page of this class in front. */
    @SuppressWarnings("unchecked")
    public static <P extends PageItem> P front(PageActivity activity, Class<P> pageClass) throws Exception
    {
        waitFor(() -> pageClass.isInstance(activity.getFrontPage()));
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

    /** Taps the view that shows this text. */
    public static void tapText(View root, String text)
    {
        View view = find(root, View.class, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
        assertNotNull(text, view);
        view.performClick();
    }

    /** The first view under root (root included) of the class that passes the test. */
    @SuppressWarnings("unchecked")
    public static <V extends View> V find(View root, Class<V> viewClass, java.util.function.Predicate<View> test)
    {
        if (viewClass.isInstance(root) && test.test(root))
        {
            return (V) root;
        }
        if (root instanceof android.view.ViewGroup)
        {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                V found = find(group.getChildAt(i), viewClass, test);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /** The stand-in's account of this user. */
    public static standin.cloud.CloudData.Account account(String userId)
    {
        try
        {
            return CloudStandIn.start().data.accounts.get(userId);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the latest toast is this text. */
    public static void toast(String text) throws Exception
    {
        waitFor(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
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

    /** A new account registered with this phone and password, as the app registers; returns its user id. */
    public static String newPhoneAccount(String phone, String password) throws Exception
    {
        EvSDKUserRegisterByPhoneGetCode.EvSDKUserRegisterByPhoneGetCodeParam c = new EvSDKUserRegisterByPhoneGetCode.EvSDKUserRegisterByPhoneGetCodeParam();
        c.userPhoneNumber = phone;
        CloudStandIn.run(EvSDKUserRegisterByPhoneGetCode.getInstance(), c);
        EvSDKUserRegisterByPhone.EvSDKUserRegisterByPhoneParam p = new EvSDKUserRegisterByPhone.EvSDKUserRegisterByPhoneParam();
        p.userDetailInfo.userPhoneNumber = phone;
        p.userPassword = MD5Util.getMD5String(password);
        p.phoneValidateCode = CloudStandIn.smsCode(phone);
        EvSDKUserRegisterByPhone.EvSDKUserRegisterByPhoneResult r = CloudStandIn.run(EvSDKUserRegisterByPhone.getInstance(), p);
        assertEquals(ResultType.Success, r.resultType);
        return r.userId;
    }

    /** Whether the stand-in got a friend request with this text. */
    public static boolean requested(String text) throws Exception
    {
        for (String line : CloudStandIn.start().log())
        {
            if (line.startsWith("<- P104 ") && line.contains("\"opertype\":\"0\"") && line.contains(text))
            {
                return true;
            }
        }
        return false;
    }

    /** A friend request from one user to another, accepted, as the app sends them (P104). */
    public static void befriend(String asker, String askerPassword, String asked, String askedPassword) throws Exception
    {
        String askedId = logIn(asked, askedPassword);
        String askerId = logIn(asker, askerPassword);
        com.cynonex.Common.Operation.UserInfoOperation.FriendOperOperation.FriendOperParam p =
                new com.cynonex.Common.Operation.UserInfoOperation.FriendOperOperation.FriendOperParam();
        p.friendId = askedId;
        p.operType = "0";
        com.cynonex.Common.Ops.run(com.cynonex.Common.Operation.UserInfoOperation.FriendOperOperation.getInstance(), p);
        logIn(asked, askedPassword);
        p.friendId = askerId;
        p.operType = "1";
        com.cynonex.Common.Ops.run(com.cynonex.Common.Operation.UserInfoOperation.FriendOperOperation.getInstance(), p);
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
