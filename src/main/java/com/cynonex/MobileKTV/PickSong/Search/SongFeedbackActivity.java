/*
 * A form screen where the user reports a song or singer along with a chosen reason and submits it
 * to the server. onCreate sets the layout before initViews, because the view lookups need it.
 * initViews links the free-text field to the radio group: touching the field checks the "other"
 * option, and checking "other" shows the keyboard while any other choice hides it. The title bar's
 * submit button checks the input, shows a non-cancelable loading dialog and sends a D368 packet.
 * On the D369 reply it dismisses the dialog, then either shows an error toast or shows a thank-you
 * toast and closes.
 */
package com.cynonex.MobileKTV.PickSong.Search;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.cynonex.Common.utils.ErrorMessageUtils;
import com.cynonex.Common.utils.KeyboardUtils;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUIKit.util.ToastUtil;
import com.cynonex.EvUIKit.view.widget.LoadingDialog;
import com.cynonex.MobileKTV.activity.BaseActivity;
import com.cynonex.duochang.phone.R;

public class SongFeedbackActivity extends BaseActivity {
    private RadioGroup reasonGroup;
    private EditText songNameEdit;
    private EditText singerNameEdit;
    private EditText otherReasonEdit;

    private void initViews() {
        initTitleBar();
        reasonGroup = (RadioGroup) findViewById(R.id.radio_group);
        songNameEdit = (EditText) findViewById(R.id.song_name);
        singerNameEdit = (EditText) findViewById(R.id.singer_name_tv);
        otherReasonEdit = (EditText) findViewById(R.id.other_problem);
        otherReasonEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Action 0 is MotionEvent.ACTION_DOWN, so "other" is checked as soon as the finger
                // lands on the field.
                if (motionEvent.getAction() == 0) {
                    reasonGroup.check(R.id.other);
                }
                // Returning false leaves the touch to the EditText, so it still takes focus and
                // places the cursor.
                return false;
            }
        });
        reasonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == R.id.other) {
                    KeyboardUtils.showSoftInput((Context) SongFeedbackActivity.this, (View) otherReasonEdit);
                } else {
                    KeyboardUtils.hideSoftInput(SongFeedbackActivity.this, otherReasonEdit);
                }
            }
        });
    }

    private void initTitleBar() {
        titleBar.getCenterButton().setText("歌曲反馈");
        titleBar.getRightButton().setText("提交");
        titleBar.getRightButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String songName = songNameEdit.getText().toString().trim();
                final String singerName = singerNameEdit.getText().toString().trim();
                // At least one of song name or singer name is required. Because both are trimmed
                // first, whitespace-only input counts as empty.
                if (TextUtils.isEmpty(songName) && TextUtils.isEmpty(singerName)) {
                    ToastUtil.show(SongFeedbackActivity.this, (CharSequence) "请输入您要反馈的歌曲或歌手");
                    return;
                }
                String checkedText = ((RadioButton) reasonGroup.findViewById(reasonGroup.getCheckedRadioButtonId())).getText().toString();
                // Typed text is sent only when "other" is checked and the field is non-blank. For
                // example, "other" checked with an empty field sends the "other" button's label
                // instead.
                String reason = reasonGroup.getCheckedRadioButtonId() == R.id.other && !TextUtils.isEmpty(otherReasonEdit.getText().toString().trim()) ? otherReasonEdit.getText().toString().trim() : checkedText;
                final LoadingDialog loadingDialog = new LoadingDialog(SongFeedbackActivity.this);
                // The dialog cannot be cancelled, which blocks the user from submitting again
                // until the reply arrives; it is dismissed on both success and failure.
                loadingDialog.setCancelable(false);
                loadingDialog.setMessage("正在提交");
                loadingDialog.show();
                EvNetPacket evNetPacket = new EvNetPacket();
                evNetPacket.msgId = "D368";
                evNetPacket.retMsgId = "D369";
                evNetPacket.sendBodyAttrs.put("songname", songName);
                evNetPacket.sendBodyAttrs.put("singername", singerName);
                evNetPacket.sendBodyAttrs.put("reason", reason);
                evNetPacket.listener = new IOnNetRecvListener() {
                    @Override
                    public void onRecv(EvNetPacket evNetPacket) {
                        loadingDialog.dismiss();
                        if (evNetPacket.errorCode != 0) {
                            // The error toast combines the "submit failed" prefix with the
                            // packet's inner error code.
                            ToastUtil.show(SongFeedbackActivity.this, (CharSequence) ErrorMessageUtils.buildErrorMessage("提交失败", evNetPacket.mInnerErrorCode));
                            return;
                        }
                        ToastUtil.show(SongFeedbackActivity.this, (CharSequence) "提交成功\n感谢您的支持");
                        // The screen closes only on success, so after a failure the form keeps its
                        // input for another try.
                        SongFeedbackActivity.this.finish();
                    }
                };
                EvNetProxy.getInstance().send(evNetPacket);
            }
        });
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentLayout(R.layout.activity_song_feedback);
        initViews();
    }
}
