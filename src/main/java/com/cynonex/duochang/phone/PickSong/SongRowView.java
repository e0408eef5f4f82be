/*
 * Builds a custom table cell from plain views. A horizontal row holds a fixed-width left frame
 * with the index text and tag icon, then a weighted centre column with the name line, kind icons
 * and sub label. Trailing text and a 48 dp action button follow. The row is wrapped in a frame
 * with a 1-pixel divider along its bottom. Callers fill the cell through the setters on every
 * bind, and reset clears the index, tag icon, kind icons, trailing text, button tag and listener
 * that a recycled cell would otherwise carry to its next row.
 */
package com.cynonex.duochang.phone.PickSong;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.res.style.StyleManager;
import com.cynonex.EvUIKit.view.TableCellView;

/**
 * A song's row in the song lists:
 * <pre>
 * [index or tag][song name  [kind icons]              ][trailing][order]
 *               [singer | extra                       ]
 * </pre>
 * The order button carries the row as its tag; the bottom expand view holds the row's menu.
 */
public class SongRowView extends TableCellView {
    /**
     * Read once per cell; every dp size below is multiplied by it and truncated to int.
     */
    private final float density = DisplayUtils.getDensity();
    private final FrameLayout leftLayout;
    final TextView indexText;
    private final ImageView tagIcon;
    final TextView mainLabel;
    private final LinearLayout typeIcons;
    private final TextView subLabel;
    private final TextView trailingText;
    private final ImageButton actionButton;
    private final View divider;

    public SongRowView(Context context, int reuseKey) {
        super(context, reuseKey);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight((int) (60 * density));
        row.setPadding((int) (10 * density), 0, (int) (6 * density), 0);

        leftLayout = new FrameLayout(context);
        // 30 dp wide until setLeftLayoutWidth changes it.
        row.addView(leftLayout, new LinearLayout.LayoutParams((int) (30 * density), LinearLayout.LayoutParams.MATCH_PARENT));
        indexText = new TextView(context);
        indexText.setTextColor(0xFF999999);
        indexText.setTextSize(14);
        // The index text and tag icon share this frame and are both centred vertically, so they
        // overlap if both are set.
        leftLayout.addView(indexText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        tagIcon = new ImageView(context);
        leftLayout.addView(tagIcon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));

        LinearLayout center = new LinearLayout(context);
        center.setOrientation(LinearLayout.VERTICAL);
        row.addView(center, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout nameLine = new LinearLayout(context);
        nameLine.setGravity(Gravity.CENTER_VERTICAL);
        center.addView(nameLine);
        mainLabel = new TextView(context);
        mainLabel.setSingleLine(true);
        mainLabel.setEllipsize(TextUtils.TruncateAt.END);
        mainLabel.setTextColor(0xFF333333);
        mainLabel.setTextSize(StyleManager.getInstance().mainTextSize);
        // Weight 1 gives the name any spare width on its line, and the kind icons follow it.
        nameLine.addView(mainLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        typeIcons = new LinearLayout(context);
        nameLine.addView(typeIcons);
        subLabel = new TextView(context);
        subLabel.setSingleLine(true);
        subLabel.setEllipsize(TextUtils.TruncateAt.END);
        subLabel.setTextColor(0xFF999999);
        subLabel.setTextSize(StyleManager.getInstance().defaultTextSize);
        center.addView(subLabel);

        trailingText = new TextView(context);
        trailingText.setTextColor(0xFFFF6400);
        trailingText.setTextSize(12);
        row.addView(trailingText);
        actionButton = new ImageButton(context);
        // No background, so only the icon shows in the 48 dp square.
        actionButton.setBackgroundDrawable(null);
        row.addView(actionButton, new LinearLayout.LayoutParams((int) (48 * density), (int) (48 * density)));

        FrameLayout content = new FrameLayout(context);
        content.addView(row, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        divider = new View(context);
        divider.setBackgroundColor(0xFFE5E5E5);
        // The divider is 1 pixel high, not 1 dp, and is pinned to the frame's bottom over the row.
        content.addView(divider, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 1, Gravity.BOTTOM));
        setCustomContentView(content);
    }

    /** The width of the index column, in dp. */
    public void setLeftLayoutWidth(int dp) {
        // Edits the existing layout params in place, then requestLayout applies them; 40 dp at
        // density 3 gives 120 pixels.
        leftLayout.getLayoutParams().width = (int) (dp * density);
        leftLayout.requestLayout();
    }

    /** The last row has no line below it. */
    public void setLastRow(boolean last) {
        divider.setVisibility(last ? GONE : VISIBLE);
    }

    public void setIndexText(int color, String text) {
        indexText.setText(text);
        // A color of 0 means the default grey 0xFF999999.
        indexText.setTextColor(color != 0 ? color : 0xFF999999);
    }

    /** The icon in the index column (resId, or the drawable; 0 and null clear it). */
    public void setTagIcon(int resId, Drawable drawable) {
        // A non-zero resId wins; with resId 0 the drawable is set, and a null drawable clears the
        // icon.
        if (resId != 0) {
            tagIcon.setImageResource(resId);
        } else {
            tagIcon.setImageDrawable(drawable);
        }
    }

    public void setMainLabelText(CharSequence text) {
        mainLabel.setText(text);
    }

    public void setSubLabelText(CharSequence text) {
        subLabel.setText(text);
    }

    /** The singer and, after it, what else is known of the song. */
    public void setSubLabels(CharSequence singer, String extra) {
        // extra is appended straight after the singer with no separator; an empty or null extra
        // leaves the singer alone.
        subLabel.setText(TextUtils.isEmpty(extra) ? singer : TextUtils.concat(singer, extra));
    }

    public void setTrailingText(String text) {
        trailingText.setText(text);
    }

    public void clearTypeIcons() {
        typeIcons.removeAllViews();
    }

    public void addTypeIcon(int resId) {
        ImageView icon = new ImageView(getContext());
        icon.setImageResource(resId);
        // Each icon is 16 dp square with a 4 dp left margin, so three icons take 60 dp.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams((int) (16 * density), (int) (16 * density));
        p.leftMargin = (int) (4 * density);
        typeIcons.addView(icon, p);
    }

    /** The one kind icon of the row (0: none). */
    public void setTypeIcon(int resId) {
        // Replaces every kind icon with at most one.
        clearTypeIcons();
        if (resId != 0) {
            addTypeIcon(resId);
        }
    }

    /** The order button: its icon, the row (its tag) and what it does. */
    public void setActionButton(boolean visible, int resId, Object tag, OnClickListener listener) {
        // The icon, tag and listener are set even when the button is hidden.
        actionButton.setVisibility(visible ? VISIBLE : GONE);
        actionButton.setImageResource(resId);
        actionButton.setTag(tag);
        actionButton.setOnClickListener(listener);
    }

    /** Forgets the row's texts, icons and listeners before it is bound again. */
    public void clearState() {
        setIndexText(0, null);
        setTagIcon(0, null);
        clearTypeIcons();
        trailingText.setText(null);
        actionButton.setTag(null);
        actionButton.setOnClickListener(null);
    }

    @Override
    public void reset() {
        // The base reset runs first, then this cell's own views are cleared.
        super.reset();
        clearState();
    }
}
