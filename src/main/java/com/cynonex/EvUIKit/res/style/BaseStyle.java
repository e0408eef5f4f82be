package com.cynonex.EvUIKit.res.style;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Base of the kit's style holders. Drawables are handed out as fresh copies of their constant
 * state, so views that share a style never share one drawable's state or bounds.
 */
public class BaseStyle {

    protected final Context context;

    public BaseStyle(Context context) {
        this.context = context;
    }

    /** Loads a drawable resource; 0 or no context gives null. */
    public Drawable loadDrawable(int resId) {
        if (resId == 0 || context == null) {
            return null;
        }
        return resolveDrawable(context.getResources().getDrawable(resId));
    }

    /** A copy of the drawable made from its constant state (the drawable itself if it has none). */
    public Drawable resolveDrawable(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        Drawable.ConstantState state = drawable.getConstantState();
        return state == null ? drawable : state.newDrawable().mutate();
    }

    /** Copies the base fields from another style (the base has none; subclasses add theirs). */
    public void copyFrom(BaseStyle srcStyle) {
    }
}
