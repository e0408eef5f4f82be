/*
 * Lays out a centred column with the bind hint and a full-width scan button, coloured by
 * ThemeUtils. A tap starts the scanner for a result through the hosting activity under
 * REQUEST_SCAN. The page receives no callback of its own.
 */
package com.cynonex.duochang.phone.qrcode;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.utils.ThemeUtils;

/**
 * The bind page: how to bind the phone to the room, and the button that opens the scanner. The
 * scanner's result goes to the home screen, which closes this page once the room is bound.
 */
public class QrcodeScanPage extends BasePage {

    @Override
    protected void onCreate(PageEnterParams params) {
        super.onCreate(params);
        Context context = getContext();
        int pad = (int) (16 * DisplayUtils.getDensity());

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        // The top padding is doubled, for example 32 dp against 16 dp on the other sides.
        layout.setPadding(pad, pad * 2, pad, pad);
        layout.setBackgroundColor(ThemeUtils.getPageBackgroundColor());

        TextView hint = new TextView(context);
        hint.setText(R.string.home_bind_hint);
        hint.setTextColor(ThemeUtils.getTextColor());
        hint.setTextSize(16);
        hint.setGravity(Gravity.CENTER);
        layout.addView(hint);

        Button scan = new Button(context);
        scan.setId(R.id.home_bind_scan);
        scan.setText(R.string.home_bind_scan);
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // REQUEST_SCAN is the request code the activity's result handling sees when the
                // scanner returns.
                ThemeUtils.startScanForResult(getActivity(), ThemeUtils.REQUEST_SCAN, null);
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Leaves a gap of two pads between the hint and the button.
        lp.topMargin = pad * 2;
        layout.addView(scan, lp);

        setContentView(layout);
    }

    @Override
    protected String getPageTitle() {
        return getContext().getString(R.string.home_bind_title);
    }
}
