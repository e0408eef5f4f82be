/*
 * Embeds a progress view and a back/forward/reload/stop bar in an EvWebView and keeps them in step
 * with page loading. Construction creates each embedded view, adds it as a child, and then
 * configures it through setters that edit its RelativeLayout.LayoutParams in place. The bar starts
 * hidden. ProgressChromeClient passes each progress change to updateProgress and refreshControls,
 * which show or hide the progress view and let ControlBar enable its buttons from the web view's
 * history, URL and progress. Touch, back and key handling first ask overridable intercept hooks,
 * which return false here.
 */
package com.cynonex.EvUIKit.view.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cynonex.EvUIKit.LayoutHelper;
import com.cynonex.EvUIKit.Margins;
import com.cynonex.EvUIKit.res.style.ThemeStyle;
import com.cynonex.EvUIKit.view.EvButton;

import java.lang.ref.WeakReference;

//使用EvWebView的页面如果在onKeyEvent 和 onBackEvent 里面截获了页面事件, 需要调用父类相关函数
public class EvWebViewWithCtrl extends EvWebView
{
	//
	// 构造函数
	//
	public EvWebViewWithCtrl(Context context)
	{
		super( context );
		
		init( context );
	}
	
	public EvWebViewWithCtrl(Context context, AttributeSet attrs)
	{
		super( context, attrs );
		
		init( context );
	}

	public EvWebViewWithCtrl(Context context, AttributeSet attrs, int defStyle)
	{
		super( context, attrs, defStyle );
	
		init( context );
	}

	/**
	 * 初始化
	 * @param context
	 */
	private void init(Context context)
	{
		// 创建进度条和前进/后退控件
		this.progressView = this.createProgressView( context );
		// Each configure call must follow its addView. The setters cast getLayoutParams() to
		// RelativeLayout.LayoutParams, and a view only gets layout params once it has been added
		// to a parent.
		this.addView( progressView );
		
		this.configureProgressView( progressView );
		
		this.ctrlView = this.createCtrlView( context );
		this.addView( ctrlView );
		
		this.configureCtrlView( ctrlView );
		
		// The web view margin is first sized from the intrinsic height of the theme's bar
		// background, so a 96 px drawable gives Margins(0, 0, 0, 96). The
		// setCtrlViewEnabled(false) call below then replaces it with Margins.ZERO while the bar is
		// hidden.
		Drawable bacground = ThemeStyle.getInstance( ).getBarBackground( );
		int barSize = bacground.getIntrinsicHeight( );
		this.setWebViewInternalAlign( 8 );
		this.setWebViewInternalMargin( new Margins( 0, 0, 0, barSize ) );
		
		this.setCtrlViewEnabled( false );
	}
	
	//
	// 属性相关
	//
	public boolean isCtrlViewEnabled()
	{
		return this.ctrlEnabled;
	}
	
	public boolean isProgressViewEnabled()
	{
		return this.progressEnabled;
	}
	
	
	//
	// 嵌入的控件
	//
	protected View progressView = null;
	/**
	 * These flags mirror the last setXxxEnabled call. updateProgress reads progressEnabled to
	 * decide whether to touch the progress view at all.
	 */
	private boolean progressEnabled = true;
	/**
	 * The align values are kept only for the getters; the alignment actually applied lives in each
	 * view's layout params.
	 */
	private int progressAlign = 0;
	private Margins progressMargin = new Margins(  );
	
	/**
	 * Created by createCtrlView. refreshControls only drives it when it is a ControlBar.
	 */
	protected View ctrlView = null;
	private boolean ctrlEnabled = true;
	private int ctrlAlign = 0;
		
	private Margins ctrlMargin = new Margins(  );
	
	/**
	 * 子类继承时调用, 默认全部按响应事件处理
	 * @param event
	 * @return true:拦截事件
	 */
	protected boolean interceptTouch(MotionEvent event)
	{
		// Returning true makes dispatchTouchEvent report the event as consumed without passing it
		// to the web view or the embedded views.
		return false;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		if ( this.interceptTouch( ev ) )
		{
			return true;
		}
		return super.dispatchTouchEvent( ev );
	}

	/**
	 * Same contract for back: returning true ends onBackEvent before EvWebView's own handling
	 * runs.
	 */
	protected boolean interceptBack()
	{
		return false;
	}
	
	@Override
	public boolean onBackEvent( )
	{
		if ( this.interceptBack( ) )
		{
			return true;
		}
		return super.onBackEvent( );
	}
	
	/**
	 * Key counterpart of interceptBack: returning true skips EvWebView's onKeyEvent.
	 */
	protected boolean interceptKey( )
	{
		return false;
	}
	
	@Override
	public boolean onKeyEvent( )
	{
		if ( this.interceptKey( ) )
		{
			return true;
		}
		return super.onKeyEvent( );
	}
	
	/**
	 * This client is what calls updateProgress and refreshControls, so a subclass that replaces it
	 * loses the automatic progress view and bar updates.
	 */
	@Override
	protected ProgressClientBase createProgressClient()
	{
		return new ProgressChromeClient( this );
	}
	
	/**
	 * PlainChromeClient adds no progress hook, so with this client page loading does not update
	 * the progress view or the bar.
	 */
	@Override
	protected PlainClientBase createPlainClient()
	{
		return new PlainChromeClient( this );
	}
	
	/**
	 * 获得前进/后退条的对齐位置
	 * @return
	 */
	public int getCtrlViewAlign()
	{
		return this.ctrlAlign;
	}
	
	/**
	 * 获得前进/后退条的高度
	 * @return
	 */
	public int getCtrlViewHeight()
	{
		// Returns the declared height from the params, which can be LayoutParams.WRAP_CONTENT or
		// MATCH_PARENT rather than a pixel size. The measured size is not consulted.
		return ((RelativeLayout.LayoutParams)(this.ctrlView.getLayoutParams( ))).height;
	}
	
	/**
	 * 获得前进/后退条的外边距
	 * @return
	 */
	public Margins getCtrlViewMargin()
	{
		return this.ctrlMargin;
	}
	
	/**
	 * 获得前进/后退条的宽度
	 * @return
	 */
	public int getCtrlViewWidth()
	{
		// Like the height getter, this can return MATCH_PARENT instead of pixels.
		return ((RelativeLayout.LayoutParams)(this.ctrlView.getLayoutParams( ))).width;
	}
	
	/**
	 * 获得进度条的对齐位置
	 * @return
	 */
	public int getProgressViewAlign()
	{
		return this.progressAlign;
	}
	
	/**
	 * 获得进度条的高度
	 * @return
	 */
	public int getProgressViewHeight()
	{
		return ((RelativeLayout.LayoutParams)(this.progressView.getLayoutParams( ))).height;
	}
	
	/**
	 * 获得进度条的外边距
	 * @return
	 */
	public Margins getProgressViewMargin()
	{
		return this.progressMargin;
	}
	
	/**
	 * 获得进度条的宽度
	 * @return
	 */
	public int getProgressViewWidth()
	{
		return ((RelativeLayout.LayoutParams)(this.progressView.getLayoutParams( ))).width;
	}
	
	@Override
	public void release()
	{
		// After release the views and margins are null, so any getter or setter that reaches them
		// throws NullPointerException. Release has to be the last call on this view.
		super.release( );
		
		this.progressView = null;
		this.progressMargin = null;
		
		this.ctrlView = null;
		this.ctrlMargin = null;
	}
	
	/**
	 * 设置前进/后退条的对齐位置
	 * @param align
	 */
	public void setCtrlViewAlign(int align)
	{
		this.ctrlAlign = align;
		// Builds fresh params from the current width and height, so alignment rules from an
		// earlier call are dropped. The fresh params also start with zero margins, so the margin
		// must be set again after an alignment change, as configureCtrlView does.
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams( this.getCtrlViewWidth( ), this.getCtrlViewHeight( ) );
		LayoutHelper.applyAlignment( align, p );
		this.ctrlView.setLayoutParams( p );
	}
	
	/**
	 * 设置是否显示前进/后退条
	 * @param show
	 */
	public void setCtrlViewEnabled(boolean show)
	{
		this.ctrlEnabled = show;
		
		// GONE rather than INVISIBLE, so a hidden bar takes no space.
		this.ctrlView.setVisibility( show ? View.VISIBLE : View.GONE );
		if ( show )
		{
			// Measuring with UNSPECIFIED specs gives the bar's natural height before any layout
			// pass, so the margin can be set right away. For example, a measured height of 120 px
			// yields Margins(0, 0, 0, 120), keeping the page clear of the bar.
			this.ctrlView.measure( View.MeasureSpec.makeMeasureSpec( 0 , View.MeasureSpec.UNSPECIFIED ) , 
					View.MeasureSpec.makeMeasureSpec( 0 , View.MeasureSpec.UNSPECIFIED ) );
			this.setWebViewInternalMargin( new Margins( 0, 0, 0, this.ctrlView.getMeasuredHeight( ) ) );
		}
		else
		{
			this.setWebViewInternalMargin( Margins.ZERO );
		}
	}
	
	/**
	 * 设置前进/后退条的固定高度, 如果要使用自适应高度, 请设置为LayoutParams.WRAP_CONTENT
	 * @param height
	 */
	public void setCtrlViewHeight(int height)
	{
		((RelativeLayout.LayoutParams)(this.ctrlView.getLayoutParams( ))).height = height;
	}
	
	/**
	 * 设置前进/后退条的外边距
	 * @param margin
	 */
	public void setCtrlViewMargin(Margins margin)
	{
		// The Margins built here is what getCtrlViewMargin returns. Its four sides are also
		// written into the existing params, which keeps width, height and alignment rules.
		this.ctrlMargin = new Margins( margin );
		((RelativeLayout.LayoutParams)(this.ctrlView.getLayoutParams( ))).setMargins( margin.left, margin.top, margin.right, margin.bottom );
	}
	
	/**
	 * 设置前进/后退条的宽度
	 * @param width
	 */
	public void setCtrlViewWidth(int width)
	{
		((RelativeLayout.LayoutParams)(this.ctrlView.getLayoutParams( ))).width = width;
	}
	
	/**
	 * 设置进度条的背景
	 * @param d
	 */
	public void setProgressBg(Drawable d)
	{
		// Drawables are only applied to an EvProgressView. For a null view, or any other view
		// returned by createProgressView, the call does nothing.
		if ( (null != this.progressView) && 
				(this.progressView instanceof EvProgressView) )
		{
			((EvProgressView) this.progressView).setProgressBg( d );
		}
	}
	
	/**
	 * 设置进度条的前景
	 * @param d
	 */
	public void setProgressFg(Drawable d)
	{
		if ( (null != this.progressView) && 
				(this.progressView instanceof EvProgressView) )
		{
			((EvProgressView) this.progressView).setProgressFg( d );
		}
	}
	
	/**
	 * 设置进度条的对齐位置
	 * @param align
	 */
	public void setProgressViewAlign(int align)
	{
		this.progressAlign = align;
		// Same rebuild as setCtrlViewAlign: earlier rules and margins are dropped, so the margin
		// has to be set afterwards.
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams( this.getProgressViewWidth( ), this.getProgressViewHeight( ) );
		LayoutHelper.applyAlignment( align, p );
		this.progressView.setLayoutParams( p );
	}
	
	/**
	 * 设置是否显示进度条
	 * @param show
	 */
	public void setProgressViewEnabled(boolean show)
	{
		this.progressEnabled = show;
		
		// This only sets the starting state. While enabled, updateProgress keeps changing
		// visibility with each progress value.
		this.progressView.setVisibility( show ? View.VISIBLE : View.GONE );
	}
	
	/**
	 * 设置进度条的固定高度, 如果要使用自适应高度, 请设置为LayoutParams.WRAP_CONTENT
	 * @param height
	 */
	public void setProgressViewHeight(int height)
	{
		((RelativeLayout.LayoutParams)(this.progressView.getLayoutParams( ))).height = height;
	}
	
	/**
	 * 设置进度条的外边距
	 * @param margin
	 */
	public void setProgressViewMargin(Margins margin)
	{
		// Kept for getProgressViewMargin and applied to the existing params without touching size
		// or rules.
		this.progressMargin = new Margins( margin );
		((RelativeLayout.LayoutParams)(this.progressView.getLayoutParams( ))).setMargins( margin.left, margin.top, margin.right, margin.bottom );
	}
	
	/**
	 * 设置进度条的宽度
	 * @param width
	 */
	public void setProgressViewWidth(int width)
	{
		((RelativeLayout.LayoutParams)(this.progressView.getLayoutParams( ))).width = width;
	}
	
	/**
	 * 创建控件:前进/后退条
	 * @param context
	 * @return
	 */
	protected View createCtrlView(Context context)
	{
		// Passing this lets the bar call goBack, goForward, reload and stopLoading on this web
		// view.
		return new ControlBar( context, this );
	}
	
	/**
	 * 创建控件:进度条
	 * @param context
	 * @return
	 */
	protected View createProgressView(Context context)
	{
		return new EvProgressView( context );
	}
	
	/**
	 * 配置控件:前进/后退条
	 * @param view
	 */
	protected void configureCtrlView(View view)
	{
		// Order matters here: setCtrlViewAlign rebuilds the params, so the margin is applied last.
		// The value 128 is passed unchanged to LayoutHelper.applyAlignment.
		this.setCtrlViewWidth( LayoutParams.MATCH_PARENT );
		this.setCtrlViewHeight( LayoutParams.WRAP_CONTENT );
		this.setCtrlViewAlign( 128 );
		this.setCtrlViewMargin( Margins.ZERO );
	}
	
	/**
	 * 配置控件:进度条
	 * @param view
	 */
	protected void configureProgressView(View view)
	{
		// Same order as for the bar: width and height go before the alignment, which copies them,
		// and the margin comes after it.
		this.setProgressViewEnabled( true );
		this.setProgressViewWidth( LayoutParams.MATCH_PARENT );
		this.setProgressViewHeight( LayoutParams.WRAP_CONTENT );
		this.setProgressViewAlign( 8 );
		this.setProgressViewMargin( Margins.ZERO );
	}
	
	/**
	 * 刷新控件
	 */
	protected void refreshControls()
	{
		// Does nothing before the bar exists, or when a subclass supplies a view that is not a
		// ControlBar.
		if ( null != this.ctrlView )
		{
			if ( this.ctrlView instanceof ControlBar )
			{
				((ControlBar)this.ctrlView).updateState( );
			}
		}
	}
	
	/**
	 * 更新进度条状态
	 * @param progress 0~1, 为0或1时不显示进度条
	 */
	protected void updateProgress(float progress)
	{
		// The progress view must be an EvProgressView here, because it is cast without a check.
		// When progress is disabled the view is left untouched and stays GONE.
		if ( this.progressEnabled )
		{
			((EvProgressView)this.progressView).setProgress( progress );
			// The view is visible only strictly inside (0, 1). A value of 0.45 shows it, while 0
			// before loading and 1.0 at completion both hide it.
			this.progressView.setVisibility( ((progress<=0)||(progress>=1)) ? View.GONE : View.VISIBLE );
		}
	}
	
	/**
	 * 前进/后退条
	 *
	 */
	protected static class ControlBar extends LinearLayout
	{
		/**
		 * The web view is held through a WeakReference, so the bar does not keep it reachable. The
		 * click handlers and updateState read it through get().
		 */
		private WeakReference<EvWebView> ownerRef = null;
		private EvButton backButton = null;
		private EvButton forwardButton = null;
		private EvButton reloadButton = null;
		private EvButton stopButton = null;
		
		/**
		 * 构造函数
		 * @param context
		 * @param model 拥有此控件的模型
		 */
		public ControlBar(Context context, EvWebView model )
		{
			super( context );
			
			this.ownerRef = new WeakReference<EvWebView>( model );
			
			this.buildLayout( context );
		}

		/**
		 * 创建子控件布局
		 * @param context
		 */
		private void buildLayout(Context context)
		{
			this.setOrientation( HORIZONTAL );
			
			this.createButtons( context );
		
			// Runs after createButtons because it sets drawables on the buttons made there;
			// bindClicks needs those buttons for the same reason.
			this.applyBackground( context );
			
			this.bindClicks( );
		}

		/**
		 * 事件处理
		 */
		private void bindClicks()
		{
			this.backButton.setOnClickListener( new OnClickListener( )
			{
				@Override
				public void onClick(View v)
				{
					// Each click forwards to the matching WebView action on the owner.
					ownerRef.get( ).goBack( );
				}
			});
			
			this.forwardButton.setOnClickListener(  new OnClickListener( )
			{
				@Override
				public void onClick(View v)
				{
					ownerRef.get( ).goForward( );
				}
			});
			
			this.reloadButton.setOnClickListener(  new OnClickListener( )
			{
				@Override
				public void onClick(View v)
				{
					ownerRef.get( ).reload( );
				}
			});
			
			this.stopButton.setOnClickListener(  new OnClickListener( )
			{
				@Override
				public void onClick(View v)
				{
					ownerRef.get( ).stopLoading( );
				}
			});
		}

		/**
		 * 设置颜色
		 * @param context
		 */
		@SuppressWarnings("deprecation")
		private void applyBackground(Context context)
		{
			ThemeStyle ts = ThemeStyle.getInstance( );
			
			// Theme drawables become the backgrounds of the bar and its buttons.
			this.setBackgroundDrawable( ts.getBarBackground( ) );
			this.backButton.setBackgroundDrawable( ts.getBackIcon( ) );
			this.forwardButton.setBackgroundDrawable( ts.getForwardIcon( ) );
			this.reloadButton.setBackgroundDrawable( ts.getReloadIcon( ) );
			this.stopButton.setBackgroundDrawable( ts.getStopIcon( ) );
		}

		/**
		 * 创建按钮
		 * @param context
		 */
		private void createButtons(Context context)
		{
			
			// Each cell is a RelativeLayout that shares the bar width equally (width 0, weight 1),
			// so each of the three cells gets a third. Its button is centred inside the cell.
			RelativeLayout arbon = null;
			
			//后退
			arbon = new RelativeLayout( context );
			LinearLayout.LayoutParams cfg = new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f );
			this.addView( arbon, cfg );
			
			this.backButton = new EvButton( context );
			RelativeLayout.LayoutParams cfg2 = new RelativeLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
			arbon.addView( this.backButton, cfg2 );
			((RelativeLayout.LayoutParams)this.backButton.getLayoutParams( )).addRule( RelativeLayout.CENTER_IN_PARENT );
			
			//前进
			arbon = new RelativeLayout( context );
			cfg = new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f );
			this.addView( arbon, cfg );
	
			this.forwardButton = new EvButton( context );
			cfg2 = new RelativeLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
			arbon.addView( this.forwardButton, cfg2 );
			
			((RelativeLayout.LayoutParams)this.forwardButton.getLayoutParams( )).addRule( RelativeLayout.CENTER_IN_PARENT );
			
			//刷新/停止
			RelativeLayout arb2 = new RelativeLayout( context );
			cfg = new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f );
			// The third cell holds reload and stop at the same centred spot, and updateState makes
			// exactly one of them visible.
			this.addView( arb2, cfg );
			
			this.reloadButton = new EvButton( context );
			cfg2 = new RelativeLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
			arb2.addView( this.reloadButton, cfg2 );
			((RelativeLayout.LayoutParams)this.reloadButton.getLayoutParams( )).addRule( RelativeLayout.CENTER_IN_PARENT );
			
			this.stopButton = new EvButton( context );
			cfg2 = new RelativeLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
			arb2.addView( this.stopButton, cfg2 );
			((RelativeLayout.LayoutParams)this.stopButton.getLayoutParams( )).addRule( RelativeLayout.CENTER_IN_PARENT );
			
			for (int i = 0; i < this.getChildCount( ); i++)
			{
				// 所有项居中
				((LinearLayout.LayoutParams)this.getChildAt( i ).getLayoutParams( ) ).gravity = Gravity.CENTER;
			}
			
			// 初始不显示停止按钮
			this.stopButton.setVisibility( View.GONE );
		}

		public void updateState()
		{
			// Progress values from 1 to 99 count as loading. At 45 the stop button replaces
			// reload, and at 0 or 100 reload is shown. Back and forward are enabled from the web
			// view's history.
			boolean loading = false;
			if ( 
					(this.ownerRef.get( ).getProgress( ) != 100) &&
					(this.ownerRef.get( ).getProgress( ) != 0) )
			{
				loading = true;
			}
			
			this.backButton.setEnabled( this.ownerRef.get( ).canGoBack( ) );
			this.forwardButton.setEnabled( this.ownerRef.get( ).canGoForward( ) );
			
			// Reload is enabled only while the web view reports a non-empty URL; a null URL
			// disables it.
			if ( (this.ownerRef.get( ).getUrl( ) != null) && (this.ownerRef.get( ).getUrl( ).length( ) > 0) )
			{
				this.reloadButton.setEnabled( true );
			}
			else
			{
				this.reloadButton.setEnabled( false );
			}
			this.reloadButton.setVisibility( loading ? View.GONE : View.VISIBLE );
			this.stopButton.setVisibility( loading ? View.VISIBLE : View.GONE );
		}
	}
	
	/**
	 * 默认事件处理
	 *
	 */
	public static class ProgressChromeClient extends ProgressClientBase
	{
		public ProgressChromeClient(EvWebView model)
		{
			super( model );
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			// Progress arrives as 0 to 100 and is scaled for updateProgress, so 45 becomes 0.45.
			// The owner is cast to EvWebViewWithCtrl, so this client only fits this class and its
			// subclasses.
			super.onProgressChanged( view, newProgress );
			
			((EvWebViewWithCtrl)this.ownerRef.get( )).updateProgress( newProgress / 100.0f );
			
			((EvWebViewWithCtrl)this.ownerRef.get( )).refreshControls( );
		}
		
		
	}
	
	/**
	 * 无进度, 无标题事件处理
	 *
	 */
	public static class PlainChromeClient extends PlainClientBase
	{
		/**
		 * Adds nothing to PlainClientBase; only the type differs.
		 */
		public PlainChromeClient(EvWebView model)
		{
			super( model );
		}
	}
}
