/*
 * Supplies one TextView tab per package in the list given to setGroups, colouring the tab at
 * selectedIndex as selected. The index is only stored here: callers set it, then updateSelection
 * redraws the tabs. getSelectedGroup and getSelectedGroupName give the id and name of the selected
 * package.
 */
package com.cynonex.duochang.phone.emoticon.EmoticonView;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cynonex.Common.emoticon.EmoticonGroup;
import com.cynonex.EvUIKit.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The tabs of the magic emoticon panel: one per package (its name), the selected one marked.
 */
public class EmoticonTabAdapter extends BaseAdapter {

    private final Context context;
    private final List<EmoticonGroup> groups = new ArrayList<EmoticonGroup>();
    /**
     * setGroups does not reset this, so after a shorter list it can point past the end; the
     * getters then return null.
     */
    private int selectedIndex = 0;

    public EmoticonTabAdapter(Context context) {
        this.context = context;
    }

    /**
     * The elements are copied into this adapter's own list, so later changes to the caller's list
     * do not reach the tabs; null leaves no tabs.
     */
    public void setGroups(List<EmoticonGroup> groups) {
        this.groups.clear();
        if (groups != null) {
            this.groups.addAll(groups);
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    /** Redraws the tab that lost the selection and the one that got it. */
    public void updateSelection(int lastPosition, int position) {
        // Redraws every tab; the two positions are not used.
        notifyDataSetChanged();
    }

    /** The selected package's id, or null without packages. */
    public String getSelectedGroup() {
        // An index at or past the end, including when there are no packages, gives null.
        return selectedIndex < groups.size() ? groups.get(selectedIndex).getEpId() : null;
    }

    public String getSelectedGroupName() {
        return selectedIndex < groups.size() ? groups.get(selectedIndex).getName() : null;
    }

    public void release() {
        groups.clear();
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled TextView is reused, and every property is set again, so no colour from its
        // earlier position stays on it.
        TextView tab = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        int pad = (int) (12 * DisplayUtils.getDensity());
        tab.setPadding(pad, 0, pad, 0);
        tab.setGravity(Gravity.CENTER);
        // Sizes are in dp scaled by density: at density 3, the minimum height is 132 px and the
        // side padding 36 px.
        tab.setMinHeight((int) (44 * DisplayUtils.getDensity()));
        tab.setText(groups.get(position).getName());
        boolean selected = position == selectedIndex;
        tab.setTextColor(selected ? 0xFFF51450 : 0xFF333333);
        tab.setBackgroundColor(selected ? 0xFFFFFFFF : 0xFFF2F2F2);
        return tab;
    }
}
