/*
 * Shows an animated GIF through a single GifMovieView child that fills this group, decoding data
 * into an android.graphics.Movie from a stream, a raw resource or a byte array, or reusing an
 * already decoded Movie token. Playback is controlled by pause, resume and stop, which share the
 * resumeFromStart flag: resume after stop rewinds to time 0, while resume after pause continues
 * from the current time. The child's end-of-movie callback, set up in initView, is forwarded to an
 * optional OnGifCycleFinishListener together with this view. Measurement and layout just pass
 * through to the child.
 */
package com.cynonex.EvUIKit.view;

import android.content.Context;
import android.graphics.Movie;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.cynonex.EvUIKit.view.gif.GifMovieView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** 
 * @brief 显示gif图片的view 
 * 
 * <p> 3种方式，效率 ： setGifToken > setGifStream = setGifResource
 * <p>  setGifToken 直接使用已解码的数据，与setGifBytes相比不需要做decode操作，推荐 </p> 
 * */
public class EvGifView extends ViewGroup {

	public EvGifView(Context context) {
		super(context);
		initView(context);
	}

	public EvGifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	public EvGifView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	
	/**
	 * Decodes the whole stream, read until its end. An IOException yields null.
	 */
	public static Object decodeMovie(InputStream is) {
		int size;
		try {
			// available() only sizes the initial buffer, and the loop keeps reading 8 KB chunks
			// until read returns -1, so a low estimate still gets the full data.
			size = is.available();
			// 读取输入流
			ByteArrayOutputStream out = new ByteArrayOutputStream(size);
			byte[] chunk = new byte[8192];
			int n;
			while ((n = is.read(chunk)) != -1) {
				out.write(chunk, 0, n);
			}
			byte[] buffer = out.toByteArray();
			
			// Returned as Object so callers hold it as an opaque token and cast it back to Movie.
			return Movie.decodeByteArray(buffer, 0, buffer.length);
		} catch (IOException e) {
		}
		return null;
	}
	
	public static Object decodeMovieResource(Context ctx, int resid) {
		InputStream is = ctx.getResources().openRawResource(resid);
		try {
			return decodeMovie(is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * True means the next resume rewinds to the start. pause clears it, and stop and resume set
	 * it.
	 */
	private boolean resumeFromStart = true;

	private void initView(Context context) {
		movieView = new GifMovieView(context);
		addView(movieView);
		// Every child end-of-movie event is relayed, and nothing happens while no cycle listener
		// is set.
		movieView.movieFinishedListener = new GifMovieView.OnMovieFinishedListener() {
			
			@Override
			public void onMovieFinished(GifMovieView movie) {
				if (onGifCycleFinishListener != null) {
					onGifCycleFinishListener.onCycleFinished(EvGifView.this);
				}
			}
		};
	}

	private GifMovieView movieView = null;

	public boolean isPlaying() {
		// Based only on the child's paused flag, so a view with no movie but not paused still
		// reports that it is playing.
		return !movieView.isPaused();
	}

	/**
	 * set resources, auto stop. 
	 * call resume() to start playing
	 * @param resid 资源id
	 */
	public void setGifResource(int resid) {	
		this.stop();
		movieView.setMovie((Movie) decodeMovieResource(getContext(), resid));
		// stop runs again after setMovie, so the view ends up paused with resumeFromStart set
		// whatever setMovie changed, and the next resume plays from time 0.
		this.stop();
	}
	
	/**
	 * set resources, auto stop. 
	 * call resume() to start playing
	 * @param data
	 */
	public void setGifStream(InputStream data) {
		this.stop();
		movieView.setMovie((Movie) EvGifView.decodeMovie(data));
		this.stop();
	}

	/**
	 * get the internal representation of play data. for setGifToken
	 */
	public Object getGifToken() {
		return movieView.getMovie();
	}
	
	/** 
	 * set data
	 * @param data raw gif data
	 * @see #getGifToken
	 */
	public void setGifBytes(byte []data) {
		this.stop();
		
		movieView.setMovie(Movie.decodeByteArray(data, 0, data.length));
		
		this.stop();
	}

	public void pause() {
		movieView.setPaused(true);
		resumeFromStart = false; // 从暂停恢复不需要重置gif回起点
	}

	/**
	 * Trace: stop then resume rewinds to 0. pause then resume continues and sets the flag again,
	 * so a further resume without a pause rewinds.
	 */
	public void resume() {
		if (resumeFromStart) {
			movieView.setMovieTime(0); // 从头播放
		} else {
			resumeFromStart = true; // 为再下次清除标记
		}
		movieView.setPaused(false);
	}

	public void stop() {
		movieView.setPaused(true);
		resumeFromStart = true; // 下次播放时回起点
	}
	
	public interface OnGifCycleFinishListener {
		/**
		 * gif 循环播放一次之后被回调用
		 */
		public void onCycleFinished(EvGifView view);
	}

	private OnGifCycleFinishListener onGifCycleFinishListener = null;	
	public OnGifCycleFinishListener getOnGifCycleFinishListener() { return onGifCycleFinishListener; }
	public void setOnGifCycleFinishListener(OnGifCycleFinishListener l) { 
		onGifCycleFinishListener = l;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The child is placed in this group's own coordinates, from 0,0 to the group's width and
		// height.
		movieView.layout(0, 0, r - l, b - t);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's specs go to the child unchanged, and the group takes on exactly the child's
		// measured size.
		movieView.measure(widthMeasureSpec, heightMeasureSpec);
		this.setMeasuredDimension(movieView.getMeasuredWidth(), movieView.getMeasuredHeight());
	}

	/**
	 * set data
	 * @param data the token represented internal data. @see #getGifToken
	 */
	public void setGifToken(Object data) {
		// The token is cast to Movie, so it must come from getGifToken or one of the decode
		// methods.
		movieView.setMovie((Movie) data);
	}
	
	@Override	
	public void setMinimumHeight(int minHeight) {
		super.setMinimumHeight(minHeight);
		// movieView is null until initView runs after the superclass constructor, so the guard
		// covers calls made before then.
		if (movieView != null) {
			movieView.setMinimumHeight(minHeight);
		}
	}
	
	@Override
	public void setMinimumWidth(int minWidth) {
		super.setMinimumWidth(minWidth);
		if (movieView != null) {
			movieView.setMinimumWidth(minWidth);
		}
	}
}
