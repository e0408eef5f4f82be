package com.cynonex.EvUIKit.animation;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * An animation that starts after a delay, runs for its duration and tells its listeners when it
 * has finished. Stopping it ends it without telling them.
 */
public abstract class BaseAnimation {

    public interface AnimationListener {
        void onAnimationFinished(BaseAnimation animation);
    }

    /** Told once when the animation has finished (setOnFinishListener). */
    public interface OnFinishListener {
        void onFinish(BaseAnimation animation);
    }

    public static final long DEFAULT_DURATION = 300;

    /** How a repeat runs: again from the start, or back. */
    public enum RepeatMode {
        Restart, Reverse
    }

    /** The pace: even, slow to fast, fast to slow. */
    public enum Interpolation {
        Linear, EaseIn, EaseOut
    }

    protected RepeatMode repeatMode = RepeatMode.Restart;
    protected int repeatCount = 0;
    protected Interpolation interpolation = Interpolation.Linear;
    /** Whether the target keeps the end state when the animation has finished. */
    protected boolean fillAfter = true;

    protected final Handler handler = new Handler(Looper.getMainLooper());
    private long duration = 0;
    private boolean running = false;
    private final List<AnimationListener> listeners = new ArrayList<AnimationListener>();
    private final List<AnimationListener> onceListeners = new ArrayList<AnimationListener>();

    private final Runnable starter = new Runnable() {
        @Override
        public void run() {
            onStart();
        }
    };

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setRepeatMode(RepeatMode mode) {
        this.repeatMode = mode;
    }

    /** How many times it runs again after the first. */
    public void setRepeatCount(int count) {
        this.repeatCount = count;
    }

    public void setInterpolation(Interpolation interpolation) {
        this.interpolation = interpolation;
    }

    public void setFillAfter(boolean fillAfter) {
        this.fillAfter = fillAfter;
    }

    public void setOnFinishListener(final OnFinishListener listener) {
        addListener(new AnimationListener() {
            @Override
            public void onAnimationFinished(BaseAnimation animation) {
                listener.onFinish(animation);
            }
        }, false);
    }

    public void start() {
        start(0);
    }

    public boolean isRunning() {
        return running;
    }

    /** Adds a listener; a one-time listener is removed once it has been told. */
    public void addListener(AnimationListener listener, boolean once) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (once) {
            onceListeners.add(listener);
        }
    }

    public void removeListener(AnimationListener listener) {
        listeners.remove(listener);
        onceListeners.remove(listener);
    }

    public void start(long delay) {
        stop();
        running = true;
        handler.postDelayed(starter, Math.max(0, delay));
    }

    public void stop() {
        handler.removeCallbacks(starter);
        if (running) {
            running = false;
            onStop();
        }
    }

    /** The delay is over: run. Call finish() when done. */
    protected abstract void onStart();

    /** Stopped before finishing. */
    protected void onStop() {
    }

    protected void finish() {
        if (!running) {
            return;
        }
        running = false;
        for (AnimationListener l : new ArrayList<AnimationListener>(listeners)) {
            if (onceListeners.remove(l)) {
                listeners.remove(l);
            }
            l.onAnimationFinished(this);
        }
    }
}
