/*
 * Builds the pages of a magic emoticon panel for one package, chosen by setCurrentGroup from the
 * map given to setEmoticonMap. getCount gives no pages before a group is set, one page when the
 * group has no emoticons, and otherwise enough pages of eight. An empty group gets
 * EmoticonNewPager, whose detail button opens MagicBrowDetailActivity for that package; any other
 * group gets grids of four columns and two rows, and a tap reports the emoticon to the listener.
 * Because getItemPosition returns POSITION_NONE, a group switch followed by notifyDataSetChanged
 * rebuilds every page; the pages list tracks the live views for destroyAllViews.
 */
package com.cynonex.duochang.phone.emoticon.EmoticonView;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cynonex.Common.emoticon.EmoticonInfo;
import com.cynonex.Common.emoticon.EmoticonManager;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.CommonUI.view.EvDraweeView;
import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.duochang.phone.activity.MagicBrowDetailActivity;

import image.cache.file.util.ResourceUri;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The pages of the magic emoticon panel for the selected package: its emoticons, eight a page;
 * a package the user does not have yet shows one page about it (EmoticonNewPager) with the way
 * to its detail, where it is bought or downloaded.
 */
public class EmoticonPagerAdapter extends PagerAdapter {

    public interface OnEmoticonClickListener {
        /**
         * position is the index within its page (0 to 7), not within the package;
         * magicFaceSupported is true when the emoticon's zip folder is non-empty.
         */
        void onEmoticonClick(View v, EmoticonInfo info, int position, boolean magicFaceSupported);
    }

    private static final int COLUMNS = 4;
    /**
     * With four columns, eight a page makes two rows, which is why a cell's height is half the
     * content height.
     */
    private static final int PER_PAGE = 8;

    private final Context context;
    /**
     * Height of the pager area in pixels; zero or less makes the cells square instead.
     */
    private final int contentHeight;
    private Map<String, List<EmoticonInfo>> emoticonMap = null;
    private String currentGroup = null;
    private String currentGroupName = null;
    private OnEmoticonClickListener listener = null;
    /**
     * Views added by instantiateItem and not yet removed by destroyItem or destroyAllViews.
     */
    private final List<View> pages = new ArrayList<View>();

    public EmoticonPagerAdapter(Context context, int contentHeight) {
        this.context = context;
        this.contentHeight = contentHeight;
    }

    /** The tabs of the panel (their selection names the package shown). */
    public void setTabAdapter(EmoticonTabAdapter tabAdapter) {
    }

    public void setOnEmoticonClickListener(OnEmoticonClickListener listener) {
        this.listener = listener;
    }

    public void setEmoticonMap(Map<String, List<EmoticonInfo>> map) {
        this.emoticonMap = map;
    }

    public void setCurrentGroup(String epId) {
        this.currentGroup = epId;
    }

    public void setCurrentGroupName(String name) {
        this.currentGroupName = name;
    }

    /**
     * Never returns null: a missing map, group or entry gives a new empty list, so an unknown
     * package is treated like one with no emoticons.
     */
    private List<EmoticonInfo> current() {
        List<EmoticonInfo> list = emoticonMap == null || currentGroup == null ? null : emoticonMap.get(currentGroup);
        return list == null ? new ArrayList<EmoticonInfo>() : list;
    }

    @Override
    public int getCount() {
        if (currentGroup == null) {
            return 0;
        }
        int n = current().size();
        // Ceiling division: 9 emoticons give (9 + 7) / 8 = 2 pages, 8 give 1, and an empty package
        // still gets one page for the package page.
        return n == 0 ? 1 : (n + PER_PAGE - 1) / PER_PAGE;
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page counts as changed, so after a group switch notifyDataSetChanged drops and
        // rebuilds all pages rather than keeping grids of the old package.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int page) {
        // The empty check comes before the page index, so any page of an empty package is the
        // package page.
        View view = current().isEmpty() ? newPackagePage() : gridPage(page);
        container.addView(view);
        pages.add(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        pages.remove(object);
    }

    public void destroyAllViews(ViewPager pager) {
        // Views are removed from the pager directly, without destroyItem, so the list is cleared
        // by hand afterwards.
        for (View page : new ArrayList<View>(pages)) {
            pager.removeView(page);
        }
        pages.clear();
    }

    private View newPackagePage() {
        EmoticonNewPager pager = new EmoticonNewPager(context, currentGroup);
        pager.setPacketName(currentGroupName);
        pager.setPacketState(false);
        // The id and name are captured when the page is built, so the button opens the detail of
        // this page's package even after the current group changes.
        final String epId = currentGroup;
        final String name = currentGroupName;
        pager.setLinkDetailBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MagicBrowDetailActivity.class);
                intent.putExtra(MagicBrowDetailActivity.PACKAGE_ID_KEY, epId);
                intent.putExtra(MagicBrowDetailActivity.PACKAGE_NAME_KEY, name);
                context.startActivity(intent);
            }
        });
        return pager;
    }

    private View gridPage(int page) {
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(COLUMNS);
        int cellWidth = DisplayUtils.getScreenWidth() / COLUMNS;
        // Two rows share the content height: with contentHeight 600 and a 1080 px screen, cells
        // are 270 wide and 300 high.
        int cellHeight = contentHeight > 0 ? contentHeight / 2 : cellWidth;
        List<EmoticonInfo> list = current();
        // Page 1 covers indices 8 to 15 and stops at the end of the list, so the last page may be
        // partly filled.
        for (int i = page * PER_PAGE; i < list.size() && i < (page + 1) * PER_PAGE; i++) {
            final EmoticonInfo info = list.get(i);
            final int position = i - page * PER_PAGE;
            LinearLayout cell = new LinearLayout(context);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            EvDraweeView image = EvDraweeView.create(context);
            String thumb = EmoticonManager.getInstance().getPackagePath(info.getEpId(), info.getThumb());
            // Without a thumbnail path the image stays empty, but the cell and its name are still
            // shown.
            if (!StringUtils.isEmpty(thumb)) {
                image.setImageURI(ResourceUri.fromPath(thumb));
            }
            // The image is two thirds of the smaller cell side: for a 270 × 300 cell, 270 × 2 / 3
            // = 180 px.
            int side = Math.min(cellWidth, cellHeight) * 2 / 3;
            cell.addView(image, new LinearLayout.LayoutParams(side, side));
            TextView name = new TextView(context);
            name.setText(info.getName());
            name.setTextSize(12);
            name.setTextColor(0xFF666666);
            cell.addView(name);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so one set after the page was built
                    // still gets the clicks.
                    if (listener != null) {
                        listener.onEmoticonClick(v, info, position, !StringUtils.isEmpty(info.getZipFolder()));
                    }
                }
            });
            grid.addView(cell, new GridLayout.LayoutParams(new ViewGroup.LayoutParams(cellWidth, cellHeight)));
        }
        return grid;
    }
}
