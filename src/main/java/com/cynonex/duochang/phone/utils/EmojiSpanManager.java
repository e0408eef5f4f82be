package com.cynonex.duochang.phone.utils;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.ImageSpan;

import com.cynonex.EvUtils.ContextHolder;
import com.cynonex.duochang.phone.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The emoji of the blessing texts: each is a code in the text (its name in brackets, which the
 * big screen shows as the picture) and the picture that stands for it in the phone's text field.
 */
public final class EmojiSpanManager {

    public static final class EmojiItem {
        private final String name;
        private final int iconRes;

        EmojiItem(String name, int iconRes) {
            this.name = name;
            this.iconRes = iconRes;
        }

        public String getName() {
            return name;
        }

        /** The code the text carries: "[name]". */
        public String getCode() {
            return "[" + name + "]";
        }

        public int getIconRes() {
            return iconRes;
        }
    }

    private static final EmojiSpanManager instance = new EmojiSpanManager();
    private final List<EmojiItem> emojiList = new ArrayList<EmojiItem>();

    private EmojiSpanManager() {
        String[] names = {"微笑", "大笑", "爱心", "鼓掌", "干杯", "玫瑰", "强", "酷", "害羞", "亲亲"};
        int[] icons = {R.drawable.emoji_01, R.drawable.emoji_02, R.drawable.emoji_03, R.drawable.emoji_04,
                R.drawable.emoji_05, R.drawable.emoji_06, R.drawable.emoji_07, R.drawable.emoji_08,
                R.drawable.emoji_09, R.drawable.emoji_10};
        for (int i = 0; i < names.length; i++) {
            emojiList.add(new EmojiItem(names[i], icons[i]));
        }
    }

    public static EmojiSpanManager getInstance() {
        return instance;
    }

    public List<EmojiItem> getEmojiList() {
        return emojiList;
    }

    /** Shows each emoji code in the text as its picture (the text itself keeps the codes). */
    public void applyEmojiSpans(Spannable text) {
        for (ImageSpan old : text.getSpans(0, text.length(), ImageSpan.class)) {
            text.removeSpan(old);
        }
        String s = text.toString();
        int size = (int) (20 * ContextHolder.getContext().getResources().getDisplayMetrics().density);
        for (EmojiItem item : emojiList) {
            for (int at = s.indexOf(item.getCode()); at >= 0; at = s.indexOf(item.getCode(), at + 1)) {
                Drawable icon = ContextHolder.getContext().getResources().getDrawable(item.getIconRes());
                icon.setBounds(0, 0, size, size);
                text.setSpan(new ImageSpan(icon), at, at + item.getCode().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
