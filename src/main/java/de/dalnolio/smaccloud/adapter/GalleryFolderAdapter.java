/*
 * Shows one row per gallery folder, pairing each name in bucketNames with the image path at the
 * same index in bitmapList, which Glide loads as that folder's thumbnail. Both lists are kept by
 * reference and treated as parallel. The item count comes from bucketNames, so bitmapList needs at
 * least as many entries, or binding the last rows fails with an index error.
 */
package de.dalnolio.smaccloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.widgets.SquareImageView;

import java.util.List;

public class GalleryFolderAdapter extends RecyclerView.Adapter<GalleryFolderAdapter.GalleryFolderViewHolder> {

    private List<String> bucketNames;
    private Context context;
    private List<String> bitmapList;

    public GalleryFolderAdapter(List<String> bucketNames, List<String> bitmapList, Context context) {
        this.bucketNames = bucketNames;
        this.bitmapList = bitmapList;
        this.context = context;
    }

    @Override
    public GalleryFolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.folder_item, parent, false);
        return new GalleryFolderViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return bucketNames.size();
    }

    @Override
    public void onBindViewHolder(GalleryFolderViewHolder holder, int position) {
        holder.titleText.setText(bucketNames.get(position));
        Glide.with(context)
                .load("file://" + bitmapList.get(position))
                .apply(new RequestOptions().dontAnimate())
                .into(holder.thumbnail);
    }

    public class GalleryFolderViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public SquareImageView thumbnail;

        public GalleryFolderViewHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.title);
            thumbnail = (SquareImageView) view.findViewById(R.id.image);
        }
    }


}
