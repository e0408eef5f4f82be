/*
 * Builds a dimmed full-screen overlay holding a white panel: a title, one tappable row per box and
 * a close button. A tap on a row hands that row's own map to the listener's onBoxSelected, and the
 * close button calls onClose. The view never removes itself, so what happens after a tap is up to
 * the listener.
 */
package com.cynonex.duochang.phone.mdns;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.duochang.phone.R;

import java.util.List;
import java.util.Map;

/**
 * The page of the boxes found on the LAN, over the home screen: a tap on a box binds it, the
 * close button leaves it.
 */
public class MDNSDeviceView extends FrameLayout {

    public interface Listener {
        void onBoxSelected(Map<String, String> box);

        void onClose();
    }

    public MDNSDeviceView(Context context, List<Map<String, String>> boxes, final Listener listener) {
        super(context);
        // 0x99 is an alpha of 153 out of 255, so the black layer lets about 40% of the screen
        // underneath show through.
        setBackgroundColor(0x99000000);
        // Being clickable makes the overlay consume taps that land outside the panel, so they do
        // not reach the screen behind it.
        setClickable(true);
        // 16 dp in pixels, for example 48 px at density 3; it is used for the panel padding, for
        // row padding and, doubled, for the side margins.
        int pad = (int) (16 * DisplayUtils.getDensity());
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(0xFFFFFFFF);
        panel.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(context);
        title.setText(R.string.room_lan_boxes);
        title.setTextSize(17);
        title.setTextColor(0xFF333333);
        panel.addView(title);
        // Rows follow the list's order, and an empty list leaves only the title and the close
        // button.
        for (final Map<String, String> box : boxes) {
            TextView row = new TextView(context);
            // String concatenation prints a missing name or ip as "null".
            row.setText(box.get("name") + "  " + box.get("ip"));
            row.setTextSize(16);
            row.setTextColor(0xFFF51450);
            row.setPadding(0, pad, 0, pad);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onBoxSelected(box);
                }
            });
            panel.addView(row);
        }
        Button close = new Button(context);
        close.setText(R.string.room_close);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClose();
            }
        });
        panel.addView(close);
        // The panel is centred vertically and is as tall as its content; its width is the
        // overlay's minus 2 × pad on each side, for example 96 px per side at density 3.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        lp.leftMargin = pad * 2;
        lp.rightMargin = pad * 2;
        addView(panel, lp);
    }
}
