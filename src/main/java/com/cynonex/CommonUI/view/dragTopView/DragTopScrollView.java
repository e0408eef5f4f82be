package com.cynonex.CommonUI.view.dragTopView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scroll view inside PullToRefreshDragTopScrollView: pulling it down at its top refreshes.
 */
public class DragTopScrollView extends ScrollView {

    public DragTopScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
