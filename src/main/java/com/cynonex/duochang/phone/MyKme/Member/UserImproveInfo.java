/*
 * Collects a new user's avatar, gender, nickname and birthday, then saves them to the user's
 * profile through two SDK operations. onCreate stores the launch arguments, builds the views
 * (prefilling from an SNS profile when one is passed) and builds the birthday dialog. The commit
 * button is enabled only while the trimmed nickname is non-empty and the terms box is checked. On
 * submit, the avatar is uploaded first if it is still pending, and the upload listener then calls
 * saveUserInfo. The save listener hides the loading indicator and closes the page on success. Back
 * navigation only shows a toast, so success is the page's own exit path.
 */
package com.cynonex.duochang.phone.MyKme.Member;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynonex.Common.share.SnsAccount;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.Common.utils.KeyboardUtils;
import com.cynonex.CommonUI.ImagePicker.singlephoto.ImagePickerActivity;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.CommonUI.view.CommonDialog;
import com.cynonex.CommonUI.view.GenderPopupView;
import com.cynonex.CommonUI.view.DatePickerDialog;
import com.cynonex.EvSDK.data.User.EvSDKUserGender;
import com.cynonex.EvSDK.operation.User.EvSDKUserAvatarUpload;
import com.cynonex.EvSDK.operation.User.EvSDKUserDetailInfoSetter;
import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.page.ActivityResultHelper;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUIKit.page.PageLifecycle;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.duochang.phone.R;

import ev.image.loader.core.BitmapUtils;
import ev.image.loader.core.PlayerManager;
import ev.image.loader.core.request.ImageLoadCallback;
import ev.image.loader.core.request.ImageLoadResult;
import ev.image.loader.core.request.ImageLoadStatus;
import ev.image.loader.core.request.ImageLoadTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 描述：完善用户信息页
 */
public class UserImproveInfo extends BasePage {
    /**
     * Also set as the owner of both SDK observers, so onDestroy can stop this page's requests by
     * this tag.
     */
    private static final String TAG = "UserImproveInfo";

    /**
     * Shown when the save fails and the result carries no logicErrorMessage.
     */
    private static final String nickNameRetryMessage = "您的昵称能再Duang些吗？";
    private static final String submitTip = "正在提交...";

    private static final int GENDER_FEMALE = 0;
    private static final int GENDER_MALE = 1;

    /**
     * Used both by the input LengthFilter and by submitInfo's check; both count UTF-16 chars, not
     * code points.
     */
    private static final int MAX_NICKNAME_LENGTH = 20;

    private static final String pageTitle = "完善个人信息";

    /**
     * 昵称格式错误
     */
    private static final String nicknameFormatErrorMsg = "昵称格式错误，请输入1-20个字符";

    /**
     * 昵称太短
     */
    private static final String nicknameTooShortMsg = "太短啦，请输入至少1个字符";

    /**
     * 昵称太长
     */
    private static final String nicknameTooLongMsg = "太长啦，请勿超过20个字符";

    /**
     * 选择出生日期
     */
    private static final String selectBirthdayMsg = "请选择出生日期";

    /**
     * 设置头像
     */
    private static final String setAvatarMsg = "请设置头像";

    /**
     * 请完善您的信息
     */
    private static final String completeInfoMsg = "请完善您的信息";

    /**
     * 保存信息成功
     */
    private static final String saveSuccessMsg = "个人信息保存成功";

    /**
     * Both are captured in onCreate and used for toasts and keyboard calls.
     */
    private Context context = null;
    private Activity activity = null;

    // 头像
    private ImageView avatarView = null;
    // 性别
    private RadioButton femaleRadio = null;
    private RadioButton maleRadio = null;
    // 昵称
    private EditText nicknameInput = null;
    // 生日
    private LinearLayout birthdayLayout = null;
    private TextView birthdayText = null;
    // 提交按钮
    private Button commitButton = null;
    // 同意协议
    private CheckBox termsCheckBox = null;

    /**
     * Compressed avatar that is shown in avatarView and sent by uploadAvatar; submitInfo stops
     * while it is null. A manual pick recycles the previous bitmap, while the SNS prefill replaces
     * it without recycling.
     */
    private Bitmap avatarBitmap = null;
    /**
     * True while the current avatarBitmap has not been uploaded successfully. It starts true, is
     * set back to true on every new pick, and turns false only after a successful upload, so a
     * second submit after a failed save skips the upload.
     */
    private boolean avatarPending = true;

    /**
     * Set only when onCreate receives an ImproveInfoArgs; when null, the terms row stays visible
     * and nothing is prefilled.
     */
    private ImproveInfoArgs launchArgs = null;

    /**
     * 完善个人信息页启动参数
     */
    public static class ImproveInfoArgs extends BasePage.BasePageParams {
        /**
         * When false, initViews hides the terms row and checks the box so commit can be enabled
         * without it.
         */
        public boolean showTerms = true;
        /**
         * Only an SnsAccount.SnsUserInfo is used, to prefill nickname, gender and avatar; other
         * types are ignored.
         */
        public Object userInfo = null;

        /**
         * Forwards the page transition type to the base params.
         */
        public ImproveInfoArgs(int customTransitionType) {
            super(customTransitionType);
        }
    }

    /**
     * Runs when the avatar upload finishes. It records whether the avatar is still pending, then
     * saves the profile in every case, so a failed upload does not block the save; the next submit
     * retries the upload.
     */
    private final EvSDKRequest.OperationListener avatarUploadListener = new EvSDKRequest.OperationListener() {
        @Override
        public void onEvent(EvSDKRequest.OperationEvent operationEvent) {
            avatarPending = operationEvent.result.resultType != EvSDKRequest.OperationResult.ResultType.Success;
            saveUserInfo();
        }
    };

    /**
     * Casts the result to the setter's result type and always hides the loading indicator. Success
     * shows the server message or a default and finishes the page; failure shows the server
     * message or the retry hint and leaves the form open for another submit.
     */
    private final EvSDKRequest.OperationListener infoSaveListener = new EvSDKRequest.OperationListener() {
        @Override
        public void onEvent(EvSDKRequest.OperationEvent operationEvent) {
            EvSDKUserDetailInfoSetter.EvSDKUserDetailInfoSetterResult result =
                    (EvSDKUserDetailInfoSetter.EvSDKUserDetailInfoSetterResult) operationEvent.result;
            hideLoadingDialog();

            if (result.resultType == EvSDKRequest.OperationResult.ResultType.Success) {
                EvToast.show(context, result.logicErrorMessage == null ? saveSuccessMsg : result.logicErrorMessage);
                finish();
            } else {
                EvToast.show(context, result.logicErrorMessage == null ? nickNameRetryMessage : result.logicErrorMessage);
            }
        }
    };

    private GenderPopupView extraDialog = null;
    private DatePickerDialog datePickerDialog = null;

    /**
     * Unpadded "y-M-d" string, e.g. "1995-3-7". The DatePicker listener writes it on every scroll,
     * even if the dialog is then cancelled; initDatePicker reads it to reopen at that date.
     */
    private String birthdayValue = null;
    /**
     * Today's date, set when the picker opens with no birthdayValue; confirm falls back to it when
     * the user never scrolls.
     */
    private String pickedBirthday = null;
    private DatePicker datePicker = null;

    /**
     * Dispatches by view id. A gender row and its radio set the same pair of states, so tapping
     * either picks that gender exclusively. The birthday views re-init the picker before showing
     * it, so it opens at the last value or today.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.register_user_icon:
                    pickAvatar();
                    break;
                case R.id.layout_sex_female:
                case R.id.rb_sex_female:
                    femaleRadio.setChecked(true);
                    maleRadio.setChecked(false);
                    break;
                case R.id.layout_sex_male:
                case R.id.rb_sex_male:
                    femaleRadio.setChecked(false);
                    maleRadio.setChecked(true);
                    break;
                case R.id.commit:
                    submitInfo();
                    break;
                case R.id.register_user_birthday:
                case R.id.layout_register_user_birthday:
                    initDatePicker();
                    datePickerDialog.show();
                    break;
                case R.id.terms:
                    showPrivacyDialog();
                    break;
                default:
                    break;
            }
        }
    };

    private CommonDialog privacyDialog = null;

    /**
     * The checkbox re-evaluates the commit button. Checking either radio, by tap or by setChecked,
     * unchecks the other, which keeps the pair exclusive.
     */
    private final CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.checkBox:
                    onTermsCheckedChanged(isChecked);
                    break;

                case R.id.rb_sex_female:
                    if (isChecked) {
                        maleRadio.setChecked(false);
                    }
                    break;

                case R.id.rb_sex_male:
                    if (isChecked) {
                        femaleRadio.setChecked(false);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Only afterTextChanged acts. It recomputes commit enablement from the trimmed nickname and
     * the terms box. It is also attached to birthdayText, so confirming a birthday re-runs the
     * same check.
     */
    private final TextWatcher nicknameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String nickname = nicknameInput.getText().toString();
            nickname = nickname.trim();

            if (!StringUtils.isEmpty(nickname) && termsCheckBox.isChecked()) {
                commitButton.setEnabled(true);
            } else {
                commitButton.setEnabled(false);

            }
        }
    };

    /**
     * Same rule as nicknameWatcher, but it takes the checkbox state from the argument, because it
     * runs from the checkbox's own change callback.
     */
    private void onTermsCheckedChanged(boolean isChecked) {
        String nickname = nicknameInput.getText().toString();
        nickname = nickname.trim();
        if (!StringUtils.isEmpty(nickname) && isChecked) {
            commitButton.setEnabled(true);
        } else {
            commitButton.setEnabled(false);
        }
    }

    /**
     * Checks run in order: avatar present, then nickname not blank, then length at most 20. For
     * example, "   " has length 3 but trimmed length 0, so it shows the format error. Only after
     * all checks pass does the loading tip appear, before the upload or the direct save.
     */
    private void submitInfo() {
        if (avatarBitmap == null) {
            EvToast.show(context, setAvatarMsg);
            return;
        }

        String originStr = nicknameInput.getEditableText().toString();
        int origin = originStr.length();
        int trim = originStr.trim().length();
        if (origin == 0 || trim == 0) {
            EvToast.show(context, nicknameFormatErrorMsg);
            return;
        }
        if (origin < 1) {
            EvToast.show(context, nicknameTooShortMsg);
            return;
        }
        // Needed because the SNS nickname is set in initViews before the length filter is
        // installed, so a prefilled name can exceed 20 chars.
        if (origin > MAX_NICKNAME_LENGTH) {
            EvToast.show(context, nicknameTooLongMsg);
            return;
        }

        showSubmitTip(submitTip);
        if (avatarPending) {
            uploadAvatar();
        } else {
            saveUserInfo();
        }
    }

    /**
     * ColorStateList returns the color of the first state set that the view's state matches, so
     * the order matters. Pressed+enabled gives pressed; enabled+focused gives focused; enabled
     * gives normal; focused alone gives focused; window-focused gives disabled; the empty set
     * matches anything and gives normal.
     */
    private ColorStateList createTextColorList(
            int normalColor,
            int pressedColor,
            int focusedColor,
            int disabledColor
    ) {
        int[] colors = new int[]{
                pressedColor,
                focusedColor,
                normalColor,
                focusedColor,
                disabledColor,
                normalColor
        };
        int[][] states = new int[6][];
        states[0] = new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled};
        states[1] = new int[]{android.R.attr.state_enabled, android.R.attr.state_focused};
        states[2] = new int[]{android.R.attr.state_enabled};
        states[3] = new int[]{android.R.attr.state_focused};
        states[4] = new int[]{android.R.attr.state_window_focused};
        states[5] = new int[]{};


        ColorStateList colorList = new ColorStateList(states, colors);
        return colorList;
    }

    /**
     * Dark gray normally, white when pressed or focused, light gray when disabled, for the date
     * dialog buttons.
     */
    private ColorStateList createButtonTextColors() {
        int color1 = Color.rgb(60, 60, 60);
        int disable = Color.rgb(150, 150, 150);
        return createTextColorList(color1, Color.WHITE, Color.WHITE, disable);
    }

    /**
     * Builds the request from the current form: the profile's user id, the untrimmed nickname
     * text, and Female only when the female radio is checked (so neither checked sends Male). The
     * birthday is sent as epoch milliseconds of birthDate.
     */
    private void saveUserInfo() {
        EvSDKUserDetailInfoSetter.EvSDKUserDetailInfoSetterParam userInfoParam = new EvSDKUserDetailInfoSetter.EvSDKUserDetailInfoSetterParam();
        userInfoParam.userDetailInfo.userInfo.userId = EvAppState.getInstance().getProfile().getUserId();
        userInfoParam.userDetailInfo.userInfo.userNickName = nicknameInput.getText().toString();
        if (femaleRadio.isChecked()) {
            userInfoParam.userDetailInfo.userInfo.userGender = EvSDKUserGender.Female;
        } else {
            userInfoParam.userDetailInfo.userInfo.userGender = EvSDKUserGender.Male;
        }
        // 未确认过生日时使用默认日期
        if (TextUtils.isEmpty(birthdayValue) || birthDate == null) {
            // Reached when no birthday was ever confirmed, including after a cancelled dialog that
            // set birthdayValue but not birthDate. The fixed date is parsed in the device's
            // default time zone, so the value is local midnight.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            try {
                birthdayValue = "1995-1-1";
                birthDate = format.parse(birthdayValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        userInfoParam.userDetailInfo.userBirthday = String.valueOf(birthDate.getTime());

        // Owner TAG ties this request to onDestroy's stop call.
        EvSDKRequest.OperationObserver observer = new EvSDKRequest.OperationObserver();
        observer.setOwner(TAG);
        observer.onFinishListener = infoSaveListener;
        EvSDKUserDetailInfoSetter.getInstance().start(userInfoParam, observer);
    }

    /**
     * The save listener calls this, and it may run after the page has finished, so hideLoading is
     * skipped in that case.
     */
    private void hideLoadingDialog() {
        if (!isFinished()) {
            hideLoading();
        }
    }

    /**
     * Built once in onCreate: a 2px accent line, the DatePicker, then the confirm and cancel
     * buttons. Sizes scale by density; at density 3 the padding is 30px, the picker margins are
     * 60px and the minimum button height is 144px.
     */
    private void buildDatePickerDialog() {
        final int padding = (int) (10 * DisplayUtils.getDensity());
        final int height = (int) (48 * DisplayUtils.getDensity());
        datePickerDialog = new DatePickerDialog(context);
        LinearLayout container = new LinearLayout(context);
        container.setBackgroundColor(0xFFFCFCFC);
        container.setOrientation(LinearLayout.VERTICAL);

        {
            LinearLayout line = new LinearLayout(context);
            line.setBackgroundColor(Color.rgb(245, 20, 80));
            container.addView(line);
            // addView without params makes the LinearLayout create default LayoutParams, so this
            // cast works and the 2px height applies at layout time.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) line.getLayoutParams();
            params.height = 2;
        }

        datePicker = new DatePicker(context);
        container.addView(datePicker);
        ((LinearLayout.LayoutParams) datePicker.getLayoutParams()).leftMargin = padding * 2;
        ((LinearLayout.LayoutParams) datePicker.getLayoutParams()).topMargin = padding * 2;
        ((LinearLayout.LayoutParams) datePicker.getLayoutParams()).rightMargin = padding * 2;
        ((LinearLayout.LayoutParams) datePicker.getLayoutParams()).bottomMargin = padding * 2;

        // 确定按钮
        {
            Button btn = new Button(context);
            btn.setTextColor(createButtonTextColors());
            btn.setTextSize(20);
            btn.setMinimumHeight(height);
            btn.setText("确定");
            btn.setBackgroundResource(R.drawable.ev_style_tableview_grouped_cell_bg_bottom);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // birthdayValue is empty only when the picker was never scrolled and no date
                    // was picked before, so today's pickedBirthday is used.
                    if (StringUtils.isEmpty(birthdayValue) && !StringUtils.isEmpty(pickedBirthday)) {
                        birthdayValue = pickedBirthday;
                    }
                    // 关闭
                    datePickerDialog.dismiss();
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        // Values are built unpadded, e.g. "1995-3-7". SimpleDateFormat's numeric
                        // fields still parse them against "yyyy-MM-dd". birthDate keeps the parsed
                        // value only when the date is not in the future.
                        Date parsed = format.parse(birthdayValue);
                        // A future date only shows a toast; birthDate and the label keep their
                        // previous values.
                        if (parsed.getTime() > System.currentTimeMillis()) {
                            EvToast.show(context, "生日超过当前日期");
                        } else {
                            birthDate = parsed;
                            // Setting the label fires nicknameWatcher, which re-checks the commit
                            // button.
                            birthdayText.setText(birthdayValue);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            container.addView(btn);
            ((LinearLayout.LayoutParams) btn.getLayoutParams()).leftMargin = padding * 2;
            ((LinearLayout.LayoutParams) btn.getLayoutParams()).bottomMargin = padding;
            ((LinearLayout.LayoutParams) btn.getLayoutParams()).rightMargin = padding * 2;
        }

        // 取消按钮
        {
            // Cancel only dismisses. birthdayValue may already hold a scrolled date, so the next
            // open starts there, but birthDate is unchanged.
            Button btn = new Button(context);
            btn.setTextColor(createButtonTextColors());
            btn.setTextSize(20);
            btn.setMinimumHeight(height);
            btn.setText("取消");
            btn.setBackgroundResource(R.drawable.ev_style_tableview_grouped_cell_bg_bottom);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 关闭
                    datePickerDialog.dismiss();
                }
            });
            container.addView(btn);
            ((LinearLayout.LayoutParams) btn.getLayoutParams()).leftMargin = padding * 2;
            ((LinearLayout.LayoutParams) btn.getLayoutParams()).rightMargin = padding * 2;
            ((LinearLayout.LayoutParams) btn.getLayoutParams()).bottomMargin = padding;
        }

        datePickerDialog.setContentView(container);
        // Touching outside the dialog dismisses it just like cancel.
        datePickerDialog.setCanceledOnTouchOutside(true);
    }

    private void initViews() {
        // 初始化UI
        {
            // 头像
            avatarView = (ImageView) findViewById(R.id.register_user_icon);
            avatarView.setOnClickListener(clickListener);
            // 初始化性别
            LinearLayout femaleLayout = (LinearLayout) findViewById(R.id.layout_sex_female);
            LinearLayout maleLayout = (LinearLayout) findViewById(R.id.layout_sex_male);
            femaleRadio = (RadioButton) findViewById(R.id.rb_sex_female);
            maleRadio = (RadioButton) findViewById(R.id.rb_sex_male);
            femaleLayout.setOnClickListener(clickListener);
            maleLayout.setOnClickListener(clickListener);
            femaleRadio.setOnClickListener(clickListener);
            maleRadio.setOnClickListener(clickListener);

            // 提交按钮
            commitButton = (Button) findViewById(R.id.commit);
            commitButton.setOnClickListener(clickListener);
            commitButton.setEnabled(false);

            // 昵称
            nicknameInput = (EditText) findViewById(R.id.register_user_nickname);

            ImproveInfoArgs args = launchArgs;

            if (args != null && args.userInfo != null) {
                // Only SnsUserInfo is honored; any other userInfo type leaves the form empty.
                if (args.userInfo instanceof SnsAccount.SnsUserInfo) {
                    SnsAccount.SnsUserInfo info = (SnsAccount.SnsUserInfo) args.userInfo;
                    // 昵称
                    if (!TextUtils.isEmpty(info.nickName)) {
                        nicknameInput.setText(info.nickName);
                        commitButton.setEnabled(true);
                    }
                    // 性别
                    if (!TextUtils.isEmpty(info.gender)) {
                        // Only "f" and "m" change the radios; any other value leaves them in their
                        // layout state.
                        if ("f".equals(info.gender)) {
                            femaleRadio.setChecked(true);
                            maleRadio.setChecked(false);
                        } else if ("m".equals(info.gender)) {
                            femaleRadio.setChecked(false);
                            maleRadio.setChecked(true);
                        }
                    }
                    ImageLoadTask task = new ImageLoadTask();
                    // 头像
                    if (!TextUtils.isEmpty(info.url)) {
                        task.source = ImageLoadTask.Source.fromUrl(info.url);
                        task.callback = new ImageLoadCallback() {
                            @Override
                            public void onResult(ImageLoadResult result) {
                                // On success the compressed image becomes the avatar;
                                // avatarPending stays true unless a prior upload succeeded, so
                                // submit uploads it. Failure leaves the avatar unset.
                                if (result.status == ImageLoadStatus.ImageLoadStatus_Success) {
                                    avatarBitmap = BitmapUtils.compress(result.image);
                                    avatarView.setImageBitmap(avatarBitmap);
                                }
                            }
                        };
                        PlayerManager.getInstance().load(task);
                    }
                }
            }
            nicknameInput.addTextChangedListener(nicknameWatcher);
            // Filters run in array order. The length cap truncates an insertion first, then the
            // character check sees the truncated source.
            nicknameInput.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(MAX_NICKNAME_LENGTH),
                    new InputFilter() {
                        @Override
                        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                            // An empty source is a deletion, which always passes.
                            if (source.length() < 1) {
                                return source;
                            }
                            char[] chars = source.toString().toCharArray();

                            // 任一字符不被下列检查接受时，丢弃整段输入
                            for (int index = 0; index < chars.length; ++index) {
                                if (StringUtils.isAsciiText(String.valueOf(chars[index]))) {
                                    continue;
                                }
                                if (StringUtils.isFullWidthChar(chars[index])) {
                                    continue;
                                }
                                if (StringUtils.isExtendedHanChar(chars[index])) {
                                    continue;
                                }
                                if (StringUtils.isCarrierEmoji(chars[index])) {
                                    continue;
                                }
                                return "";
                            }
                            return source;
                        }
                    }
            });

            // 生日
            birthdayLayout = (LinearLayout) findViewById(R.id.layout_register_user_birthday);
            birthdayText = (TextView) findViewById(R.id.register_user_birthday);
            // Reuses the nickname watcher so a birthday change also re-checks commit.
            birthdayText.addTextChangedListener(nicknameWatcher);
            birthdayText.setOnClickListener(clickListener);
            birthdayLayout.setOnClickListener(clickListener);

            // 同意条款
            RelativeLayout termsLayout = (RelativeLayout) findViewById(R.id.layout_terms);
            termsCheckBox = (CheckBox) findViewById(R.id.checkBox);
            termsCheckBox.setOnCheckedChangeListener(checkChangeListener);
            TextView termTextView = (TextView) findViewById(R.id.terms);
            termTextView.setOnClickListener(clickListener);

            if (launchArgs != null && !launchArgs.showTerms) {
                termsLayout.setVisibility(View.GONE);
                // setChecked fires checkChangeListener, which updates the commit button
                // immediately.
                termsCheckBox.setChecked(true);
            }
            // Syncs the commit button with the final checkbox state after any prefill.
            onTermsCheckedChanged(termsCheckBox.isChecked());
        }
    }

    /**
     * The title-bar back button only shows a toast, matching onBackPressed, so the page closes
     * only through a successful save.
     */
    private void initTitleBar() {
        // 后退按钮
        getTopView().getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EvToast.show(getActivity(), completeInfoMsg);
            }
        });
        // 右侧按钮不显示图标
        getTopView().getRightButton().setIcon(null);
    }

    /**
     * A null bitmap from a failed decode is ignored. Otherwise the new image marks the avatar
     * pending again, replaces and recycles the old bitmap, and is stored compressed.
     */
    private void onAvatarSelected(Bitmap bitmap) {
        if (bitmap != null) {
            avatarPending = true;
            recycleBitmap(avatarBitmap);

            Bitmap compress = BitmapUtils.compress(bitmap);
            avatarBitmap = compress;

            avatarView.setImageBitmap(avatarBitmap);
        }
    }

    /**
     * The same request code, 1000, is used to start the picker and to match the result. The picker
     * returns image bytes under "resultOrNull"; a null intent or a missing extra leaves the avatar
     * unchanged.
     */
    private void pickAvatar() {
        KeyboardUtils.hideKeyboard(activity);

        Intent intent = new Intent(getActivity(), ImagePickerActivity.class);
        intent.putExtra("needClip", true);
        intent.putExtra("needFilter", false);
        intent.putExtra("typeSelection", 0);

        startActivityForResult(intent, 1000, new ActivityResultHelper.ResultCallback() {
            @Override
            public void onResult(int requestCode, int resultCode, Intent data) {
                if (requestCode == 1000) {
                    if (data == null) return;
                    byte[] dataResult = data.getByteArrayExtra("resultOrNull");
                    if (dataResult != null) {
                        Bitmap map = BitmapFactory.decodeByteArray(dataResult, 0, dataResult.length);
                        onAvatarSelected(map);
                    }
                }
            }
        });
    }

    /**
     * Last confirmed birthday that is not in the future; null until confirmed, and saveUserInfo
     * fills a default then.
     */
    private Date birthDate;

    private void recycleBitmap(Bitmap bm) {
        if (bm != null && !bm.isRecycled()) {
            bm.recycle();
        }
    }

    /**
     * Seeds the picker from birthdayValue or today. DatePicker months are 0-based, so "1995-3-7"
     * gives init(1995, 2, 7), and the change listener adds 1 back when it rebuilds the string.
     */
    private void initDatePicker() {
        int year;
        int month;
        int dayOfMonth;

        if (!StringUtils.isEmpty(birthdayValue)) {
            String[] dateStr = birthdayValue.split("-");
            year = Integer.parseInt(dateStr[0]);
            month = Integer.parseInt(dateStr[1]) - 1;
            dayOfMonth = Integer.parseInt(dateStr[2]);
        } else {
            Calendar c = Calendar.getInstance();
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
            pickedBirthday = "" + year + "-" + (month + 1) + "-" + dayOfMonth;
        }

        datePicker.init(year, month, dayOfMonth, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int y, int m, int d) {
                birthdayValue = "" + y + "-" + (m + 1) + "-" + d;
            }
        });
    }

    private void showSubmitTip(String text) {
        showLoading(text);
    }

    /**
     * Created lazily once and reused. Its OK button checks the terms box, which enables commit
     * through checkChangeListener if a nickname exists. The isShowing guard avoids showing it
     * twice.
     */
    private void showPrivacyDialog() {
        if (privacyDialog == null) {
            privacyDialog = new CommonDialog(getActivity());
            privacyDialog.setTitle("隐私条例");
            privacyDialog.setMessageText("隐私条例具体内容如下：\n" +
                    "　　本应用程序在星歌账号注册时，需要用户输入手机号，该手机号仅用于保证用户合法性，同时我们有优惠活动时，方便及时通知您。没有您的允许，我们不会向任何机构和个人透露您的手机号等个人隐私信息。\n" +
                    "——星歌网");
            privacyDialog.addButton("确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    termsCheckBox.setChecked(true);
                }
            });
            privacyDialog.setOnCancelListener(null);
            privacyDialog.setOnDismissListener(null);
        }
        if (privacyDialog.isShowing()) {
            return;
        }
        privacyDialog.show();
    }

    //上传头像
    private void uploadAvatar() {
        // submitInfo already requires a non-null avatar, so the null guard only matters for other
        // callers.
        if (null != avatarBitmap) {
            EvSDKUserAvatarUpload.EvSDKUserAvatarUploadParam param = new EvSDKUserAvatarUpload.EvSDKUserAvatarUploadParam();
            param.userId = EvAppState.getInstance().getProfile().getUserId();
            param.userAvatar = avatarBitmap;

            EvSDKRequest.OperationObserver observer = new EvSDKRequest.OperationObserver();
            observer.setOwner(TAG);
            observer.onFinishListener = avatarUploadListener;
            EvSDKUserAvatarUpload.getInstance().start(param, observer);
        }
    }

    @Override
    protected String getPageTitle() {
        return pageTitle;
    }

    @Override
    protected boolean onBackPressed() {
        EvToast.show(getActivity(), completeInfoMsg);
        return true;
    }

    /**
     * launchArgs must be set before initViews reads it, and the date dialog must exist before a
     * birthday click calls initDatePicker. Swipe back is disabled, consistent with the blocked
     * back button.
     */
    @Override
    protected void onCreate(PageLifecycle.PageEnterParams params) {
        super.onCreate(params);

        context = getContext();
        activity = getActivity();

        if (params instanceof ImproveInfoArgs) {
            launchArgs = (ImproveInfoArgs) params;
        }

        setSwipeBackEnabled(false);

        // 设置布局
        setContentView(R.layout.user_improve_info);

        initTitleBar();
        initViews();
        buildDatePickerDialog();
    }

    @Override
    protected void onDestroy() {
        // 停止请求
        EvSDKUserAvatarUpload.getInstance().stop(TAG);

        EvSDKUserDetailInfoSetter.getInstance().stop(TAG);

        KeyboardUtils.hideKeyboard(activity);

        super.onDestroy();
    }

    @Override
    protected void onExit(PageLifecycle.PageExitParam params) {
        super.onExit(params);

    }

    /**
     * Runs on every resume, so returning from the image picker refocuses the nickname field and
     * reopens the keyboard.
     */
    @Override
    protected void onResume(PageLifecycle.PageResumeParam params) {
        super.onResume(params);

        // 设置默认焦点为编辑框
        nicknameInput.requestFocus();
        KeyboardUtils.showKeyboard(context);
    }
}
