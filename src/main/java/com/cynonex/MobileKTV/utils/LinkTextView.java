/*
 * Shows text whose web addresses the platform's auto-link mask finds, and lays an icon span over
 * each one. The constructors enable Linkify.WEB_URLS and record an icon resource id, either passed
 * in or read from layout attributes. setText(String) lets the base view create URL spans first;
 * insertLinkIcons then copies the text, puts a DrawableLinkSpan over each URL range and installs
 * SpanMovement. getDrawable falls back to a fixed drawable when the id is unusable.
 */
package com.cynonex.MobileKTV.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cynonex.EvUtils.Logger;
import com.cynonex.MobileKTV.span.ClickableDrawableSpan;
import com.cynonex.MobileKTV.span.DrawableLinkSpan;
import com.cynonex.MobileKTV.span.SpanMovement;
import com.cynonex.duochang.phone.R;

/**
 * 可带图标的连接LinkTextView
 */
public class LinkTextView extends TextView {
    private Context context = null;

    private Drawable linkDrawable = null;

    /**
     * Zero or below makes getDrawable skip the lookup and use its fallback icon.
     */
    private int linkIconResId = -1;

    public LinkTextView(Context context, int linkIconResId) {
        super(context);
        this.context = context;
        setAutoLinkMask(Linkify.WEB_URLS);
        this.linkIconResId = linkIconResId;
    }

    public LinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setAutoLinkMask(Linkify.WEB_URLS);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, com.cynonex.MobileKTV.res.Styleable.LinkTextVew);
        linkIconResId = typedArray.getResourceId(0, R.drawable.btn_link_textview);
        typedArray.recycle();
    }

    public LinkTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setAutoLinkMask(Linkify.WEB_URLS);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, com.cynonex.MobileKTV.res.Styleable.LinkTextVew);
        linkIconResId = typedArray.getResourceId(0, R.drawable.btn_link_textview);
        typedArray.recycle();
    }

    private void insertLinkIcons() {
        // Relies on setText having just run with the auto-link mask, so the current text already
        // carries URLSpans; with no URLs the text is left unchanged.
        URLSpan[] urls = getUrls();
        if (urls.length != 0) {
            Spannable spannable = (Spannable) this.getText();
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(super.getText());
            for (URLSpan span : urls) {
                Drawable d = getDrawable();
                int width = d.getIntrinsicWidth();
                int height = d.getIntrinsicHeight();
                // Integer division, so a 48x32 icon gives 1 and a 32x48 icon gives 0.
                int ratio = width / height;
                ClickableDrawableSpan clickableSpan = new DrawableLinkSpan(d, (float)1.3, ratio);
                clickableSpan.setOnSpanClickListener(new ClickableDrawableSpan.OnSpanClickListener() {
                    @Override
                    public void onClick() {
                    }
                });
                // The start and end come from the current text, and the builder copies that same
                // text, so the offsets line up with each URL's characters.
                spannableStringBuilder.setSpan(clickableSpan, spannable.getSpanStart(span),
                                           spannable.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            super.setText(spannableStringBuilder, BufferType.SPANNABLE);
            super.setSoundEffectsEnabled(true);
            super.setMovementMethod(SpanMovement.getInstance());
        }
    }

    private Drawable getDrawable() {
        linkDrawable = null;
        try {
            // A bad id throws from getResources().getDrawable; the catch logs it and leaves
            // linkDrawable null, so the fallback below applies.
            if (linkIconResId > 0) {
                linkDrawable = getResources().getDrawable(linkIconResId);
            }
        } catch (Exception e) {
            Logger.d("LinkButtonImgId error!");
        }

        if (linkDrawable == null) {
            linkDrawable = getResources().getDrawable(R.drawable.img_btn_play_record);
        }

        return linkDrawable;
    }

    /**
     * Only this String overload adds icons; the other inherited setText overloads do not.
     */
    public void setText(String text) {
        super.setText(text);
        insertLinkIcons();
    }
}
