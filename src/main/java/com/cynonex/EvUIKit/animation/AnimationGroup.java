/*
 * Coordinates child animations as one BaseAnimation. Starting the group launches every child at
 * once, or only the first in sequential mode. A shared listener counts finishes, starts the next
 * child after the gap when in sequence, and finishes the group once the count reaches zero.
 * Stopping the group detaches that listener from each child and stops it.
 */
package com.cynonex.EvUIKit.animation;

import java.util.ArrayList;
import java.util.List;

/**
 * Animations run together, or one after another with a gap between them. The group finishes
 * when its last animation has. Animations without a duration of their own get the total
 * duration (together) or an equal share of it (in sequence).
 */
public class AnimationGroup extends BaseAnimation {

    private final List<BaseAnimation> animations = new ArrayList<BaseAnimation>();
    private boolean sequential = false;
    private long animationGap = 0;
    /**
     * The number of children not yet finished in the current run; onStart resets it.
     */
    private int pending = 0;

    private final AnimationListener childListener = new AnimationListener() {
        @Override
        public void onAnimationFinished(BaseAnimation animation) {
            pending--;
            if (sequential) {
                // In sequence, child i finishing starts child i+1 after animationGap; only the
                // last child's finish falls through to the pending check.
                int next = animations.indexOf(animation) + 1;
                if (next < animations.size()) {
                    startChild(animations.get(next), animationGap);
                    return;
                }
            }
            if (pending <= 0) {
                finish();
            }
        }
    };

    public void addAnimation(BaseAnimation animation) {
        animations.add(animation);
    }

    public void removeAllAnimations() {
        stop();
        animations.clear();
    }

    public int getAnimationCount() {
        return animations.size();
    }

    public void setAnimationGap(long gap) {
        this.animationGap = gap;
    }

    public void setTotalDuration(long duration) {
        setDuration(duration);
    }

    public void setSequential(boolean sequential) {
        this.sequential = sequential;
    }

    @Override
    protected void onStart() {
        if (animations.isEmpty()) {
            finish();
            return;
        }
        if (sequential) {
            // Both modes count every child; in sequence the later children are launched one at a
            // time by childListener.
            pending = animations.size();
            startChild(animations.get(0), 0);
        } else {
            pending = animations.size();
            for (BaseAnimation a : animations) {
                startChild(a, 0);
            }
        }
    }

    private void startChild(BaseAnimation child, long delay) {
        child.setFillAfter(fillAfter);
        if (child.getDuration() <= 0) {
            // For example, a 900 ms group of three children gives each child without a duration
            // 300 ms in sequence, or 900 ms when run together; the value stays on the child for
            // later runs.
            child.setDuration(sequential ? getDuration() / animations.size() : getDuration());
        }
        // As a one-time listener it reports each child's finish to the group once per start, and
        // addListener skips the duplicate when it is already in the main list.
        child.addListener(childListener, true);
        child.start(delay);
    }

    @Override
    protected void onStop() {
        for (BaseAnimation a : animations) {
            a.removeListener(childListener);
            a.stop();
        }
    }
}
