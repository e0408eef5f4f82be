/*
 * Builds the album list's rows in code, without a layout resource: each row is a horizontal
 * LinearLayout holding a square cover image and a label of the form "name (count)". A row view
 * passed back for reuse keeps its children and only gets new content. The cover is decoded from
 * the folder's first image through ImageUtils.decodeThumbnail, at the row's icon size.
 */
package com.cynonex.CommonUI.ImagePicker.mutilphoto;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.EvUIKit.DisplayUtils;

import java.util.List;

/**
 * The album list: a row per folder with its cover, name and image count.
 */
public class FolderAdapter extends BaseAdapter {

    private final Context context;
    private final List<PhotoFolder> folders;

    public FolderAdapter(Context context, List<PhotoFolder> folders) {
        this.context = context;
        this.folders = folders;
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public PhotoFolder getItem(int position) {
        return folders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cover side is 64 dp in pixels, e.g. 128 at density 2; the padding is an eighth of it
        // (16) and the name's left indent twice that (32).
        int size = (int) (64 * DisplayUtils.getDensity());
        LinearLayout row;
        // getView below reads the children by index, so a reused row must hold the cover at index
        // 0 and the name at index 1.
        if (convertView instanceof LinearLayout) {
            row = (LinearLayout) convertView;
        } else {
            row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int pad = size / 8;
            row.setPadding(pad, pad, pad, pad);
            ImageView cover = new ImageView(context);
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            row.addView(cover, new LinearLayout.LayoutParams(size, size));
            TextView name = new TextView(context);
            name.setPadding(pad * 2, 0, 0, 0);
            name.setTextSize(16);
            row.addView(name);
        }
        // The cover is decoded again on every call; an unreadable image gives null, which leaves
        // the cover empty.
        PhotoFolder folder = folders.get(position);
        ((ImageView) row.getChildAt(0)).setImageBitmap(
                ImageUtils.decodeThumbnail(folder.getFirstImagePath(), size));
        ((TextView) row.getChildAt(1)).setText(folder.getName() + " (" + folder.getCount() + ")");
        return row;
    }
}
