package com.cynonex.duochang.phone.MyKme.Member;

/**
 * Sets a password for an account that has none (made automatically or through an SNS account):
 * the phone is bound with its SMS code and the password set with it.
 */
public class PasswordPage extends UserQuickRegisterPage {

    public static class PasswordPageArguments extends RegisterParams {
        public PasswordPageArguments(int tabIndex) {
            super(tabIndex);
            mode = RegisterMode.Bind;
            title = "设置密码";
        }
    }

    @Override
    protected void onCreate(PageEnterParams params) {
        super.onCreate(params instanceof PasswordPageArguments ? params : new PasswordPageArguments(getTabIndex()));
    }
}
