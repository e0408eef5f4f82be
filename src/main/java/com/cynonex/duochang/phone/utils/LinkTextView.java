package com.cynonex.duochang.phone.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.span.ClickableImageSpan;
import com.cynonex.duochang.phone.span.ScaledImageSpan;
import com.cynonex.duochang.phone.span.SpanMovementHelper;

public class LinkTextView extends TextView{

    private Context context = null;
    private Drawable drawable = null;
    private int drawableResId = -1;
    /**
     * Replaces each auto-linked URL in the text with a clickable image span over the same
     * character range.
     */
    private void addImageSpans() {
        URLSpan[] spans = getUrls();

        // Return before the Spannable cast. Text with no URL spans may not be spannable.
        if (spans.length == 0) {
            return;
        }

        Spannable seal = (Spannable) getText();
        // Spans are read from the current text but placed on a copy, which then replaces the text.
        Spannable target = new SpannableStringBuilder(getText());
        for (URLSpan span : spans) {
            Drawable sealDrawable = getDrawable();
            // Integer division of the drawable's width by its height. For example, 120x40 gives 3,
            // and any drawable narrower than it is tall gives 0.
            int textSize = sealDrawable.getIntrinsicWidth() / sealDrawable.getIntrinsicHeight();
            ClickableImageSpan sealImageSpan = new ScaledImageSpan(sealDrawable, 1.3f, textSize);
            sealImageSpan.setSpanClickListener(new ClickableImageSpan.SpanClickListener() {

                @Override
                public void onSpanClick() {

                }
            });
            // A new drawable and span are created for each URL, so the spans share no drawable
            // state.
            target.setSpan(sealImageSpan, seal.getSpanStart(span), seal.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        super.setText(target, BufferType.SPANNABLE);
        super.setSoundEffectsEnabled(true);
        SpanMovementHelper helper = SpanMovementHelper.getInstance();
        // The movement method is needed for the image spans to receive clicks.
        super.setMovementMethod(helper);
    }

    /**
     * Uses the configured resource when its id is positive and it loads. Otherwise it falls back
     * to the default play-record image.
     */
    private Drawable getDrawable() {
        drawable = null;
        if( drawableResId > 0){
            try {
                drawable = getResources().getDrawable(drawableResId);
            }catch (Exception e){
                Logger.s("LinkButtonImgId error!");
            }
        }
        if(drawable==null) {
            drawable = getResources().getDrawable(R.drawable.img_btn_play_record);
        }
        return drawable;
    }

    /**
     * This overload is reached only by calls that pass a String. super.setText runs first so
     * auto-linking has created the URL spans that addImageSpans reads.
     */
    public void setText(String text) {
        super.setText(text);
        addImageSpans();
    }

    public LinkTextView(Context context, int resId) {
        super(context);
        this.context = context;
        // Web URLs must become URLSpans, because addImageSpans looks only for those.
        setAutoLinkMask(Linkify.WEB_URLS);
        this.drawableResId = resId;
    }

    /**
     * The constructor of creating the object which is called when inflating from XML.
     *
     * @param context
     *            The context which in will display the view.
     * @param attrs
     *            The attributes of the XML tag that is inflating the view.
     */
    public LinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setAutoLinkMask(Linkify.WEB_URLS);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LinkTextVew);
        // get drawable resource id
        drawableResId = typedArray.getResourceId(0, R.drawable.btn_link_textview);
        // recycle the resource.
        typedArray.recycle();

    }

    /**
     * The constructor of creating the object which is called when inflating from XML.
     *
     * @param context
     *            The context which in will display the view.
     * @param attrs
     *            The attributes of the XML tag that is inflating the view.
     * @param style
     *            style of TextView
     */
    public LinkTextView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        this.context = context;
        setAutoLinkMask(Linkify.WEB_URLS);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LinkTextVew);
        // get drawable resource id
        drawableResId = typedArray.getResourceId(0, R.drawable.btn_link_textview);
        // recycle the resource.
        typedArray.recycle();
    }

}
