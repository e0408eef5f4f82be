/*
 * Draws the photo wall and keeps track of which photos are checked. A photo counts as checked when
 * its position was checked on this wall or its path is in the caller's selection list. The adapter
 * only reads that list; each check or uncheck goes to the select listener. The limit is tested
 * against the size of that list.
 */
package com.cynonex.CommonUI.ImagePicker.mutilphoto;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.ui.EvToast;

import java.util.List;

/**
 * The photo wall: square thumbnails, each with a check box. Paths already in the selection show
 * checked; checking more than the limit allows is refused with a toast. Each change goes to the
 * select listener.
 */
public class PhotoGridAdapter extends BaseAdapter {

    public interface SelectListener {
        void onSelectChanged(boolean checked, String path);
    }

    private final Context context;
    private final List<String> paths;
    /**
     * Shared with the caller and never changed here; its size is the count the limit is tested
     * against.
     */
    private final List<String> selectedPaths;
    private final int maxLimit;
    /**
     * Keyed by position, so these entries belong to the paths now shown; clearItems drops them
     * when another wall is shown.
     */
    private final SparseBooleanArray checkedItems = new SparseBooleanArray();
    private SelectListener selectListener = null;

    public PhotoGridAdapter(Context context, List<String> paths, List<String> selectedPaths, int maxLimit) {
        this.context = context;
        this.paths = paths;
        this.selectedPaths = selectedPaths;
        this.maxLimit = maxLimit;
    }

    public void setSelectListener(SelectListener listener) {
        this.selectListener = listener;
    }

    /** The positions on the wall that are checked. */
    public SparseBooleanArray getCheckedItems() {
        // Built again from isChecked on each call, so it also holds positions whose paths were
        // already in the selection but were never tapped.
        SparseBooleanArray result = new SparseBooleanArray();
        for (int i = 0; i < paths.size(); i++) {
            if (isChecked(i)) {
                result.put(i, true);
            }
        }
        return result;
    }

    /** Forgets the checked positions of the wall shown before (the selection itself stays). */
    public void clearItems() {
        checkedItems.clear();
    }

    private boolean isChecked(int position) {
        // Either source is enough: a path in the selection shows checked whatever checkedItems
        // holds for its position.
        return checkedItems.get(position) || selectedPaths.contains(paths.get(position));
    }

    /** Checks or unchecks a photo; false when checking it would pass the limit. */
    public boolean setChecked(int position, boolean checked) {
        String path = paths.get(position);
        // Asking for the state the photo already has is a success with no toast, listener call or
        // redraw.
        if (checked == isChecked(position)) {
            return true;
        }
        // Only checking can be refused. For example, with maxLimit 9 and nine paths in the
        // selection, checking a tenth shows the toast and returns false.
        if (checked && selectedPaths.size() >= maxLimit) {
            EvToast.show(context, "最多只能选择" + maxLimit + "张照片");
            return false;
        }
        checkedItems.put(position, checked);
        if (null != selectListener) {
            selectListener.onSelectChanged(checked, path);
        }
        // Redraws the wall so the check boxes follow the new state.
        notifyDataSetChanged();
        return true;
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public String getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SquareRelativeLayout cell;
        // A reused cell must hold the image at index 0 and the check box at index 1, as built
        // below.
        if (convertView instanceof SquareRelativeLayout) {
            cell = (SquareRelativeLayout) convertView;
        } else {
            cell = new SquareRelativeLayout(context);
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackgroundColor(Color.LTGRAY);
            cell.addView(image, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            CheckBox check = new CheckBox(context);
            // The box takes no taps itself: a tap goes to the cell's listener, and the box only
            // shows isChecked.
            check.setClickable(false);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            cell.addView(check, lp);
        }
        ((ImageView) cell.getChildAt(0)).setImageBitmap(
                ImageUtils.decodeThumbnail(paths.get(position), (int) (100 * DisplayUtils.getDensity())));
        ((CheckBox) cell.getChildAt(1)).setChecked(isChecked(position));
        // Set on every bind with the current position, so a recycled cell toggles the photo it now
        // shows.
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecked(position, !isChecked(position));
            }
        });
        return cell;
    }
}
