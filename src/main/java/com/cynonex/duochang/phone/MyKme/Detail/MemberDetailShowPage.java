/*
 * Shows one user's profile as a grouped table and lets the owner edit gender, birthday, avatar and
 * nickname. Loading is a three-step chain: a detail query, then a raw network packet, then an SNS
 * query. Each step appends its result to loadedResults, and applyDetailResult reads them back by
 * position. That method builds userDetail, writes phone and binding flags into the shared
 * EvAppState profile, and reloads the table. Edits go through submitUserDetail or other pages,
 * which set needReload so onResume fetches again. SDK operations carry TAG as owner so onExit can
 * stop them.
 */
package com.cynonex.duochang.phone.MyKme.Detail;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynonex.Common.data.TextFormatter;
import com.cynonex.Common.model.UserDetailData;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.CommonUI.ImagePicker.singlephoto.ImagePickerActivity;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.CommonUI.view.DatePickerDialog;
import com.cynonex.CommonUI.view.EvDraweeView;
import com.cynonex.CommonUI.view.GenderPopupView;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IOnEventListener;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.NetState;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvSDK.data.User.EvSDKUserDetailInfo;
import com.cynonex.EvSDK.data.User.EvSDKUserGender;
import com.cynonex.EvSDK.data.User.EvSDKUserSNSInfo;
import com.cynonex.EvSDK.data.User.EvSDKUserSNSType;
import com.cynonex.EvSDK.operation.User.EvSDKUserAvatarUpload;
import com.cynonex.EvSDK.operation.User.EvSDKUserDetailInfoGetter;
import com.cynonex.EvSDK.operation.User.EvSDKUserDetailInfoSetter;
import com.cynonex.EvSDK.operation.User.EvSDKUserInfoGetter;
import com.cynonex.EvSDK.operation.User.SNS.EvSDKUserSNSInfoGetter;
import com.cynonex.EvSDK.operation.common.EvSDKUserUtil;
import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.Margins;
import com.cynonex.EvUIKit.page.ActivityResultHelper;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUIKit.res.style.DefaultTableStyle;
import com.cynonex.EvUIKit.res.style.EvStyleTableView;
import com.cynonex.EvUIKit.view.EvTableView;
import com.cynonex.EvUIKit.view.TableCellView;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.EvSDKRequest.OperationListener;
import com.cynonex.EvUtils.EvSDKRequest.OperationObserver;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult;
import com.cynonex.EvUtils.JsonParams;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.MyKme.Member.AccountBindPage;
import com.cynonex.duochang.phone.MyKme.Member.PasswordPage;
import com.cynonex.duochang.phone.MyKme.Member.PasswordPage;
import com.cynonex.duochang.phone.MyKme.Member.UserModifyPasswdPage;
import com.cynonex.duochang.phone.R;
import com.cynonex.EvSDK.common.os.AsyncTaskCompat;
import com.cynonex.duochang.phone.utils.ThemeUtils;
import com.cynonex.duochang.phone.view.PageStatusView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 用户个人资料页面.
 */
public class MemberDetailShowPage extends BasePage {

    /**
     * Also used as the owner of every SDK observer this page registers, so onExit can stop the
     * detail getter, SNS getter and detail setter by this single value.
     */
    private static final String TAG = MemberDetailShowPage.class.getSimpleName();

    /**
     * Shown as the header view above the account section.
     */
    private static final String BIND_TIP_TEXT = "为了防止您的信息丢失，请对账号进行绑定";
    private static final String GRAY_TEXT_COLOR = "#828282";

    /**
     * Assigned from getActivity() at the start of initViews; every view and toast built later
     * depends on it, so initViews must run first.
     */
    private Context context = null;

    /**
     * Timestamp string stamped on the most recent detail packet; applyDetailResult discards any
     * packet whose extraData differs, so only the newest request reaches the table.
     */
    private String pendingRequestTag = null;

    /**
     * Created in initViews and read by every refresh helper, which reach their cells through it.
     */
    private EvTableView tableView = null;

    private View headerView = null;
    private View footerView = null;
    /**
     * The four medal icon views, created on the first bindAvatarRow call that has data and reused
     * on later binds.
     */
    private List<EvDraweeView> avatarViews = null;
    private LinearLayout avatarContainer = null;

    private boolean loading = false;
    /**
     * Set to 50dp in onCreate before initViews, and applied only when a cell is first created.
     */
    private int minCellHeight = -1;

    /**
     * Null until the first successful load; while null the data source reports zero sections, so
     * no row that dereferences it can be tapped.
     */
    private UserDetailData userDetail = null;

    /**
     * Starts true so the first onResume loads. It goes true again after any load failure or an
     * outside edit, and false only after a current result has been applied.
     */
    private boolean needReload = true;

    /**
     * Set after a successful submit or nickname change and reported to resultListener on exit;
     * finishWithResult forces it to false when the page shows another user.
     */
    private boolean modified = false;
    private IOnEventListener resultListener = null;

    // 资料所属的用户id
    private String userId = null;

    // 资料是否可以修改
    private boolean editable = true;

    //绑定提示语块
    private LinearLayout tipLayout = null;
    /**
     * Filled by resolveAvatarUri and drawn over the default portrait in the avatar cell; stays
     * null if neither a loaded URL nor the profile supplies one.
     */
    private Uri avatarUri = null;

    private AsyncTaskCompat<?, ?, ?> loadTask = null;

    /**
     * Built once in initGenderPopup and shown from the gender cell's middle label.
     */
    private GenderPopupView genderPopup = null;

    private DatePickerDialog birthdayDialog = null;
    /**
     * Text of the picker date in year-month-day form with unpadded month and day; it is also what
     * the birthday cell shows after a submit.
     */
    private String birthdayText = null;
    /**
     * Today's date, set only when the user has no birthday, so pressing confirm on an untouched
     * picker still submits a value.
     */
    private String birthdayDefault = null; //时间默认值
    private DatePicker datePicker = null;


    /**
     * Row count per section, indexed by section number; each entry matches the length of the
     * matching title array below.
     */
    private static final int[] SECTION_ROW_COUNTS = new int[]{4, 3, 3, 1};
    /**
     * Left-hand titles indexed as [section][row]; bindCell reads them, so adding a row means
     * changing this table, SECTION_ROW_COUNTS and computeCellTag together.
     */
    private static final String[][] SECTION_ROW_TITLES = new String[][]{
            {"头像", "昵称", "性别", "生日"},
            {"勋章", "金币", "经验"},
            {"账号", "密码", "账号绑定"},
            {"隐私设置"},
    };

    /**
     * In each group below, the first constant is a section index and the rest are row indices
     * within that section; for example SECTION0_ITEM4 is row 3 of section 0, the birthday row.
     */
    private static final int SECTION0_ITEM0 = 0; // 第0区
    private static final int SECTION0_ITEM1 = 0; // 头像
    private static final int SECTION0_ITEM2 = 1; // 昵称
    private static final int SECTION0_ITEM3 = 2; // 性别
    private static final int SECTION0_ITEM4 = 3; // 生日

    private static final int SECTION1_ITEM0 = 1; // 第1区
    private static final int SECTION1_ITEM1 = 0; // 勋章
    private static final int SECTION1_ITEM2 = 1; // 金币
    private static final int SECTION1_ITEM3 = 2; // 经验

    private static final int SECTION2_ITEM0 = 2; // 第2区
    private static final int SECTION2_ITEM1 = 0; // 账号
    private static final int SECTION2_ITEM2 = 1; // 密码
    private static final int SECTION2_ITEM3 = 2; // 账号绑定


    /**
     * Full-screen overlay for loading and error states, added above the table in initViews.
     */
    private PageStatusView statusView = null;
    /**
     * Results of one load chain in fixed order: index 0 detail getter result, index 1 the network
     * packet, index 2 the SNS result. It is cleared at the start of each load so the indices hold.
     */
    private List<Object> loadedResults = new ArrayList<Object>();



    /*
     * 接收结果的回调函数
     */
    private IOnNetRecvListener recvListener = new IOnNetRecvListener() {
        // Second step of the load chain. A successful packet becomes entry 1 of loadedResults and
        // the SNS query follows; any nonzero error code stops the chain, shows the inner error and
        // leaves needReload set for a retry.
        @Override
        public void onRecv(EvNetPacket data) {
            // The request has answered, so there is no longer a live handle for onExit to cancel.
            requestHandle = -1;

            if (data.errorCode == 0) {
                loadedResults.add(data);

                loadSnsInfo();
            } else {
                needReload = true;
                showError(StringUtils.getErrorMessage(context, R.string.load_data_failure, data.mInnerErrorCode));

            }
        }
    };

    /**
     * Handle returned by EvNetProxy.send for the pending detail packet; -1 means none is
     * outstanding.
     */
    private long requestHandle = -1L;

    /**
     * Derives a reuse tag so each row recycles only its own cell type: the page's hashCode plus an
     * offset from 1 to 11. For example, section 1 row 2 gives hashCode + 7, and every row of
     * section 3 shares hashCode + 11. In section 0, any row past 2 falls to + 4.
     */
    private int computeCellTag(int section, int row) {
        int tag = hashCode();
        if (section == 0) {
            if (row == 0) {
                tag++;
            } else if (row == 1) {
                tag += 2;
            } else if (row == 2) {
                tag += 3;
            } else {
                tag += 4;
            }
        } else if (section == 1) {
            if (row == 0) {
                tag += 5;
            } else if (row == 1) {
                tag += 6;
            } else {
                tag += 7;
            }
        } else if (section == 2) {
            if (row == 0) {
                tag += 8;
            } else if (row == 1) {
                tag += 9;
            } else {
                tag += 10;
            }
        } else {
            tag += 11;
        }
        return tag;
    }

    /**
     * Fills a new or recycled cell for one position, so every visible field must be set on each
     * call. Rows read userDetail with fallbacks to empty text or null where it may be missing.
     */
    private void bindCell(ProfileCellView cell, int section, int row) {
        cell.setLeftText(false, SECTION_ROW_TITLES[section][row]);

        if (section == 0) {
            if (row == 0) {
                // The default portrait is set before avatarUri, which may still be null before any
                // avatar has been resolved.
                cell.showMiddleIcon();
                cell.setMiddleIconResId(R.drawable.portrait_default);
                cell.setMiddleIconUri(avatarUri);
                cell.setRightArrow(true, null);
            } else if (row == 1) {
                cell.setMiddleText(false, userDetail != null ? userDetail.nickname : "");
                cell.setRightArrow(true, null);

            } else if (row == 2) {
                cell.setMiddleText(false, TextFormatter.format(userDetail != null ? userDetail.gender : null));
                cell.setRightArrow(true, null);
                // Gender is changed through its middle label, not by row selection; selectListener
                // has no branch for this row.
                cell.setOnClickMiddleLabelListener(genderClickListener);
            } else if (row == 3) {
                cell.setMiddleText(false, formatBirthday(userDetail != null ? userDetail.birthday : null));
                cell.setRightArrow(true, null);
                cell.setOnClickMiddleLabelListener(birthdayClickListener);
            }
        } else if (section == 1) {
            if (row == 0) {
                // The medal row clears its text and uses the middle container for up to four medal
                // icons.
                cell.setMiddleText(false, null);
                cell.showMiddleContainer();
                bindAvatarRow(cell.getMiddleContainer());
                cell.setRightArrow(true, null);
            } else if (row == 1) {
                cell.setMiddleText(false, userDetail != null ? userDetail.points : null);
                // The arrow appears only when editable, matching selectListener, which ignores
                // taps on the points and experience rows otherwise.
                cell.setRightArrow(editable, null);
            } else if (row == 2) {
                cell.setMiddleText(false, userDetail != null ? userDetail.experience : null);
                cell.setRightArrow(editable, null);
            }
        } else if (section == 2) {
            if (row == 0) {
                cell.setMiddleText(false, userDetail != null ? userDetail.userName : "");
                // The account name row has no arrow and no selection branch.
                cell.setRightArrow(false, null);
            } else if (row == 1) {
                cell.setMiddleText(false, null);
                cell.showMiddleContainer();
                if (userDetail != null && userDetail.passwordUnset) {
                    StringUtils.isEmpty(userDetail.phoneNumber);
                }
                // passwordUnset comes from the isautoregister flag in applyDetailResult, and the
                // label chosen here matches the page selectListener opens: the set-password page
                // or the modify-password page.
                if (userDetail.passwordUnset) {
                    cell.setRightViewShow("设置密码");
                } else {
                    cell.setRightViewShow("修改密码");
                }
            } else if (row == 2) {
                cell.setMiddleText(false, null);
                cell.showMiddleContainer();
                // The bind icons are drawn from the shared profile flags that applyDetailResult
                // writes, not from userDetail.
                fillBindIcons(cell.getMiddleContainer());
                cell.setRightArrow(true, null);

            }
        }
    }

    /**
     * Returns the birthday text unchanged, or "0" when it is null or empty.
     */
    private String formatBirthday(String birthday){
        Logger.debug(TAG,"here, birthday="+birthday);
        if(StringUtils.isEmpty(birthday)){
            return "0";
        }else{
            return birthday;
        }
    }

    /**
     * Dark gray text in the normal and enabled states and light gray in the remaining
     * window-focused state; the -1 passed for pressed and selected is the int value of opaque
     * white.
     */
    private ColorStateList buildTextColorList() {
        return buildColorStateList(Color.rgb(60, 60, 60), -1, -1, Color.rgb(150, 150, 150));
    }


    /**
     * Rebuilds four icons in the order phone, Sina, QQ, WeChat, each using the highlighted
     * drawable when bound and the plain one otherwise. Clearing first matters because bindCell
     * runs on every reload and recycled cells would otherwise gain four more icons each time.
     */
    private void fillBindIcons(LinearLayout container) {
        container.removeAllViews();
        ((LinearLayout.LayoutParams) container.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;

        ImageView phoneId = new ImageView(context);
        if (EvAppState.getInstance().getProfile().isPhoneBound()) {
            phoneId.setImageResource(R.drawable.user_acount_bind_phone_h);
        } else {
            phoneId.setImageResource(R.drawable.user_acount_bind_phone_n);
        }
        // addView without params gives the child default LinearLayout.LayoutParams, which is why
        // the casts below are valid and must come after the add.
        container.addView(phoneId);
        ((LinearLayout.LayoutParams) phoneId.getLayoutParams()).rightMargin = (int) (DisplayUtils.getDensity() * 4);
        ((LinearLayout.LayoutParams) phoneId.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;

        ImageView sinaId = new ImageView(context);
        if (EvAppState.getInstance().getProfile().isSinaBound()) {
            sinaId.setImageResource(R.drawable.user_acount_bind_sina_h);
        } else {
            sinaId.setImageResource(R.drawable.user_acount_bind_sina_n);
        }
        container.addView(sinaId);
        ((LinearLayout.LayoutParams) sinaId.getLayoutParams()).rightMargin = (int) (DisplayUtils.getDensity() * 4);
        ((LinearLayout.LayoutParams) sinaId.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;

        ImageView qqId = new ImageView(context);
        if (EvAppState.getInstance().getProfile().isQqBound()) {
            qqId.setImageResource(R.drawable.user_acount_bind_qq_h);
        } else {
            qqId.setImageResource(R.drawable.user_acount_bind_qq_n);
        }
        container.addView(qqId);
        ((LinearLayout.LayoutParams) qqId.getLayoutParams()).rightMargin = (int) (DisplayUtils.getDensity() * 4);
        ((LinearLayout.LayoutParams) qqId.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;

        ImageView weixinId = new ImageView(context);
        if (EvAppState.getInstance().getProfile().isWeixinBound()) {
            weixinId.setImageResource(R.drawable.user_acount_bind_weixin_h);
        } else {
            weixinId.setImageResource(R.drawable.user_acount_bind_weixin_n);
        }
        container.addView(weixinId);
        ((LinearLayout.LayoutParams) weixinId.getLayoutParams()).rightMargin = (int) (DisplayUtils.getDensity() * 4);
        ((LinearLayout.LayoutParams) weixinId.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;

    }

    /**
     * Builds the dialog content once: a 2px colored divider, the DatePicker, then the confirm and
     * cancel buttons. Margins are twice the 10dp padding, and the buttons are at least 48dp high.
     * The picker's date is set each time in initBirthdayPicker.
     */
    private void initBirthdayDialog() {
        int tmpPadding = (int) (10 * DisplayUtils.getDensity());
        int padding = tmpPadding;
        int height = (int) (48 * DisplayUtils.getDensity());

        birthdayDialog = new DatePickerDialog(this.context);

        LinearLayout container = new LinearLayout(this.context);
        container.setBackgroundColor(0xfffcfcfc); //背景颜色
        container.setOrientation(LinearLayout.VERTICAL);

        LinearLayout divider = new LinearLayout(context);
        divider.setBackgroundColor(Color.rgb(245, 20, 80));
        container.addView(divider);
        ((LinearLayout.LayoutParams) divider.getLayoutParams()).height = 2;

        datePicker = new DatePicker(context);
        container.addView(datePicker);
        ((LinearLayout.LayoutParams) datePicker.getLayoutParams()).leftMargin = padding * 2;
        ((LinearLayout.LayoutParams) datePicker.getLayoutParams()).topMargin = padding * 2;
        ((LinearLayout.LayoutParams) datePicker.getLayoutParams()).rightMargin = padding * 2;
        ((LinearLayout.LayoutParams) datePicker.getLayoutParams()).bottomMargin = padding * 2;

        Button birthdaybutton = new Button(context);
        birthdaybutton.setTextColor(buildTextColorList());
        birthdaybutton.setTextSize(20);
        birthdaybutton.setMinimumHeight(height);
        birthdaybutton.setText("确定");
        birthdaybutton.setBackgroundResource(R.drawable.ev_style_tableview_grouped_cell_bg_bottom);
        birthdaybutton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no chosen text, the confirm button falls back to today's default; if both
                // are empty, birthdayText stays empty and the parse below fails.
                if (StringUtils.isEmpty(birthdayText)) {
                    if (!StringUtils.isEmpty(birthdayDefault)) {
                        birthdayText = birthdayDefault;
                    }
                }

                birthdayDialog.dismiss();

                // SimpleDateFormat parses numeric fields regardless of digit count when they are
                // separated, so unpadded text like the picker's single-digit months still parses.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                try {

                    Date date = simpleDateFormat.parse(birthdayText);
                    // A future date only shows a toast; the cell and server stay unchanged, and
                    // the dialog is already closed.
                    if(date.getTime() > System.currentTimeMillis()){
                        /* 当前时间超过生日日期：生日错误 */
                        EvToast.show(context,"生日超过当前日期");
                    }else {
                        refreshBirthdayCell(); // 刷新生日显示
                        // The birthday goes to the server as epoch milliseconds in string form,
                        // with gender passed as null.
                        submitUserDetail(null, String.valueOf(date.getTime())); // 提交修改
                    }
                } catch (Exception e) {
                    // A parse failure is only logged, so nothing is refreshed or submitted.
                    e.printStackTrace();
                }

            }
        });
        container.addView(birthdaybutton);
        ((LinearLayout.LayoutParams) birthdaybutton.getLayoutParams()).leftMargin = padding * 2;
        ((LinearLayout.LayoutParams) birthdaybutton.getLayoutParams()).bottomMargin = padding;
        ((LinearLayout.LayoutParams) birthdaybutton.getLayoutParams()).rightMargin = padding * 2;

        Button cancelButton = new Button(context);
        cancelButton.setTextColor(buildTextColorList());
        cancelButton.setTextSize(20);
        cancelButton.setMinimumHeight(height);
        cancelButton.setText("取消");
        cancelButton.setBackgroundResource(R.drawable.ev_style_tableview_grouped_cell_bg_bottom);
        cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                birthdayDialog.dismiss();
            }
        });
        container.addView(cancelButton);
        ((LinearLayout.LayoutParams) cancelButton.getLayoutParams()).leftMargin = padding * 2;
        ((LinearLayout.LayoutParams) cancelButton.getLayoutParams()).rightMargin = padding * 2;
        ((LinearLayout.LayoutParams) cancelButton.getLayoutParams()).bottomMargin = padding;

        birthdayDialog.setContentView(container);
        birthdayDialog.setCancelable(true);


    }

    /**
     * Shows the first medal icons in the middle container. It hides everything and returns when
     * there is no detail, no medal ids or no picUrlHead. The container and four 35dp icons with
     * equal weight are created once. Each bind then shows the first min(count, 4) icons. For
     * example, six ids show all four icons, while two ids show icons 0 and 1 and hide 2 and 3.
     */
    private void bindAvatarRow(LinearLayout container) {
        if (userDetail == null
                || userDetail.medalFileIds == null
                || userDetail.medalFileIds.size() == 0
                || StringUtils.isEmpty(userDetail.picUrlHead)) {
            Logger.info(TAG, "here not show");
            if (avatarContainer != null) {
                avatarContainer.setVisibility(View.GONE);
            }
            return;
        }
        if (this.avatarViews == null) {
            avatarViews = new ArrayList<EvDraweeView>();
        }
        if (avatarContainer == null) {
            // The container is created and attached only once; later binds reuse it.
            container.addView(avatarContainer = new LinearLayout(context), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            ((LinearLayout.LayoutParams) avatarContainer.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
        }
        if (avatarViews.size() == 0 && avatarViews.size() == 0) {
            int AVATAR_COUNT = 4;
            int AVATAR_SIZE_DP = 35;
            int iconSize = (int) (AVATAR_SIZE_DP * DisplayUtils.getDensity());

            for (int i = 0; i < AVATAR_COUNT; ++i) {
                ImageView icon = EvDraweeView.create(getContext());
                icon.setVisibility(View.GONE);
                ((List) avatarViews).add(icon);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconSize, iconSize, 1);
                params.gravity = Gravity.CENTER_VERTICAL;

                avatarContainer.addView(icon, params);
            }
        }
        avatarContainer.setVisibility(View.VISIBLE);
        int AVATAR_COUNT = 4;
        int numOfIcon = userDetail.medalFileIds.size();
        if(numOfIcon > AVATAR_COUNT){
            numOfIcon = AVATAR_COUNT;
        }
        Logger.debug(TAG, "get " + userDetail.medalFileIds.size() + ",numOfIcon " + numOfIcon);
        for (int i = 0; i < AVATAR_COUNT; ++i) {
            EvDraweeView icon = avatarViews.get(i);

            if (i < numOfIcon) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageURI("");
                // Each icon's address is picUrlHead with the medal id appended as a fileid query
                // parameter.
                icon.setImageURI(Uri.parse(userDetail.picUrlHead + "?fileid=" + userDetail.medalFileIds.get(i)));

            } else {
                icon.setVisibility(View.GONE);
            }
        }

    }

    /*
     * 隐藏状态层
     */
    private void hideStatusView() {
        // Only hides the overlay; the table underneath becomes visible again.
        statusView.setVisibility(View.GONE);
    }

    /*
     * 初始化状态层
     */
    private void initStatusView() {
        // Creates the overlay and its retry action. Retry shows a toast and does nothing when
        // NetState reports network type 3; otherwise it marks a reload and restarts the whole load
        // chain.
        statusView = new PageStatusView(context);
        statusView.setClickRetryListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 检测网络连接
                int networkType = NetState.getInstance().getNetworkType();
                if (networkType == 3) {
                    EvToast.show(context, "无法连接，请检查您的网络!");
                    return;
                }

                needReload = true;
                loadUserDetail();
            }
        });
    }

    private void showErrorRes(int strId) {
        statusView.showErrorRes(strId);
        statusView.setVisibility(View.VISIBLE);
    }

    /**
     * Same effect as showError below.
     */
    private void showErrorText(String str) {
        statusView.showError(str);
        statusView.setVisibility(View.VISIBLE);
    }

    private void showStatusRes(int strId) {
        statusView.showStatusRes(strId);
        statusView.setVisibility(View.VISIBLE);
    }

    /*
     * 显示错误提示
     */
    private void showError(String str) {
        statusView.showError(str);
        statusView.setVisibility(View.VISIBLE);
    }

    /*
     * 显示正在进行加载动画
     */
    private void showLoading(boolean canStop, String str) {
        // canStop true shows the overlay with a loading message; false simply hides the overlay.
        if (canStop) {
            statusView.showLoading(str, true);
            statusView.setVisibility(View.VISIBLE);
        } else {
            statusView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the page: a RelativeLayout root holding the full-size table, with the status overlay
     * added last so it lies above the table. It wires the data source and both selection
     * listeners, hides the bottom bar and the title bar's right button, and builds the bind tip.
     * It must run before any code that touches tableView or statusView.
     */
    private void initViews() {
        context = getActivity();

        RelativeLayout container = new RelativeLayout(context);
        container.setBackgroundColor(ThemeUtils.getPageBackgroundColor());
        setContentView(container);

        tableView = new EvTableView(context, EvTableView.EvTableViewType.Plain);
        EvStyleTableView style = new DefaultTableStyle(context);
        // Cells are indented 20dp through the table style.
        style.setIndent((int) (20 * DisplayUtils.getDensity()));
        tableView.setupWithStyle(style);
        container.addView(tableView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        headerView = new View(context);
        // This 12dp spacer is returned as the footer of section 0.
        headerView.setMinimumHeight((int) (12 * DisplayUtils.getDensity()));

        footerView = new View(context);
        footerView.setMinimumHeight((int) (12 * DisplayUtils.getDensity()));

        tableView.setDataSource(dataSource);
        tableView.setOnSelectCellListener(selectListener);
        tableView.setOnDeselectCellListener(deselectListener);

        this.setBottomBarVisible(false);

        getTopView().getLeftButton().setOnClickListener(backClickListener);
        getTopView().getRightButton().setVisibility(View.GONE);

        tipLayout = new LinearLayout(context);
        TextView tipLabel = new TextView(context);
        tipLabel.setText(BIND_TIP_TEXT);
        tipLabel.setTextColor(Color.parseColor(GRAY_TEXT_COLOR));
        tipLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        tipLabel.setPadding(0, (int) (5 * DisplayUtils.getDensity()), 0, 0);
        tipLayout.setOrientation(LinearLayout.VERTICAL);
        tipLayout.addView(tipLabel);

        // init() runs after initStatusView has constructed the view and set its retry listener.
        initStatusView();
        statusView.init();
        container.addView(statusView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));


    }

    /**
     * Builds a two-option popup anchored 8dp from the tapped view. The chosen option closes the
     * popup and updates the gender cell at once, before the server answers, then submits. Male
     * passes "0" to the cell and female passes "1".
     */
    private void initGenderPopup() {
        GenderPopupView.GenderPopupParams params = new GenderPopupView.GenderPopupParams();
        params.reuse = false;
        params.showTitle = false;
        params.showShadow = false;
        params.fullWidth = false;
        params.anchorToView = true;
        params.offset = (int) (8 * DisplayUtils.getDensity());

        GenderPopupView.GenderOptionParams option0 = new GenderPopupView.GenderOptionParams();
        option0.showTopDivider = false;
        option0.showIcon = false;
        option0.text = "男";
        option0.textColor = -1;
        option0.textColorList = buildTextColorList();
        option0.backgroundResId = R.drawable.ev_style_tableview_grouped_cell_bg_top;
        option0.clickListener = new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                genderPopup.dismiss();
                refreshGenderCell("0");
                submitUserDetail(EvSDKUserGender.Male, null);
            }
        };

        GenderPopupView.GenderOptionParams option1 = new GenderPopupView.GenderOptionParams();
        option1.showBottomDivider = false;
        option1.showIcon = false;
        option1.text = "女";
        option1.textColor = -1;
        option1.textColorList = buildTextColorList();
        option1.backgroundResId = R.drawable.ev_style_tableview_grouped_cell_bg_bottom;
        option1.clickListener = new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                genderPopup.dismiss();
                refreshGenderCell("1");
                submitUserDetail(EvSDKUserGender.Female, null);
            }
        };

        params.items = new ArrayList<GenderPopupView.GenderOptionParams>();
        params.items.add(option0);
        params.items.add(option1);

        genderPopup = new GenderPopupView(getActivity(), params);
    }

    /**
     * First step of the load chain. It shows the loading overlay and clears loadedResults so
     * indices restart at 0, then queries details for userId. On success the result becomes entry 0
     * and the packet request follows. On failure the chain stops with the logic error shown and
     * needReload set.
     */
    private void loadUserDetail() {
        showLoading(true, "正在加载...");
        loadedResults.clear();

        {
            loading = true;

            EvSDKUserDetailInfoGetter.EvSDKUserDetailInfoGetterParam p1 = new EvSDKUserDetailInfoGetter.EvSDKUserDetailInfoGetterParam();
            p1.userIdList.add(userId);
            OperationObserver o1 = EvSDKUserDetailInfoGetter.getInstance().createObserver();
            o1.setOwner(TAG);
            o1.onFinishListener = new OperationListener() {

                @Override
                public void onEvent(OperationEvent arg0) {
                    Logger.info(TAG,
                            "onEvent:"
                                    + (arg0.result.resultType != OperationResult.ResultType.Success));

                    if (arg0.result.resultType == OperationResult.ResultType.Success) {
                        EvSDKUserDetailInfoGetter.EvSDKUserDetailInfoGetterResult result = (EvSDKUserDetailInfoGetter.EvSDKUserDetailInfoGetterResult) arg0.result;
                        loadedResults.add(result);

                        requestDetailPacket();
                    } else {
                        needReload = true;
                        EvSDKUserDetailInfoGetter.EvSDKUserDetailInfoGetterResult result = (EvSDKUserDetailInfoGetter.EvSDKUserDetailInfoGetterResult) arg0.result;
                        showError(StringUtils.getErrorMessage(context, R.string.load_data_failure,
                                result.logicErrorCode));
                        getTopView().getRightButton().setVisibility(View.GONE);
                    }
                }
            };
            EvSDKUserDetailInfoGetter.getInstance().start(p1, o1);
        }

    }

    /**
     * Third step of the load chain. On success the SNS result becomes entry 2 and
     * applyDetailResult runs; on failure the error is shown and needReload stays set.
     */
    private void loadSnsInfo() {
        EvSDKUserSNSInfoGetter.EvSDKUserSNSInfoGetterParam param = new EvSDKUserSNSInfoGetter.EvSDKUserSNSInfoGetterParam();
        param.userId = userId;

        OperationObserver observer = EvSDKUserSNSInfoGetter.getInstance().createObserver();
        observer.setOwner(TAG);
        observer.onFinishListener = new OperationListener() {

            @Override
            public void onEvent(OperationEvent arg0) {
                Logger.info(TAG,
                        "onEvent:"
                                + (arg0.result.resultType != OperationResult.ResultType.Success));

                if (arg0.result.resultType == OperationResult.ResultType.Success) {
                    EvSDKUserSNSInfoGetter.EvSDKUserSNSInfoGetterResult result = (EvSDKUserSNSInfoGetter.EvSDKUserSNSInfoGetterResult) arg0.result;
                    loadedResults.add(result);

                    applyDetailResult();
                } else {
                    needReload = true;

                    EvSDKUserSNSInfoGetter.EvSDKUserSNSInfoGetterResult result = (EvSDKUserSNSInfoGetter.EvSDKUserSNSInfoGetterResult) arg0.result;
                    showError(StringUtils.getErrorMessage(context, R.string.load_data_failure, result.logicErrorCode));
                }
            }
        };

        EvSDKUserSNSInfoGetter.getInstance().start(param, observer);
    }

    /**
     * Final step of the load chain. It casts the three entries by position, hides the overlay, and
     * drops the result if the packet is stale. Otherwise it builds a fresh UserDetailData, updates
     * the avatar, refreshes the shared profile's phone and binding flags, and reloads the table.
     */
    private void applyDetailResult() {


        EvSDKUserDetailInfoGetter.EvSDKUserDetailInfoGetterResult result1 = (EvSDKUserDetailInfoGetter.EvSDKUserDetailInfoGetterResult) loadedResults.get(0);
        EvNetPacket result2 = (EvNetPacket) loadedResults.get(1);
        EvSDKUserSNSInfoGetter.EvSDKUserSNSInfoGetterResult result3 = (EvSDKUserSNSInfoGetter.EvSDKUserSNSInfoGetterResult) loadedResults.get(2);

        hideStatusView();
        // If two loads overlap, the later requestDetailPacket call has replaced pendingRequestTag,
        // so the earlier packet's tag no longer matches and it is ignored here.
        if (result2.extraData == null || !(result2.extraData instanceof String) || !StringUtils.isEqual(pendingRequestTag, (String) result2.extraData, false)) { // 不是最新的请求
            return;
        }

        // Cleared only once a current result is applied, so onResume will not fetch again.
        needReload = false;
        if (editable) {
            getTopView().getRightButton().setVisibility(View.GONE);
        }

        userDetail = new UserDetailData();
        // The getter was asked for one user id, so the first list entry is that user's detail.
        EvSDKUserDetailInfo info = result1.userDetailInfoList.get(0);
        userDetail.userId = info.userInfo.userId;
        userDetail.nickname = info.userInfo.userNickName;
        userDetail.userName = info.userInfo.userName;
        userDetail.gender = EvSDKUserUtil.getGenderToString(info.userInfo.userGender);
        userDetail.birthday = info.userBirthday;
        // These fields come from named attributes of the packet body and may be null when an
        // attribute is absent.
        userDetail.location = result2.recvBodyAttrs.get("location");
        userDetail.points = result2.recvBodyAttrs.get("points");
        userDetail.experience = result2.recvBodyAttrs.get("exp");
        userDetail.friendCount = result2.recvBodyAttrs.get("friends");
        userDetail.fansCount = result2.recvBodyAttrs.get("fans");
        userDetail.picUrlHead = result2.recvBodyAttrs.get("picurlhead");

        userDetail.avatarUrl = result1.userDetailInfoList.get(0).userInfo.userAvatarURL;
        resolveAvatarUri(userDetail.avatarUrl);
        refreshAvatarCell();

        // The profile cache is cleared before the phone number and SNS flags are written again
        // from this load.
        EvAppState.getInstance().getProfile().clearCache();

        // 查询手机号，并设置缓存
        String phoneNumber = result1.userDetailInfoList.get(0).userPhoneNumber;
        // The phone number is stored on the profile as received, but copied into userDetail only
        // when it is not blank; a string of spaces is stored on the profile but not copied.
        EvAppState.getInstance().getProfile().setPhoneNumber(phoneNumber);
        if (!StringUtils.isEmpty(phoneNumber)
                && !StringUtils.isEmpty(phoneNumber.trim())) {
            userDetail.phoneNumber = phoneNumber;
        }

        // 绑定sns信息
        int size = result3.userSNSInfoList.size();
        {
            // QQ and QZONE share one flag, and once any entry is connected it stays true; for
            // example, QQ unconnected and QZONE connected gives true.
            boolean qqConnected = false;  // QQ、QZONE任一绑定即为已绑定
            for (int i = 0; i < size; ++i) {
                EvSDKUserSNSInfo snsInfo = result3.userSNSInfoList.get(i);
                if (snsInfo.snsType == EvSDKUserSNSType.SinaWeibo) {
                    EvAppState.getInstance().getProfile().setSinaWeiboConnected(snsInfo.snsConnected);
                } else if (snsInfo.snsType == EvSDKUserSNSType.QQ || snsInfo.snsType == EvSDKUserSNSType.QZONE) {
                    qqConnected = qqConnected ? true : snsInfo.snsConnected;
                } else if (snsInfo.snsType == EvSDKUserSNSType.WeChat) {
                    EvAppState.getInstance().getProfile().setWeChatConnected(snsInfo.snsConnected);
                }
            }
            EvAppState.getInstance().getProfile().setQQConnected(qqConnected);
        }

        // 查询用户是否自动注册
        String isAutoRegister = result2.recvBodyAttrs.get("isautoregister");
        // Only the exact value "0" marks the password as unset; a missing attribute or any other
        // value means a password exists.
        if (isAutoRegister != null && isAutoRegister.equals("0")) {
            userDetail.passwordUnset = true;
        } else {
            userDetail.passwordUnset = false;
        }

        ArrayList<JsonParams> ps = result2.recvRecords;
        // Medal ids come from each record's "fid"; null or empty ids are skipped, and with no
        // records medalFileIds stays null so the medal row hides.
        if (ps != null && ps.size() > 0) {
            if (userDetail.medalFileIds == null) {
                userDetail.medalFileIds = new ArrayList<String>();
            } else {
                userDetail.medalFileIds.clear();
            }
            for (int i = 0; i < ps.size(); ++i) {
                JsonParams p = ps.get(i);
                String id = p.getString("fid");
                if (id != null && id.length() > 0) {
                    userDetail.medalFileIds.add(id);
                }
            }
        }

        // Only the user's own profile pushes its nickname into the shared profile, and only while
        // the page is resumed.
        if (isResumed() && userDetail != null && editable) {
            EvAppState.getInstance().getProfile().setNickName(userDetail.nickname);
        }

        // Reloading rebinds every cell from the new userDetail and the updated profile flags.
        tableView.reloadData();

    }

    /**
     * Sends the detail packet for userId. A fresh timestamp tag is stored in pendingRequestTag and
     * also carried on the packet, and recvListener receives the reply. The returned handle is kept
     * so onExit can cancel it.
     */
    private void requestDetailPacket() {
        EvNetPacket p2 = new EvNetPacket();
        pendingRequestTag = String.valueOf(System.currentTimeMillis());
        p2.extraData = pendingRequestTag;
        p2.msgId = "D800";
        p2.retMsgId = "D801";
        p2.sendBodyAttrs.put("friendid", userId);
        p2.listener = recvListener;

        requestHandle = EvNetProxy.getInstance().send(p2);
    }

    /**
     * Runs when a submit finishes: it re-enables the interaction that showSubmitting turned off,
     * and hides the loading view only while the page is resumed.
     */
    protected void onUserInfoLoaded() {
        // 加载完成，允许用户在TableView上操作
        tableView.setAllowUserInteraction(true);
        if (isResumed()) {
            hideLoading();
        }

        loading = false;
    }

    /**
     * Reads the arguments and builds the views, popup and dialog. Loading itself starts in
     * onResume.
     */
    @Override
    protected void onCreate(PageEnterParams args) {
        super.onCreate(args);

        editable = true;
        // The page becomes read-only only when the shown user is not the logged-in user and
        // enterType is 2. With the default enterType of 1, another user's profile stays editable.
        if (args != null && args instanceof PageArguments) {
            PageArguments a = (PageArguments) args;
            userId = a.userId;
            resultListener = a.listener;
            if (!(EvAppState.getInstance().getProfile().isLoggedIn() && StringUtils.isEqual(userId, EvAppState.getInstance().getProfile().getUserId(), false))) {
                if (a.enterType == 2) {
                    editable = false; // 查看其他用户的个人信息
                }
            }
        }


        // Must be set before initViews so every cell created later gets the 50dp minimum.
        minCellHeight = (int) (50 * DisplayUtils.getDensity());
        initViews();

        // A null URL falls back to the profile's avatar; refreshAvatarCell does nothing here
        // because the table has no cells yet.
        resolveAvatarUri(null);
        refreshAvatarCell();

        // Both helpers use context, so they must follow initViews.
        initGenderPopup();
        initBirthdayDialog();// 初始化DatePicker
    }

    @Override
    protected void onExit(PageExitParam args) {
        // Stops every operation registered with TAG as owner and cancels the pending packet, so no
        // callback from this chain reaches a closed page.
        EvSDKUserDetailInfoGetter.getInstance().stop(TAG);

        EvNetProxy.getInstance().cancel(requestHandle);

        EvSDKUserSNSInfoGetter.getInstance().stop(TAG);

        EvSDKUserDetailInfoSetter.getInstance().stop(TAG);

        super.onExit(args);
    }

    @Override
    protected void onResume(PageResumeParam args) {
        super.onResume(args);

        // A pending reload restarts the full chain; otherwise the table is only rebound, which
        // picks up profile flag changes made on other pages.
        if (needReload) {
            loadUserDetail();
        } else {
            tableView.reloadData();
        }
    }

    @Override
    protected void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroy();
    }

    private EvTableView.DataSource dataSource = new EvTableView.DataSource() {

        @Override
        public View viewForHeader(EvTableView tableView, int section) {
            if (section == SECTION2_ITEM0) {
                return tipLayout;
            }
            return null;
        }

        @Override
        public TableCellView cellForRow2(EvTableView tableView, int section, int row) {
            int tag = computeCellTag(section, row);
            ProfileCellView cell = (ProfileCellView) tableView.dequeueReusableCell(tag);
            if (cell == null) {
                cell = new ProfileCellView(context, tag);
                cell.setMinimumHeight(minCellHeight);
                cell.setExpandViewLeft(null);
                cell.setExpandViewTop(null);
                cell.setExpandViewRight(null);
                cell.setExpandViewBottom(null);
                cell.setExpandViewMargin(Margins.DEFAULT);
            }

            bindCell(cell, section, row);

            return cell;
        }

        @Override
        public int numberOfSections(EvTableView tableView) {
            return userDetail != null ? (editable ? 4 : 3) : 0;
        }

        @Override
        public int numberOfRows(EvTableView tableView, int section) {
            // Reads the row count table; sections outside 0 to 3 report no rows.
            if (section >= 0 && section < 4) {
                return SECTION_ROW_COUNTS[section];
            } else {
                return 0;
            }
        }

        @Override
        public View viewForFooter(EvTableView tableView, int section) {
            if (section == 0) {
                return headerView;
            }
            return null;
        }
    };

    private EvTableView.OnSelectCellListener selectListener = new EvTableView.OnSelectCellListener() {

        @Override
        public void onSelectCell(EvTableView tableView, int section, int row, EvTableView.CellConfig cellConfig) {

            if (section == SECTION1_ITEM0) {
                if (row == SECTION1_ITEM1) {
                    // No guard here; the friend page receives userId for both own and other
                    // profiles.
                    openFriendPage();
                } else if (row == SECTION1_ITEM2) {
                    if(!editable){
                        Logger.info(TAG, "other detail, not need to jump to point page");
                        return;
                    }
                    if (userDetail == null) {
                        Logger.info(TAG, "detail is null");
                        return;
                    }
                    openPointPage();

                } else if (row == SECTION1_ITEM3) {
                    if(!editable){
                        Logger.info(TAG, "other detail, not need to jump to experience page");
                        return;
                    }
                    if (userDetail == null) {
                        Logger.info(TAG, "detail is null");
                        return;
                    }
                    openExperiencePage();

                }
            } else if (section == SECTION2_ITEM0) {
                if (row == SECTION2_ITEM3) {
                    if (!editable) {
                        Logger.info(TAG, "other detail, not need to jump to privacy setting page");
                        return;
                    }
                    if (userDetail == null) {
                        Logger.info(TAG, "detail is null");
                        return;
                    }
                    openAccountBindPage();
                }else if (row == SECTION2_ITEM2) {//修改密码
                     // Before the set-password page opens, needReload is set so returning reloads
                     // and picks up the new isautoregister state.
                     if (userDetail.passwordUnset) {
                         getActivity().startPage(PasswordPage.class, new PasswordPage.PasswordPageArguments(getTabIndex()));
                          needReload = true;

                     } else {

                         getActivity().startPage(UserModifyPasswdPage.class, new PasswordPage.PasswordPageArguments(getTabIndex()));
                    }

                }
            } else if (section == 3) {
                // Section 3 exists only when editable, so any of its rows opens privacy settings.
                openPrivacySetting();
            } else if (section == SECTION0_ITEM0) {
                if (row == SECTION0_ITEM1) {
                    // Rows 2 and 3 of section 0 reach no branch here; they are handled by label
                    // listeners.
                    pickAvatar();
                }else if(row == SECTION0_ITEM2){
                    openNickNamePage();
                }
            }
        }
    };

    /**
     * 设备选择头像
     */
    private void pickAvatar(){
        // Opens the image picker with clipping on and filters off; the callback checks the same
        // request code 1000 it was started with. The picked image arrives as bytes under
        // "resultOrNull". BitmapFactory returns null for bytes it cannot decode, and
        // onAvatarPicked logs that case and ignores it.
        Intent intent = new Intent(getActivity(), ImagePickerActivity.class);
        intent.putExtra("needClip", true);
        intent.putExtra("needFilter", false);
        intent.putExtra("typeSelection", 0);
        startActivityForResult(intent, 1000, new ActivityResultHelper.ResultCallback() {
            @Override
            public void onResult(int requestCode, int resultCode, Intent data) {
                /* avatar*/
                if (requestCode == 1000 && data != null) {
                    byte[] byteArrayOrNull = data.getByteArrayExtra("resultOrNull");
                    if (byteArrayOrNull != null) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(byteArrayOrNull, 0, byteArrayOrNull.length);
                        onAvatarPicked(bitmap);
                    }
                }
            }
        });
    }

    /**
     * A non-null bitmap goes to uploadAvatar, which recycles it once the upload finishes, so the
     * caller must not reuse it.
     */
    public void onAvatarPicked(Bitmap bitmap) {
        if (bitmap != null) {
            Logger.debug(TAG,"resultOrNull is no null");
            uploadAvatar(bitmap);
        }else{
            Logger.debug(TAG,"resultOrNull is null");
        }

    }

    private void openPrivacySetting(){
        getActivity().startPage(PrivacySettingPage.class, new BasePageParams(getTabIndex()));
    }

    /**
     * Reached only from a populated table, so userDetail is set; the listener reports back whether
     * the nickname changed.
     */
    private void openNickNamePage() {
        MemberNickNameSetPage.NickNameParam pageParam = new MemberNickNameSetPage.NickNameParam(getTabIndex());
        pageParam.nickName = userDetail.nickname;
        pageParam.userId = userId;
        pageParam.listener = nickNameListener;
        getActivity().startPage(MemberNickNameSetPage.class, pageParam);
    }

    private IOnEventListener nickNameListener = new IOnEventListener() {

        @Override
        public void onEvent(Object arg0) {
            // True marks the page modified and schedules a reload on the next onResume; false or
            // non-Boolean values change nothing.
            if (arg0 != null && arg0 instanceof Boolean) {
                if ((Boolean) arg0) {
                    Logger.debug(TAG, "modified!");
                    modified = true;
                    needReload = true;
                } else {
                    Logger.debug(TAG, "not modified!");
                }
            }

        }
    };

    /**
     * The experience text is turned into an int through parseIntOrZero; an empty or missing value
     * passes 0.
     */
    private void openExperiencePage() {
        ExperiencePage.ExperiencePageArguments ea = new ExperiencePage.ExperiencePageArguments(getTabIndex());
        ea.exp= parseIntOrZero(userDetail.experience);
        ea.userId = userId;
        getActivity().startPage(ExperiencePage.class, ea);
    }

    private void openPointPage() {
    }

    private void openAccountBindPage() {
        AccountBindPage.AccountBindArguments ab = new AccountBindPage.AccountBindArguments(getTabIndex());
        // A successful bind only rebinds the table, so the bind icons are redrawn from the profile
        // flags.
        ab.callback = new AccountBindPage.AccountBindCallback() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    tableView.reloadData();
                }
            }
        };
        getActivity().startPage(AccountBindPage.class, ab);
    }

    private void openFriendPage() {
        FriendPage.FriendPageArguments fa = new FriendPage.FriendPageArguments(getTabIndex());
        fa.userId = userId;
        getActivity().startPage(FriendPage.class, fa);
    }

    /**
     * Null or empty gives 0, and other text is parsed as a decimal int; Integer.valueOf throws
     * NumberFormatException for text such as "12a" or values beyond the int range.
     */
    private int parseIntOrZero(String s) {
        if (s == null || s.length() == 0) {
            return 0;
        } else {
            return Integer.valueOf(s);
        }
    }

    private EvTableView.OnDeselectCellListener deselectListener = new EvTableView.OnDeselectCellListener() {

        @Override
        public void onDeselectCell(EvTableView tableView, int section, int row, EvTableView.CellConfig config) {
            // Deselection clears the selected flag and hides all four expand areas of the cell.
            config.selected = false;
            config.leftExpandVisible = false;
            config.topExpandVisible = false;
            config.rightExpandVisible = false;
            config.bottomExpandVisible = false;
        }
    };

    private OnClickListener backClickListener = new OnClickListener() {

        @Override
        public void onClick(View arg0) {
            finishWithResult();
        }
    };

    private OnClickListener genderClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            genderPopup.show();
        }
    };

    private OnClickListener birthdayClickListener = new OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // The picker is reset to the current birthday before each show, so an earlier
            // cancelled choice does not carry over.
            initBirthdayPicker();
            birthdayDialog.show();
        }
    };

    /*
     * 初始化生日选择器
     */
    private void initBirthdayPicker() {
        // Loads the current birthday into the picker and tracks changes in birthdayText. Stored
        // text is split on "-" into year, month and day, and the month is made zero-based for
        // DatePicker, so month 3 becomes index 2. With no birthday, the picker starts at today and
        // birthdayDefault records that date.
        int year = 0;
        int month = 0;
        int day = 0;
        birthdayText = userDetail.birthday;
        if (!StringUtils.isEmpty(birthdayText)) {
            String[] date = birthdayText.split("-");
            year = Integer.parseInt(date[0]);
            month = Integer.parseInt(date[1]) - 1;
            day = Integer.parseInt(date[2]);
        } else {
            Calendar calendar = Calendar.getInstance();
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DATE);
            birthdayDefault = year + "-" + (month + 1) + "-" + day;
        }
        datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {

            @Override
            public void onDateChanged(DatePicker datePicker, int year, int month, int dayOfMonth) {
                // DatePicker months are zero-based, so one is added back; the fields are not
                // zero-padded.
                birthdayText = year + "-" + (month + 1) + "-" + dayOfMonth;
            }
        });
    }

    /*
     * 提交入口
     */
    private void submitUserDetail(EvSDKUserGender gender, String birthday) {
        // Sends one profile change. Callers pass either a gender or a birthday and leave the other
        // null. The current nickname and userId go with every call. The page shows a submitting
        // state that blocks table input until the callback runs onUserInfoLoaded.
        showSubmitting("提交中...");

        // Any earlier submit still owned by TAG is stopped, so only the latest one reports back.
        EvSDKUserDetailInfoSetter.getInstance().stop(TAG);

        EvSDKUserDetailInfoSetter.EvSDKUserDetailInfoSetterParam p1 = new EvSDKUserDetailInfoSetter.EvSDKUserDetailInfoSetterParam();
        p1.userDetailInfo.userInfo.userNickName = userDetail.nickname;
        p1.userDetailInfo.userInfo.userId = userId;
        p1.userDetailInfo.userBirthday = birthday;
        p1.userDetailInfo.userInfo.userGender = gender;

        OperationObserver o1 = EvSDKUserDetailInfoSetter.getInstance().createObserver();
        o1.setOwner(TAG);
        o1.onFinishListener = new OperationListener() {

            @Override
            public void onEvent(OperationEvent arg0) {
                onUserInfoLoaded();

                if (arg0.result.resultType == OperationResult.ResultType.Success) {
                    // On success the local copy takes only the field this call edited: the gender,
                    // or the current birthdayText. Either way the birthday cell is
                    // redrawn from birthdayText.
                    if (gender != null) {
                        userDetail.gender = EvSDKUserUtil.getGenderToString(gender);
                    }
                    if (birthday != null) {
                        userDetail.birthday = birthdayText;
                    }

                    EvToast.show(context, "修改成功");
                    modified = true;
                } else {
                    // On failure the local data is left alone, even though the gender cell was
                    // already changed before the submit.
                    EvToast.show(context, "修改失败");
                }

                // Runs on both outcomes; it redraws the cell only when birthdayText is non-null.
                refreshBirthdayCell();
            }
        };
        EvSDKUserDetailInfoSetter.getInstance().start(p1, o1);
    }

    /*
     * 更新生日显示
     */
    private void refreshBirthdayCell() {
        // Section 0 row 3 is the birthday cell; a null birthdayText leaves the shown value
        // untouched.
        ProfileCellView cell = (ProfileCellView) tableView.getCellAt(SECTION0_ITEM0, SECTION0_ITEM4);
        if (birthdayText != null) {
            cell.setMiddleText(false, birthdayText);
        }
    }

    /*
     * 更新性别显示
     */
    private void refreshGenderCell(String gender) {
        // The raw gender code is passed through TextFormatter, the same way bindCell formats it.
        ProfileCellView cell = (ProfileCellView) tableView.getCellAt(SECTION0_ITEM0, SECTION0_ITEM3);
        cell.setMiddleText(false, TextFormatter.format(gender));
    }

    private void refreshAvatarCell() {
        // The cell is null before the table is populated, which is why onCreate's early call does
        // nothing.
        ProfileCellView cell = (ProfileCellView) tableView.getCellAt(SECTION0_ITEM0, SECTION0_ITEM1);
        if (cell == null) {
            return;
        }
        cell.setMiddleIconResId(R.drawable.portrait_default);
        cell.setMiddleIconUri(avatarUri);
    }

    private void resolveAvatarUri(String avatarUriStr) {
        // Empty input falls back to the profile's avatar URL; if that is null too, avatarUri keeps
        // its earlier value.
        if (StringUtils.isEmpty(avatarUriStr)) {
            if (EvAppState.getInstance().getProfile().getAvatarUrl() != null) {
                avatarUri = Uri.parse(EvAppState.getInstance().getProfile().getAvatarUrl());
            }
        } else {
            avatarUri = Uri.parse(avatarUriStr);
        }
    }


    /*
     * 上传头像
     */
    private void uploadAvatar(final Bitmap avatar) {
        // Uploads the picked bitmap as the logged-in user's avatar, not userId's. On success it
        // fetches that user's info again and redraws the avatar cell from the returned URL.
        if (avatar == null) {
            return;
        }
        final Context context = getActivity();
        showLoading("更新头像...");

        EvSDKUserAvatarUpload.EvSDKUserAvatarUploadParam param = new EvSDKUserAvatarUpload.EvSDKUserAvatarUploadParam();
        param.userId = EvAppState.getInstance().getProfile().getUserId();
        param.userAvatar = avatar;

        OperationObserver observer = new OperationObserver();
        observer.onFinishListener = new OperationListener() {

            @Override
            public void onEvent(OperationEvent arg0) {
                if (isResumed()) {
                    hideLoading();
                }

                // The bitmap is recycled once the upload finishes, whatever the outcome.
                if (avatar != null && !avatar.isRecycled()) {
                    avatar.recycle();
                }

                if (arg0.result.resultType == OperationResult.ResultType.Success) {
                    EvToast.show(context, "更新头像成功", 0);

                    EvSDKUserInfoGetter.EvSDKUserInfoGetterParam infoGetterParam = new EvSDKUserInfoGetter.EvSDKUserInfoGetterParam();
                    infoGetterParam.userIdList.add(EvAppState.getInstance().getProfile().getUserId());

                    OperationObserver infoGetterObserver = new OperationObserver();
                    infoGetterObserver.onFinishListener = new OperationListener() {

                        @Override
                        public void onEvent(OperationEvent arg0) {
                            if (arg0.result.resultType == OperationResult.ResultType.Success) {
                                EvSDKUserInfoGetter.EvSDKUserInfoGetterResult result = (EvSDKUserInfoGetter.EvSDKUserInfoGetterResult) arg0.result;
                                Logger.verbose("url=" + result.userInfoList.get(0).userAvatarURL);
                                resolveAvatarUri(result.userInfoList.get(0).userAvatarURL);
                                refreshAvatarCell();
                            }
                        }
                    };
                    EvSDKUserInfoGetter.getInstance().start(infoGetterParam, infoGetterObserver);

                } else if (arg0.result.resultType == OperationResult.ResultType.Failed) {
                    EvToast.show(context, "更新头像失败", 0);
                }
            }
        };

        EvSDKUserAvatarUpload.getInstance().start(param, observer);
    }

    /**
     * Reports modified to the caller, if one was given, and then closes the page.
     */
    private void finishWithResult() {
        if (resultListener != null) {
            // 如果操作的不是自己，则返回给上一层的结果为false
            if (!EvAppState.getInstance().getProfile().isLoggedIn() || !StringUtils.isEqual(this.userId, EvAppState.getInstance().getProfile().getUserId(), false)) {
                modified = false;
            }
            resultListener.onEvent(modified);
        }
        close();
    }

    /**
     * ColorStateList uses the first state set that matches the view, so order matters. Pressed and
     * enabled gives pressedColor, and enabled alone gives normalColor. The final empty set matches
     * anything and falls back to normalColor.
     */
    private ColorStateList buildColorStateList(int normalColor, int pressedColor, int selectedColor, int unableColor) {
        int[] colors = new int[]{pressedColor, selectedColor, normalColor, selectedColor, unableColor, normalColor};
        int[][] states = new int[][]{new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, new int[]{android.R.attr.state_enabled,
                android.R.attr.state_focused}, new int[]{android.R.attr.state_enabled}, new int[]{android.R.attr.state_focused},
                new int[]{android.R.attr.state_window_focused}, new int[]{}};
        ColorStateList colorList = new ColorStateList(states, colors);
        return colorList;
    }

    @Override
    protected boolean onBackPressed() {
        finishWithResult();
        // Returning true consumes the back press, so finishWithResult alone decides how the page
        // closes.
        return true;
    }

    /**
     * Does nothing on an inactive page; otherwise the table ignores touches until onUserInfoLoaded
     * restores interaction.
     */
    protected void showSubmitting(String text) {
        if (!isActive()) {
            return;
        }

        tableView.setEmptyView(null);
        tableView.setAllowUserInteraction(false);
        showLoading(text);
    }

    @Override
    protected String getPageTitle() {
        return "个人资料";
    }

    /**
     * Entry arguments. Only enterType 2 makes another user's profile read-only, and listener
     * receives the modified Boolean when the page exits.
     */
    public static class PageArguments extends BasePageParams {
        public String userId = null;
        public int enterType = 1;
        public IOnEventListener listener = null;

        public PageArguments(int source) {
            super(source);
        }
    }
}
