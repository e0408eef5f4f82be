package com.cynonex.CommonUI.view;

import android.content.Context;
import android.view.View;

/**
 * A search box with a filter button in front of the text field: all (1), singers (2) or songs (3).
 * A tap on the button goes to the next filter and tells the listener.
 */
public class SearchFilterView extends EvSearchView {

    public interface OnSelectChangeListener {
        void onSelectChange(int selectedIndex);
    }

    private static final String[] LABELS = {"全部", "歌手", "歌曲"};

    private int searchType = 1;
    private OnSelectChangeListener onSelectChangeListener = null;

    public SearchFilterView(Context context) {
        super(context);
        searchIcon.setVisibility(GONE);
        typeButton.setVisibility(VISIBLE);
        typeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchType(searchType % LABELS.length + 1);
                if (null != onSelectChangeListener) {
                    onSelectChangeListener.onSelectChange(searchType);
                }
            }
        });
        setSearchType(1);
    }

    public int getSearchType() {
        return searchType;
    }

    /** 1 all, 2 singers, 3 songs; other values show all. */
    public void setSearchType(int type) {
        searchType = type >= 1 && type <= LABELS.length ? type : 1;
        typeButton.setText(LABELS[searchType - 1]);
    }

    public void setOnSelectChangeListener(OnSelectChangeListener listener) {
        this.onSelectChangeListener = listener;
    }
}
