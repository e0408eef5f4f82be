/*
 * Provides an EditText with a clear icon in the right compound-drawable slot. The icon is shown
 * only while the field has focus and holds text, and a touch released over it empties the field.
 * The view registers itself as its own focus listener and text watcher, and hasFocus links the
 * two. A focus listener set from outside is only stored, and onFocusChange calls it after updating
 * the icon. shakeAnimation and shake attach a horizontal wobble animation.
 */
package com.cynonex.duochang.phone.view;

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
 * 带清除按钮的编辑框
 */
public class ClearEditText extends EditText implements View.OnFocusChangeListener, TextWatcher {

    /**
     * Taken from the right drawable given in the layout if there is one, otherwise from
     * edittext_delete_selector.
     */
    private Drawable clearIcon;
    private OnFocusChangeListener focusChangeListener;

    /**
     * Mirrors the last onFocusChange value, so typing only shows or hides the icon while the field
     * is focused.
     */
    private boolean hasFocus;

    /**
     * The one- and two-argument constructors chain to the three-argument one, so initView can run
     * twice. On the second pass the right slot is already cleared, and the null check keeps the
     * icon found on the first pass.
     */
    public ClearEditText(Context context) {
        this(context, null);
        initView(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
        initView(context, attrs);
    }

    public ClearEditText(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        if (clearIcon == null) {
            clearIcon = getCompoundDrawables()[2];
        }
        if (clearIcon == null) {
            clearIcon = this.getResources().getDrawable(
                    R.drawable.edittext_delete_selector);
        }
        // Bounds are required because setCompoundDrawables draws each drawable at its existing
        // bounds, and a drawable whose bounds were never set has empty ones.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        // Applies a default gap only when the layout did not set a drawable padding.
        if (getCompoundDrawablePadding() == 0){
            setCompoundDrawablePadding(context.getResources().getDimensionPixelOffset(R.dimen.spacing_small));
        }
        setClearIconVisible(false);
        // Calls the superclass method because this class's own setOnFocusChangeListener only
        // stores the listener.
        super.setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    /**
     * Moves the view 0 to 10 px sideways while CycleInterpolator repeats the motion counts times
     * in 1000 ms. For example, 5 gives five 200 ms swings.
     */
    public static Animation shakeAnimation(int counts){
        Animation translateAnimation = new TranslateAnimation(0, 10, 0, 0);
        translateAnimation.setInterpolator(new CycleInterpolator(counts));
        translateAnimation.setDuration(1000);
        return translateAnimation;
    }

    /**
     * 设置晃动动画
     */
    public void shake(){
        this.setAnimation(shakeAnimation(5));
    }

    /**
     * 当ClearEditText焦点发生变化的时候，判断里面字符串长度设置清除图标的显示与隐藏
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        this.hasFocus = hasFocus;
        if (hasFocus) {
            setClearIconVisible(getText().length() > 0);
        } else {
            setClearIconVisible(false);
        }
        if (focusChangeListener != null) {
            focusChangeListener.onFocusChange(v, hasFocus);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Text changes while the field is unfocused, such as a programmatic setText, never show
        // the icon.
        if (hasFocus) {
            setClearIconVisible(s.length() > 0);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * 设置清除图标的显示与隐藏
     */
    protected void setClearIconVisible(boolean visible) {
        // Replaces only the right slot and keeps the left, top and bottom drawables.
        Drawable right = visible ? clearIcon : null;
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
    }

    /**
     * 当手指抬起的位置在clean的图标的区域，我们将此视为进行清除操作 getWidth():
     * 得到控件的宽度 event.getX():抬起时的坐标(改坐标是相对于控件本身而言的) getTotalPaddingRight():
     * clean的图标左边缘至控件右边缘的距离 getPaddingRight():
     * clean的图标右边缘至控件右边缘的距离 于是：
     * getWidth() - getTotalPaddingRight()表示：
     * 控件左边到clean的图标左边缘的区域 getWidth() - getPaddingRight()表示：
     * 控件左边到clean的图标右边缘的区域 所以这两者之间的区域刚好是清除图标的区域
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The hit test runs only while the icon is shown. With a width of 300, a total right
        // padding of 60 and a right padding of 10, a release at x between 240 and 290 clears the
        // text.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (getCompoundDrawables()[2] != null) {

                boolean touchable = event.getX() > (getWidth() - getTotalPaddingRight())
                        && (event.getX() < (getWidth() - getPaddingRight()));

                if (touchable) {
                    this.setText("");
                }
            }
        }

        // The event is always passed on, so a tap on the icon still gets the normal EditText touch
        // handling.
        return super.onTouchEvent(event);
    }

    /**
     * 设置是否可编辑状态
     */
    public void setEditable(boolean editable){
        // Enabling shows the icon whatever the text and focus are, and disabling hides it.
        super.setEnabled(editable);
        setClearIconVisible(editable);
    }

    /**
     * 设置焦点改变的监听
     */
    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener f) {
        // The listener is stored, not installed, and onFocusChange calls it after updating the
        // icon.
        focusChangeListener = f;
    }
}
