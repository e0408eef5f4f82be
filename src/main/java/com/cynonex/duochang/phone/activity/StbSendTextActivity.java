/*
 * Lets the user write a short text and send it to the bound room as a blessing interaction. The
 * text can be typed, picked from a template list or built with emoji codes. setupViews wires the
 * edit text, a character counter and a bottom ViewFlipper whose two children are the template list
 * and the emoji view. onClick toggles those panels and the soft keyboard, using lastClickedBtn to
 * know which panel is showing. sendText checks the length, requires a room binding and starts
 * InteractionOperation, whose result comes back to interactionListener; when the profile is logged
 * in it also sends a network packet whose reply reaches netRecvListener. lastSentText links
 * sendText to the success handler, and sendRequestId links the packet send to its reply and to the
 * cancel in onPause.
 */
package com.cynonex.duochang.phone.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.cynonex.Common.Operation.InteractionOperation.InteractionOperation;
import com.cynonex.Common.Operation.InteractionOperation.InteractionOperation.InteractionOperationParam;
import com.cynonex.Common.Operation.InteractionOperation.InteractionOperation.InteractionOperationParam.InteractionType;
import com.cynonex.Common.Operation.InteractionOperation.InteractionOperation.InteractionOperationResult;
import com.cynonex.Common.statistics.ClickEventLogger;
import com.cynonex.Common.record.BlessingHistory;
import com.cynonex.Common.stat.StatEvent;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.CommonUI.view.CommonDialog;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.EvNetworkConst;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.EvSDKRequest.OperationListener;
import com.cynonex.EvUtils.EvSDKRequest.OperationObserver;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.Stb.Interaction.InteractionEvents;
import com.cynonex.duochang.phone.Stb.Interaction.InteractionEvents.TextTemplateAdapter;
import com.cynonex.duochang.phone.utils.EmojiSpanManager;
import com.cynonex.duochang.phone.utils.EmojiSpanManager.EmojiItem;
import com.cynonex.duochang.phone.utils.RoomBindUtil;
import com.cynonex.duochang.phone.utils.ThemeUtils;
import com.cynonex.duochang.phone.view.EmojiView;
import com.cynonex.duochang.phone.view.EmojiView.EmojiItemListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StbSendTextActivity extends BaseActivity implements OnClickListener {

    private static final String TAG = StbSendTextActivity.class.getSimpleName();
    private static final boolean DEBUG_ENABLED = false;

    /**
     * Upper bound on text length, counted in UTF-16 chars of the edit text, so an inserted emoji
     * code counts by its full code length. Above it the counter turns red and sendText refuses to
     * send, but typing past it is not blocked.
     */
    private static final int MAX_TEXT_LENGTH = 16;

    /**
     * Child indexes for bottomPanel: MODE_NORMAL shows the template list and MODE_ALTERNATE the
     * emoji view, so they must match the child order in the layout.
     */
    private static final int MODE_NORMAL = 0;
    private static final int MODE_ALTERNATE = 1;

    private TextView textNumView;
    private EditText msgEditText;

    private ViewFlipper bottomPanel;
    private ImageView textTemplateBtn;
    private ImageView emojiBtn;
    private ListView textTemplateList;
    private EmojiView emojiView;

    /**
     * Button whose panel was opened last. A second click on the same button while the panel is
     * visible closes it and brings back the keyboard, while a click on the other button switches
     * children. It starts as textTemplateBtn because setupViews opens the template panel first.
     */
    private ImageView lastClickedBtn;

    /**
     * Id returned by EvNetProxy for the pending packet, or -1 when none is pending. It is set in
     * sendDanmakuPacket, reset in netRecvListener and passed to cancel in onPause.
     */
    private long sendRequestId = -1;

    // 最近一次发送的祝福语
    private String lastSentText;

    /**
     * Filled on first use by checkBlessingTemplate from the same string array that feeds the
     * template list; it stays null until the first send attempt with non-empty text.
     */
    private List<String> templateList = null;

    /**
     * Set in beforeTextChanged and read in afterTextChanged to decide whether emoji spans are
     * applied to the changed text.
     */
    private boolean isUserTyping;

    private boolean isMemberLoggedIn() {
        return EvAppState.getInstance().getSession().isLoggedIn();
    }

    private void closeWithAnimation() {
        finish();
        overridePendingTransition(R.anim.no_change, R.anim.slide_down);
    }

    @Override
    public void onBackPressed() {
        closeWithAnimation();
    }

    private void resetInputPanels() {
        // Guards calls made before setupViews has assigned the views.
        if (null == bottomPanel) {
            return;
        }

        // 重置图片
        textTemplateBtn.setImageResource(R.drawable.btn_text_template);
        emojiBtn.setImageResource(R.drawable.btn_emoji);
        
        // Only hides the panel; lastClickedBtn keeps its value, so onClick relies on its GONE
        // check to reopen a panel.
        bottomPanel.setVisibility(View.GONE);
    }

    //隐藏软键盘
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(msgEditText.getWindowToken(), 0);
    }

    private void setupTitleBar() {
        titleBar.getLeftButton().setIcon(getResources().getDrawable(R.drawable.title_close_icon));
        titleBar.getLeftButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWithAnimation();
            }
        });

        // The title depends on whether the session reports a logged-in member; the same check
        // decides in setupViews whether the emoji button is shown.
        if (EvAppState.getInstance().getSession().isLoggedIn()) {
            titleBar.getCenterButton().setText("发弹幕");
        }
        else {
            titleBar.getCenterButton().setText("发文字");
        }

        titleBar.getRightButton().setText("发送");
        titleBar.getRightButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText();
            }
        });
    }

    private void setupViews() {
        ((TextView) findViewById(R.id.text_max_num)).setText(String.valueOf(MAX_TEXT_LENGTH));
        textNumView = (TextView) findViewById(R.id.text_num);
        textNumView.setText("0");

        msgEditText = (EditText) findViewById(R.id.msg_edit_text);
        msgEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
        msgEditText.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the Send action and action id 0, which arrives for a hardware Enter key.
                // A hardware key delivers both down and up events, so only the up event, or the
                // null event from the soft keyboard, triggers a send, giving one send per press.
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == 0) {
                    // 软键盘的发送键不带KeyEvent
                    if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
                        sendText();
                    }
                }
                // returning true prevents android from parsing key 
                return true;
            }
        });
        // Taps on the edit text go through onClick, which checks the room binding before
        // collapsing the panels.
        msgEditText.setOnClickListener(this);

        msgEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                // start > count means the change begins past the replaced chars. Appending at
                // position 3 of "abc" gives start 3, count 0, so isUserTyping is false. A setText
                // over the same text gives start 0, count 3, so it is true, and that is how emoji
                // insertion through setText gets its spans.
                if (start > count) {
                    isUserTyping = false;
                } else {
                    isUserTyping = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isUserTyping) {
                    EmojiSpanManager.getInstance().applyEmojiSpans(s);
                }

                // Counts chars rather than code points and only recolors the counter; nothing here
                // trims the text.
                int length = s.length();
                if (length > MAX_TEXT_LENGTH) {
                    textNumView.setTextColor(Color.RED);
                } else {
                    textNumView.setTextColor(Color.BLACK);
                }
                textNumView.setText(String.valueOf(length));
            }
        });

        textTemplateBtn = (ImageView) findViewById(R.id.text_template_btn);
        textTemplateBtn.setOnClickListener(this);

        emojiBtn = (ImageView) findViewById(R.id.emoji_btn);
        if (isMemberLoggedIn()) {
            emojiBtn.setOnClickListener(this);
            emojiBtn.setVisibility(View.VISIBLE);
        }
        else {
            emojiBtn.setVisibility(View.GONE);
        }

        bottomPanel = (ViewFlipper) findViewById(R.id.bottom_panel);

        // The screen opens with the template panel showing and the template button showing the
        // keyboard icon, which matches the state onClick's first case produces.
        textTemplateBtn.setImageResource(R.drawable.btn_keyboard);
        lastClickedBtn = textTemplateBtn;
        showBottomPanel();
        
        textTemplateList = (ListView) findViewById(R.id.text_template_list);
        // The list and checkBlessingTemplate read the same string array, so a picked template that
        // is sent with nothing typed around it counts as a hit.
        textTemplateList.setAdapter(new TextTemplateAdapter(this, R.array.blessing_text_template));
        textTemplateList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The row view is cast to TextView and its text appended at the end, not at the
                // cursor. The cursor is then moved to the end and the panel swapped for the
                // keyboard.
                CharSequence text = ((TextView) view).getText();
                msgEditText.append(text);
                msgEditText.setSelection(msgEditText.getText().length());

                resetInputPanels();
                
                showKeyboard();

                textTemplateBtn.setImageResource(R.drawable.btn_text_template);

                // Position is zero-based, so the first row logs as template 1.
                logEvent("祝福语模板" + (position + 1));
            }
        });

        emojiView = (EmojiView) findViewById(R.id.emoji_view);
        emojiView.setOnItemClickListener(new EmojiItemListener() {
            @Override
            public void onEmojiSelected(EmojiItem item) {
                //得到光标的位置
                int selectIndex = msgEditText.getSelectionStart();

                // 设置字符串
                StringBuilder spanText = new StringBuilder(msgEditText.getText());
                // 尝试拼接选中的emoji后，如果超过最大长度就直接返回
                spanText.insert(selectIndex, item.getCode());
                if (spanText.length() > 36) {
                    return;
                }

                // 插入后仍在范围内，才做真实处理
                msgEditText.setText(spanText.toString());
                msgEditText.setSelection(selectIndex + item.getCode().length());

                // 统计表情点击
                logEmojiSelect(item.getName());
            }

            @Override
            public void onDelete() {
                // The delete button builds a KEYCODE_DEL event and dispatches it to the edit text
                // rather than editing the Editable directly.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_DEL);
                msgEditText.dispatchKeyEvent(keyEvent);
            }
        });

    }

    private void logTemplateOpenEvent(String key) {
        ClickEventLogger.logClick(this, key);
    }

    private void logEmojiSelect(String emojiName) {
        ClickEventLogger.logClick(this, emojiName);
    }

    /**
     * Logs whether the exact text matches one template entry; empty text logs a miss. sendText
     * calls it before its own checks, so empty and overlong attempts are counted too.
     */
    private void checkBlessingTemplate(String text)
    {
        // 文本为空，直接返回
        if (StringUtils.isEmpty(text))
        {
            ClickEventLogger.logTemplateHit(StbSendTextActivity.this, false);
            return;
        }

        // 首次检查时，加载模板列表
        if (null == templateList)
        {
            // An empty or null array leaves templateList null, so the fallback below gives an
            // empty list, and every later check is a miss without reloading.
            String[] blessingTemplate = getResources().getStringArray(R.array.blessing_text_template);
            if(null != blessingTemplate && blessingTemplate.length > 0)
            {
                templateList = Arrays.asList(blessingTemplate);
            }
            
            // 加载不到，就构建
            if(null == templateList)
            {
                templateList = new ArrayList<String>();
            }
        }

        // 检查发送文本是否包含在内
        boolean isHitTemplate = false;
        // contains uses String.equals, so a template with any added or changed character is a
        // miss.
        if(templateList.size() > 0 && templateList.contains(text))
        {
            isHitTemplate = true;
        }
        
        // 发送统计
        ClickEventLogger.logTemplateHit(StbSendTextActivity.this, isHitTemplate);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The entry animation is set before super.onCreate and mirrors the slide_down used by
        // closeWithAnimation.
        overridePendingTransition(R.anim.slide_up, R.anim.no_change);
        super.onCreate(savedInstanceState);

        setContentLayout(R.layout.activity_stb_send_text);

        // Both run after setContentLayout because they look up views from that layout; setupViews
        // also opens the bottom panel.
        setupTitleBar();
        setupViews();
    }

    @Override
    protected boolean shouldShowTitleBar() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        ClickEventLogger.onPageStart("发文字页面");
        ClickEventLogger.logClick(this, "页面浏览次数");
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Passes the pending packet id to EvNetProxy.cancel when the screen leaves the foreground;
        // the id is -1 when no reply is pending.
        EvNetProxy.getInstance().cancel(sendRequestId);
        
        ClickEventLogger.onPageEnd("发文字页面");
    }
    
    private void logEvent(String keyContent) {
        ClickEventLogger.logClick(this, keyContent);
    }

    /**
     * Order matters here. The template hit is logged first, then empty and overlong text are
     * rejected with a toast, then the panels are collapsed and the binding checked. Only after
     * that are the blessing and the optional packet sent.
     */
    private void sendText() {
        String text = msgEditText.getText().toString();

        // 统计文本是否命中模板
        checkBlessingTemplate(text);

        // 为空直接返回
        if (null == text || text.length() == 0) {
            EvToast.show(this, "不能没有内容噢");
            return;
        }

        if (text.length() > MAX_TEXT_LENGTH)
        {
            EvToast.show(this, "超出字数啦", Toast.LENGTH_LONG);
            return;
        }

        // Collapses the panels even when the binding check below then stops the send.
        resetInputPanels();
        textTemplateBtn.setImageResource(R.drawable.btn_text_template);

        // 完成实际发送祝福语请求前，确认绑定后继续下一步，否则终止
        if (!ensureBindingOrPrompt(true)) {
            return;
        }

        OperationObserver observer = new OperationObserver();
        // Success or failure arrives in interactionListener, which reads lastSentText, set just
        // below.
        observer.onFinishListener = interactionListener;
        
        InteractionOperationParam param = new InteractionOperationParam(InteractionType.Blessings);
        param.blessingString = text;
        InteractionOperation.getInstance().start(param, observer);

        lastSentText = text;

        // The extra packet is sent only when the profile reports a logged-in user; its outcome is
        // only logged.
        if (EvAppState.getInstance().getProfile().isLoggedIn()) {
            sendDanmakuPacket(lastSentText);
        }
    }

    private void showBottomPanel() {        
        bottomPanel.setVisibility(View.VISIBLE);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(msgEditText, 0);
    }

    @Override
    public void onClick(View v) {
        // Every click, including a tap on the edit text, needs a bound room; otherwise the dialog
        // is shown and nothing else changes.
        if(!ensureBindingOrPrompt(true))
        {
            return;
        }
        
        if (v == msgEditText) {
            // 输入文本时，自动将图标切换为输入文本状态
            textTemplateBtn.setImageResource(R.drawable.btn_text_template);
            emojiBtn.setImageResource(R.drawable.btn_emoji);
            resetInputPanels();
            ClickEventLogger.logClick(this, "自己输入");
        }
        
        else if (v == textTemplateBtn) {
            // There are three cases. A hidden panel opens the templates and hides the keyboard. A
            // panel already showing templates closes and brings back the keyboard. A panel showing
            // emoji switches to templates and restores the emoji icon.
            if (bottomPanel.getVisibility() == View.GONE) {
                // 第一种情况 已隐藏
                textTemplateBtn.setImageResource(R.drawable.btn_keyboard);
                
                logTemplateOpenEvent(InteractionEvents.TEXT_TEMPLATE_EVENT);

                hideKeyboard();
                bottomPanel.setDisplayedChild(MODE_NORMAL);
                showBottomPanel();
                ClickEventLogger.logClick(this, "文字模板");
            }
            else if (lastClickedBtn == textTemplateBtn) {
                // 第二种情况 已经显示 且为文字模板 => 切换回至输入模式
                textTemplateBtn.setImageResource(R.drawable.btn_text_template);
                
                resetInputPanels();
                showKeyboard();

                ClickEventLogger.logClick(this, "自己输入");
            }
            else {
                // 第三种情况 已经显示 但非文字模板 => 切换为文字模板
                
                logTemplateOpenEvent(InteractionEvents.TEXT_TEMPLATE_EVENT);

                textTemplateBtn.setImageResource(R.drawable.btn_keyboard);
                emojiBtn.setImageResource(R.drawable.btn_emoji);
                bottomPanel.setDisplayedChild(MODE_NORMAL);
                ClickEventLogger.logClick(this, "文字模板");
            }

            // Recorded in every case, so after a close lastClickedBtn still names this button; the
            // GONE check above takes precedence on the next click.
            lastClickedBtn = (ImageView) v;
        }
        
        else if (v == emojiBtn) {
            // The same three cases as the template button, with the emoji view as child
            // MODE_ALTERNATE.
            if (bottomPanel.getVisibility() == View.GONE) {
                // 第一种情况 已隐藏
                emojiBtn.setImageResource(R.drawable.btn_keyboard);
                
                hideKeyboard();
                
                logTemplateOpenEvent(InteractionEvents.EMOJI_EVENT);

                bottomPanel.setDisplayedChild(MODE_ALTERNATE);
                showBottomPanel();
                ClickEventLogger.logClick(this, "表情");
            }
            else if (lastClickedBtn == emojiBtn) {
                // 第二种情况 已经显示 且为表情 => 切换回至输入模式
                emojiBtn.setImageResource(R.drawable.bg_btn_emoji);
                
                resetInputPanels();
                showKeyboard();
                
                ClickEventLogger.logClick(this, "自己输入");
            }
            else {
                // 第三种情况 已经显示 但非表情 => 切换为表情
                
                logTemplateOpenEvent(InteractionEvents.EMOJI_EVENT);

                emojiBtn.setImageResource(R.drawable.btn_keyboard);
                textTemplateBtn.setImageResource(R.drawable.btn_text_template);
                bottomPanel.setDisplayedChild(MODE_ALTERNATE);
                ClickEventLogger.logClick(this, "表情");
            }

            lastClickedBtn = (ImageView) v;
        }
    }

    // 检查是否已绑定包厢，未绑定时可弹窗提示
    private boolean ensureBindingOrPrompt(boolean showPrompt) {

        // Returns false whenever the session has no room binding and can show a dialog with a
        // cancel button and a button that starts the QR scanner for a result. Returns true
        // otherwise.
        if (!EvAppState.getInstance().getSession().isRoomBound())
        {
            if (showPrompt)
            {
                CommonDialog commonDialog = new CommonDialog(this);
                commonDialog.setTitleText("提示");
                commonDialog.setMessageText("请先绑定包厢");

                commonDialog.addButton("取消", new OnClickListener() {
                    public void onClick(View v) {
                    }
                });
                
                commonDialog.addButton("扫描二维码", new OnClickListener() {
                    public void onClick(View v) {
                        // 跳转到二维码扫描页面
                        ThemeUtils.startScanForResult(StbSendTextActivity.this, 511, null);
                    }
                });

                commonDialog.setOnCancelListener(null);
                commonDialog.setOnDismissListener(null);
                commonDialog.showDialog();
            }

            return false;
        }

        return true;
    }

    /**
     * 清除绑定并重新登录
     *
     */
    private void clearBindingAndRelogin()
    {
        // 清除绑定信息
        EvAppState.getInstance().getSession().clearRoomBinding();

        // 跳转到绑定界面
        ThemeUtils.openBindRoom(StbSendTextActivity.this);
    }

    /**
     * Handles only Blessings results. On success it shows a toast, saves lastSentText to history,
     * reports the stat event and clears the edit text, which the TextWatcher turns into a zero
     * counter. On failure it casts the result to InteractionOperationResult and shows its message.
     * A bind-code error also clears the stored binding and opens the bind screen.
     */
    private OperationListener interactionListener = new OperationListener() {

        @Override
        public void onEvent(OperationEvent event) {

            if (((InteractionOperationParam) event.param).type == InteractionType.Blessings) {

                OperationResult result = event.result;

                if (result.resultType == ResultType.Success) {
                    // 成功
                    EvToast.show(StbSendTextActivity.this, R.string.send_blessing_success);

                    // 保存到祝福语缓存
                    BlessingHistory.save(lastSentText);

                    RoomBindUtil.reportEvent(StatEvent.Type.InteractionSendText);

                    // 清空编辑内容
                    msgEditText.setText("");
                }
                else {
                    // 失败
                    InteractionOperationResult integralOperationResult = (InteractionOperationResult) result;
                    
                    EvToast.show(StbSendTextActivity.this, integralOperationResult.errorMsg);

                    if (integralOperationResult.errorCode == EvNetworkConst.ERROR_CODE_BINDCODE_ERROR)
                    {
                        // 提示绑定码失效
                        EvToast.show(StbSendTextActivity.this, getResources().getText(R.string.em_error_bindcode), Toast.LENGTH_SHORT);
                        
                        // 清除绑定并重新登录
                        clearBindingAndRelogin();
                    }
                }
            }
        }
    };
    
    /**
     * Reply handler for sendDanmakuPacket. It clears sendRequestId so onPause has nothing pending,
     * and it only logs whether errorCode was zero.
     */
    private IOnNetRecvListener netRecvListener = new IOnNetRecvListener() {

        @Override
        public void onRecv(EvNetPacket recvPacket) {

            // 置空request编号
            sendRequestId = -1;
            
            if (recvPacket.errorCode == 0)
            {
                Logger.info(TAG, "stbSendTextActivity:发送成功");
            }
            else
            {
                Logger.info(TAG, "stbSendTextActivity:发送失败");
            }

        }
    };
    
    /**
     * Builds a request with a msgId and matching retMsgId and a body of the text, the company
     * code, dynamictype "9" and the room bind code. It then sends the request and keeps the
     * returned id. Null or empty text sends nothing.
     */
    private void sendDanmakuPacket(String dwnickName)
    {
        if(null == dwnickName || dwnickName.isEmpty())
        {
            return;
        }
        // 发送消息
        EvNetPacket recvPacket = new EvNetPacket();
        recvPacket.msgId = "D854";
        recvPacket.retMsgId = "D855";

        // content
        recvPacket.sendBodyAttrs.put("content", dwnickName);
        
        // companycode
        String companycode = EvAppState.getInstance().getSession().getCompanyCode();
        recvPacket.sendBodyAttrs.put("companycode", companycode);
        
        // dynamictype
        recvPacket.sendBodyAttrs.put("dynamictype", "9");
        
        // 发送者包房码
        String bindcode = EvAppState.getInstance().getSession().getRoomBindingCode();
        recvPacket.sendBodyAttrs.put("bindcode", bindcode);
        
        recvPacket.listener = netRecvListener;
        
        sendRequestId = EvNetProxy.getInstance().send(recvPacket);
    }
}
