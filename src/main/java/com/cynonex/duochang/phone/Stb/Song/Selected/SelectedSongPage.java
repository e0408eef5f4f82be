/*
 * Puts the queue and the sung-song list in one page. SelectedSongView, with its model and the
 * shared SelectedSongData, is stacked in a FrameLayout with SungSongView and its SungSongModel and
 * SungSongDataModel, under a two-tab filter bar; showSung decides which of them is visible. The
 * filter tabs write the chosen filter into songData and reset the queue view only when the filter
 * changes. Events from the queue view are routed to the loading overlay, to the scanner for
 * binding, to UserLoginPage, and to the sung list. Resume refreshes whichever list is showing,
 * back returns from the sung list to the queue, and exit releases both views.
 */
package com.cynonex.duochang.phone.Stb.Song.Selected;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IOnEventListener;
import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.duochang.phone.MyKme.Member.UserLoginPage;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.Stb.Song.Sung.SungSongDataModel;
import com.cynonex.duochang.phone.Stb.Song.Sung.SungSongModel;
import com.cynonex.duochang.phone.Stb.Song.Sung.SungSongView;
import com.cynonex.duochang.phone.Stb.StbUiHelper;
import com.cynonex.duochang.phone.utils.ListCallbacks;
import com.cynonex.duochang.phone.utils.ThemeUtils;

/**
 * The room's queue (the home screen's tab 12): the songs ordered in the bound room, all of them
 * or only the user's own, with top, delete, collect and skip; its first row opens the songs
 * already sung, which can be ordered again.
 */
public class SelectedSongPage extends BasePage {

    private SelectedSongData songData;
    private SelectedSongModel model;
    private SelectedSongView selectedView;
    private SungSongModel sungModel;
    private SungSongView sungView;
    private FrameLayout body;
    private LinearLayout filterBar;
    private TextView allTab;
    private TextView mineTab;
    private boolean showingSung = false;

    @Override
    protected void onCreate(PageEnterParams params) {
        super.onCreate(params);
        Context context = getContext();
        songData = new SelectedSongData(StbUiHelper.FilterType.FILTER_ALL);
        model = new SelectedSongModel(songData);
        selectedView = new SelectedSongView(context, model, songData);
        SungSongDataModel sungData = new SungSongDataModel();
        sungModel = new SungSongModel(sungData);
        sungView = new SungSongView(context, sungModel, sungData);

        // Maps the queue view's loading state onto the page's own loading overlay.
        selectedView.setLoadingListener(new ListCallbacks.LoadingListener() {
            @Override
            public void onLoadingChanged(boolean loading, String message) {
                if (loading) {
                    showLoading(message);
                } else {
                    hideLoading();
                }
            }
        });
        selectedView.setOnBindRequestListener(new IOnEventListener() {
            @Override
            public void onEvent(Object o) {
                // A bind request opens the scanner; its result comes back to the activity under
                // REQUEST_SCAN.
                ThemeUtils.startScanForResult(getActivity(), ThemeUtils.REQUEST_SCAN, null);
            }
        });
        // One handler serves four login-related events. It opens UserLoginPage with this page's
        // tab index. When the event object is an OnLoginResultListener, that listener is forwarded
        // so the queue view hears the login outcome; any other object is ignored.
        IOnEventListener login = new IOnEventListener() {
            @Override
            public void onEvent(Object o) {
                UserLoginPage.LoginPageParam param = new UserLoginPage.LoginPageParam(getTabIndex());
                if (o instanceof UserLoginPage.OnLoginResultListener) {
                    param.resultListener = (UserLoginPage.OnLoginResultListener) o;
                }
                getActivity().startPage(UserLoginPage.class, param);
            }
        };
        selectedView.setOnLoginNeededListener(login);
        selectedView.setOnLoginRequiredListener(login);
        selectedView.setOnReloginListener(login);
        selectedView.setOnLoginRequestListener(new IOnEventListener() {
            @Override
            public void onEvent(Object o) {
                // This event from the queue view switches the page to the sung list.
                showSung(true);
            }
        });

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        filterBar = new LinearLayout(context);
        filterBar.setBackgroundColor(0xFFFFFFFF);
        allTab = addTab(context, R.string.room_filter_all, StbUiHelper.FilterType.FILTER_ALL);
        mineTab = addTab(context, R.string.room_filter_mine, StbUiHelper.FilterType.FILTER_MINE);
        // -1 is MATCH_PARENT, so the bar spans the width at the theme's filter-bar height.
        root.addView(filterBar, new LinearLayout.LayoutParams(-1, ThemeUtils.getFilterBarHeight(context)));
        body = new FrameLayout(context);
        body.addView(selectedView.getView(), new FrameLayout.LayoutParams(-1, -1));
        body.addView(sungView.getView(), new FrameLayout.LayoutParams(-1, -1));
        // Height 0 with weight 1 gives the body all the height left under the filter bar.
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        // This must run after the tabs exist, because showSung calls setFilter, which paints
        // allTab and mineTab. It also sets the tabs' first look and the title.
        showSung(false);
    }

    private TextView addTab(Context context, int textResId, final StbUiHelper.FilterType type) {
        TextView tab = new TextView(context);
        tab.setText(textResId);
        tab.setTextSize(15);
        tab.setGravity(Gravity.CENTER);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFilter(type);
            }
        });
        filterBar.addView(tab, new LinearLayout.LayoutParams(0, -1, 1));
        return tab;
    }

    private void setFilter(StbUiHelper.FilterType type) {
        int pad = (int) (3 * DisplayUtils.getDensity());
        for (TextView tab : new TextView[]{allTab, mineTab}) {
            // Highlights the tab that matches the filter. For FILTER_MINE, allTab gives true ==
            // false, which is off, and mineTab gives false == false, which is on. Any filter other
            // than FILTER_ALL therefore highlights mineTab.
            boolean on = (tab == allTab) == (type == StbUiHelper.FilterType.FILTER_ALL);
            tab.setTextColor(on ? StbUiHelper.ACCENT_TEXT_COLOR : 0xFF141414);
            // A resource id of 0 removes the selected background.
            tab.setBackgroundResource(on ? R.drawable.room_tab_selected_bg : 0);
            tab.setPadding(0, 0, 0, pad);
        }
        // The reset happens only on a real change, so the repaint that showSung triggers with the
        // current filter leaves the loaded queue alone.
        if (songData.filterType != type) {
            songData.filterType = type;
            selectedView.reset();
        }
    }

    /** Shows the songs already sung in place of the queue (or the queue again). */
    private void showSung(boolean sung) {
        showingSung = sung;
        filterBar.setVisibility(sung ? View.GONE : View.VISIBLE);
        selectedView.getView().setVisibility(sung ? View.GONE : View.VISIBLE);
        sungView.getView().setVisibility(sung ? View.VISIBLE : View.GONE);
        // Repaints the tabs for the current filter without changing it.
        setFilter(songData.filterType);
        refreshTitle();
        if (sung) {
            // The sung list reloads each time it is shown. The queue is not reloaded here; onBack
            // does that when leaving the sung list.
            sungView.refresh();
        }
    }

    @Override
    protected void onResume(PageResumeParam param) {
        super.onResume(param);
        // Only the visible list is refreshed on resume.
        if (showingSung) {
            sungView.refresh();
        } else {
            selectedView.refreshWithLoginCheck();
        }
    }

    @Override
    protected void onExit(PageExitParam param) {
        super.onExit(param);
        // sungView.release cancels the sung model's requests, and the line below cancels the queue
        // model's.
        selectedView.release();
        sungView.release();
        model.cancelAll();
    }

    @Override
    protected boolean onBack() {
        // Back from the sung list is consumed: it returns to the queue and reloads it with the
        // login check. Otherwise the default back handling runs.
        if (showingSung) {
            showSung(false);
            selectedView.refreshWithLoginCheck();
            return true;
        }
        return super.onBack();
    }

    @Override
    protected String getPageTitle() {
        // The title follows showingSung, and showSung calls refreshTitle so the title is re-read
        // after each switch.
        return getContext().getString(showingSung ? R.string.room_sung_title : R.string.room_selected_title);
    }
}
