package com.cynonex.duochang.phone.MyKme.KmeAlbum;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cynonex.Common.model.DynamicItem;
import com.cynonex.duochang.phone.R;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The album's grid cells. One's own album starts with a "+" cell that adds a photo, except in
 * edit mode, where a tap chooses a photo instead. A photo waiting for upload shows its progress
 * (its view is kept by file path for the upload's messages).
 */
public class KmeAlbumAdapter extends BaseAdapter {

    /** What a tap on a photo asks for: choosing it, or seeing it. */
    public enum ActionType {
        Select, Large
    }

    public interface ItemClickListener {
        /** A tap on a cell of one's own album; position 0 is the "+" cell. */
        void onItemClick(View v, int position);
    }

    public interface ItemActionListener {
        /** A photo (its index in the album) chosen (selected) or to be seen. */
        void onItemAction(boolean selected, ActionType type, int position);
    }

    private final Context context;
    private final List<DynamicItem> photos;
    private final boolean otherAlbum;
    private final boolean pickMode;
    private boolean editMode = false;
    private ItemClickListener itemClickListener = null;
    private ItemActionListener itemActionListener = null;
    private final Map<String, ProcessImageView> progressViews = new HashMap<String, ProcessImageView>();

    public KmeAlbumAdapter(Context context, List<DynamicItem> photos, boolean otherAlbum, boolean pickMode) {
        this.context = context;
        this.photos = photos;
        this.otherAlbum = otherAlbum;
        this.pickMode = pickMode;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setItemActionListener(ItemActionListener listener) {
        this.itemActionListener = listener;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    /** The progress views of the photos waiting for upload, by file path. */
    public Map<String, ProcessImageView> getProgressViews() {
        return progressViews;
    }

    private boolean hasAddCell() {
        return !otherAlbum && !pickMode && !editMode;
    }

    @Override
    public int getCount() {
        return photos.size() + (hasAddCell() ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FrameLayout cell = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // A square tile as wide as its column, whatever the size of the picture in it.
                super.onMeasure(widthMeasureSpec, widthMeasureSpec);
            }
        };
        if (hasAddCell() && position == 0) {
            ImageView add = new ImageView(context);
            add.setScaleType(ImageView.ScaleType.CENTER);
            add.setImageResource(R.drawable.album_add_photo);
            add.setBackgroundResource(R.drawable.ev_style_tableview_grouped_cell_bg_one);
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != itemClickListener) {
                        itemClickListener.onItemClick(v, 0);
                    }
                }
            });
            cell.addView(add, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            return cell;
        }
        final int index = position - (hasAddCell() ? 1 : 0);
        final DynamicItem item = photos.get(index);
        ProcessImageView image = new ProcessImageView(context, new GenericDraweeHierarchyBuilder(context.getResources())
                .setPlaceholderImage(R.drawable.album_photo_placeholder).build());
        if (null != item.bitmap) {
            image.setImageBitmap(item.bitmap);
        } else if (!TextUtils.isEmpty(item.filePath)) {
            image.setImageURI(Uri.parse("file://" + item.filePath));
            progressViews.put(item.filePath, image);
            if (item.uploadStatus == DynamicItem.UploadStatus.Upload_Fail) {
                image.setProgress(MyKmeAlbumManager.STATUS_UPLOAD_FAILED);
            }
        } else {
            String url = TextUtils.isEmpty(item.thumbnailUrl) ? item.picUrl : item.thumbnailUrl;
            if (!TextUtils.isEmpty(url)) {
                image.setImageURI(Uri.parse(url));
            }
        }
        cell.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (editMode) {
            ImageView mark = new ImageView(context);
            mark.setImageResource(item.selected ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked);
            cell.addView(mark, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        }
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editMode) {
                    action(!item.selected, ActionType.Select, index);
                    notifyDataSetChanged();
                } else if (pickMode) {
                    action(true, ActionType.Select, index);
                } else if (hasAddCell()) {
                    if (null != itemClickListener) {
                        itemClickListener.onItemClick(v, position);
                    }
                } else {
                    action(false, ActionType.Large, index);
                }
            }
        });
        return cell;
    }

    private void action(boolean selected, ActionType type, int index) {
        if (null != itemActionListener) {
            itemActionListener.onItemAction(selected, type, index);
        }
    }
}
