package com.cynonex.duochang.phone.MyKme.Member;

import static com.cynonex.duochang.phone.MyKme.Screens.account;
import static com.cynonex.duochang.phone.MyKme.Screens.find;
import static com.cynonex.duochang.phone.MyKme.Screens.front;
import static com.cynonex.duochang.phone.MyKme.Screens.waitFor;
import static com.cynonex.duochang.phone.MyKme.Screens.pickedImage;
import static com.cynonex.duochang.phone.MyKme.Screens.tap;
import static com.cynonex.duochang.phone.MyKme.Screens.tapText;
import static com.cynonex.duochang.phone.MyKme.Screens.toast;
import static com.cynonex.duochang.phone.MyKme.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;

import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.activity.UserLoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import standin.cloud.CloudData;

/** Registering by phone from the login page, then completing the profile; the quick login by SMS code. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserQuickRegisterPageTest
{
    /**
     * Counter mixed into newPhone, so two calls in the same microsecond still give different
     * numbers.
     */
    private static int phones = 0;

    @Before
    public void setUp() throws Exception
    {
        CloudStandIn.start();
        EvAppState.getInstance().getProfile().clear();
    }

    public static String newPhone()
    {
        // The microsecond clock plus the counter is taken mod 10,000,000 and zero-padded to seven
        // digits after "1391"; for example, 123456789012 gives 6789012 and the number 13916789012,
        // and a remainder of 42 gives 13910000042.
        return "1391" + String.format("%07d", (System.nanoTime() / 1000 + ++phones) % 10000000);
    }

    /** Types the phone, asks for its code and types the code the stand-in sent. */
    static void phoneAndCode(View page, int phoneId, int codeButtonId, int codeId, String phone) throws Exception
    {
        type(page, phoneId, phone);
        // The code before the tap may be null or left from an earlier request; waiting for it to
        // change makes sure the code typed is the new one.
        String before = CloudStandIn.smsCode(phone);
        tap(page, codeButtonId);
        waitFor(() -> !java.util.Objects.equals(before, CloudStandIn.smsCode(phone)));
        type(page, codeId, CloudStandIn.smsCode(phone));
    }

    @Test
    public void registersByPhoneThenCompletesTheProfile() throws Exception
    {
        String phone = newPhone();
        View info = registerAndPickAvatar(phone);
        String userId = EvAppState.getInstance().getProfile().getUserId();
        tap(info, R.id.layout_sex_female);
        // Picking female is the step that enables commit here.
        assertTrue(info.findViewById(R.id.commit).isEnabled());
        tap(info, R.id.commit);
        toast("个人信息保存成功");

        CloudData.Account a = account(userId);
        assertEquals(phone, a.phone);
        assertEquals("小唱", a.nick);
        // Female is stored as gender "1".
        assertEquals("1", a.gender);
        assertTrue(a.avatarUrl.contains("/files/"));
        assertNotEquals("-62170009580000", a.birthday);
    }

    /**
     * Registers the phone from the login page (the commit needs the terms ticked), then on the
     * profile page that follows picks an avatar and types the nickname 小唱.
     */
    private View registerAndPickAvatar(String phone) throws Exception
    {
        UserLoginActivity activity = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        tapText(front(activity, UserLoginPage.class).getView(), "注册");
        View page = front(activity, UserQuickRegisterPage.class).getView();
        phoneAndCode(page, R.id.phone, R.id.get_verify_code, R.id.verify_code, phone);
        type(page, R.id.password, "secret1");
        // Commit stays disabled until the terms checkbox is ticked.
        assertFalse(page.findViewById(R.id.commit).isEnabled());
        ((CheckBox) page.findViewById(R.id.checkBox)).setChecked(true);
        tap(page, R.id.commit);

        View info = front(activity, UserImproveInfo.class).getView();
        tap(info, R.id.register_user_icon);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The picker's answer is faked with pickedImage, without running the picker.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, pickedImage());
        type(info, R.id.register_user_nickname, "小唱");
        return info;
    }

    @Test
    public void aRefusedFutureBirthdayIsNotSaved() throws Exception
    {
        View info = registerAndPickAvatar(newPhone());
        String userId = EvAppState.getInstance().getProfile().getUserId();
        tap(info, R.id.register_user_birthday);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Month 0 is January, so this is 1 January of next year.
        find(dialog, DatePicker.class, v -> true).updateDate(Calendar.getInstance().get(Calendar.YEAR) + 1, 0, 1);
        tapText(dialog, "确定");
        // The date is refused with a toast, and the profile can still be saved afterwards.
        toast("生日超过当前日期");
        tap(info, R.id.commit);
        toast("个人信息保存成功");
        // The saved birthday is in the past, so the refused date was not kept.
        assertTrue(Long.parseLong(account(userId).birthday) < System.currentTimeMillis());
    }

    @Test
    public void logsInQuicklyByPhoneAndSmsCode() throws Exception
    {
        UserLoginActivity activity = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        tap(front(activity, UserLoginPage.class).getView(), R.id.layout_login_phone);
        UserPhoneQuickLoginPage login = front(activity, UserPhoneQuickLoginPage.class);
        View page = login.getView();
        String phone = newPhone();
        phoneAndCode(page, R.id.phone, R.id.get_verify_code, R.id.verify_code, phone);
        // After the code is sent, the button counts down in seconds, so its text ends in "秒".
        waitFor(() -> ((TextView) page.findViewById(R.id.get_verify_code)).getText().toString().endsWith("秒"));
        assertEquals("手机号快捷登录", login.getTopView().getCenterButton().getText().toString());
        ((CheckBox) page.findViewById(R.id.checkBox)).setChecked(true);
        tap(page, R.id.commit);

        // A new number is taken straight to the profile completion page, already logged in.
        front(activity, UserImproveInfo.class);
        assertTrue(EvAppState.getInstance().getProfile().isLoggedIn());
        // The logged-in account on the server holds the number used.
        assertEquals(phone, account(EvAppState.getInstance().getProfile().getUserId()).phone);
    }
}
