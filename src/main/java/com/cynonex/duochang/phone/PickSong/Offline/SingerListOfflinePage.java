/*
 * Shows the singers of one singer type, grouped into letter sections, with a side letter index, a
 * search bar and a button showing the selected-song count. onCreate builds the views, binds
 * listeners and starts a SingerOperation request. Its finish callback replaces singers, rebuilds
 * sectionTitles, sectionCounts and sectionOffsets in buildSections, then reloads the table. The
 * table data source, the letter listener and flatIndex all translate section numbers through these
 * lists. They shift by one when there are no '#' singers, because sectionTitles always begins with
 * '#'. The letter popup sits in the WindowManager from creation until destruction.
 */
package com.cynonex.duochang.phone.PickSong.Offline;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynonex.Common.Operation.SingerOperation.SingerOperation;
import com.cynonex.Common.Operation.SingerOperation.SingerOperationObserver;
import com.cynonex.Common.Operation.SingerOperation.SingerOperationParam;
import com.cynonex.Common.Operation.SingerOperation.SingerOperationResult;
import com.cynonex.Common.model.RequestParams;
import com.cynonex.Common.model.SingerInfo;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.ImageUrls;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.CommonUI.view.EvSearchView;
import com.cynonex.CommonUI.view.EvSearchView;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IOnEventListener;
import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.page.PageLifecycle;
import com.cynonex.EvUIKit.res.style.StyleManager;
import com.cynonex.EvUIKit.view.EvTableView;
import com.cynonex.EvUIKit.view.TableCellView;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.PickSong.ButtonFactory;
import com.cynonex.duochang.phone.PickSong.RightTextButton;
import com.cynonex.duochang.phone.PickSong.Singer.SingerCellView;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.Stb.Song.Selected.SelectedSongPage;
import com.cynonex.duochang.phone.Stb.StbSyncUtil;
import com.cynonex.duochang.phone.utils.ThemeUtils;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.duochang.phone.view.LetterIndexView;
import image.cache.file.util.ResourceUri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SingerListOfflinePage extends BasePage{
	
	private static final int LETTER_BAR_WIDTH_DP = 22; // 字母栏宽度dp
	private static final int SEARCH_BAR_HEIGHT_DP = 40; // 搜索栏高度dp
	private static final String SHARP_SECTION_KEY = "#";
	private static final int DEFAULT_SECTION_INDEX = 0;
	private static String TAG = "SingerListOfflinePage";

	private final int emptyAvatarRes = R.drawable.member_avatar_80; //默认头像资源id
	private LetterIndexView letterIndexView = null; // 字母排序选择view
	
	private RelativeLayout rootLayout;
	private EvSearchView searchView;
	private EvTableView tableView;
	
	private RightTextButton rightButton = null;
	/**
	 * After buildSections this always starts with '#', even when no singer falls in that group; it
	 * is also the array handed to the letter index.
	 */
	private List<String> sectionTitles = new ArrayList<>(); // 列表主题,分组名称
	private ArrayList<SingerInfo> singers = new ArrayList<>(); // 歌手数据
	private PageLifecycle.PageEnterParams param = null;
	// 分组中歌手数量相关的数据
	private Map<String, Integer> sectionCounts = new HashMap<String, Integer>();
	/**
	 * Flat index of each section's first singer, parallel to sectionTitles; entry 0 is always 0
	 * and belongs to '#'.
	 */
	private List<Integer> sectionOffsets = new ArrayList<>();

	private Context context = null;

	private Handler handler = null;

	// 支持点击字母显示提示字符
	private String popupText = null;
	private ShowPopupTask showPopupTask = null;
	private HidePopupTask hidePopupTask = null;
	private TextView popupView = null;
	private String singerType = null;

	/**
	 * Keeps popupView from being added to the window twice; onDestroy clears it when it removes
	 * the view.
	 */
	private boolean popupAdded = false;

	/**
	 * Posted on handler whenever the touched letter changes; it shows whatever letter was last
	 * stored in popupText.
	 */
	private class ShowPopupTask implements Runnable {

		@Override
		public void run() {
			if (popupView != null) {
				popupView.setText(popupText);
				popupView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Posted 500 ms after the touch ends, so the letter stays visible briefly after release.
	 */
	private class HidePopupTask implements Runnable {

		@Override
		public void run() {
			if (popupView != null) {
				popupView.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * The page requires these enter params: getPageTitle, onCreate, onResume and the select
	 * listener all cast param to this type. loadOnStart only sets the left button's visibility and
	 * is forwarded to SongListPage; onCreate loads singers either way.
	 */
	public static class SingerListParam extends BasePage.BasePageParams
	{
		public String title = "歌星";
		public String singerType = "-1";
		public boolean loadOnStart = true;
		
		public SingerListParam( int displayMode )
		{
			super( displayMode );
		}
		
		public SingerListParam( int displayMode, String title, String singerType, boolean loadOnStart )
		{
			super( displayMode );
			this.title = title;
			this.singerType = singerType;
			this.loadOnStart = loadOnStart;
		}
	}

	private void showPopupView() {
		if (popupAdded) {
			return;
		}
		// Inflated with no parent because it is attached straight to the window, not to the page
		// layout.
		popupView = (TextView) View.inflate(context, R.layout.singer_popup_char, null);
		popupView.setVisibility(View.INVISIBLE);
		// 将提示字符view加入WindowManager
		WindowManager.LayoutParams mPopupParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
		// The popup is its own window flagged not focusable and not touchable, so it floats over
		// the list without taking focus or touches; onDestroy has to remove it.
		WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		mWindowManager.addView(popupView, mPopupParams);
		popupAdded = true;
	}

	// UI初始化
	private void initViews() {
		// rootLayout
		rootLayout = (RelativeLayout) View.inflate(context, R.layout.singerlistofflinepage, null);
		rootLayout.setBackgroundColor(ThemeUtils.getPageBackgroundColor());
		setContentView(rootLayout);

		// search layout
		LinearLayout searchViewLayout = (LinearLayout) rootLayout.findViewById(R.id.searchview_layout);
		searchView = new EvSearchView(context);
		LinearLayout.LayoutParams searchViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (SEARCH_BAR_HEIGHT_DP * DisplayUtils.getDensity()));
		searchViewLayout.addView(searchView, searchViewLayoutParams);

		// table view
		tableView = new EvTableView(context, EvTableView.EvTableViewType.Plain);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// Placing the table below the search layout keeps it clear of the search bar; the letter
		// bar is then added over the table's right edge.
		layoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.searchview_layout);
		layoutParams.addRule(RelativeLayout.BELOW, R.id.searchview_layout);
		rootLayout.addView(tableView, layoutParams);

		// letter index
		letterIndexView = new LetterIndexView(context);
		letterIndexView.setBackgroundColor(Color.TRANSPARENT);
		RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams((int) (LETTER_BAR_WIDTH_DP
				* DisplayUtils.getDensity()), RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// Added after the table, so it is drawn on top of it.
		rootLayout.addView(letterIndexView, layoutParams2);

		// 字母提示文字提示
		showPopupView();

		initRightButton();
	}

	// 初始化右边按钮
	private void initRightButton() {
		rightButton = ButtonFactory.createStbButton(context);
		rightButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				// 跳转到当前已点歌曲页面
				getActivity().startPage( SelectedSongPage.class,
						new BasePage.BasePageParams( getTabIndex() ) );
			}
		});
		// The title bar's own right button is hidden and replaced by the selected-count button.
		getTopView().getRightButton().setVisibility(View.GONE);
		getTopView().setCustomRightItem(rightButton);
		rightButton.setVisibility(View.VISIBLE);
		refreshRightButtonText(); //刷新文字
	}

	// 数据的load select的处理
	private void loadSingers(String singerName, boolean showLoadingProgress) {
		// Loading is shown before the request, and updateEmptyState hides it when the callback
		// runs.
		showLoading("加载中...");
		requestSingers(singerName, showLoadingProgress);
	}

	// 根据加载的实际数据计算section情况和每个section下的基础信息
	private void buildSections() {
		this.sectionTitles.clear(); // 清空section标题
		// Keys are kept in order of first appearance. The offsets below are only right when
		// singers arrive grouped, with each key's entries contiguous and in that order.
		List<String> keys = new ArrayList<String>();
		this.sectionCounts.clear(); // 清空section下的计数信息
		this.sectionOffsets.clear(); // 清空section下第一个元素在整列中的位置信息
		String[] titlesArray = new String[0];
		// '#' is seeded with a zero count so that sharpSectionCount and the offset of the first
		// letter section work even without '#' singers.
		sectionCounts.put(SHARP_SECTION_KEY, 0);
		for (int i = 0; i < singers.size(); i++) {
			String sectionTitle = sectionKey(singers.get(i).nameSpell);// 名称首字母作为section的标题
			if (!keys.contains(sectionTitle)) { // 如果部存在这个section则添加
				keys.add(sectionTitle);
				sectionCounts.put(sectionTitle, 1);
			} else { // 如果存在则该section下数量 +1
				int count = sectionCounts.get(sectionTitle) + 1;
				sectionCounts.put(sectionTitle, count);
			}
		}
		int begin = 0;
		// sectionTitles[0] is always '#' at offset 0. When '#' singers exist, keys[0] is taken to
		// be that group and the loop below starts at key 1.
		this.sectionOffsets.add(0);
		this.sectionTitles.add(SHARP_SECTION_KEY);
		if (keys.contains(SHARP_SECTION_KEY)) { // 如果包含#号开头的处理。作为section的一步
			if (isLoggable()) {
				Logger.info(TAG, "WITH SHARP STRING");
			}
			begin = DEFAULT_SECTION_INDEX + 1;
		} else {
			begin = DEFAULT_SECTION_INDEX;
		}
		for (int i = begin; i < keys.size(); i++) {
			this.sectionTitles.add(keys.get(i));

			// Example with '#' (2), A (3), B (1): titles are #, A, B and offsets are 0, then 2
			// from the '#' count, then 2+3=5. Without '#' but with A (3) and B (1): offsets are 0,
			// then 0 for A through the else branch, then 0+3=3.
			if (i != DEFAULT_SECTION_INDEX && !keys.get(i - 1).equals(SHARP_SECTION_KEY)) {
				this.sectionOffsets.add(this.sectionOffsets.get(sectionOffsets.size() - 1)
						+ this.sectionCounts.get(keys.get(i - 1)));
			} else { // 第一个section和#的section需要特殊处理
				this.sectionOffsets.add(this.sectionCounts.get(SHARP_SECTION_KEY));
			}
		}
		titlesArray = this.sectionTitles.toArray(titlesArray);
		Logger.info(TAG, "size=" + titlesArray.length);
		// The letter bar always gets '#' first, whether or not that group has singers.
		letterIndexView.setDataSrc(titlesArray);
	}

	// 重新加载时刷新数据代码 供复用
	private void reloadSingers() {
		loadSingers(null, false);
	}

	@Override
	protected void onCreate(PageLifecycle.PageEnterParams enterParam) {
		super.onCreate(enterParam);
		param = enterParam;
		// This default type is used when param carries no usable singerType. A SingerListParam
		// built with the one-argument constructor keeps its own "-1" instead.
		singerType = "5";
		context = getContext();
		//设置歌手类型
		if( param instanceof SingerListParam)
		{
			String singerType = ((SingerListParam)param).singerType;
			this.singerType = singerType;
			if( singerType == null || singerType.length() <= 0)
				this.singerType = "5";
		}
		
		// The views must exist before bindListeners attaches to them and before the request
		// callback touches tableView and letterIndexView.
		initViews();
		bindListeners();
		handler = new Handler();
		showPopupTask = new ShowPopupTask();
		hidePopupTask = new HidePopupTask();
		// 初次加载页面时
		loadSingers(null, true);
		getTopView().getLeftButton().setVisibility(((SingerListParam)param).loadOnStart ? View.VISIBLE : View.INVISIBLE);
		refreshTitle();
	}

	@Override
	protected void onDestroy() {
		// Detaching the data source stops the table from calling back into this page's singer
		// lists.
		tableView.setDataSource(null);
		if (searchView != null) {
			searchView.setDataListener(null);
		}
		if (popupAdded) {
			popupAdded = false;
			WindowManager winm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			// A view added through WindowManager outlives the page unless it is removed here.
			winm.removeView(popupView);
			popupView = null;
		}
		cancelRequest(); // 取消请求
		super.onDestroy();
	}

	protected IOnEventListener syncListener = new IOnEventListener()
	{
		@Override
		public void onEvent( Object event )
		{
			// Same text rule as refreshRightButtonText: an empty selectedNum shows "0".
			if ( event != null && event instanceof StbSyncUtil.StbData )
			{
				StbSyncUtil.StbData stbData = (StbSyncUtil.StbData) event;
				Logger.debug( TAG, stbData.selectedNum );
				if ( !StringUtils.isEmpty( stbData.selectedNum ) )
				{
					rightButton.getUpTextView().setText(
							stbData.selectedNum );
				} else
				{
					rightButton.getUpTextView().setText(
							"0" );
				}
			}
		}
	};

	@Override
	protected void onExit(PageLifecycle.PageExitParam exitParam) {
		// Runs before cancelRequest so the table is interactive again and the loading indicator is
		// hidden, even if a request is still pending.
		updateEmptyState(); //更新空态，回收未完成操作
		// Paired with addDataListener in onResume, so count updates arrive only while the page is
		// shown.
		StbSyncUtil.removeDataListener( syncListener );
		cancelRequest(); // 取消请求
		super.onExit(exitParam);
	}

	@Override
	protected void onResume(PageLifecycle.PageResumeParam resumeParam) {
		super.onResume(resumeParam);
		// 刷新右侧按钮显示值
		if(EvAppState.getInstance().getSession().isRoomBound()){
			refreshRightButtonText();
		} else {
			rightButton.getUpTextView().setText(
					"0" );
		}
		StbSyncUtil.addDataListener( syncListener );
		// Any popup left over from the last letter touch is hidden on return.
		popupView.setVisibility(View.GONE);
		tableView.reloadData();
		getTopView().getLeftButton().setVisibility(((SingerListParam) param).loadOnStart ? View.VISIBLE : View.INVISIBLE);

	}

	@Override
	protected String getPageTitle() {
		return ((SingerListParam)param).title;
	}

	private void bindListeners() {
		searchView.setOnClickSearchBtnListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchSingers();
			}
		});

		// Clearing the search text reloads the full list for the type; typing alone sends no
		// request, only the search button does.
		searchView.setDataListener(new EvSearchView.SearchDataListener() {
			@Override
			public void onSearchTextCleared() {
				// 当清除关键词时刷新列表数据
				reloadSingers();
			}

			@Override
			public void onSearchTextChanged() {
			}
		});

		tableView.setDataSource( dataSource );
		tableView.setOnSelectCellListener( selectListener );
		tableView.setOnDeselectCellListener( deselectListener );
		// 设置字母排序的响应事件代理
		letterIndexView.setOnTouchingLetterChangedListener( new LetterIndexListener() );
	}

	// ====================滚动条监听==============================

	public class LetterIndexListener implements LetterIndexView.OnTouchingLetterChangedListener
	{
		@Override
		public void onTouchingLetterChanged( final String s )
		{
			// 当前选择的字母
			popupText = s;
			// Drops any show still pending, so only the latest letter is posted.
			handler
					.removeCallbacks( showPopupTask );
			handler.postDelayed(
					showPopupTask, 0 );
			// 根据下标的改变而决策
			int section = sectionTitles.indexOf( s );
			// indexOf searches sectionTitles, which always has '#' at 0. A letter not among them
			// is ignored after the popup has been shown.
			if ( section < 0 )
			{
				return;
			}
			// 当有#开头的分组时忽略，因为section中带了#分组的，RowIndex即使用section
			// 当没有#section时RowIndex应该使用section-1
			if (sharpSectionCount() <= 0 ) { //没有#的分区
                // Example without '#' singers: with titles #, A, B, touching B gives index 2 and
                // table section 1. Touching '#' gives index 0, which stays 0, so the list jumps to
                // its first section.
                if (section < 1) { //当表头为初始化位置时归零
                    section = 0;
                } else {
                	//如果不是初始化位置则需要-1
                	section -= 1;
                }
                
            }
			tableView.scrollToRowWithOffset( section,

					-2,0);
		}

		@Override
		public void onTouch( MotionEvent event )
		{
			if ( null == event )
			{
				// A null event is handled like a release: any pending hide is replaced by one 500
				// ms later.
				handler.removeCallbacks(
						hidePopupTask );
				handler
						.postDelayed( hidePopupTask, 500 );
				return;
			}
			int action = event.getAction();
			if ( action == MotionEvent.ACTION_UP
					|| action == MotionEvent.ACTION_OUTSIDE )
			{
				// Only release or an outside touch ends the popup; moves keep it showing.
				handler.removeCallbacks(
						hidePopupTask );
				handler
						.postDelayed( hidePopupTask, 500 );
			}
		}
	}

	// 显示加载动画
	public void showLoading(String str) {
		// While the page is not resumed this does nothing: no spinner appears and the table keeps
		// its interaction state.
		if (!isResumed()) {
			return;
		}
		// Removes the empty view and blocks taps while the data is replaced; updateEmptyState
		// restores both.
		tableView.setEmptyView(null);
		tableView.setAllowUserInteraction(false);
		super.showLoading(str);
	}

	// 刷新右侧按钮的文字，如果有选择的歌就显示数字，如果没有就显示0
	private void refreshRightButtonText() {
		String num = StbSyncUtil.getSelectedNum();
		if (!StringUtils.isEmpty(num)) {
			rightButton.getUpTextView().setText(num);
		} else {
			rightButton.getUpTextView().setText("0");
		}
	}

	// 取消请求
	private void cancelRequest() {
		// 停止请求
		SingerOperation.getInstance().stop(this);
	}

	// 搜索歌手
	private void searchSingers() {
		// The search text becomes the songsterName filter of a new request for the same
		// singerType.
		loadSingers(searchView.getSearchText(), false);
	}

	// 歌手表section名称处理
	private String sectionKey(String firstName) {
		// A null or empty spelling goes to '#'.
		if (StringUtils.isEmpty(firstName)) {
			return SHARP_SECTION_KEY;
		}
		// Only ASCII letters map to letter sections. "zhou" gives 'Z' through the 32-point case
		// shift, while "1abc" or a non-Latin first character gives '#'.
		char head = firstName.charAt(0);
		if (head >= 'a' && head <= 'z') {
			head = (char) (head - ('a' - 'A'));// 转为大写
		}
		if (head >= 'A' && head <= 'Z') {
			return String.valueOf(head);
		}
		return SHARP_SECTION_KEY;
	}

	// 获取#主题下元素的数量
	private int sharpSectionCount() {
		// buildSections seeds '#' with 0, so null here only occurs before the first build.
		Integer countInteger = sectionCounts.get(SHARP_SECTION_KEY);
		if (countInteger != null) {
			return countInteger.intValue();
		} else {
			return 0;
		}
	}

	// 返回歌手头像的uri,如果error就返回null。
	private String singerIconUri(int position) {
		if (position < 0 || position >= singers.size()) {
			Logger.info(TAG, "index invalid!!!");
			return null;
		}
		String singerId = singers.get(position).id;
		String singerName = singers.get( position ).name;
		// In local mode the image is looked up by singer name; otherwise by id with the arguments
		// "picsongster" and "s".
		if (EvAppState.getInstance().getSession().isLocalMode()) {
			if (singerName == null) {
				Logger.info(TAG, "singerName is null!!!");
				return null;
			}
			// 图片url
			return ImageUrls.getSingerImageUrlByName(singerName);
		} 
		else
		{
			if (singerId == null) {
				Logger.info(TAG, "singerId is null!!!");
				return null;
			}
			// 图片url
			return ImageUrls.getImageUrl("picsongster", "s", singerId);
		}
	}

	// 加载需要在本页中显示的歌手数据
	private void requestSingers(String singerName, boolean showLoadingProgress) {
		RequestParams.SingerQueryParam param = new RequestParams.SingerQueryParam();
		param.songsterTypeId = singerType;
		param.songsterName = singerName;
		SingerOperationParam operationParam = new SingerOperationParam(param);
		EvSDKRequest.OperationObserver observer = new SingerOperationObserver();
		observer.onFinishListener = new EvSDKRequest.OperationListener() {
			@Override
			public void onEvent(EvSDKRequest.OperationEvent e) {
				EvSDKRequest.OperationResult result = e.result;
				// Any non-success result, null included, empties the list so the table shows the
				// empty view.
				if (null != result && result.resultType == EvSDKRequest.OperationResult.ResultType.Success) {
					SingerOperationResult songOperationResult = (SingerOperationResult) result;
					ArrayList<SingerInfo> songs = songOperationResult.songs;
					if (null != songs) {
						// The result list replaces singers by reference; it is not copied.
						singers = songs;
					} else {
						singers.clear();
					}
				} else {
					Logger.info(TAG, "get singer list fail!!!");
					singers.clear();
				}
				// 根据加载的歌星信息重建列表信息
				buildSections();
				if (isLoggable()) {
					Logger.info(TAG, "SIZE="+singers.size());
				}
				// Sections are rebuilt before reloadData because the data source reads them for
				// every count, header and cell.
				updateEmptyState();
				tableView.reloadData();

			}
		};
		SingerOperation.getInstance().start(operationParam, observer);
	}

	/**
	 * Gates the info logs; while it returns false they are skipped.
	 */
	private boolean isLoggable() {
		return false;
	}

	// 加载结束后空态处理
	private void updateEmptyState() {
		tableView.setAllowUserInteraction(true);

		// Set after every load, so the table shows this text whenever it has no rows.
		String emptyStr = context.getResources().getString(R.string.em_result_none_singer);
		tableView.setEmptyView(createEmptyView(emptyStr));
		if (isLoading()) { //!这个符号很容易忽略。
			hideLoading();
		}
	}
	// 创建空态的view
	private View createEmptyView(String tips) {
		
		RelativeLayout emptyContainerLayout = new RelativeLayout(context);
		TextView mTvEmptyTips = new TextView(context);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		mTvEmptyTips.setText(tips);
		mTvEmptyTips.setTextSize(StyleManager.getInstance().defaultTextSize);
		mTvEmptyTips.setTextColor(context.getResources().getColor(R.color.emptyview_textcolor));
		emptyContainerLayout.addView(mTvEmptyTips, params);
		return emptyContainerLayout;
	}

	private EvTableView.DataSource dataSource = new EvTableView.DataSource(){

		@Override
		public TableCellView cellForRow2(EvTableView tableView, int section, int row) {
			// Cells are reused under the page's hashCode, the same id that new cells are created
			// with.
			SingerCellView cell = (SingerCellView)tableView.dequeueReusableCell(SingerListOfflinePage.this.hashCode());
			if (null == cell) {
				cell = new SingerCellView(getContext(),SingerListOfflinePage.this.hashCode());
			}
			
			int flatIndex = flatIndex(section, row);
			// The default avatar is set first so a reused cell never keeps the previous singer's
			// picture when no URI is available.
			cell.setSingerIconUri( ResourceUri.fromResId( emptyAvatarRes ) );
			String singerIconUri = singerIconUri(flatIndex);
			if(singerIconUri!=null){
				cell.setSingerIconUri(singerIconUri);
			}
			cell.setSingerName( singers.get( flatIndex ).name );
			return cell;
		}

		@Override
		public View viewForFooter(EvTableView tableView, int section) {
			return null;
		}

		@Override
		public int numberOfSections(EvTableView tableView) {
				// Without '#' singers the leading '#' title is left out of the table, so there is
				// one section fewer and later lookups add 1.
				if (sharpSectionCount() > 0) {//section count 需要对#处理简化
					return sectionTitles.size();
				}else {
					return sectionTitles.size() -1;
				}
		}

		@Override
		public int numberOfRows(EvTableView tableView, int section) {
				Integer result = 0;
				if (sharpSectionCount() > 0) {//section count 需要对#处理简化
					// Example without '#', with A (3) and B (1): table section 0 reads titles[1] =
					// "A" and returns 3.
					result=sectionCounts.get(sectionTitles.get(section));
				}else {
					result=sectionCounts.get(sectionTitles.get(section+1));
				}
	
				return (result != null ? result : 0);
		}

		@Override
		public View viewForHeader(EvTableView tableView, int section) {
			if (section < 0 || section >= sectionTitles.size()) {
				return null;
			}
			TextView header = new TextView(context);
			header.setBackgroundResource(R.drawable.section_title_bg);
			header.setTextColor(Color.BLACK);
			header.setTextSize(20.0f);
				// The same +1 shift as in numberOfRows keeps the header text in step with its
				// rows.
				if (sharpSectionCount() > 0) {//section count 需要对#处理简化
					header.setText(sectionTitles.get(section));
				}else {
					header.setText(sectionTitles.get(section+1));
				}	
			header.setPadding(20, 0, 0, 0);
			return header;
		}
	};

	private EvTableView.OnSelectCellListener selectListener = new EvTableView.OnSelectCellListener(){

		@Override
		public void onSelectCell(EvTableView tableView, int section, int row,
				EvTableView.CellConfig config) {

			int flatIndex = flatIndex(section, row);
			// flatIndex maps the tapped row into singers, using the offsets from the latest
			// buildSections.
			String singerId = singers.get(flatIndex).id;
			String singerName = singers.get(flatIndex).name;
			// The keyboard is hidden before leaving so it does not stay over the next page.
			searchView.hideKeyboard();
			// 跳转到歌曲列表页面,并将歌星名称和id传递到该页面
			getActivity().startPage(SongListPage.class , SongListPage.SongListRequest.createSingerRequest(getTabIndex(),
					singerId, singerName, ((SingerListParam)param).loadOnStart));

			
		}
		
	};
	
	private EvTableView.OnDeselectCellListener deselectListener = new EvTableView.OnDeselectCellListener(){

		@Override
		public void onDeselectCell(EvTableView tableView, int section, int row,
				EvTableView.CellConfig config) {}
		
	};
	
	private int flatIndex(final int section, final int row) {
		if (sectionCounts != null && sectionTitles != null) {

			// Example with '#' (2), A (3), B (1): section 2, row 0 gives offsets[2] = 5. Without
			// '#', with A (3) and B (1): section 1, row 0 gives offsets[2] = 3.
			int b = sharpSectionCount() > 0 ? sectionOffsets.get(section) : sectionOffsets.get(section + 1);
			return (row + b);
		} else {
			if (isLoggable()) {
				Logger.info(TAG, "null ");
			}
			return row;
		}
	}


}
