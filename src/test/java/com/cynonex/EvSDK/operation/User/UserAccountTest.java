/*
 * Runs the user account operations through CloudStandIn.run against the server started before each
 * test. Helpers cover registering by name or phone, logging in, logging out, fetching codes and
 * quick login. Every phone flow first requests a code, reads it back with smsCode(phone), and then
 * submits it. The tests cover login by name or phone, a wrong password and a wrong code, refusal
 * of a second phone registration or binding, login state in EvSDKUserLoginState (including after
 * its singleton is discarded), password change and reset, and device auto-registration. Each test
 * uses its own names and phones, since a name already registered is refused.
 */
package com.cynonex.EvSDK.operation.User;

import static com.cynonex.EvSDK.CloudStandIn.run;
import static com.cynonex.EvSDK.CloudStandIn.smsCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.EvSDK.data.User.EvSDKUserDetailInfo;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** The account operations against the cloud stand-in, each started as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class UserAccountTest
{
    /**
     * Every registration in this file uses this password value, so logins must send the same
     * string.
     */
    private static final String PASSWORD = "e14fcd72fc01736928c70c08a0328de5";
    /**
     * A static counter, so each newPhone call in a run yields a number not used before.
     */
    private static int phones = 0;

    @Before
    public void setUp() throws Exception
    {
        CloudStandIn.start();
    }

    private static String newPhone()
    {
        // Appends the count as four digits to a fixed prefix: the first call gives "13800000001",
        // the second "13800000002".
        return "1380000" + String.format("%04d", ++phones);
    }

    private static String registerByName(String name) throws Exception
    {
        EvSDKUserRegisterByName.EvSDKUserRegisterByNameParam p = new EvSDKUserRegisterByName.EvSDKUserRegisterByNameParam();
        // Here userDetailInfo is replaced with a new instance, whereas the phone helper fills the
        // one the param already holds.
        p.userDetailInfo = new EvSDKUserDetailInfo();
        p.userDetailInfo.userInfo.userName = name;
        p.userDetailInfo.userInfo.userNickName = name;
        p.userPassword = PASSWORD;
        EvSDKUserRegisterByName.EvSDKUserRegisterByNameResult r = run(EvSDKUserRegisterByName.getInstance(), p);
        assertEquals(ResultType.Success, r.resultType);
        return r.userId;
    }

    private static EvSDKUserLogin.EvSDKUserLoginResult login(String nameOrPhone, String password) throws Exception
    {
        EvSDKUserLogin.EvSDKUserLoginParam p = new EvSDKUserLogin.EvSDKUserLoginParam();
        p.userName = nameOrPhone;
        // The same value goes into both the name and the phone field, so one helper serves login
        // by name and login by phone.
        p.userPhoneNumber = nameOrPhone;
        p.userPassword = password;
        return run(EvSDKUserLogin.getInstance(), p);
    }

    private static ResultType logout(String userId) throws Exception
    {
        EvSDKUserLogout.EvSDKUserLogoutParam p = new EvSDKUserLogout.EvSDKUserLogoutParam();
        p.userId = userId;
        return run(EvSDKUserLogout.getInstance(), p).resultType;
    }

    private static String registerByPhone(String phone) throws Exception
    {
        EvSDKUserRegisterByPhoneGetCode.EvSDKUserRegisterByPhoneGetCodeParam c = new EvSDKUserRegisterByPhoneGetCode.EvSDKUserRegisterByPhoneGetCodeParam();
        c.userPhoneNumber = phone;
        // The code must be requested first; smsCode(phone) below reads the code the server issued
        // for that number.
        assertEquals(ResultType.Success, run(EvSDKUserRegisterByPhoneGetCode.getInstance(), c).resultType);
        EvSDKUserRegisterByPhone.EvSDKUserRegisterByPhoneParam p = new EvSDKUserRegisterByPhone.EvSDKUserRegisterByPhoneParam();
        p.userDetailInfo.userPhoneNumber = phone;
        p.userDetailInfo.userInfo.userNickName = "phone user";
        p.userPassword = PASSWORD;
        p.phoneValidateCode = smsCode(phone);
        EvSDKUserRegisterByPhone.EvSDKUserRegisterByPhoneResult r = run(EvSDKUserRegisterByPhone.getInstance(), p);
        assertEquals(ResultType.Success, r.resultType);
        return r.userId;
    }

    @Test
    public void registerByNameThenLoginByNameOrPhone() throws Exception
    {
        String id = registerByName("alice");
        assertEquals(id, login("alice", PASSWORD).userId);
        // A successful login also updates the user id held by EvSDKUserLoginState.
        assertEquals(id, EvSDKUserLoginState.getInstance().userId());

        String phone = newPhone();
        String phoneId = registerByPhone(phone);
        assertEquals(phoneId, login(phone, PASSWORD).userId);
    }

    @Test
    public void aWrongPasswordDoesNotLogIn() throws Exception
    {
        registerByName("bob");
        EvSDKUserLogin.EvSDKUserLoginResult r = login("bob", "wrong");
        assertEquals(ResultType.Failed, r.resultType);
        // The failure carries the server's message text in logicErrorMessage.
        assertEquals("用户名或密码错误", r.logicErrorMessage);
    }

    @Test
    public void aRegisteredPhoneGetsNoSecondCode() throws Exception
    {
        String phone = newPhone();
        registerByPhone(phone);
        EvSDKUserRegisterByPhoneGetCode.EvSDKUserRegisterByPhoneGetCodeParam c = new EvSDKUserRegisterByPhoneGetCode.EvSDKUserRegisterByPhoneGetCodeParam();
        c.userPhoneNumber = phone;
        EvSDKUserRegisterByPhoneGetCode.EvSDKUserRegisterByPhoneGetCodeResult r = run(EvSDKUserRegisterByPhoneGetCode.getInstance(), c);
        assertEquals(ResultType.Failed, r.resultType);
        // A phone that is already registered fails at the code request itself, with the
        // AlreadyRegister error type.
        assertEquals(EvSDKUserRegisterByPhoneGetCode.EvSDKUserRegisterByPhoneErrorType.EvSDKUserRegisterByPhoneErrorTypeAlreadyRegister, r.errorType);
    }

    @Test
    public void aWrongSmsCodeDoesNotRegister() throws Exception
    {
        String phone = newPhone();
        EvSDKUserRegisterByPhoneGetCode.EvSDKUserRegisterByPhoneGetCodeParam c = new EvSDKUserRegisterByPhoneGetCode.EvSDKUserRegisterByPhoneGetCodeParam();
        c.userPhoneNumber = phone;
        run(EvSDKUserRegisterByPhoneGetCode.getInstance(), c);
        EvSDKUserRegisterByPhone.EvSDKUserRegisterByPhoneParam p = new EvSDKUserRegisterByPhone.EvSDKUserRegisterByPhoneParam();
        p.userDetailInfo.userPhoneNumber = phone;
        p.userPassword = PASSWORD;
        // Chooses a code that cannot match the real one: "111111" if the real code is "000000",
        // otherwise "000000".
        p.phoneValidateCode = smsCode(phone).equals("000000") ? "111111" : "000000";
        EvSDKUserRegisterByPhone.EvSDKUserRegisterByPhoneResult r = run(EvSDKUserRegisterByPhone.getInstance(), p);
        assertEquals(ResultType.Failed, r.resultType);
        assertEquals("验证码错误", r.logicErrorMessage);
    }

    @Test
    public void quickLoginBySmsCodeCreatesTheAccountOnce() throws Exception
    {
        String phone = newPhone();
        EvSDKUserLoginQuickly.EvSDKUserLoginQuicklyResult first = quickLogin(phone);
        EvSDKUserLoginQuickly.EvSDKUserLoginQuicklyResult second = quickLogin(phone);
        assertEquals(ResultType.Success, second.resultType);
        assertEquals(first.userId, second.userId);
        // Only the first quick login creates the account; the second finds it and reports
        // userNewlyCreated false.
        assertEquals(true, first.userNewlyCreated);
        assertEquals(false, second.userNewlyCreated);
    }

    /**
     * Requests a code and reads it back before every quick login, so each call submits the code
     * most recently issued for that phone.
     */
    private static EvSDKUserLoginQuickly.EvSDKUserLoginQuicklyResult quickLogin(String phone) throws Exception
    {
        EvSDKUserLoginQuicklyGetCode.EvSDKUserLoginQuicklyGetCodeParam c = new EvSDKUserLoginQuicklyGetCode.EvSDKUserLoginQuicklyGetCodeParam();
        c.userPhoneNumber = phone;
        assertEquals(ResultType.Success, run(EvSDKUserLoginQuicklyGetCode.getInstance(), c).resultType);
        EvSDKUserLoginQuickly.EvSDKUserLoginQuicklyParam p = new EvSDKUserLoginQuickly.EvSDKUserLoginQuicklyParam();
        p.userPhoneNumber = phone;
        p.phoneValidateCode = smsCode(phone);
        return run(EvSDKUserLoginQuickly.getInstance(), p);
    }

    @Test
    public void logoutKeepsTheLastUserAcrossTheNextLogin() throws Exception
    {
        String a = registerByName("carol");
        String b = registerByName("dave");
        login("carol", PASSWORD);
        assertEquals(ResultType.Success, logout(a));
        // After logout, userId is the empty string rather than null.
        assertEquals("", EvSDKUserLoginState.getInstance().userId());

        login("dave", PASSWORD);
        assertEquals(b, EvSDKUserLoginState.getInstance().userId());
        // userIdLast still holds carol's id after dave logs in, so logging in another user does
        // not overwrite it.
        assertEquals(a, EvSDKUserLoginState.getInstance().userIdLast());
    }

    @Test
    public void theLoginStateIsKeptAcrossARestart() throws Exception
    {
        String id = registerByName("erin");
        login("erin", PASSWORD);
        // Clearing the private static mInstance by reflection makes the next getInstance build a
        // new object. The id it reports therefore cannot come from the discarded instance.
        Field instance = EvSDKUserLoginState.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        assertEquals(id, EvSDKUserLoginState.getInstance().userId());
    }

    @Test
    public void changePasswordThenLoginWithTheNewOne() throws Exception
    {
        String id = registerByName("frank");
        EvSDKUserPasswordChange.EvSDKUserPasswordChangeParam p = new EvSDKUserPasswordChange.EvSDKUserPasswordChangeParam();
        p.userId = id;
        p.userPasswordOld = PASSWORD;
        p.userPassword = "new-md5";
        assertEquals(ResultType.Success, run(EvSDKUserPasswordChange.getInstance(), p).resultType);
        // The old password no longer works, and the new one logs in to the same account.
        assertEquals(ResultType.Failed, login("frank", PASSWORD).resultType);
        assertEquals(id, login("frank", "new-md5").userId);
    }

    @Test
    public void resetPasswordBySmsCodeLogsIn() throws Exception
    {
        String phone = newPhone();
        String id = registerByPhone(phone);
        EvSDKUserPasswordResetByPhoneGetCode.EvSDKUserPasswordResetByPhoneGetCodeParam c = new EvSDKUserPasswordResetByPhoneGetCode.EvSDKUserPasswordResetByPhoneGetCodeParam();
        c.userPhoneNumber = phone;
        assertEquals(ResultType.Success, run(EvSDKUserPasswordResetByPhoneGetCode.getInstance(), c).resultType);
        EvSDKUserPasswordResetByPhone.EvSDKUserPasswordResetByPhoneParam p = new EvSDKUserPasswordResetByPhone.EvSDKUserPasswordResetByPhoneParam();
        p.userPhoneNumber = phone;
        p.phoneValidateCode = smsCode(phone);
        p.userPassword = "reset-md5";
        EvSDKUserPasswordResetByPhone.EvSDKUserPasswordResetByPhoneResult r = run(EvSDKUserPasswordResetByPhone.getInstance(), p);
        // The reset result names the account whose password was reset, and the new password then
        // works for login by phone.
        assertEquals(id, r.userId);
        assertEquals(id, login(phone, "reset-md5").userId);
    }

    @Test
    public void bindAPhoneOnceOnly() throws Exception
    {
        String id = registerByName("grace");
        String phone = newPhone();
        assertEquals(ResultType.Success, bindCode(id, phone).resultType);
        EvSDKUserPhoneBind.EvSDKUserPhoneBindParam p = new EvSDKUserPhoneBind.EvSDKUserPhoneBindParam();
        p.userId = id;
        p.userPhoneNumber = phone;
        p.phoneValidateCode = smsCode(phone);
        assertEquals(ResultType.Success, run(EvSDKUserPhoneBind.getInstance(), p).resultType);
        // After binding, the phone number logs in to grace's account with her existing password.
        assertEquals(id, login(phone, PASSWORD).userId);

        // A second user asking for a bind code on the same phone gets the AlreadyBind error type
        // instead of a code.
        EvSDKUserPhoneBindGetCode.EvSDKUserPhoneBindGetCodeResult again = bindCode(registerByName("heidi"), phone);
        assertEquals(EvSDKUserPhoneBindGetCode.EvSDKUserPhoneBindErrorType.EvSDKUserPhoneBindErrorTypeAlreadyBind, again.errorType);
    }

    private static EvSDKUserPhoneBindGetCode.EvSDKUserPhoneBindGetCodeResult bindCode(String id, String phone) throws Exception
    {
        EvSDKUserPhoneBindGetCode.EvSDKUserPhoneBindGetCodeParam c = new EvSDKUserPhoneBindGetCode.EvSDKUserPhoneBindGetCodeParam();
        c.userId = id;
        c.userPhoneNumber = phone;
        return run(EvSDKUserPhoneBindGetCode.getInstance(), c);
    }

    @Test
    public void autoRegisterTheDeviceOnce() throws Exception
    {
        EvSDKUserAutoRegister.EvSDKUserAutoRegisterParam p = new EvSDKUserAutoRegister.EvSDKUserAutoRegisterParam();
        p.deviceToken = "token";
        EvSDKUserAutoRegister.EvSDKUserAutoRegisterResult first = run(EvSDKUserAutoRegister.getInstance(), p);
        EvSDKUserAutoRegister.EvSDKUserAutoRegisterResult second = run(EvSDKUserAutoRegister.getInstance(), p);
        assertNotNull(first.userId);
        // The same device token sent twice yields one user id, not two accounts.
        assertEquals(first.userId, second.userId);

        EvSDKUserAutoRegisterGetter.EvSDKUserAutoRegisterGetterParam g = new EvSDKUserAutoRegisterGetter.EvSDKUserAutoRegisterGetterParam();
        g.userId = first.userId;
        EvSDKUserAutoRegisterGetter.EvSDKUserAutoRegisterGetterResult auto = run(EvSDKUserAutoRegisterGetter.getInstance(), g);
        // The auto-registered flag is true for the device user and false for a user registered by
        // name.
        assertEquals(true, auto.userIsAutoRegister);
        g.userId = registerByName("ivan");
        EvSDKUserAutoRegisterGetter.EvSDKUserAutoRegisterGetterResult named = run(EvSDKUserAutoRegisterGetter.getInstance(), g);
        assertEquals(false, named.userIsAutoRegister);
    }
}
