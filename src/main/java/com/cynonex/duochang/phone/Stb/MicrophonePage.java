/*
 * Builds a page of full-width buttons, one for each SoundMode value, and sends the tapped mode to
 * the box through MicroPhoneSoundOperation. A tap first checks the room binding and opens the
 * bind-room flow when the room is not bound. Otherwise it starts the operation with an observer
 * owned by this page, and the shared soundListener turns the result into a toast. Destroying the
 * page stops the requests registered under this owner.
 */
package com.cynonex.duochang.phone.Stb;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.Common.Operation.MicroPhoneSoundOperation.MicroPhoneSoundOperation;
import com.cynonex.Common.Operation.MicroPhoneSoundOperation.MicroPhoneSoundOperation.MicroPhoneSoundOperationParam;
import com.cynonex.Common.Operation.MicroPhoneSoundOperation.MicroPhoneSoundOperation.MicroPhoneSoundOperationResult;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.EvNetworkConst;
import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.page.PageLifecycle;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.utils.ThemeUtils;

/**
 * The room's microphone sound effects: one button a mode, sent to the box (E400, control 21).
 */
public class MicrophonePage extends BasePage {

    /**
     * Indexed by SoundMode.ordinal(). The order must follow the enum's declaration, and the array
     * needs at least as many entries as the enum has values, or building the buttons throws.
     */
    private static final String[] MODE_NAMES = {"正规", "唱将", "和声", "搞怪"};

    private final EvSDKRequest.OperationListener soundListener = new EvSDKRequest.OperationListener() {
        @Override
        public void onEvent(EvSDKRequest.OperationEvent event) {
            MicroPhoneSoundOperationResult result = (MicroPhoneSoundOperationResult) event.result;
            // The bind-code error is checked before the result type. It clears the stored binding,
            // so the next tap goes to bind-room instead of resending with the bad code.
            if (result.errorCode == EvNetworkConst.ERROR_CODE_BINDCODE_ERROR) {
                EvAppState.getInstance().getSession().clearRoomBinding();
                EvToast.show(getContext(), "绑定码错误");
            } else if (result.resultType == EvSDKRequest.OperationResult.ResultType.Success) {
                EvToast.show(getContext(), "音效已切换");
            } else {
                // Falls back to a generic failure text when the box gives no message, either null
                // or empty.
                EvToast.show(getContext(), result.errorMsg == null || result.errorMsg.isEmpty() ? "音效切换失败" : result.errorMsg);
            }
        }
    };

    @Override
    protected void onCreate(PageLifecycle.PageEnterParams params) {
        super.onCreate(params);
        // Sizes are given in dp and multiplied by density. For example, at density 3 each button
        // is 48 × 3 = 144 px tall, with a 36 px gap below it.
        float density = DisplayUtils.getDensity();
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding((int) (16 * density), (int) (16 * density), (int) (16 * density), 0);
        for (final MicroPhoneSoundOperationParam.SoundMode mode : MicroPhoneSoundOperationParam.SoundMode.values()) {
            TextView button = new TextView(getContext());
            button.setText(MODE_NAMES[mode.ordinal()]);
            button.setTextSize(16);
            button.setTextColor(0xFFFFFFFF);
            button.setGravity(Gravity.CENTER);
            button.setBackgroundResource(R.drawable.picksong_entry_bg);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendMode(mode);
                }
            });
            LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) (48 * density));
            lay.bottomMargin = (int) (12 * density);
            root.addView(button, lay);
        }
        setContentView(root);
    }

    private void sendMode(MicroPhoneSoundOperationParam.SoundMode mode) {
        if (!EvAppState.getInstance().getSession().isRoomBound()) {
            EvToast.show(getContext(), "请先绑定包厢");
            ThemeUtils.openBindRoom(getActivity());
            return;
        }
        EvSDKRequest.OperationObserver observer = new EvSDKRequest.OperationObserver();
        // Registering this page as owner is what lets stop(this) in onDestroy find the request.
        observer.setOwner(this);
        observer.onFinishListener = soundListener;
        MicroPhoneSoundOperation.getInstance().start(new MicroPhoneSoundOperationParam(mode), observer);
    }

    @Override
    protected void onDestroy() {
        // Stops this page's pending sound requests before the base page is torn down.
        MicroPhoneSoundOperation.getInstance().stop(this);
        super.onDestroy();
    }

    @Override
    protected String getPageTitle() {
        return "麦克风";
    }
}
