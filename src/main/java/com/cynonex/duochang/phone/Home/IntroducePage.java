package com.cynonex.duochang.phone.Home;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IOnEventListener;
import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.utils.ThemeUtils;

/**
 * The guide shown at a first start: what the app does, and a button that ends the guide (the
 * finish listener then goes on with the start).
 */
public class IntroducePage extends BasePage {

    public static class IntroduceParams extends BasePageParams {
        /** Told when the user ends the guide. */
        public IOnEventListener onFinishListener = null;

        public IntroduceParams(int tabIndex) {
            super(tabIndex);
        }
    }

    private IOnEventListener onFinishListener = null;

    @Override
    protected void onCreate(PageEnterParams params) {
        super.onCreate(params);
        if (params instanceof IntroduceParams) {
            onFinishListener = ((IntroduceParams) params).onFinishListener;
        }
        setTitleBarVisible(false);
        setBottomBarVisible(false);

        Context context = getContext();
        int pad = (int) (24 * DisplayUtils.getDensity());
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(pad, pad, pad, pad);
        layout.setBackgroundColor(ThemeUtils.getPageBackgroundColor());

        TextView text = new TextView(context);
        text.setText(R.string.home_introduce_text);
        text.setTextColor(ThemeUtils.getTextColor());
        text.setTextSize(18);
        text.setGravity(Gravity.CENTER);
        layout.addView(text);

        Button start = new Button(context);
        start.setText(R.string.home_introduce_start);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
                if (onFinishListener != null) {
                    onFinishListener.onEvent(null);
                }
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = pad;
        layout.addView(start, lp);
        setContentView(layout);
    }
}
