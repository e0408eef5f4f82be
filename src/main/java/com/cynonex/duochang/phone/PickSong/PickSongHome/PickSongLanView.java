/*
 * Builds the local-network song picking page: a search bar on top and a scrolling list of tappable
 * category rows below, each row a SongTypeCell holding one or two buttons. create() lays out the
 * views, wires the search and collect buttons, and adds three fixed singer rows. onShow() then
 * fetches song categories through SongTypeOperation when the session token has changed, and the
 * response handler replaces every row after the first three with an optional top-list row, an
 * optional local-music row and the categories paired two per row. Category pictures load
 * asynchronously through PlayerManager, and their URLs are kept in a static list so
 * releaseResources() can cancel them. Row height is held in a static cellHeight shared by all
 * cells and reset on a configuration change.
 */
package com.cynonex.duochang.phone.PickSong.PickSongHome;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cynonex.Common.Operation.SongTypeOperation.SongTypeOperation;
import com.cynonex.Common.Operation.SongTypeOperation.SongTypeOperationObserver;
import com.cynonex.Common.Operation.SongTypeOperation.SongTypeOperationParam;
import com.cynonex.Common.Operation.SongTypeOperation.SongTypeOperationResult;
import com.cynonex.Common.model.ListItem;
import com.cynonex.Common.model.RequestParams;
import com.cynonex.Common.statistics.ClickEventLogger;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.ImageUrls;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.CommonUI.view.SearchFilterView;
import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.res.style.StyleManager;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.MyKme.Member.UserLoginPage;
import com.cynonex.duochang.phone.PickSong.Offline.SearchOfflinePage;
import com.cynonex.duochang.phone.PickSong.Offline.SingerListOfflinePage;
import com.cynonex.duochang.phone.PickSong.Offline.SongListPage;
import com.cynonex.duochang.phone.PickSong.LocalSong.LocalSongPage;
import com.cynonex.duochang.phone.PickSong.Private.PrivateSongPage;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.utils.LoginChecker;
import com.cynonex.duochang.phone.utils.ThemeUtils;

import ev.image.loader.core.PlayerManager;
import ev.image.loader.core.request.ImageLoadCallback;
import ev.image.loader.core.request.ImageLoadResult;
import ev.image.loader.core.request.ImageLoadStatus;
import ev.image.loader.core.request.ImageLoadTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

// ----------------------------------------------------------------------------
/**
 * 局域网点歌界面
 */
public class PickSongLanView extends BaseLanView
{
    /**
     * pendingImageUrls is static, so every instance shares one list of requested image URLs;
     * create() makes it when null and releaseResources() sets it back to null, so loadCellImage is
     * meant to run between those two calls.
     */
    private static String TAG = "PickSongLanView";
    private static List<String> pendingImageUrls = null;
    /**
     * The context and the owning page are held weakly; click handlers call pageRef.get() at tap
     * time rather than keeping the page.
     */
    private WeakReference<Context> contextRef = null;
    private WeakReference<BasePage> pageRef = null;
    private ScrollView scrollView = null;
    private LinearLayout listLayout = null;

    /**
     * typeflag values passed to createCellClickListener; only TYPE_SINGER and TYPE_SONG_LIST open
     * a page. TYPE_TOP_LIST's value 3 also serves as the number of fixed singer rows kept by
     * removeSongTypeRows.
     */
    private static final int TYPE_SINGER = 1; //歌手分类
    private static final int TYPE_SONG_LIST = 2; //分类下的歌手、歌单列表
    private static final int TYPE_TOP_LIST = 3; //达人榜列表

    private static final int DEFAULT_TYPE_PIC = R.drawable.default_song_type_pic;
    /**
     * Shared height in pixels for every category button, 0 meaning not yet known. getCellHeight
     * fills it from the default picture's aspect ratio, loadCellImage may take it from a laid-out
     * button, and onShow resets it to 0 after a configuration change.
     */
    private static int cellHeight = 0;
    /**
     * Spacing in dp, multiplied by screen density before use: A is the gap above the list, B the
     * top and bottom margin of each cell button, C the gap on each side between two columns and
     * the search bar's vertical padding.
     */
    private static final int SPACING_DP_A = 3;
    private static final int SPACING_DP_B = 5;
    private static final int SPACING_DP_C = 4;

    private static final int COLLECT_MIN_WIDTH_DP = 60;
    private SearchFilterView searchView = null;

    private Button collectButton = null;

    /**
     * Picture URL prefix from the last successful category response; null until then, in which
     * case buildSongUrl returns null.
     */
    private String baseUrl = null;
    /**
     * firstLoad makes isUserChanged report a change; it stays true until a category response
     * carries at least one item, so an empty or failed load is requested again on the next onShow.
     */
    private boolean firstLoad = true;
    private String lastUserKey = null;
    /**
     * songTypes caches the last category list so rows can be rebuilt when only the top-list
     * setting changed. hasTopList records whether the last build added the top-list row. released
     * guards create and destroy so each runs once per cycle; it starts true so the constructor's
     * create() proceeds.
     */
    private ArrayList<ListItem> songTypes = null;
    private boolean hasTopList = false;
    private boolean released = true;

    // 打开离线搜索页
    private View.OnClickListener searchClickListener = new View.OnClickListener()
    {
        // Opens the offline search page with the current tab index, the typed text and the search
        // type; shared by the search button and the search field's own search action.
        @Override
        public void onClick(View v)
        {
            (pageRef.get()).getActivity().startPage(SearchOfflinePage.class,
                    new SearchOfflinePage.SearchOfflineParam((pageRef.get()).getTabIndex(), searchView.getSearchText(),
                            searchView.getSearchType(), true));
        }
    };

    /**
     * With a null page nothing is set up: the references stay null and create() is never called,
     * so no views exist.
     */
    public PickSongLanView(BasePage page)
    {
        if (page == null)
        {
            Logger.logError(TAG, "param error!!!");

            return;
        }
        pageRef = new WeakReference<BasePage>(page);
        contextRef = new WeakReference<Context>(page.getContext());
        create();
    }

    /**
     * Compares the current session token with the one seen at the last load and stores the new
     * token whenever it reports a change. While firstLoad is true it returns true. Otherwise null
     * to non-null, non-null to null and a different non-null token each return true; two nulls or
     * equal tokens return false. Example: stored "a", now "b" stores "b" and returns true; a
     * second call then returns false.
     */
    private boolean isUserChanged()
    {
        String userKey = EvAppState.getInstance().getSession().getSessionToken();
        if (firstLoad)
        {
            lastUserKey = userKey;

            return true;
        }
        Logger.logError(TAG, "old=" + lastUserKey + ",new=" + userKey);
        if (lastUserKey == null)
        {
            if (userKey != null)
            {
                lastUserKey = userKey;
                Logger.logError(TAG, "return true");

                return true;
            }
            Logger.logError(TAG, "return false");
        }
        else
        {
            if (userKey == null)
            {
                lastUserKey = userKey;
                Logger.logError(TAG, "return true");

                return true;
            }
            else if (!userKey.equals(lastUserKey))
            {
                lastUserKey = userKey;
                Logger.logError(TAG, "return true");

                return true;
            }
            Logger.logError(TAG, "return false");
        }

        return false;
    }

    /**
     * True when the session's top-list availability differs from what the current rows were built
     * with, letting onShow rebuild from songTypes without a network request.
     */
    private boolean isTopListStale()
    {
        return hasTopList != isTopListEnabled();
    }

    /**
     * Only typeCode "20" outside local mode counts as restricted; null or empty codes never do.
     * The result is handed to the song list request.
     */
    private boolean isRestrictedSongType(String typeCode)
    {
        if (null == typeCode)
        {
            return false;
        }

        if (0 == typeCode.length())
        {
            return false;
        }

        return !EvAppState.getInstance().getSession().isLocalMode() && typeCode.equals("20");
    }

    /**
     * Builds the color states for the search button text from one normal, two highlight and one
     * pressed color through ThemeUtils.
     */
    public static ColorStateList createTextColors()
    {
        int textColor = 0xFF000000;
        int textHightlightColor = 0xFFF51450;
        int textHightlightColor1 = 0xFFF51450;
        int textPressedColor = Color.rgb(170, 145, 160);
        return ThemeUtils.createColorStateList(textColor, textHightlightColor, textHightlightColor1, textPressedColor);
    }

    /**
     * Captures the cell's data in a click listener; the restricted flag is computed once here when
     * the row is built, not at tap time.
     */
    private View.OnClickListener createCellClickListener(final String id, final String title, final int typeflag, final boolean hasSongList, final String typeCode)
    {
        final boolean bRestrictedSongType = isRestrictedSongType(typeCode);
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // TYPE_TOP_LIST and any other flag reach default and open nothing.
                switch (typeflag)
                {
                case TYPE_SINGER:
                {
                    SingerListOfflinePage.SingerListParam param = new SingerListOfflinePage.SingerListParam((pageRef.get()).getTabIndex(), title, id, true);
                    (pageRef.get()).getActivity().startPage(SingerListOfflinePage.class, param);
                }
                    break;
                case TYPE_SONG_LIST:
                {
                    // A typeCode of "21" makes the tap do nothing.
                    if (typeCode != null && typeCode.length() > 0 && typeCode.equals("21"))
                    {
                        return;
                    }
                    // hasSongList arrives true when the item's flag was "0"; the type code is
                    // copied onto the request after it is created.
                    SongListPage.SongListRequest req = SongListPage.SongListRequest.createTypeRequestWithStb((pageRef.get()).getTabIndex(), id, title, hasSongList, true,
                                                                                                bRestrictedSongType);
                    req.typeCode = typeCode;
                    (pageRef.get()).getActivity().startPage(SongListPage.class, req);
                }
                    break;

                default:
                    break;
                }
            }
        };
    }

    /**
     * Appends the id as a query parameter to baseUrl; for baseUrl "P" and id "7" the result is
     * "P?id=7". The id is appended as given.
     */
    private String buildSongUrl(String id)
    {
        if (null == baseUrl)
        {
            return null;
        }

        return baseUrl + "?id=" + id;
    }

    /**
     * Builds a horizontal row: a search field taking the free width, a 40dp high search button
     * with a 10dp right margin, and a collect button that starts GONE. The collect button's click
     * handler is attached later in bindListeners.
     */
    private View createSearchBar()
    {
        LinearLayout layout = new LinearLayout(contextRef.get());
        int padding = (int) (SPACING_DP_C * DisplayUtils.getDensity());
        layout.setPadding(0, padding, 0, padding);
        LinearLayout searchLayout = new LinearLayout(contextRef.get());
        searchView = new SearchFilterView(contextRef.get());
        searchLayout.addView(searchView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) (40 * DisplayUtils.getDensity()), 1.0f));
        Button searchButton = new Button(contextRef.get());
        searchButton.setText(" 搜索 ");

        searchButton.setTextSize(StyleManager.getInstance().textSize);
        searchButton.setTextColor(createTextColors());
        searchButton.setBackgroundResource(0);
        searchButton.setOnClickListener(searchClickListener);
        searchLayout.addView(searchButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) (40 * DisplayUtils.getDensity())));
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) searchButton.getLayoutParams();
        lp.rightMargin = (int) (10 * DisplayUtils.getDensity());

        layout.addView(searchLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        lp = (LinearLayout.LayoutParams) searchLayout.getLayoutParams();
        lp.gravity = Gravity.CENTER_VERTICAL;

        // 收藏 按钮
        LinearLayout collectlayout = new LinearLayout(contextRef.get());
        collectButton = new Button(contextRef.get());
        collectButton.setBackgroundResource(R.drawable.btn_collect);
        collectButton.setMinWidth((int) (COLLECT_MIN_WIDTH_DP * DisplayUtils.getDensity()));
        collectlayout.addView(collectButton);
        // Reading layout params right after addView(collectButton) works because LinearLayout
        // gives an added view without params its default LinearLayout.LayoutParams.
        lp = (LinearLayout.LayoutParams) collectButton.getLayoutParams();
        lp.topMargin = (int) (2 * DisplayUtils.getDensity());
        collectButton.setVisibility(View.GONE);

        layout.addView(collectlayout);

        return layout;
    }

    /**
     * Adds the three fixed singer rows, ids "1" to "5": two rows of two and one single-column row.
     * These are the first three children of listLayout, which removeSongTypeRows keeps.
     */
    private void addSingerTypeRows()
    {
        SongTypeCell cell;

        cell = new SongTypeCell(contextRef.get());
        // setColumns comes before setLeftIconOrText because the add helpers size buttons from the
        // column count.
        cell.setColumns(2);
        cell.setLeftIconOrText(R.drawable.singer_type_male, "华语男星");
        cell.setLeftClickListener(createCellClickListener("1", "华语男星", TYPE_SINGER, false, null));
        cell.setRightIconOrText(R.drawable.singer_type_female, "华语女星");
        cell.setRightClickListener(createCellClickListener("2", "华语女星", TYPE_SINGER, false, null));
        addRow(cell);

        cell = new SongTypeCell(contextRef.get());
        cell.setColumns(2);
        cell.setLeftIconOrText(R.drawable.singer_type_chinese_group, "华语组合");
        cell.setLeftClickListener(createCellClickListener("3", "华语组合", TYPE_SINGER, false, null));
        cell.setRightIconOrText(R.drawable.singer_type_foreign, "外国歌星");
        cell.setRightClickListener(createCellClickListener("4", "外国歌星", TYPE_SINGER, false, null));
        addRow(cell);

        cell = new SongTypeCell(contextRef.get());
        cell.setColumns(1);
        cell.setLeftIconOrText(R.drawable.singer_type_all, "所有歌星");
        cell.setLeftClickListener(createCellClickListener("5", "所有歌星", TYPE_SINGER, false, null));
        addRow(cell);
    }

    /**
     * Creates rootView only when BaseLanView has not already supplied one, then stacks a 6dp
     * spacer, the search bar, a 3dp spacer and the scroll view; the scroll view gets weight 1 so
     * it takes the remaining height.
     */
    private void initViews()
    {
        if (null == rootView)
        {
            rootView = new LinearLayout(contextRef.get());
            rootView.setOrientation(LinearLayout.VERTICAL);
            rootView.setBackgroundColor(ThemeUtils.getPageBackgroundColor());
        }

        // 歌单、歌手列表
        scrollView = new ScrollView(contextRef.get());
        listLayout = new LinearLayout(contextRef.get());
        listLayout.setClipChildren(false);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        // listLayout is the vertical container every row is added to through addRow.
        scrollView.addView(listLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 搜索框
        int cellheight = (int) (6 * DisplayUtils.getDensity());
        View spaceView = new TextView(contextRef.get());
        rootView.addView(spaceView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cellheight));
        rootView.addView(createSearchBar(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        cellheight = (int) (SPACING_DP_A * DisplayUtils.getDensity());
        spaceView = new TextView(contextRef.get());
        rootView.addView(spaceView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cellheight));
        rootView.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.f));
    }

    private boolean isTopListEnabled()
    {
        return EvAppState.getInstance().getSession().isTopListAvailable();
    }

    private boolean isLocalMusicEnabled()
    {
        // Local music needs both the session permission and the app-wide enabled state.
        return EvAppState.getInstance().getSession().isLocalMusicAllowed() && EvAppState.getInstance().isEnabled();
    }

    /**
     * Opens the private song page in local mode with list id "0", read-only and titled with the
     * collect label; reached from the collect button, directly or after a successful login.
     */
    private void openCollectPage()
    {
        com.cynonex.duochang.phone.PickSong.SongListPage.SongListParams param = new com.cynonex.duochang.phone.PickSong.SongListPage.SongListParams((pageRef.get()).getTabIndex());
        param.listId = "0";
        param.editable = false;
        param.localMode = true;
        param.title = "收藏";
        (pageRef.get()).getActivity().startPage(PrivateSongPage.class, param);
    }

    /**
     * In local mode the given url is replaced by ImageUrls.getImageUrl(id). The button keeps the
     * default picture and title until the callback runs; on failure it shows the default picture,
     * on success the bitmap becomes the background and the title is cleared. paredView is the left
     * button when loading the right image, so both halves of a row get the same height.
     */
    private void loadCellImage(final View cellView, final View paredView, String id, String url)
    {
        if (EvAppState.getInstance().getSession().isLocalMode())
        {
            url = ImageUrls.getImageUrl(id);

        }
        // 图片loader
        ImageLoadTask request = new ImageLoadTask();
        request.source = ImageLoadTask.Source.fromUrl(url);
        request.callback = new ImageLoadCallback()
        {
            @Override
            public void onResult(ImageLoadResult result)
            {
                if (result == null)
                {
                    return;
                }
                if (result.status != ImageLoadStatus.ImageLoadStatus_Success)
                {
                    cellView.setBackgroundResource(DEFAULT_TYPE_PIC);
                }
                else
                {
                    Button button = (Button) cellView;
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) button.getLayoutParams();

                    // The first successful image while the height is unknown takes the button's
                    // current laid-out height as the shared cellHeight and applies it to this
                    // button and its partner; later images just use the shared value.
                    if (cellHeight <= 0)
                    {
                        cellHeight = button.getHeight();
                        lp.height = cellHeight;
                        if (paredView != null)
                        {
                            lp = (LinearLayout.LayoutParams) paredView.getLayoutParams();
                            if (lp.height != cellHeight)
                            {
                                lp.height = cellHeight;
                            }
                        }
                    }
                    else
                    {
                        lp.height = cellHeight;
                    }
                    Drawable drawable = new BitmapDrawable(result.image);
                    button.setBackgroundDrawable(drawable);
                    button.setText(null);
                }
            }
        };
        // Non-empty URLs are recorded once each so releaseResources can cancel them; the load
        // itself is started on every call.
        if (url != null && url.length() > 0 && !pendingImageUrls.contains(url))
        {
            pendingImageUrls.add(url);
        }
        PlayerManager.getInstance().load(request);
    }

    /**
     * Rebuilds the dynamic rows in order: an optional top-list row, an optional local-music row,
     * then the categories two per row with a single-column last row when the count is odd.
     * Example: five items give rows (0,1), (2,3) and (4). hasTopList is updated here so
     * isTopListStale compares against what was actually built.
     */
    private void addSongTypeRows(ArrayList<ListItem> list)
    {
        // 显示歌单列表
        SongTypeCell cell = null;
        int count = list.size();
        int i = 0;
        if (isTopListEnabled())
        {
            hasTopList = true;
            cell = new SongTypeCell(contextRef.get());
            cell.setColumns(1);
            cell.setLeftIconOrText(R.drawable.picksong_darenbang, "达人榜");
            cell.setLeftClickListener(createCellClickListener(null, "达人榜", TYPE_TOP_LIST, false, null));
            addRow(cell);
        }
        else
        {
            hasTopList = false;
        }

        // 本地唱歌
        if (isLocalMusicEnabled())
        {
            cell = new SongTypeCell(contextRef.get());
            cell.setColumns(1);
            cell.setLeftIconOrText(R.drawable.picksong_localmp3_entry, "");
            cell.setLeftClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    LocalSongPage.LocalSongParams param = new LocalSongPage.LocalSongParams((pageRef.get()).getTabIndex());
                    (pageRef.get()).getActivity().startPage(LocalSongPage.class, param);
                }
            });
            addRow(cell);
        }
        // 增加歌单
        while (i < count)
        {
            cell = new SongTypeCell(contextRef.get());
            if (i + 1 < count)
            {
                cell.setColumns(2);
            }
            else
            {
                cell.setColumns(1);
            }
            String id = list.get(i).id;
            String name = list.get(i).name;
            String flag = list.get(i).flag;
            // A missing or empty flag is treated as "1"; only "0" sets hasSongList.
            if (flag == null || flag.length() == 0)
            {
                flag = "1";
            }
            cell.setLeftImage(id, buildSongUrl(id), name);
            cell.setLeftClickListener(createCellClickListener(id, name, TYPE_SONG_LIST, flag.equals("0"), list.get(i).typeCode));
            // When a right partner exists, i is advanced here and again after addRow, so each pass
            // consumes two items.
            if (i + 1 < count)
            {
                i++;
                id = list.get(i).id;
                name = list.get(i).name;
                flag = list.get(i).flag;
                if (flag == null || flag.length() == 0)
                {
                    flag = "1";
                }
                cell.setRightImage(id, buildSongUrl(id), name);
                cell.setRightClickListener(createCellClickListener(id, name, TYPE_SONG_LIST, flag.equals("0"), list.get(i).typeCode));
            }
            addRow(cell);
            i++;
        }
    }

    // 保留前三行歌手分类
    private void removeSongTypeRows()
    {
        // Removes children from the end until three remain, the fixed singer rows added in create;
        // with three or fewer children nothing is removed.
        int count = listLayout.getChildCount();
        while (count > TYPE_TOP_LIST)
        {
            listLayout.removeViewAt(count - 1);
            count = listLayout.getChildCount();
        }
    }

    /**
     * Requests the category list for the current session token from position 0; the observer's
     * owner is this view, the same object cancelRequests passes to SongTypeOperation.stop.
     */
    private void requestSongTypes()
    {
        RequestParams.PageInfo pageInfo = new RequestParams.PageInfo();
        pageInfo.userKey = EvAppState.getInstance().getSession().getSessionToken();
        pageInfo.startPos = 0;
        pageInfo.requestNum = -1;

        SongTypeOperationParam param = new SongTypeOperationParam();
        param.pageInfo = pageInfo;

        EvSDKRequest.OperationObserver observer = new SongTypeOperationObserver();
        observer.setOwner(this);
        observer.onFinishListener = new EvSDKRequest.OperationListener()
        {
            @Override
            public void onEvent(EvSDKRequest.OperationEvent event)
            {
                // On failure or a null item list the handler logs and returns, leaving the
                // existing rows as they are.
                EvSDKRequest.OperationResult result = event.result;
                // 返回的错误码
                if (result.resultType != EvSDKRequest.OperationResult.ResultType.Success)
                {
                    Logger.logError(TAG, "GET SONG TYPE RESULT FAIL_CODE!!!");
                    return;
                }

                // 收到请求结果
                SongTypeOperationResult typeResult = (SongTypeOperationResult) result;
                ArrayList<ListItem> songTypeInfos = typeResult.items;
                if (songTypeInfos == null)
                {
                    Logger.logError(TAG, "GET SONG TYPE RESULT FAIL_CODE!!!");
                    return;
                }

                if (songTypeInfos == null)
                {
                    Logger.logError(TAG, "mSongTypeInfos null !!!");
                    return;
                }
                Logger.logDebug(TAG, "count=" + typeResult.items.size());

                // 删除视图中上次歌单结果
                int count = typeResult.items.size();
                // Only a non-empty response clears firstLoad; an empty one still rebuilds rows but
                // keeps the next onShow requesting again.
                if (count > 0)
                {
                    firstLoad = false;
                }
                removeSongTypeRows();

                // baseUrl is set before addSongTypeRows because every picture URL is built from
                // it.
                baseUrl = typeResult.picUrlHead;
                songTypes.clear();
                // 保存歌单列表
                for (int i = 0; i < typeResult.items.size(); i++)
                {
                    ListItem info = typeResult.items.get(i);
                    songTypes.add(info);
                }
                // 构造歌单列表界面
                addSongTypeRows(songTypes);
            }
        };
        SongTypeOperation.getInstance().start(param, observer);
    }

    /**
     * Runs after initViews, which creates searchView and collectButton. The collect button opens
     * the collect page directly when logged in; otherwise it opens the login page, whose listener
     * opens the collect page only when the result reports success.
     */
    private void bindListeners()
    {
        searchView.setOnClickSearchBtnListener(searchClickListener);
        collectButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!LoginChecker.isLoggedIn())
                {
                    UserLoginPage.LoginPageParam param = new UserLoginPage.LoginPageParam((pageRef.get()).getTabIndex());
                    UserLoginPage.OnLoginResultListener listener = new UserLoginPage.OnLoginResultListener()
                    {
                        @Override
                        public void onLoginResult(UserLoginPage.OnLoginResultListener.LoginResult loginResult)
                        {
                            if (loginResult != null && loginResult.loginSuccess)
                            {
                                openCollectPage();
                            }
                        }
                    };
                    param.resultListener = listener;
                    (pageRef.get()).getActivity().startPage(UserLoginPage.class, param);
                }
                else
                {
                    openCollectPage();
                }
            }
        });
    }

    /**
     * Adds the cell at full width with 10dp left and right margins, the same 10dp per side that
     * getCellWidth subtracts. A null listLayout or cell is logged and skipped.
     */
    private void addRow(SongTypeCell cell)
    {
        if (listLayout == null)
        {
            Logger.logError(TAG, "m_listLayout is null!!!");

            return;
        }
        if (cell == null)
        {
            Logger.logError(TAG, "cell is null!!!");

            return;
        }
        listLayout.addView(cell, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cell.getLayoutParams();
        lp.leftMargin = (int) (10 * DisplayUtils.getDensity());
        lp.rightMargin = lp.leftMargin;
    }

    /**
     * Asks SongTypeOperation to stop requests registered for this view as owner; used on hide and
     * on release.
     */
    private void cancelRequests()
    {
        SongTypeOperation songTypeRequest = SongTypeOperation.getInstance();
        songTypeRequest.stop(this);
    }

    /**
     * Runs only when released is true, then clears it. Creates the shared lists if needed and
     * builds views, listeners and the fixed singer rows in that order; category rows are requested
     * later by onShow.
     */
    @Override
    public void create()
    {
        if (!released)
        {
            return;
        }
        released = false;
        if (songTypes == null)
        {
            songTypes = new ArrayList<ListItem>();
        }
        if (pendingImageUrls == null)
        {
            pendingImageUrls = new ArrayList<String>();
        }
        firstLoad = true;
        initViews();
        bindListeners();
        addSingerTypeRows();
    }

    /**
     * Stops category requests and cancels every recorded image URL, then drops the shared URL list
     * so the next create makes a new one. The list is static, so it holds URLs recorded by any
     * instance.
     */
    @Override
    public void releaseResources()
    {
        cancelRequests();

        if (pendingImageUrls != null)
        {
            for (int i = 0; i < pendingImageUrls.size(); i++)
            {
                String url = pendingImageUrls.get(i);
                PlayerManager.getInstance().cancelImage(url);
            }

            PlayerManager.getInstance().cancelAll(pendingImageUrls);
            pendingImageUrls.clear();
            pendingImageUrls = null;
        }
    }

    /**
     * Hides the keyboard, stops the category request and ends the page statistics only if
     * BaseLanView marks the page visible, before the base class handles the hide.
     */
    @Override
    public void onHide()
    {
        if (searchView != null)
        {
            searchView.hideKeyboard();
        }

        cancelRequests();

        if (pageVisible)
        {
            ClickEventLogger.onPageEnd("点歌->点歌(局域网)");
        }
        super.onHide();
    }

    /**
     * Starts page statistics and clears the search text. After a configuration change it drops the
     * dynamic rows, resets the shared cellHeight and sets firstLoad so sizes are recomputed and
     * the list reloaded. A changed or first-seen session token triggers a new request; otherwise,
     * if only top-list availability changed, rows are rebuilt from songTypes.
     */
    @Override
    public void onShow(boolean isConfigChanged)
    {
        super.onShow(isConfigChanged);
        ClickEventLogger.onPageStart("点歌->点歌(局域网)");

        searchView.setSearchText("");
        if (isConfigChanged)
        {
            removeSongTypeRows();
            cellHeight = 0;
            firstLoad = true;
        }
        if (isUserChanged())
        {
            Logger.logError(TAG, "to get list ");
            requestSongTypes();
        }
        else if (isTopListStale())
        {
            removeSongTypeRows();
            addSongTypeRows(songTypes);
        }
    }

    @Override
    public void refresh()
    {
    }

    /**
     * Runs once per create: sets released, releases requests and images, removes all views from
     * rootView and clears the cached categories; since released is true again, a later create()
     * can rebuild everything.
     */
    @Override
    public void destroy()
    {
        if (released)
        {
            return;
        }
        released = true;
        releaseResources();
        if (rootView != null)
        {
            rootView.removeAllViews();
        }
        if (songTypes != null)
        {
            songTypes.clear();
        }
        if (pendingImageUrls != null)
        {
            pendingImageUrls.clear();
        }
    }

    // ----------------------------------------------------------------------------
    /**
     * 点歌界面分类
     */
    class SongTypeCell extends LinearLayout
    {
        /**
         * Each cell creates its left and right buttons up front; only those added through the add
         * helpers become children. childCount counts them, and columns selects the width formula,
         * so setColumns is called before adding.
         */
        private Button leftButton = null;
        private Button rightButton = null;
        private int childCount = 0;
        private int columns = 0;
        private Context context = null;

        /**
         * Calls getCellHeight during construction so the shared cellHeight is computed before the
         * first button is sized.
         */
        public SongTypeCell(Context context)
        {
            super(context);
            this.context = context;
            InitCell(context);
        }

        /**
         * Left button in weighted mode, used by icon rows: width from getCellWidth with weight 1,
         * height from the shared cell height, and SPACING_DP_B margins above and below.
         */
        private void addLeftCell()
        {
            childCount++;
            addView(leftButton, new LayoutParams(getCellWidth(), getCellHeight(), 1.0f));
            LayoutParams lp = (LayoutParams) leftButton.getLayoutParams();
            lp.topMargin = (int) (SPACING_DP_B * DisplayUtils.getDensity());
            lp.bottomMargin = lp.topMargin;
        }

        /**
         * Left button for category images: fixed half-screen width with no weight.
         */
        private void addLeftFixedCell()
        {
            childCount++;
            addView(leftButton, new LayoutParams(getFixedCellWidth(), getCellHeight()));
            LayoutParams lp = (LayoutParams) leftButton.getLayoutParams();
            lp.topMargin = (int) (SPACING_DP_B * DisplayUtils.getDensity());
            lp.bottomMargin = lp.topMargin;
        }

        /**
         * Adding a right button gives the left button a right margin and the right button a left
         * margin of SPACING_DP_C each, an 8dp gap that getCellWidth subtracts in two-column rows.
         */
        private void addRightCell()
        {
            childCount++;
            LayoutParams lp = (LayoutParams) leftButton.getLayoutParams();
            lp.rightMargin = (int) (SPACING_DP_C * DisplayUtils.getDensity());
            addView(rightButton, new LayoutParams(getCellWidth(), getCellHeight(), 1.0f));
            lp = (LayoutParams) rightButton.getLayoutParams();
            lp.leftMargin = (int) (SPACING_DP_C * DisplayUtils.getDensity());
            lp.topMargin = (int) (SPACING_DP_B * DisplayUtils.getDensity());
            lp.bottomMargin = lp.topMargin;
        }

        /**
         * Same as addRightCell but with the fixed half-screen width, still with weight 1.
         */
        private void addRightFixedCell()
        {
            childCount++;
            LayoutParams lp = (LayoutParams) leftButton.getLayoutParams();
            lp.rightMargin = (int) (SPACING_DP_C * DisplayUtils.getDensity());
            addView(rightButton, new LayoutParams(getFixedCellWidth(), getCellHeight(), 1.0f));
            lp = (LayoutParams) rightButton.getLayoutParams();
            lp.leftMargin = (int) (SPACING_DP_C * DisplayUtils.getDensity());
            lp.topMargin = (int) (SPACING_DP_B * DisplayUtils.getDensity());
            lp.bottomMargin = lp.topMargin;
        }

        /**
         * Half the screen width minus 14dp, or 0 when columns is below 1. With a 1080 px screen at
         * density 3: 1080 / 2 - 42 = 498.
         */
        private int getFixedCellWidth()
        {
            if (columns < 1)
            {
                return 0;
            }
            else
            {
                int width = getContentWidth() / 2 - (int) (14 * DisplayUtils.getDensity());

                return width;

            }
        }

        /**
         * Returns the shared cellHeight if known; otherwise scales the default picture to one
         * image's width and stores the result. realImageWidth is the screen width minus 14dp
         * twice, halved: at 1080 px and density 3, (1080 - 84) / 2 = 498, and a 300 by 200 bitmap
         * gives 498 * 200 / 300 = 332. A missing bitmap or non-positive width returns WRAP_CONTENT
         * without storing anything.
         */
        private int getCellHeight()
        {
            if (cellHeight > 0)
            {
                return cellHeight;
            }

            int realImageWidth = (getContentWidth() - (int) (14 * DisplayUtils.getDensity()) * 2) / 2;
            Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_song_type_pic);

            if (b == null || realImageWidth <= 0)
            {
                return LayoutParams.WRAP_CONTENT;
            }
            int w = b.getWidth();
            int h = b.getHeight();

            cellHeight = realImageWidth * h / w;

            return cellHeight;
        }

        /**
         * Screen width minus the 10dp row margins on both sides, minus the column gap when there
         * are two or more columns, divided by columns. At 1080 px and density 3: one column gives
         * 1020, two give (1020 - 24) / 2 = 498. Returns 0 when columns is below 1.
         */
        private int getCellWidth()
        {
            int width = 0;

            if (columns < 1)
            {
                return 0;
            }
            else
            {
                // content - leftmargin - right margin
                width = getContentWidth() - (int) (10 * DisplayUtils.getDensity()) * 2;
                if (columns > 1)
                {
                    width -= (int) (SPACING_DP_C * DisplayUtils.getDensity()) * 2;
                }
                width /= columns;
            }
            return width;
        }

        /**
         * Full screen width from DisplayUtils, or 0 when no screen rect is available.
         */
        private int getContentWidth()
        {
            Rect rect = DisplayUtils.getScreenRect();
            int width = 0;
            if (rect == null)
            {
                width = 0;
            }
            else
            {
                width = rect.right - rect.left;
            }
            return width;
        }

        private void InitCell(Context context)
        {
            setClipChildren(false);
            setOrientation(HORIZONTAL);
            setBackgroundResource(0);
            leftButton = new Button(context);
            rightButton = new Button(context);
            childCount = 0;
            getCellHeight();
        }

        /**
         * Returns the counter kept by the add helpers.
         */
        @Override
        public int getChildCount()
        {
            return childCount;
        }

        /**
         * Adds the left button in weighted mode; a negative iconId shows the default picture with
         * the title, otherwise the icon becomes the background and the text is cleared.
         */
        public void setLeftIconOrText(int iconId, String title)
        {
            if (leftButton == null)
            {
                Logger.logError("ImageCell", "leftview is null!!!");
                return;
            }
            addLeftCell();
            if (iconId < 0)
            {
                leftButton.setBackgroundResource(DEFAULT_TYPE_PIC);
                leftButton.setText(title);
            }
            else
            {
                leftButton.setBackgroundResource(iconId);
                leftButton.setText(null);
            }

        }

        /**
         * Adds the fixed-width left button showing the default picture and title until
         * loadCellImage replaces them.
         */
        public void setLeftImage(String id, String url, String title)
        {
            if (leftButton == null)
            {
                Logger.logError("ImageCell", "leftview is null!!!");
                return;
            }

            addLeftFixedCell();
            leftButton.setBackgroundResource(DEFAULT_TYPE_PIC);
            leftButton.setText(title);

            loadCellImage(leftButton, null, id, url);
        }

        public void setLeftClickListener(OnClickListener click)
        {
            if (leftButton == null)
            {
                Logger.logError("ImageCell", "leftview is null!!!");
                return;
            }
            leftButton.setOnClickListener(click);
        }

        public void setRightClickListener(OnClickListener click)
        {
            if (rightButton == null)
            {
                Logger.logError("ImageCell", "rightView is null!!!");
                return;
            }
            rightButton.setOnClickListener(click);
        }

        /**
         * Sets the column count read by the width helpers; buttons already added keep their sizes.
         */
        public void setColumns(int colunm)
        {
            columns = colunm;
        }

        public void setRightIconOrText(int iconId, String title)
        {
            if (rightButton == null)
            {
                Logger.logError("ImageCell", "rightView is null!!!");
                return;
            }
            addRightCell();
            if (iconId < 0)
            {
                rightButton.setBackgroundResource(DEFAULT_TYPE_PIC);
                rightButton.setText(title);
            }
            else
            {
                rightButton.setBackgroundResource(iconId);
                rightButton.setText(null);
            }
        }

        /**
         * Passes the left button as the partner so that, while the shared height is still unknown,
         * a successful load sets both buttons' heights.
         */
        public void setRightImage(String id, String url, String title)
        {
            if (rightButton == null)
            {
                Logger.logError("ImageCell", "rightView is null!!!");
                return;
            }
            addRightFixedCell();
            rightButton.setBackgroundResource(DEFAULT_TYPE_PIC);
            rightButton.setText(title);
            loadCellImage(rightButton, leftButton, id, url);
        }
    }
}
