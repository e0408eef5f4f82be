/*
 * Builds the pick-song home as one vertical column inside a scroll host: the bind panel or the
 * room line at the top, a grid of entries, a reload line, a sideways row of banners, the
 * recommended song lists and the hot songs. The owning page feeds data through setBannerData,
 * setSpecialSongData and setHotSongData; each call records whether its list failed, and the reload
 * line shows while any of the three has. Taps go out through the listeners set on the view, and a
 * hot song is ordered through a HotSongModel kept for the current hot data.
 */
package com.cynonex.duochang.phone.PickSong.PickSongHome;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.Common.model.BannerInfo;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.CommonUI.view.EvDraweeView;
import com.cynonex.CommonUI.view.ScrollObserverHost;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IOnEventListener;
import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.duochang.phone.Home.HomeViewEvents;
import com.cynonex.duochang.phone.Home.HomeViewEvents.HomeViewAction;
import com.cynonex.duochang.phone.PickSong.ButtonFactory;
import com.cynonex.duochang.phone.PickSong.CommonSongModel;
import com.cynonex.duochang.phone.PickSong.Hot.HotSongModel;
import com.cynonex.duochang.phone.PickSong.HotSongData;
import com.cynonex.duochang.phone.PickSong.PickSongHome.songtype.SongTypeView;
import com.cynonex.duochang.phone.PickSong.SongRowView;
import com.cynonex.duochang.phone.PickSong.songlist.SpecialSongData;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.utils.ListCallbacks;
import com.cynonex.duochang.phone.utils.ThemeUtils;

import java.util.List;

/**
 * The pick-song home (no room, or a room picked from the cloud): the bind entry or the bound
 * room, the entries to the song pages, the banners, the recommended song lists and the latest
 * hot songs, which are ordered from here. A list that could not be loaded shows a reload line.
 */
public class PickSongHomeView extends ScrollObserverHost {

    /**
     * Told which banner tile was tapped, with the banner it was built from.
     */
    public interface ActivityItemClickListener {
        void onActivityItemClick(BannerInfo bannerInfo);
    }

    /**
     * Called at most once, from a posted runnable, after the first touch that ends with the view
     * scrolled down.
     */
    public interface FirstScrollListener {
        void onFirstScrollEnd();
    }

    /**
     * Screen density, read once; dp multiplies by it and truncates, so 16 at density 2.75 gives 44
     * pixels.
     */
    private final float density = DisplayUtils.getDensity();
    private BasePage appPage = null;
    private HomeViewEvents.ViewClickListener viewClickListener = null;
    private ActivityItemClickListener activityItemClickListener = null;
    private IOnEventListener selectAnimationListener = null;
    private FirstScrollListener firstScrollListener = null;
    private View.OnClickListener reloadDataListener = null;

    private final LinearLayout bindView;
    private final TextView roomInfoText;
    private final LinearLayout entryGrid;
    private final LinearLayout bannerRow;
    private final SongTypeView songTypeView;
    private final LinearLayout hotSongList;
    private final TextView reloadView;

    /**
     * The data object the hot rows were last built from; a new model is made only when a different
     * object arrives.
     */
    private HotSongData hotSongData = null;
    /**
     * Orders the hot songs; its pending orders are stopped before it is replaced and when release
     * is called.
     */
    private HotSongModel hotSongModel = null;
    /**
     * Only stored; it decides whether onShow writes the room line and whether refreshEntries adds
     * the microphone entry.
     */
    private boolean roomBound = false;
    /**
     * Phones online in the bound room; the room line mentions them only when the count is above
     * zero.
     */
    private int deviceNum = 0;
    /**
     * One failure flag per list; updateReloadView shows the reload line while any of the three is
     * set.
     */
    private boolean hotFailed = false;
    private boolean bannerFailed = false;
    private boolean specialFailed = false;
    /**
     * Scroll position saved by startGuideScroll so finishGuideScroll can return there.
     */
    private int guideStartY = 0;

    public PickSongHomeView(Context context) {
        super(context);
        setBackgroundColor(ThemeUtils.getPageBackgroundColor());
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // Every section is added to this one column, the only child the view adds to itself.
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        bindView = new LinearLayout(context);
        bindView.setOrientation(LinearLayout.VERTICAL);
        bindView.setGravity(Gravity.CENTER);
        bindView.setBackgroundResource(R.drawable.picksong_home_title_bg);
        // Top padding equals the title bar's height, so the hint and button start below it.
        bindView.setPadding(0, ThemeUtils.getTitleBarHeight(context), 0, dp(16));
        TextView bindHint = text("扫描包厢屏幕上的二维码，用手机点歌", 14, Color.WHITE);
        bindView.addView(bindHint);
        TextView bindButton = text("绑定包厢", 16, Color.WHITE);
        bindButton.setBackgroundResource(R.drawable.picksong_entry_bg);
        bindButton.setPadding(dp(24), dp(8), dp(24), dp(8));
        bindButton.setOnClickListener(entryClick(HomeViewAction.View_Bind));
        LinearLayout.LayoutParams bindLay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        bindLay.topMargin = dp(12);
        bindView.addView(bindButton, bindLay);
        // The bind panel is a fixed 180dp tall; getBindViewHeight reports its laid-out height
        // while it is visible.
        content.addView(bindView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(180)));

        roomInfoText = text(null, 14, Color.WHITE);
        roomInfoText.setBackgroundResource(R.drawable.picksong_home_title_bg);
        roomInfoText.setPadding(dp(12), ThemeUtils.getTitleBarHeight(context) + dp(8), dp(12), dp(8));
        // Hidden until showRoomInfo or setRoomInfoVisible; the bind panel and this line are
        // switched separately by their own setters.
        roomInfoText.setVisibility(GONE);
        content.addView(roomInfoText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        entryGrid = new LinearLayout(context);
        entryGrid.setOrientation(LinearLayout.VERTICAL);
        entryGrid.setPadding(dp(6), dp(8), dp(6), dp(8));
        content.addView(entryGrid);

        reloadView = text("加载失败，点击重新加载", 14, 0xFFFF6400);
        reloadView.setPadding(0, dp(10), 0, dp(10));
        reloadView.setVisibility(GONE);
        // The line hides itself before asking for a reload; a load that fails again shows it once
        // more through updateReloadView.
        reloadView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadView.setVisibility(GONE);
                if (reloadDataListener != null) {
                    reloadDataListener.onClick(v);
                }
            }
        });
        content.addView(reloadView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Banners sit in their own sideways-scrolling row, without a scroll bar, inside the
        // vertical page.
        HorizontalScrollView bannerScroll = new HorizontalScrollView(context);
        bannerScroll.setHorizontalScrollBarEnabled(false);
        bannerRow = new LinearLayout(context);
        bannerScroll.addView(bannerRow);
        content.addView(bannerScroll);

        // Each section title carries a 更多 link that sends the section's action to the click
        // listener.
        content.addView(sectionTitle(context.getString(R.string.recommend_songmenu), HomeViewAction.View_Special));
        songTypeView = new SongTypeView(context);
        content.addView(songTypeView);

        content.addView(sectionTitle(context.getString(R.string.latest_hot_songs), HomeViewAction.View_Hot_Song));
        hotSongList = new LinearLayout(context);
        hotSongList.setOrientation(LinearLayout.VERTICAL);
        hotSongList.setBackgroundColor(Color.WHITE);
        content.addView(hotSongList);
        // Built here with roomBound false and the session's current local-music flag;
        // refreshEntries must run again when either changes.
        refreshEntries();
    }

    private int dp(int value) {
        return (int) (value * density);
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    /**
     * Each entry gets its own listener bound to its action; a tap with no click listener set does
     * nothing.
     */
    private OnClickListener entryClick(final HomeViewAction action) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewClickListener != null) {
                    viewClickListener.onViewClick(action);
                }
            }
        };
    }

    private View sectionTitle(String title, HomeViewAction moreAction) {
        LinearLayout bar = new LinearLayout(getContext());
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(12), dp(12), dp(12), dp(6));
        TextView name = text(title, 16, 0xFF333333);
        // Zero width with weight 1 lets the title take the bar's spare width, which pushes 更多 to
        // the right end.
        bar.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // text centres by default, so the title is set back to the left after it is added.
        name.setGravity(Gravity.LEFT);
        TextView more = text("更多", 14, 0xFF999999);
        more.setOnClickListener(entryClick(moreAction));
        bar.addView(more);
        return bar;
    }

    public void setAppPage(BasePage page) {
        appPage = page;
    }

    public void setOnClickViewListener(HomeViewEvents.ViewClickListener listener) {
        viewClickListener = listener;
    }

    public void setOnActivityItemClickListener(ActivityItemClickListener listener) {
        activityItemClickListener = listener;
    }

    public void setOnSongTypeItemClickListener(SongTypeView.SongTypeClickListener listener) {
        songTypeView.setOnSongTypeClickListener(listener);
    }

    /** Told the screen rectangle of a hot song's row when it is ordered. */
    public void setShowSelectAnimationListener(IOnEventListener listener) {
        selectAnimationListener = listener;
    }

    /** Told once, when the user's first scroll of the home ends. */
    public void setOnFirstScrollListener(FirstScrollListener listener) {
        firstScrollListener = listener;
    }

    public void setReloadDataListener(View.OnClickListener listener) {
        reloadDataListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The scroll host handles the touch first, so getScrollY below already reflects this
        // gesture.
        boolean handled = super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        // Only an up or cancel counts, and only when the view is scrolled below its top; a tap at
        // the top keeps the listener waiting.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && firstScrollListener != null && getScrollY() > 0) {
            // The field is cleared before posting, so later touches find null and the listener
            // fires once.
            final FirstScrollListener listener = firstScrollListener;
            firstScrollListener = null;
            // Posted so the callback runs after this touch event has been handled.
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onFirstScrollEnd();
                }
            });
        }
        return handled;
    }

    public int getBindViewHeight() {
        // A gone panel takes no room, so zero is reported then whatever getHeight still holds.
        return bindView.getVisibility() == VISIBLE ? bindView.getHeight() : 0;
    }

    /** Shows the bind entry again for a moment: finishGuideScroll goes back. */
    public void startGuideScroll() {
        // Each call overwrites the saved position before scrolling to the top where the bind panel
        // sits.
        guideStartY = getScrollY();
        smoothScrollTo(0, 0);
    }

    public void finishGuideScroll() {
        smoothScrollTo(0, guideStartY);
    }

    public void setRoomBound(boolean bound) {
        // Only stores the flag: the entries and the room line change on the next refreshEntries or
        // onShow.
        roomBound = bound;
    }

    public void setRoomInfoVisible(boolean visible) {
        roomInfoText.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setBindViewVisible(boolean visible) {
        bindView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setDeviceNum(int num) {
        // The room line is rewritten at once only while it shows; otherwise the count waits for
        // the next showRoomInfo.
        deviceNum = num;
        if (roomInfoText.getVisibility() == VISIBLE) {
            showRoomInfo();
        }
    }

    /** The bound room and the phones that pick songs in it. */
    public void showRoomInfo() {
        // Room id comes from the session; a null id leaves just 已绑定包厢. With room A08 and 3 devices
        // the line reads 已绑定包厢 A08    3台设备在线, and with 0 devices the count part is left out.
        String room = EvAppState.getInstance().getSession().getRoomId();
        roomInfoText.setText("已绑定包厢 " + (room == null ? "" : room)
                + (deviceNum > 0 ? "    " + deviceNum + "台设备在线" : ""));
        setRoomInfoVisible(true);
    }

    /** The entries to the song pages, four to a row: those the room offers now. */
    public void refreshEntries() {
        // Rebuilt from nothing each time, so the entries follow the session's local-music flag and
        // roomBound as they are now. With both on there are eight entries in two full rows; with
        // both off six, four then two.
        entryGrid.removeAllViews();
        addEntry("歌手", HomeViewAction.View_Singer);
        addEntry("排行榜", HomeViewAction.View_Rank);
        addEntry("歌单", HomeViewAction.View_Special);
        addEntry("常唱", HomeViewAction.View_History);
        addEntry("收藏", HomeViewAction.View_Collect);
        if (EvAppState.getInstance().getSession().isLocalMusicAllowed()) {
            addEntry("手机传歌", HomeViewAction.View_LocalSong);
        }
        addEntry("照片MV", HomeViewAction.View_Photo_Mv);
        if (roomBound) {
            addEntry("麦克风", HomeViewAction.View_Microphone);
        }
        // Six entries are always added, so a last row exists here; it is padded with empty
        // weighted views up to four, so with six entries the second row gets two blanks and its
        // entries keep a quarter width each.
        LinearLayout row = (LinearLayout) entryGrid.getChildAt(entryGrid.getChildCount() - 1);
        while (row.getChildCount() < 4) {
            row.addView(new View(getContext()), new LinearLayout.LayoutParams(0, 1, 1));
        }
    }

    private void addEntry(String name, HomeViewAction action) {
        // getChildAt with index -1 on an empty grid returns null, which starts the first row; a
        // full row of four starts the next one.
        LinearLayout row = (LinearLayout) entryGrid.getChildAt(entryGrid.getChildCount() - 1);
        if (row == null || row.getChildCount() == 4) {
            row = new LinearLayout(getContext());
            entryGrid.addView(row);
        }
        TextView entry = text(name, 14, Color.WHITE);
        entry.setBackgroundResource(R.drawable.picksong_entry_bg);
        entry.setOnClickListener(entryClick(action));
        // Zero width with weight 1 splits a row evenly among its four slots, blanks included.
        LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(0, dp(56), 1);
        lay.setMargins(dp(4), dp(4), dp(4), dp(4));
        row.addView(entry, lay);
    }

    public void refreshLayout() {
        requestLayout();
        invalidate();
    }

    public void onShow() {
        // Rewrites the room line, room id and device count, each time the page shows while bound;
        // when not bound the line is left as it was.
        if (roomBound) {
            showRoomInfo();
        }
    }

    /** Stops the orders still waiting for the box. */
    public void release() {
        // Also called from setHotSongData before the model is replaced, so the old model's orders
        // stop first.
        if (hotSongModel != null) {
            hotSongModel.stopAll();
        }
    }

    private void updateReloadView() {
        reloadView.setVisibility(hotFailed || bannerFailed || specialFailed ? VISIBLE : GONE);
    }

    /** The banners; an empty list after a load (loading false) counts as not loaded. */
    public void setBannerData(List<BannerInfo> banners, boolean loading) {
        // The row is emptied first; a null list while still loading clears it without marking a
        // failure.
        bannerRow.removeAllViews();
        // Only a finished load counts: a null or empty list with loading false sets the failure,
        // while loading true never does.
        bannerFailed = !loading && (banners == null || banners.isEmpty());
        updateReloadView();
        if (banners == null) {
            return;
        }
        for (final BannerInfo banner : banners) {
            FrameLayout item = new FrameLayout(getContext());
            item.setBackgroundColor(0xFF3A3550);
            EvDraweeView picture = EvDraweeView.create(getContext());
            // A banner without a picture URL keeps just the dark background behind its title.
            if (banner.picUrl != null) {
                picture.setImageURI(Uri.parse(banner.picUrl));
            }
            item.addView(picture, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            TextView title = text(banner.title, 16, Color.WHITE);
            title.setShadowLayer(2, 1, 1, Color.BLACK);
            item.addView(title, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activityItemClickListener != null) {
                        activityItemClickListener.onActivityItemClick(banner);
                    }
                }
            });
            // Each tile is 280 by 110dp with an 8dp left margin, so the row is wider than the
            // screen and scrolls sideways.
            LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(dp(280), dp(110));
            lay.setMargins(dp(8), dp(4), 0, dp(4));
            bannerRow.addView(item, lay);
        }
    }

    public void setSpecialSongData(SpecialSongData data, boolean loading) {
        // Same failure rule as the banners; the data, null included, still goes to the song list
        // view, which is left empty on null.
        specialFailed = !loading && (data == null || data.getCount() == 0);
        updateReloadView();
        songTypeView.setData(data);
    }

    /** The hot songs, each with its order button. */
    public void setHotSongData(HotSongData data, boolean loading) {
        hotSongList.removeAllViews();
        // Same failure rule as the banners; null data clears the rows and returns without touching
        // the model.
        hotFailed = !loading && (data == null || data.getSongCount() == 0);
        updateReloadView();
        if (data == null) {
            return;
        }
        // The model is kept for the same data object, so pending orders keep their listener; a new
        // object stops the old model's orders through release before the new model replaces it.
        if (data != hotSongData) {
            hotSongData = data;
            release();
            hotSongModel = new HotSongModel(data);
            hotSongModel.setResultListener(new ListCallbacks.ResultListener() {
                @Override
                public void onResult(ListCallbacks.ResultCode resultCode, Object result) {
                    // The result is taken as the model's order info; a failed order shows its
                    // message when there is one, otherwise 点歌失败！.
                    CommonSongModel.SongOptInfo info = (CommonSongModel.SongOptInfo) result;
                    boolean success = resultCode == ListCallbacks.ResultCode.Result_Success;
                    String message = success ? "点歌成功" : (info == null || info.message == null ? "点歌失败！" : info.message);
                    EvToast.show(getContext(), message);
                }
            });
        }
        for (int i = 0; i < data.getSongCount(); i++) {
            final SongRowView row = new SongRowView(getContext(), 0);
            // Rows are numbered from 01; the first three numbers are orange and the rest grey.
            row.setIndexText(i < 3 ? 0xFFFF6400 : 0xFF999999, ButtonFactory.getIndexText(i + 1));
            row.setMainLabelText(data.getSongName(i));
            row.setSubLabelText(data.getArtist(i));
            row.setLastRow(i == data.getSongCount() - 1);
            // Copied to a final local so each button's listener keeps the position of its own row.
            final int index = i;
            row.setActionButton(true, R.drawable.picksong_icon, i, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    orderSong(row, index);
                }
            });
            hotSongList.addView(row);
        }
    }

    /** Orders the hot song to the bound room; with no room the bind page is opened. */
    private void orderSong(View row, int index) {
        // The session is asked at each tap, not the roomBound field of this view.
        if (!EvAppState.getInstance().getSession().isRoomBound()) {
            EvToast.show(getContext(), "请先绑定包厢");
            // Without a page set only the toast shows, since the bind page needs the page's
            // activity.
            if (appPage != null) {
                ThemeUtils.openBindRoom(appPage.getActivity());
            }
            return;
        }
        // The animation listener gets the row's screen rectangle before the order is sent.
        if (selectAnimationListener != null) {
            Rect rect = DisplayUtils.getViewRect(row);
            selectAnimationListener.onEvent(rect);
        }
        // The index points into the same data the rows were built from, since rows are rebuilt
        // whenever new data arrives.
        hotSongModel.performOpt(CommonSongModel.SongOptType.Opt_AddSong, index, null);
    }
}
