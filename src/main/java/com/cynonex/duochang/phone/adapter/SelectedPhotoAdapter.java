package com.cynonex.duochang.phone.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * The photos picked for the MV, in one row of thumbnails; a tap on one takes it out (the
 * listener gets it with its place in the list as the tag).
 */
public class SelectedPhotoAdapter extends RecyclerView.Adapter<SelectedPhotoAdapter.Holder> {

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;

        Holder(ImageView image) {
            super(image);
            this.image = image;
        }
    }

    private final Context context;
    private final List<String> photos;
    private final int size;
    private final View.OnClickListener removeListener;

    public SelectedPhotoAdapter(Context context, List<String> photos, int screenWidth, View.OnClickListener removeListener) {
        this.context = context;
        this.photos = photos;
        this.size = (screenWidth - 32) / 4;
        this.removeListener = removeListener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(size, size);
        lp.setMargins(3, 3, 3, 3);
        image.setLayoutParams(lp);
        image.setOnClickListener(removeListener);
        return new Holder(image);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.image.setTag(position);
        holder.image.setImageBitmap(PhotoGridAdapter.thumbnail(photos.get(position), size));
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }
}
