/*
 * Shows a list of Media items as either a grid or a list, loading each thumbnail with Glide and
 * passing taps to a listener the caller supplies. The constructor keeps the activity, the shared
 * media list and the listener. onCreateViewHolder picks the row layout from the isGrid flag.
 * onBindViewHolder fills the name, image, date and image height for one position. setGrid changes
 * the flag and asks for a full rebind, while the tablet and orientation checks are redone on every
 * bind from the activity's resources.
 */
package de.dalnolio.smaccloud.adapter;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.helper.ApiEndpoints;
import de.dalnolio.smaccloud.model.Media;
import de.dalnolio.smaccloud.widgets.SquareImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DeepLinkingMediaListRecyclerAdapter extends RecyclerView.Adapter<DeepLinkingMediaListRecyclerAdapter.DeepLinkingMediaListViewHolder> {

    /**
     * Read again from the R.bool.isTablet resource on every bind; it is used only to choose the
     * image height in portrait.
     */
    private boolean isTabletSize;
    private Activity activity;
    /**
     * Held by reference: size and items are read from it directly, so the caller must notify the
     * adapter after changing it.
     */
    private ArrayList<Media> mediaList;
    private LayoutInflater inflater;
    /**
     * Read only in onCreateViewHolder, so it sets the layout of holders inflated after it changes;
     * it defaults to false, which gives the list layout.
     */
    private boolean isGrid;
    private OnMediaItemClickListener onMediaItemClickListener;

    public DeepLinkingMediaListRecyclerAdapter(Activity activity, ArrayList<Media> mediaList, OnMediaItemClickListener onMediaItemClickListener) {
        this.activity = activity;
        this.mediaList = mediaList;
        inflater = LayoutInflater.from(activity);
        this.onMediaItemClickListener = onMediaItemClickListener;
    }

    @Override
    public int getItemCount() {
        return mediaList.size();
    }

    /**
     * Stores the layout mode and calls notifyDataSetChanged so the visible items are bound again.
     */
    public void setGrid(boolean isGrid) {
        this.isGrid = isGrid;
        notifyDataSetChanged();
    }


    @Override
    public void onBindViewHolder(final DeepLinkingMediaListViewHolder holder, final int position) {
        // A null entry skips the name, image and date, but it still gets the click listener,
        // sizing and theming below.
        Media media = mediaList.get(position);
        if (media != null) {

            holder.labelName.setText(media.name);

            // The image is requested only when the view holds no drawable yet, so a holder that is
            // bound again keeps the picture from its first load and starts no new request.
            if (media.thumbnailUrl != null && holder.imageIcon.getDrawable() == null) {
                // Relative thumbnail paths are resolved against the server base URL
                String url = media.thumbnailUrl.startsWith("http") ? media.thumbnailUrl : ApiEndpoints.BASE_URL + media.thumbnailUrl;
                // thumbnail(0.1f) first shows a copy at a tenth of the requested size while the
                // full image loads. override(200, 200) caps decoding at 200 by 200 pixels. Both
                // placeholder and error use the drawable named by iconName, or icon_default when
                // iconName is null or empty.
                RequestBuilder<Drawable> requestBuilder = Glide.with(activity).load(url).thumbnail(0.1f);
                requestBuilder
                        .apply((new RequestOptions()).override(200, 200).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().dontAnimate()
                                .placeholder(media.iconName != null && !media.iconName.isEmpty() ? Helper.getDrawableId(media.iconName) : R.drawable.icon_default)
                                .error(media.iconName != null && !media.iconName.isEmpty() ? Helper.getDrawableId(media.iconName) : R.drawable.icon_default))
                        .into(holder.imageIcon);
            }

            // Items with an icon name hide the date. Otherwise the date is shown as a two-digit
            // day, short month and four-digit year in the default locale. When createdDate is
            // null, the view's visibility is left as it was.
            if (media.iconName != null && !media.iconName.isEmpty()) {
                holder.createdOnText.setVisibility(View.GONE);
            } else {
                @SuppressLint("SimpleDateFormat")
                SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy ", Locale.getDefault());
                Date createdOn = media.createdDate;
                if (createdOn != null) {
                    holder.createdOnText.setText(format.format(createdOn));
                    holder.createdOnText.setVisibility(View.VISIBLE);

                }
            }
        }

        // The lambda captures the position given to this bind and passes it, with the tapped view,
        // to the listener; with a null listener, taps do nothing.
        holder.itemView.setOnClickListener(view -> {
            if (onMediaItemClickListener != null) {
                onMediaItemClickListener.onItemClick(position, view);
            }
        });

        isTabletSize = activity.getResources().getBoolean(R.bool.isTablet);
        // Image height is a fraction of screen width: a quarter on a portrait tablet and a third
        // otherwise. For example, a phone 1080 pixels wide gives 360 pixels, and a portrait tablet
        // 1600 pixels wide gives 400.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (isTabletSize) {
                holder.imageIcon.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Helper.getScreenWidth(activity) / 4));
            } else {
                holder.imageIcon.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Helper.getScreenWidth(activity) / 3));
            }

        } else {
            holder.imageIcon.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Helper.getScreenWidth(activity) / 3));
        }

        Helper.applyThemeToViews(holder.rootView);
        // Non-recyclable holders are not returned to the shared pool, so a holder that already
        // carries one item's image is not reused for another position.
        holder.setIsRecyclable(false);
    }

    @Override
    public DeepLinkingMediaListViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // The layout is chosen from isGrid when the view is inflated, so both layouts must provide
        // every id the holder looks up.
        View view = inflater.inflate(isGrid ? R.layout.partial_channel_item_grid : R.layout.partial_channel_item_list, parent, false);
        return new DeepLinkingMediaListViewHolder(view);
    }

    class DeepLinkingMediaListViewHolder extends RecyclerView.ViewHolder {

        View rootView;
        FrameLayout gridLayout;
        LinearLayout mediaCountLayout;
        LinearLayout assignUsersLayout;
        ProgressBar progressBar;
        SquareImageView imageIcon;
        ImageView multiSelectImage;
        TextView labelName;
        ImageView mediaCountImage;
        TextView mediaCountText;
        ImageView assignUsersImage;
        TextView createdOnText;
        View selectionView;


        private DeepLinkingMediaListViewHolder(View itemView) {
            super(itemView);
            // The row root gets the shared R.id.itemView id, which LikeAdapter's holder also sets.
            itemView.setId(R.id.itemView);
            rootView = itemView;
            gridLayout = (FrameLayout) itemView.findViewById(R.id.item_grid_layout);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressTemp);
            imageIcon = (SquareImageView) itemView.findViewById(R.id.imageIcon);
            multiSelectImage = (ImageView) itemView.findViewById(R.id.imgMultiSelect);
            labelName = (TextView) itemView.findViewById(R.id.labelName);
            mediaCountImage = (ImageView) itemView.findViewById(R.id.img_media_count);
            assignUsersImage = (ImageView) itemView.findViewById(R.id.img_assign_users);
            mediaCountText = (TextView) itemView.findViewById(R.id.txt_number_of_media);
            mediaCountLayout = (LinearLayout) itemView.findViewById(R.id.layoutMediaCount);
            assignUsersLayout = (LinearLayout) itemView.findViewById(R.id.layoutAssignUsers);
            createdOnText = (TextView) itemView.findViewById(R.id.txt_created_on);
            selectionView = itemView.findViewById(R.id.viewSelection);
            // The media-count and assign-users sections are hidden when the holder is created, and
            // nothing in this adapter shows them again.
            mediaCountLayout.setVisibility(View.GONE);
            assignUsersLayout.setVisibility(View.GONE);

        }
    }

    /**
     * Receives the position that was bound and the row view that was tapped.
     */
    public interface OnMediaItemClickListener {
        void onItemClick(int position, View viewClicked);
    }


}
