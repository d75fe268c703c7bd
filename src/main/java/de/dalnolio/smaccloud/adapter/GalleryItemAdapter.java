/*
 * Shows a grid of local images for picking, each with a selection overlay. bitmapList holds file
 * paths, and selected holds one flag per path at the same index. The count comes from bitmapList,
 * so selected needs at least as many entries. The adapter only reads the flags, so the caller
 * changes them and then notifies the adapter to redraw the overlay.
 */
package de.dalnolio.smaccloud.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.widgets.SquareImageView;

import java.util.List;

public class GalleryItemAdapter extends RecyclerView.Adapter<GalleryItemAdapter.GalleryItemViewHolder> {

    private List<String> bitmapList;
    private List<Boolean> selected;
    private Activity activity;

    public GalleryItemAdapter(List<String> bitmapList, List<Boolean> selected, Activity activity) {
        this.bitmapList = bitmapList;
        this.activity = activity;
        this.selected = selected;
    }

    @Override
    public GalleryItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gallery_media_item, parent, false);
        return new GalleryItemViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return bitmapList.size();
    }

    @Override
    public void onBindViewHolder(GalleryItemViewHolder holder, final int position) {
        // skipMemoryCache(true) keeps these images out of Glide's memory cache, so each bind
        // reloads the file or its disk-cached copy; centerCrop fills the square view.
        Glide.with(activity)
                .load("file://" + bitmapList.get(position))
                .apply(new RequestOptions()
                        .dontAnimate()
                        .centerCrop()
                        .skipMemoryCache(true))
                .into(holder.image);
        // Each flag must be non-null, since equals is called on it. A selected item shows the
        // overlay at alpha 150 out of 255, about 59 percent opaque.
        if (selected.get(position).equals(true)) {
            holder.selectionImage.setVisibility(View.VISIBLE);
            holder.selectionImage.setAlpha(150);
        } else {
            holder.selectionImage.setVisibility(View.GONE);
        }

    }

    public class GalleryItemViewHolder extends RecyclerView.ViewHolder {
        public SquareImageView image;
        public ImageView selectionImage;

        public GalleryItemViewHolder(View view) {
            super(view);
            image = (SquareImageView) view.findViewById(R.id.image);
            selectionImage = (ImageView) view.findViewById(R.id.image2);
        }
    }


}
