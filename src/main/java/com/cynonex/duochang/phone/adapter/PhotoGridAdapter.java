package com.cynonex.duochang.phone.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.cynonex.duochang.phone.R;

import java.util.List;

/**
 * The photo MV's photos in a grid of four a row, each a thumbnail; "add_image" stands for the
 * cell that adds photos. With a delete listener each photo has a delete button (its tag is the
 * photo's place in the list).
 */
public class PhotoGridAdapter extends BaseAdapter {

    static final String ADD_IMAGE = "add_image";
    private static final int COLUMNS = 4;

    private final Context context;
    private final List<String> photos;
    private final int cellSize;
    private final View.OnClickListener deleteListener;

    public PhotoGridAdapter(Context context, List<String> photos, int screenWidth, View.OnClickListener deleteListener) {
        this.context = context;
        this.photos = photos;
        this.cellSize = screenWidth / COLUMNS;
        this.deleteListener = deleteListener;
    }

    public PhotoGridAdapter(Context context, List<String> photos, int screenWidth) {
        this(context, photos, screenWidth, null);
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FrameLayout cell = new FrameLayout(context);
        cell.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        String path = photos.get(position);
        if (ADD_IMAGE.equals(path)) {
            image.setImageResource(R.drawable.mv_add_image);
        } else {
            image.setImageBitmap(thumbnail(path, cellSize));
        }
        int pad = cellSize / 20;
        cell.setPadding(pad, pad, pad, pad);
        cell.addView(image, new FrameLayout.LayoutParams(-1, -1));
        if (deleteListener != null && !ADD_IMAGE.equals(path)) {
            ImageButton delete = new ImageButton(context);
            delete.setImageResource(R.drawable.del_btn);
            delete.setBackgroundColor(0);
            delete.setTag(position);
            delete.setOnClickListener(deleteListener);
            cell.addView(delete, new FrameLayout.LayoutParams(cellSize / 3, cellSize / 3, Gravity.TOP | Gravity.RIGHT));
        }
        return cell;
    }

    /** The photo decoded no larger than about the cell. */
    static android.graphics.Bitmap thumbnail(String path, int size) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, Math.min(bounds.outWidth, bounds.outHeight) / Math.max(1, size));
        return BitmapFactory.decodeFile(path, options);
    }
}
