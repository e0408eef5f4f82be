/*
 * Shows a countdown as a stack of centered children, one TextView per number or one ImageView per
 * supplied drawable, and plays them one after another through an AnimationGroup. Every setter
 * stores its value and sets needsRebuild, but the children and default animations are only rebuilt
 * inside startWithDelay, so changes take effect on the next start. startWithDelay validates the
 * settings, rebuilds if needed, registers animationListener and starts the group; when the group
 * reports it has finished, the listener clears animating and calls onFinishListener. A custom
 * animation group replaces the built-in animations and must hold exactly countDownNum animations.
 */
package com.cynonex.EvUIKit.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynonex.EvUIKit.animation.AnimationGroup;
import com.cynonex.EvUIKit.animation.BaseAnimation;
import com.cynonex.EvUIKit.animation.transform.TransformAnimation;
import com.cynonex.EvUIKit.res.style.StyleManager;
import com.cynonex.EvUtils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 倒计时控件，支持倒计时显示文字或者图片，默认支持缩放动画效果。
 */
public class EvCountDownView extends RelativeLayout {

    // 总显示数
    private int countDownNum = 3;
    // 每一个元素的显示时间
    private long durationPerFrame = 1000l;

    // 显示的图片，为空时显示文字
    private List<Drawable> imageList = null;

    // 文字时是否包含0
    private boolean textIncludeZero = false;
    /**
     * Passed unchanged to TextView.setTextSize, so it is in that method's default unit (scaled
     * pixels); outside the layout editor init replaces 0 with the style's default size.
     */
    private float textSize = 0;
    private int textColor = Color.WHITE;
    private int textShadowColor = Color.LTGRAY;

    // 自定义动画组
    private AnimationGroup customAnimationGroup = null;
    // 动画时间间隔
    private long animationGap = -100;
    // 内容显示完毕回调
    private OnFinishListener onFinishListener = null;
    // 是否正在动画中
    private boolean animating = false;

    /**
     * Kept so rebuildViews can create new child views.
     */
    private Context context = null;
    // 默认动画组
    private AnimationGroup defaultAnimationGroup = new AnimationGroup();
    /**
     * The group actually played: the default group unless setCustomAnimationGroup was given a
     * non-null group.
     */
    private AnimationGroup animationGroup = defaultAnimationGroup;
    // 每一个控件
    private List<View> views = new ArrayList<View>();
    // 标记是否需要重新构建view
    private boolean needsRebuild = true;

    // 动画监听
    private BaseAnimation.AnimationListener animationListener = new BaseAnimation.AnimationListener() {
        @Override
        public void onAnimationFinished(BaseAnimation animation) {
            // animating is cleared before the callback, so the listener already sees isAnimating()
            // return false.
            animating = false;
            if (onFinishListener != null) {
                onFinishListener.onFinish(EvCountDownView.this);
            }
        }
    };

    public interface OnFinishListener {
        void onFinish(EvCountDownView countDownView);
    }

    public EvCountDownView(Context context) {
        super(context);
        init(context);
    }

    public EvCountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EvCountDownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Every constructor ends here; the setters reapply the same defaults as the field initializers
     * but also set needsRebuild, and text size and padding come from StyleManager.
     */
    private void init(Context context) {
        this.context = context;

        // In the layout editor nothing below runs, so StyleManager is not touched and the fields
        // keep their initializer values.
        if (isInEditMode()) {
            return;
        }

        setCountDownNum(3);
        setDurationPerFrame(1000);

        setImageList(null);
        setTextIncludeZero(false);

        setTextSize(StyleManager.getInstance().defaultTextSize);
        setTextColor(Color.WHITE);
        setTextShadowColor(Color.LTGRAY);

        setCustomAnimationGroup(null);

        setAnimationGap(-100);
        setOnFinishListener(null);

        // The default animation scales a child up to 1.5 times, so clipping is turned off to let
        // children draw beyond their bounds and this view's padding.
        setClipChildren(false);
        setClipToPadding(false);

        int punch = StyleManager.getInstance().defaultPadding;
        setPadding(punch, punch, punch, punch);
    }

    /**
     * Returns false and logs when the count is not positive, or when an image list or custom group
     * is set but its size differs from countDownNum; e.g. three drawables with countDownNum 4
     * fails, while a null list or null custom group is not checked.
     */
    private boolean checkParams() {
        if (countDownNum <= 0) {
            Logger.log(this.getClass().getSimpleName(), "wrong num: " + countDownNum);
            return false;
        }

        if (imageList != null && imageList.size() != countDownNum) {
            Logger.log(this.getClass().getSimpleName(),
                    "image num " + imageList.size() + " mismatch total num " + countDownNum);
            return false;
        }

        if (customAnimationGroup != null && customAnimationGroup.getAnimationCount() != countDownNum) {
            int count = customAnimationGroup == null ? 0 : customAnimationGroup.getAnimationCount();
            Logger.log(this.getClass().getSimpleName(),
                    "animation num " + count + " mismatch total num " + countDownNum);
            return false;
        }

        return true;
    }

    /**
     * Returns at once unless a setter or requestRebuild set needsRebuild; otherwise it discards
     * every child and default animation and builds countDownNum new children, all centered on top
     * of each other and hidden.
     */
    private void rebuildViews() {
        if (!needsRebuild) {
            return;
        }
        needsRebuild = false;

        removeAllViews();
        views.clear();

        // Cleared even when a custom group is in use, so the default group never keeps animations
        // from an earlier build.
        defaultAnimationGroup.removeAllAnimations();

        if (imageList == null) {
            // Numbers run from 1 to countDownNum by default, or from 0 to countDownNum - 1 when
            // zero is included; with 3 that gives 1, 2, 3 or 0, 1, 2.
            int fromZeroOffset = (textIncludeZero ? 0 : 1);
            for (int i = 0; i < countDownNum; i++) {
                TextView tv = new TextView(context);
                views.add(tv);
                tv.setText(String.valueOf(i + fromZeroOffset));
                tv.setTextSize(textSize);
                tv.setTextColor(textColor);
                tv.setShadowLayer(10, 1, 1, textShadowColor);
            }
        }
        else {
            for (int i = 0; i < countDownNum; i++) {
                ImageView iv = new ImageView(context);
                views.add(iv);
                // checkParams has already ensured the list holds exactly countDownNum drawables,
                // so every index is present.
                iv.setImageDrawable(imageList.get(i));
            }
        }

        for (int i = 0; i < countDownNum; i++) {
            View v = views.get(i);
            addView(v);
            // The cast relies on RelativeLayout.addView giving a child without params
            // RelativeLayout.LayoutParams.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) (v.getLayoutParams());
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            // 初始设置为不可见
            v.setVisibility(View.INVISIBLE);
        }

        // 使用默认动画
        if (animationGroup == defaultAnimationGroup && countDownNum > 0) {
            // Animations are added from the highest index down, so the largest number plays first:
            // for 3 without zero, views showing 3 and 2 get alpha 0.2, and views.get(0), showing
            // 1, is added last with a 1.5x scale and alpha 0.5. With countDownNum 1 this loop adds
            // nothing.
            for (int i = countDownNum - 1; i != 0; i--) {
                final TransformAnimation animDark = new TransformAnimation();
                animationGroup.addAnimation(animDark);
                animDark.setTargetView(views.get(i));
                animDark.setDuration(durationPerFrame);
                animDark.alpha = 0.2f;
                animDark.setAutoShow(true);
                animDark.setAutoHide(true);
            }

            TransformAnimation animLight = new TransformAnimation();
            animationGroup.addAnimation(animLight);
            animLight.setTargetView(views.get(0));
            animLight.setDuration(durationPerFrame);
            animLight.scaleX = 1.5f;
            animLight.scaleY = 1.5f;
            animLight.alpha = 0.5f;
            animLight.setAutoShow(true);
            animLight.setAutoHide(true);
        }

        // 重设时间组参数
        animationGroup.setAnimationGap(animationGap);
        // With the defaults, 1000 ms per frame times 3 frames gives 3000 ms; the gap is passed
        // separately and sequential mode plays the animations in the order added.
        animationGroup.setTotalDuration(durationPerFrame * countDownNum);
        animationGroup.setSequential(true);
    }

    /*** getters ***/

    public long getAnimationGap() {
        return animationGap;
    }

    public int getCountDownNum() {
        return countDownNum;
    }

    /**
     * Adds one gap between each pair of frames: with the defaults, 3 * 1000 + 2 * (-100) = 2800
     * ms, so a negative gap shortens the total; a non-positive count gives 0.
     */
    public long getTotalDuration() {
        return (countDownNum <= 0 ? 0 : countDownNum * durationPerFrame + (countDownNum - 1) * animationGap);
    }

    public long getDurationPerFrame() {
        return durationPerFrame;
    }

    public AnimationGroup getCustomAnimationGroup() {
        return customAnimationGroup;
    }

    public OnFinishListener getOnFinishListener() {
        return onFinishListener;
    }

    public List<Drawable> getImageList() {
        return imageList;
    }

    public boolean isAnimating() {
        return animating;
    }

    public boolean isTextIncludeZero() {
        return textIncludeZero;
    }

    /**
     * Only marks the children stale; requestLayout does not rebuild them, which happens at the
     * next start.
     */
    public void requestRebuild() {
        needsRebuild = true;
        requestLayout();
    }

    public void start() {
        startWithDelay(0);
    }

    /**
     * Delays under 10 ms, negative ones included, become 0. A running countdown is stopped first,
     * and if checkParams fails nothing starts and animating stays false.
     */
    public void startWithDelay(long delay) {
        if (delay < 10) {
            delay = 0;
        }
        stop();
        if (!checkParams()) {
            return;
        }
        animating = true;
        rebuildViews();
        // Removed before being added so that starting again does not register the listener a
        // second time.
        animationGroup.removeListener(animationListener);
        animationGroup.addListener(animationListener, true);
        animationGroup.start(delay);
    }

    public void stop() {
        // Returns early unless this view started the group and it has not yet finished or been
        // stopped.
        if (!animating) {
            return;
        }
        animating = false;
        animationGroup.stop();
    }

    public int getTextColor() {
        return textColor;
    }

    public int getTextShadowColor() {
        return textShadowColor;
    }

    public float getTextSize() {
        return textSize;
    }

    /*** setters ***/

    public void setAnimationGap(long animationGap) {
        this.animationGap = animationGap;
        requestRebuild();
    }

    public void setCountDownNum(int countDownNum) {
        this.countDownNum = countDownNum;
        requestRebuild();
    }

    public void setCustomAnimationGroup(AnimationGroup customAnimationGroup) {
        this.customAnimationGroup = customAnimationGroup;
        if (customAnimationGroup != null) {
            animationGroup = customAnimationGroup;
        }
        else {
            animationGroup = defaultAnimationGroup;
        }
        requestRebuild();
    }

    public void setDurationPerFrame(long durationPerFrame) {
        this.durationPerFrame = durationPerFrame;
        requestRebuild();
    }

    public void setImageList(List<Drawable> imageList) {
        this.imageList = imageList;
        requestRebuild();
    }

    public void setOnFinishListener(OnFinishListener onFinishListener) {
        this.onFinishListener = onFinishListener;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        requestRebuild();
    }

    public void setTextIncludeZero(boolean textIncludeZero) {
        this.textIncludeZero = textIncludeZero;
        requestRebuild();
    }

    public void setTextShadowColor(int textShadowColor) {
        this.textShadowColor = textShadowColor;
        requestRebuild();
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        requestRebuild();
    }
}
