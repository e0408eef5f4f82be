/*
 * Plays an android.graphics.Movie as a view. onMeasure sizes the view to the movie's pixel size.
 * While unpaused, onDraw moves the position on through advance by the real time since the last
 * frame, tells the listener when it wraps past the end, draws the frame centred and shrunk to fit,
 * then asks for another frame. Pausing ends that redraw chain, and setPaused(false) restarts the
 * clock so the paused time is not played through.
 */
package com.cynonex.EvUIKit.view.gif;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

/**
 * Draws an animated GIF (an android.graphics.Movie), centred and scaled down to fit. While not
 * paused the movie advances with the clock and loops; each time it passes its end the listener
 * hears of it.
 */
public class GifMovieView extends View {

    public interface OnMovieFinishedListener {
        void onMovieFinished(GifMovieView movie);
    }

    /**
     * Called from onDraw on the UI thread, once per frame that wraps, even if that frame passed
     * the end more than once.
     */
    public OnMovieFinishedListener movieFinishedListener = null;

    private Movie movie = null;
    private boolean paused = true;
    /** Playback position in ms within the movie. */
    private int movieTime = 0;
    /**
     * Uptime in ms of the last advanced frame; it only matters while playing and is reset on
     * unpause.
     */
    private long lastFrameClock = 0;

    public GifMovieView(Context context) {
        super(context);
        // Movie.draw is done on a software layer, since it does not draw on hardware-accelerated
        // canvases.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public Movie getMovie() {
        return movie;
    }

    public void setMovie(Movie movie) {
        this.movie = movie;
        this.movieTime = 0;
        requestLayout();
        invalidate();
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        if (this.paused && !paused) {
            lastFrameClock = SystemClock.uptimeMillis();
        }
        this.paused = paused;
        invalidate();
    }

    public void setMovieTime(int time) {
        // Negative values become 0; values past the duration are kept and folded back into range
        // by the next advance.
        this.movieTime = Math.max(0, time);
        invalidate();
    }

    public int getMovieTime() {
        return movieTime;
    }

    /** Moves playback on by the given time; true when it passed the movie's end. */
    boolean advance(long elapsed) {
        int duration = null == movie ? 0 : movie.duration();
        if (duration <= 0) {
            return false;
        }
        // For example, duration 1000, movieTime 900 and elapsed 250 give t = 1150, a new position
        // of 150 and true; a gap of several durations still reports a single wrap.
        long t = movieTime + elapsed;
        movieTime = (int) (t % duration);
        return t >= duration;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = null == movie ? 0 : movie.width();
        int h = null == movie ? 0 : movie.height();
        setMeasuredDimension(resolveSize(Math.max(w, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(h, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (null == movie) {
            return;
        }
        if (!paused) {
            long now = SystemClock.uptimeMillis();
            boolean finished = advance(now - lastFrameClock);
            lastFrameClock = now;
            if (finished && null != movieFinishedListener) {
                movieFinishedListener.onMovieFinished(this);
            }
        }
        movie.setTime(movieTime);
        // Clamped to 1 so the fit ratios below never divide by zero.
        float mw = Math.max(1, movie.width());
        float mh = Math.max(1, movie.height());
        // The movie only shrinks and is never enlarged: a 400x400 movie in a 200x100 view gets
        // min(1, 0.5, 0.25) = 0.25, is drawn 100x100 and is shifted by (50, 0).
        float scale = Math.min(1f, Math.min(getWidth() / mw, getHeight() / mh));
        canvas.save();
        canvas.translate((getWidth() - mw * scale) / 2f, (getHeight() - mh * scale) / 2f);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        if (!paused) {
            // Keeps the frame loop going only while playing; pausing lets it stop after this
            // frame.
            postInvalidateOnAnimation();
        }
    }
}
