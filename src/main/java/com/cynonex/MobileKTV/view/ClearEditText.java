/*
 * An EditText that shows a clear icon at its right edge while it has focus and holds text, and
 * empties itself when that icon is tapped. initView loads the icon and registers the view as its
 * own focus listener and text watcher. onFocusChange and onTextChanged then toggle the icon
 * through setClearIconVisible, and onTouchEvent tests whether a release fell on the icon. A
 * caller's focus listener is kept aside and called after the internal handling.
 */
package com.cynonex.MobileKTV.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;

import com.cynonex.duochang.phone.R;

/**
 * 定义清除按钮的EditText
 */
public class ClearEditText extends EditText implements TextWatcher, View.OnFocusChangeListener {
    /**
     * 删除键图标
     */
    private Drawable clearIcon;

    /**
     * 焦点处理
     */
    private OnFocusChangeListener focusChangeListener;

    /**
     * 焦点状态
     */
    private boolean hasFocus;

    /**
     * 动画
     * 
     * @param cycles 次数
     * @return animation
     */
    public static Animation createShakeAnimation(int cycles) {
        // Moves 10 px right and back; CycleInterpolator repeats the motion cycles times within the
        // 1000 ms, so shake() gives five swings in one second.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 10, 0, 0);
        CycleInterpolator cycleInterpolator = new CycleInterpolator(cycles);
        translateAnimation.setInterpolator(cycleInterpolator);
        translateAnimation.setDuration(1000);
        return translateAnimation;
    }

    /**
     * 构造函数
     * 
     * @param context context
     */
    public ClearEditText(Context context) {
        // Delegation has already run initView in the three-argument constructor; the repeat call
        // keeps the first icon because of the null checks on clearIcon.
        this(context, null);
        initView(context, null);
    }

    /**
     * 构造函数
     * 
     * @param context context
     * @param attrs attrs
     */
    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
        initView(context, attrs);
    }

    /**
     * 构造函数
     * 
     * @param context context
     * @param attrs attrs
     * @param defStyle defStyle
     */
    public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    /**
     * 初始化控件
     * 
     * @param context context
     * @param attrs attrs
     */
    private void initView(Context context, AttributeSet attrs) {
        if (clearIcon == null) {
            // Index 2 is the right compound drawable, so an icon set through the layout's
            // drawableRight is used before the built-in selector.
            clearIcon = getCompoundDrawables()[2];
        }
        if (clearIcon == null) {
            clearIcon = getResources().getDrawable(R.drawable.edittext_delete_selector);
        }
        // setCompoundDrawables needs explicit bounds, so the icon is sized here to its intrinsic
        // width and height.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        if (getCompoundDrawablePadding() == 0) {
            setCompoundDrawablePadding(context.getResources().getDimensionPixelOffset(R.dimen.spacing_small));
        }
        setClearIconVisible(false);
        // Calls the base method because this class overrides setOnFocusChangeListener to store
        // outside listeners instead of installing them.
        super.setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    /**
     * 因为我们不能直接给EditText设置点击事件，所以我们用记住我们按下的位置来模拟点击事件 当我们按下的位置 在 EditText的宽度
     * - 图标到控件右边的间距 - 图标的宽度 和 EditText的宽度 - 图标到控件右边的间距之间 我们就算点击了图标，竖直方向就没有考虑
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_UP) {
            if (getCompoundDrawables()[2] != null) {
                // The strip runs from the left edge of the icon area to the inner padding. With
                // width 300, paddingRight 10, a 24 px icon and 8 px drawable padding,
                // totalPaddingRight is 42, so releases with x between 258 and 290 clear the text,
                // and only while the icon is shown.
                boolean touchable = event.getX() > (getWidth() - getTotalPaddingRight())
                        && (event.getX() < ((getWidth() - getPaddingRight())));

                if (touchable) {
                    setText("");
                }
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * 当 ClearEditText 焦点发生变化的时候 判断里面字符串长度设置清除图标的显示与隐藏
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Remembered for onTextChanged, which updates the icon only while focused.
        this.hasFocus = hasFocus;
        if (hasFocus) {
            setClearIconVisible(getText().length() > 0);
        }
        else {
            setClearIconVisible(false);
        }

        if (focusChangeListener != null) {
            focusChangeListener.onFocusChange(view, hasFocus);
        }
    }

    /**
     * 当输入框里面内容发生变化的时候 回调的方法
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int count, int after) {
        // Text set while unfocused leaves the icon hidden until focus returns.
        if (hasFocus) {
            setClearIconVisible(s.length() > 0);
        }
    }

    /**
     * 设置清除图标的显示与隐藏
     * 
     * @param visible visible
     */
    protected void setClearIconVisible(boolean visible) {
        Drawable right = visible ? clearIcon : null;
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
    }

    /***
     * 
     * 设置焦点事件监听
     * 
     * @param listener
     */
    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        // Stored rather than installed, so the internal listener stays in place and forwards to
        // this one.
        this.focusChangeListener = listener;
    }
    
    public void setEditable(boolean enable) {
        super.setEnabled(enable);
        // Shows the icon on enable even when the text is empty, and hides it on disable.
        setClearIconVisible(enable);
    }
    
    public void shake() {
        setAnimation(createShakeAnimation(5));
    }

    /**
     * 在EditText的文本发生变化之后的回调 由于我们实际上并不关心具体变化了什么，只是关系变化后是否有内容，所以这个方法不做任何处理
     */
    @Override
    public void afterTextChanged(Editable arg0) {
    }

    /**
     * 在EditText的文本发生变化之前的回调 由于我们实际上并不关心具体变化了什么，也不需要记住原来的内容，所以这个方法不做任何处理
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
}
