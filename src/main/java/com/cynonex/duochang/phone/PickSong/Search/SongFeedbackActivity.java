/*
 * Screen where the user reports a problem with a song: the title-bar submit button reads the song
 * and singer fields and the chosen reason, then sends them as one network packet. A zero error
 * code in the reply closes the screen. onCreate sets the layout before initViews, because the view
 * lookups and listener wiring need the inflated layout. The free-text field and the radio group
 * are linked both ways: touching the field checks the "other" option, and checking that option
 * shows the keyboard while any other choice hides it.
 */
package com.cynonex.duochang.phone.PickSong.Search;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.cynonex.Common.utils.KeyboardUtils;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUIKit.view.widget.LoadingDialog;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.activity.BaseActivity;

public class SongFeedbackActivity extends BaseActivity
{
    private RadioGroup radioGroup;

    private EditText otherProblemEdit;

    private EditText songNameEdit;

    private EditText singerNameEdit;

    /**
     * Sets the title texts and the submit handler. The handler reads the edit fields only when
     * clicked, so this can run before initViews assigns them.
     */
    private void initTitleBar()
    {
        titleBar.getCenterButton().setText("歌曲反馈");
        titleBar.getRightButton().setText("提交");
        titleBar.getRightButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String songName = songNameEdit.getText().toString().trim();
                String singerName = singerNameEdit.getText().toString().trim();
                // At least one of the two names is required, and either alone is enough; for
                // example, a singer name with a blank song name still goes through.
                if (TextUtils.isEmpty(songName) && TextUtils.isEmpty(singerName))
                {
                    EvToast.show(SongFeedbackActivity.this, "请输入您要反馈的歌曲或歌手");
                    return;
                }
                int id = SongFeedbackActivity.this.radioGroup.getCheckedRadioButtonId();
                RadioButton temp = (RadioButton)SongFeedbackActivity.this.radioGroup.findViewById(id);
                String reason = temp.getText().toString();
                // The reason defaults to the checked button's label. Only when "other" is checked
                // and its field holds non-blank text does the typed text replace it, so a blank
                // "other" field sends the button's own label.
                if (SongFeedbackActivity.this.radioGroup.getCheckedRadioButtonId() == R.id.other && !TextUtils.isEmpty(SongFeedbackActivity.this.otherProblemEdit.getText().toString().trim()))
                {
                    reason = SongFeedbackActivity.this.otherProblemEdit.getText().toString().trim();
                }

                final LoadingDialog dialog = new LoadingDialog(SongFeedbackActivity.this);
                // The dialog can't be cancelled, so it stays up until the reply listener dismisses
                // it.
                dialog.setCancelEnabled(false);
                dialog.setTipText("正在提交");
                dialog.showLoading();
                
                EvNetPacket pak = new EvNetPacket();
                pak.msgId = "D368";
                pak.retMsgId = "D369";
                pak.sendBodyAttrs.put("songname", songName);
                pak.sendBodyAttrs.put("singername", singerName);
                pak.sendBodyAttrs.put("reason", reason);
                // Every reply dismisses the dialog first. On failure the screen stays open and
                // shows the message with the inner error code appended, so the user can submit
                // again.
                pak.listener = new IOnNetRecvListener()
                {
                    @Override
                    public void onRecv(EvNetPacket pak)
                    {
                        dialog.dismissLoading();
                        if (pak.errorCode == 0)
                        {
                            EvToast.show(SongFeedbackActivity.this, "提交成功\n感谢您的支持");
                            finish();
                        }
                        else
                        {
                            EvToast.show(SongFeedbackActivity.this, StringUtils.appendErrorCode("提交失败", pak.mInnerErrorCode));
                        }
                    }
                };
                EvNetProxy.getInstance().send(pak);
            }
        });
    }

    private void initViews()
    {
        initTitleBar();
        radioGroup = (RadioGroup)findViewById(R.id.radio_group);
        songNameEdit = (EditText)findViewById(R.id.song_name);
        singerNameEdit = (EditText)findViewById(R.id.singer_name_tv);
        otherProblemEdit = (EditText)findViewById(R.id.other_problem);
        // Returning false leaves the touch unconsumed, so the field still takes focus and places
        // its cursor as usual.
        otherProblemEdit.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // Checking the option here fires the group's checked-change listener below,
                    // which then shows the keyboard.
                    SongFeedbackActivity.this.radioGroup.check(R.id.other);
                }

                return false;
            }
        });
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                if (checkedId == R.id.other)
                {
                    KeyboardUtils.showKeyboard(SongFeedbackActivity.this);
                }
                else
                {
                    KeyboardUtils.hideKeyboard(SongFeedbackActivity.this);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_song_feedback);
        initViews();
    }

}
