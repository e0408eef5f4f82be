/*
 * Screen for typing a short text or blessing and sending it to the bound room. The user can type
 * freely, pick a line from a template list, or insert emoji codes from an EmojiView. The two
 * pickers share one bottom ViewFlipper, whose visibility and shown child are switched by the
 * template and emoji buttons. Submitting checks the length and the binding, then starts an
 * InteractionOperation of type Blessings whose result arrives in resultListener. For logged-in
 * users it also sends a network packet directly, and that pending request is cancelled in onPause.
 * Analytics events are logged for page views, panel switches, and template and emoji use.
 */
package com.cynonex.MobileKTV.activity;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.ViewFlipper;

import com.cynonex.Common.Operation.InteractionOperation.InteractionOperation;
import com.cynonex.Common.Operation.InteractionOperation.InteractionOperation.InteractionOperationParam;
import com.cynonex.Common.Operation.InteractionOperation.InteractionOperation.InteractionOperationResult;
import com.cynonex.Common.analytics.AnalyticsHelper;
import com.cynonex.Common.record.ActionEvent;
import com.cynonex.Common.record.BlessingRecorder;
import com.cynonex.Common.utils.AppRuntime;
import com.cynonex.Common.utils.StringUtil;
import com.cynonex.CommonUI.view.MessageDialog;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUIKit.widget.DialogAnimation;
import com.cynonex.EvUIKit.widget.ToastUtil;
import com.cynonex.EvUtils.EvOperation;
import com.cynonex.EvUtils.Logger;
import com.cynonex.MobileKTV.Stb.Interaction.InteractionType;
import com.cynonex.MobileKTV.utils.ActionTracker;
import com.cynonex.MobileKTV.utils.EmojiParser;
import com.cynonex.MobileKTV.utils.EmojiParser.Emoji;
import com.cynonex.MobileKTV.utils.Navigator;
import com.cynonex.MobileKTV.view.EmojiView;
import com.cynonex.duochang.phone.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 给包厢发送消息页面
 *
 */
public class StbSendTextActivity extends BaseActivity implements OnClickListener{
    /**
     * debug flag
     */
    private static final boolean DEBUG_FLAG = false;

    /**
     * the tag for log.
     */
    private static final String TAG = StbSendTextActivity.class.getSimpleName();
    
    /**
     * the maximal text length.
     */
    private static final int MAX_TEXT_LENGTH = 16;

    private static final int STATE_IDLE = 0;

    private static final int STATE_ACTIVE = 1;
    
    /**
     * the text message EditText.
     */
    private EditText msgEditText;

    /**
     * show the current text count.
     */
    private TextView countText;

    /**
     * the bottom panel holding the template list and the emoji view.
     */
    private ViewFlipper bottomPanel;

    /**
     * the Emoji button.
     */
    private ImageView emojiButton;
    
    /**
     * the view for emoji.
     */
    private EmojiView emojiView;

    /**
     * the button used to select blessing text from the template.
     */
    private ImageView templateButton;

    /**
     * Filled from the same blessing_text_template array that checkBlessingTemplate compares
     * against, so a template tapped without edits counts as template usage.
     */
    private ListView templateList;

    /**
     * the button that in active state.
     */
    private ImageView activeButton;

    /**
     * Set in beforeTextChanged and read in afterTextChanged to decide whether EmojiParser runs. It
     * is true when the change start is not greater than the replaced count. A setText that
     * replaces the whole field starts at 0 and sets it to true. Typing one character at the end of
     * "abc" has start 3 and count 0, which sets it to false.
     */
    private boolean inputFromUser;

    /**
     * the request id of the packet sent to the box.
     */
    private long sendRequestId = -1;
    
    /**
     * the templates for the blessing text.
     */
    private List<String> templateTexts = null;

    /**
     * the listener for the interaction operation.
     */
    private EvOperation.OnFinishListener resultListener = new EvOperation.OnFinishListener() {

        // The cast assumes every operation reporting here carries an InteractionOperationParam;
        // only the Blessings type is handled.
        @Override
        public void onEvent(EvOperation.FinishEvent event) {
            InteractionOperationParam param = (InteractionOperationParam) event.param;
            if (param.type == InteractionOperationParam.Type.Blessings) {
                if(event.result.resultType == EvOperation.OperationResult.ResultType.Success) {
                    ToastUtil.show(StbSendTextActivity.this, R.string.send_blessing_success);
                    // Saves the text stored in blessingText by submitText, not the current field
                    // contents. The field is cleared just below.
                    BlessingRecorder.save(blessingText);
                    
                    ActionTracker.track(ActionEvent.Kind.InteractionSendText);

                    // 清除先前的内容
                    msgEditText.setText("");
                }
                else {
                    InteractionOperationResult result = (InteractionOperationResult) event.result;
                    ToastUtil.show(StbSendTextActivity.this, result.resultMessage);

                    // A result code of 199 adds a bind error toast after the general message, then
                    // clears the binding.
                    if (result.resultCode == 199) {
                        ToastUtil.show(StbSendTextActivity.this, getResources().getText(R.string.em_error_bindcode), 0);
                        handleBindError();
                    }
                }
            }            
        }};

    /**
     * The stored bind info is cleared before navigating, so the room no longer counts as bound
     * when the next screen appears.
     */
    private void handleBindError() {
        // the bind code was rejected, reset the binding
        AppRuntime.getInstance().getRoomInfo().clearBindInfo();
        Navigator.navigate(this, 2);
        
    }

    /**
     * the blessing text which will be sent.
     */
    private String blessingText;

    /**
     * parse the text, check whether it is a predefined template.
     * 
     * @param text            the text to be checked.
     *
     */
    private void checkBlessingTemplate(String text) {
        // Exactly one template-usage event is logged per call. Empty text is logged as not from a
        // template.
        boolean isFromTemplate = false;
        if (StringUtil.isEmpty(text)) {
            AnalyticsHelper.logTemplateUsage(this, isFromTemplate);
            return;
        }

        // The template array is loaded lazily on the first non-empty check and kept. If it is
        // missing or empty, an empty list is stored so the lookup is not retried.
        if (templateTexts == null) {
            String[] results = getResources().getStringArray(R.array.blessing_text_template);
            if (results != null && results.length > 0) {
                templateTexts = Arrays.asList(results);
            }

            if (templateTexts == null) {
                templateTexts = new ArrayList<String>();
            }
        }

        // Only an exact match with a whole template line counts. A template with extra typed text
        // logs false.
        if (templateTexts.size() > 0 && templateTexts.contains(text)) {
            isFromTemplate = true;
        }

        AnalyticsHelper.logTemplateUsage(this, isFromTemplate);
    }

    /**
     * report the selected emoji.
     */
    private void showTip(String emojiTip) {
        AnalyticsHelper.logEmojiClick(this, emojiTip);
    }
    
    /**
     * verify whether the user has bind the box or not.
     * 
     * @param showDialog if the user has not bound the box, true: show a dialog; false: don't show any dialog.
     * @return    true: bound; false: not bound.
     */
    private boolean ensureBound(boolean showDialog) {
        // Returns true only when the room is bound. The dialog never changes the result: even if
        // the user goes on to scan, this call has already returned false.
        boolean bound = false;

        if (!AppRuntime.getInstance().getRoomInfo().isBound()) {
            if (showDialog) {

                // 调出提示框
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle("提示");
                dialog.setMessage("请先绑定包厢");

                // The cancel button has an empty listener.
                dialog.addButton("取消", new OnClickListener() {

                    public void onClick(View v) {
                    }
                });

                dialog.addButton("扫描二维码", new OnClickListener() {

                    public void onClick(View v) {
                        Navigator.navigate(StbSendTextActivity.this, 511, null);
                    }
                });

                dialog.setShowAnimation((DialogAnimation)null);
                dialog.setHideAnimation((DialogAnimation)null);
                dialog.display();
            }
        }
        else {
            bound = true;
        }
        return bound;
    }
    
    private void reportEvent(String label) {
        AnalyticsHelper.logTemplateClick(this, label);
    }

    private void reportAction(String action) {
        AnalyticsHelper.logPanelOpen(this, action);
    }
    
    /**
     * send the blessing text to the box.
     * @param blessingText    the blessing text to be sent.
     */
    private void sendToStb(String blessingText) {
        // Null or empty text sends nothing and leaves sendRequestId unchanged.
        if (blessingText == null || blessingText.isEmpty()) {
            return;
        }

        EvNetPacket packet = new EvNetPacket();
        packet.msgId = "D854";
        packet.retMsgId = "D855";
        // The body carries the text together with the room's company code and bind code from
        // AppRuntime, plus a fixed dynamictype of "9".
        packet.sendBodyAttrs.put("content", blessingText);

        String companyCode = AppRuntime.getInstance().getRoomInfo().getCompanyCode();
        packet.sendBodyAttrs.put("companycode", companyCode);
        packet.sendBodyAttrs.put("dynamictype", "9");
        String bindcode = AppRuntime.getInstance().getRoomInfo().getBindCode();
        packet.sendBodyAttrs.put("bindcode", bindcode);
        packet.listener = netRecvListener;
        // The returned id is kept so that onPause can cancel a request that has not been answered.
        sendRequestId = EvNetProxy.getInstance().send(packet);
    }

    private IOnNetRecvListener netRecvListener = new IOnNetRecvListener() {

        @Override
        public void onRecv(EvNetPacket packet) {
            // The id is cleared on any reply, so a later onPause cancels -1 instead of a finished
            // request. The outcome is only logged, and the user sees nothing.
            sendRequestId = -1;

            if (packet.errorCode == 0) {
                Logger.e(TAG, "stbSendTextActivity:发送成功");
            }
            else {
                Logger.e(TAG, "stbSendTextActivity:发送失败");
            }
        }
    };



    /**
     * close the page with an animation.
     */
    private void closeWithAnimation() {
        finish();
        // overridePendingTransition has to come right after finish for the slide-down exit to
        // apply.
        overridePendingTransition(R.anim.no_change, R.anim.slide_down);
    }
    
    /**
     * initialize the title bar.
     */
    private void initTitleBar() {
    	titleBar.getLeftButton().setIcon(getResources().getDrawable(R.drawable.title_close_icon));
    	titleBar.getLeftButton().setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                closeWithAnimation();
            }
        });
    	
    	
        // The title text depends on whether the room supports barrage; the send path is the same
        // either way.
        if(AppRuntime.getInstance().getRoomInfo().supportsBarrage()) {
        	titleBar.getCenterButton().setText("发弹幕");
        }
        else {
        	titleBar.getCenterButton().setText("发文字");
        }
        
        titleBar.getRightButton().setText("发送");
        titleBar.getRightButton().setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // the send button was clicked, submit the text.
                submitText();
            }
        });
    }

    /**
     * initialize the views in interface.
     */
    private void initViews() {
        // 设置最大文字限制
        ((TextView)findViewById(R.id.text_max_num)).setText(String.valueOf(MAX_TEXT_LENGTH));

        // 统计显示框
        countText = (TextView) findViewById(R.id.text_num);
        countText.setText("0");

        // 文字编辑框
        msgEditText = (EditText) findViewById(R.id.msg_edit_text);
        msgEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
        msgEditText.setOnEditorActionListener(new OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // An actionId of 0 is EditorInfo.IME_NULL, which hardware Enter reports. With a
                // key event, only ACTION_UP submits, so one key press sends once and not twice.
                // Returning true consumes every editor action, including ones that do not submit.
                if ((actionId == EditorInfo.IME_ACTION_SEND) || (actionId == 0)) {
                    // the soft keyboard's send action comes without a key event
                    if (event == null) {
                        submitText();
                    } else {
                        switch (event.getAction()) {
                        case KeyEvent.ACTION_UP:
                            submitText();
                            break;
                        default:
                            break;
                        }
                    }
                }
                return true;
            }
        });
        msgEditText.setOnClickListener(StbSendTextActivity.this);
        
        msgEditText.addTextChangedListener(new TextWatcher() {
            // 编辑文字时的监听
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                if (start > count) {
                    inputFromUser = false;
                } else {
                    inputFromUser = true;
                }
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                if (inputFromUser) {
                    // Emoji codes in the text are parsed only for changes flagged as user input.
                    EmojiParser.getInstance().parse(s);
                } 
                
                int curTextNum = s.length();
                // Text longer than 16 characters is still allowed in the field; the counter turns
                // red, and submitText then rejects it. For example, 17 characters show a red "17".
                if (curTextNum > MAX_TEXT_LENGTH) {
                    countText.setTextColor(Color.RED);
                }
                else {
                    countText.setTextColor(Color.BLACK);
                }

                countText.setText(String.valueOf(curTextNum));
            }
        });

        templateButton = (ImageView) findViewById(R.id.text_template_btn);
        templateButton.setOnClickListener(this);
        
        emojiButton = (ImageView) findViewById(R.id.emoji_btn);
        if (isEmojiEnabled()) {
            emojiButton.setOnClickListener(this);
            emojiButton.setVisibility(View.VISIBLE);
        } else {
            emojiButton.setVisibility(View.GONE);
        }

        bottomPanel = (ViewFlipper) findViewById(R.id.bottom_panel);
        // 默认先显示模板文字
        templateButton.setImageResource(R.drawable.btn_keyboard);
        activeButton = templateButton;
        showPanel();

        
        templateList = (ListView) findViewById(R.id.text_template_list);
        templateList.setAdapter(new InteractionType.TemplateAdapter(this, R.array.blessing_text_template));

        templateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The chosen template line is appended to the current text and the cursor is moved to
            // the end. The panel is then closed and the keyboard raised. The reported label uses a
            // 1-based position, so the first row logs "祝福语模板1".
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CharSequence clickItem = ((TextView) view).getText();
                msgEditText.append(clickItem);
                msgEditText.setSelection(msgEditText.getText().length());
                hideTemplatePanel();
                
                showKeyboard();
                templateButton.setImageResource(R.drawable.btn_text_template);
                // 记录事件
                reportEvent("祝福语模板" + (position + 1));
            }});


        emojiView = (EmojiView)findViewById(R.id.emoji_view);
        emojiView.setOnItemClickListener(new EmojiView.OnEmojiClickListener() {
            @Override
            public void onEmojiClick(Emoji emoji) {
                // Example: in "abcd" with the cursor at 2 and a 4-character code, the text becomes
                // "ab" + code + "cd" and the cursor moves to 2 + 4 = 6.
                int startIndex = msgEditText.getSelectionStart(); // 获取当前光标位置
                StringBuilder builder = new StringBuilder(msgEditText
                        .getText());
                builder.insert(startIndex, emoji.getCode());
                // Inserts that would make the text longer than 36 characters are dropped with no
                // feedback. This cap is separate from the 16-character send limit.
                if (builder.length() > 36) {
                    return;
                }
                // Replacing the whole text starts the change at 0, so the watcher treats it as
                // user input and runs EmojiParser on it.
                msgEditText.setText(builder.toString());
                
                int sel = emoji.getCode().length();
                msgEditText.setSelection(startIndex + sel);
                // 记录所选表情
                showTip(emoji.getName());
            }

            @Override
            public void onDeleteClick() {
                // A KEYCODE_DEL key event is sent to the field, so the delete button acts like
                // backspace at the cursor.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_DEL);
                StbSendTextActivity.this.msgEditText.dispatchKeyEvent(event);
            }
        });
    }
    
    /**
     * the text in the text message EidtText will be submitted.
     */
    private void submitText() {
        // Template usage is logged for every submit attempt, including empty or over-long text
        // that is then rejected.
        String text = msgEditText.getText().toString();

        // 检验提交的文字是否是模板信息
        checkBlessingTemplate(text);

         // just submit non-empty text message.
         if (text != null && text.length() != 0) {
             if(text.length() > MAX_TEXT_LENGTH){
                 ToastUtil.show(StbSendTextActivity.this, "超出字数啦", 1);
             } else {
                 hideTemplatePanel();
                 templateButton.setImageResource(R.drawable.btn_text_template);

                 // 检测是否绑定
                 if (ensureBound(true)) {
                     // send the text
                     InteractionOperationParam param = new InteractionOperationParam(
                             InteractionOperationParam.Type.Blessings);
                     EvOperation.Observer listener = new EvOperation.Observer();
                     listener.onFinishListener = resultListener;
                     param.content = text;
                     InteractionOperation.getInstance().start(param, listener);
                     // blessingText is assigned only after the operation has started.
                     // resultListener saves whatever it holds when the result arrives.
                     blessingText = text;
                     // 已登录时同时把消息发送到包厢
                     if(AppRuntime.getInstance().getUserInfo().isLoggedIn()) {
                         sendToStb(blessingText);
                     }
                 }
            }
        }
        else {
            ToastUtil.show(StbSendTextActivity.this, "不能没有内容噢");
        }
    }

    /**
     * The whole bottom panel is hidden and both button icons are reset, whichever child was
     * showing. The null check covers calls made before initViews has found the panel.
     */
    private void hideTemplatePanel() {
        // close the menu.
        if (bottomPanel != null) {
            templateButton.setImageResource(R.drawable.btn_text_template);
            emojiButton.setImageResource(R.drawable.btn_emoji);
            bottomPanel.setVisibility(View.GONE);
        }
    }
    
    private void showPanel(){
        bottomPanel.setVisibility(View.VISIBLE);        
    }
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(msgEditText, 0);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(msgEditText.getWindowToken(), 0);
    }

    private boolean isEmojiEnabled() {
        return AppRuntime.getInstance().getRoomInfo().isEmojiEnabled();
    }

    @Override
    protected boolean useDefaultBehavior() {
        return false;
    }
    
    @Override
    public void onBackPressed() {
        closeWithAnimation();
    }
    
    @Override
    public void onClick(View v) {

        // Every click, including a tap on the text field, first needs a bound room. When the room
        // is not bound, the dialog is shown and the click does nothing else.
        if (!ensureBound(true)) {
            return;
        }

        // Tapping the field closes the panel so the keyboard can take its place. activeButton is
        // left unchanged.
        if(v == msgEditText) {
            templateButton.setImageResource(R.drawable.btn_text_template);
            emojiButton.setImageResource(R.drawable.btn_emoji);
            hideTemplatePanel();
            AnalyticsHelper.logSendTextEvent(this, "自己输入");
        }else if (v == templateButton) {
            // close the template panel.
            if (bottomPanel.getVisibility() == View.GONE) {
                // active the menu.
                templateButton.setImageResource(R.drawable.btn_keyboard);
                reportAction(InteractionType.ACTION_TEMPLATE);
                hideKeyboard();
                // Child 0 of the flipper is the template list, and child 1 is the emoji view.
                bottomPanel.setDisplayedChild(0);
                showPanel();
                AnalyticsHelper.logSendTextEvent(this, "文字模板");
            }
            else {
                // an other menu/panel is active
                if(activeButton == templateButton) {
                    templateButton.setImageResource(R.drawable.btn_text_template);
                    hideTemplatePanel();
                    showKeyboard();

                    AnalyticsHelper.logSendTextEvent(this, "自己输入");
                }
                else{
                    reportAction(InteractionType.ACTION_TEMPLATE);
                    templateButton.setImageResource(R.drawable.btn_keyboard);
                    emojiButton.setImageResource(R.drawable.btn_emoji);
                    bottomPanel.setDisplayedChild(0);
                    AnalyticsHelper.logSendTextEvent(this, "文字模板");
                }                
            }
            activeButton = (ImageView) v;
        }else if(v == emojiButton) {     
            // close the emoji panel.      
            if (bottomPanel.getVisibility() == View.GONE) {
                // active the menu.
                emojiButton.setImageResource(R.drawable.btn_keyboard);
                hideKeyboard();
                reportAction(InteractionType.ACTION_EMOJI);
                bottomPanel.setDisplayedChild(1);
                showPanel();
                AnalyticsHelper.logSendTextEvent(this, "表情");
            }
            else {
                // an other menu/panel is active
                if(activeButton == emojiButton) {
                    emojiButton.setImageResource(R.drawable.bg_btn_emoji);
                    hideTemplatePanel();
                    showKeyboard();
                    AnalyticsHelper.logSendTextEvent(this, "自己输入");
                }
                else{
                    reportAction(InteractionType.ACTION_EMOJI);
                    emojiButton.setImageResource(R.drawable.btn_keyboard);
                    templateButton.setImageResource(R.drawable.btn_text_template);
                    bottomPanel.setDisplayedChild(1);
                    AnalyticsHelper.logSendTextEvent(this, "表情");
                }                
            }
            activeButton = (ImageView) v;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The slide-up transition is set before super.onCreate. initTitleBar and initViews run
        // after the base class has set the page content, because they look up views in it.
        overridePendingTransition(R.anim.slide_up, R.anim.no_change);
        super.onCreate(savedInstanceState);
        super.setPageContent(R.layout.activity_stb_send_text);
        initTitleBar();
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // cancel the send packet request.
        EvNetProxy.getInstance().cancel(sendRequestId);

        // Closes the page timing that onResume starts under the same page name.
        AnalyticsHelper.onPageEnd("发文字页面");
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.onPageStart("发文字页面");
        AnalyticsHelper.logSendTextEvent(this, "页面浏览次数");
    }
}
