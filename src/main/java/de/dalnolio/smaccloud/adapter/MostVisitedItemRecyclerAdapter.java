/*
 * Fills the rows of a list of recently visited items, each row showing channel name, media name,
 * relative visit time, visit count and a picture. onCreateViewHolder inflates a row, and the
 * holder looks up its views once. onBindViewHolder then loads the channel and media for the item
 * through DataHelper and starts an image chain: remote URL, then a local file, then an icon for
 * the mime type. It also sets a click that opens the media. The holder keeps the Glide targets of
 * its running loads so the next bind on that row can cancel them.
 */
package de.dalnolio.smaccloud.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.model.Media;
import de.dalnolio.smaccloud.model.RecentItem;

import java.io.File;
import java.util.ArrayList;

public class MostVisitedItemRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private LayoutInflater inflater;
    private Context context;
    /**
     * Its size and order define the rows; addMoreData swaps it whole.
     */
    private ArrayList<RecentItem> recentItems;

    public MostVisitedItemRecyclerAdapter(Context context, ArrayList<RecentItem> recentItems) {
        this.context = context;
        this.recentItems = recentItems;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the list with newItems instead of appending, keeps the caller's list by reference
     * and redraws every row.
     */
    public void addMoreData(ArrayList<RecentItem> newItems) {
        recentItems = newItems;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // recentItems must be non-null from the constructor or addMoreData on, since size() is
        // called directly.
        return recentItems.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // The cast holds because onCreateViewHolder only ever returns MostVisitedItemHolder.
        final MostVisitedItemHolder mostVisitedItemHolder = (MostVisitedItemHolder) holder;
        final RecentItem recentItem = recentItems.get(i);
        // The loads started for the item this holder showed before are cancelled and its picture
        // dropped, so a late one cannot land on this row.
        Glide.with(context).clear(mostVisitedItemHolder.imageTarget);
        Glide.with(context).clear(mostVisitedItemHolder.fallbackTarget);
        mostVisitedItemHolder.icon.setImageDrawable(null);

        // Any exception while loading the channel or media or parsing the timestamp is only
        // logged. Views set before the failing step are updated; the other texts keep earlier
        // contents.
        try {
            Channel channel = new Channel();
            // The item id is a media id, so its channel id is looked up first; loadChannel then
            // fills the fresh Channel in place.
            channel.id = DataHelper.getChannelIdOfMedia(context, recentItem.itemId);
            DataHelper.loadChannel(context, channel);

            mostVisitedItemHolder.channelName.setText(channel.name);

            final Media media = new Media();
            media.id = recentItem.itemId;
            // loadMedia fills this object in place; it is final so the image callbacks and click
            // listener below can read it.
            DataHelper.loadMedia(context, media);
            mostVisitedItemHolder.fileName.setText(media.name);

            // visitTimestamp holds epoch milliseconds as text; a value 90000 ms before now gives
            // "1 minute ago". A non-numeric value throws here, so visitLabel and visitCount keep
            // their earlier text.
            CharSequence visitTime = DateUtils.getRelativeTimeSpanString(Long.parseLong(recentItem.visitTimestamp), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
            mostVisitedItemHolder.visitLabel.setText(visitTime);
            mostVisitedItemHolder.visitCount.setText(String.valueOf(recentItem.visit));

            // The local fallback copy is expected under the app files directory, named by the
            // media id, e.g. file://<filesDir>/42.
            final Uri localFilePath = Uri.fromFile(new File(context.getFilesDir() + File.separator + media.id));
            // Load the remote image; on failure fall back to the local file, then to the type's icon.
            mostVisitedItemHolder.imageTarget = Glide.with(context).asBitmap().load(media.url)
                    .apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(new SimpleTarget<Bitmap>() {
                        // FIT_XY stretches the bitmap over the whole icon; the scale type is set
                        // on every result because recycled holders may still carry FIT_CENTER from
                        // an icon fallback.
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            mostVisitedItemHolder.icon.setImageBitmap(resource);
                            mostVisitedItemHolder.icon.setScaleType(ImageView.ScaleType.FIT_XY);
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            // Stored on the holder like imageTarget, so a later bind also cancels
                            // this second load if it is still running.
                            mostVisitedItemHolder.fallbackTarget = Glide.with(context).asBitmap().load(localFilePath)
                                    .apply(new RequestOptions()
                                            .error(Helper.getIconForMimeType(media.mimeType))
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)).into(new SimpleTarget<Bitmap>() {

                                @Override
                                public void onLoadFailed(Drawable errorDrawable) {
                                    super.onLoadFailed(errorDrawable);
                                    // The icon for the mime type is set here by hand with
                                    // FIT_CENTER so it keeps its proportions instead of being
                                    // stretched like a loaded picture.
                                    mostVisitedItemHolder.icon.setImageResource(Helper.getIconForMimeType(media.mimeType));
                                    mostVisitedItemHolder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                }

                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    mostVisitedItemHolder.icon.setImageBitmap(resource);
                                    mostVisitedItemHolder.icon.setScaleType(ImageView.ScaleType.FIT_XY);
                                }
                            });
                        }
                    });

            // Set again on every bind so a recycled row opens the media of its current item, not
            // the one it showed before.
            mostVisitedItemHolder.parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Media whose isDownloaded is not 1 needs a connection to open, so without
                    // one only a toast is shown.
                    if (media.isDownloaded != 1 && !Helper.isNetworkAvailable(context)) {
                        Helper.showMessage(context, context.getString(R.string.msg_please_check_your_connection));
                    } else {
                        // Reached for media marked downloaded, or when a network is available.
                        Helper.openMedia(context, media, null, false);
                    }
                }
            });
        } catch (Exception e) {
            Helper.logException(e);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only for layout params.
        View view = inflater.inflate(R.layout.most_visited_item_single, viewGroup, false);
        return new MostVisitedItemHolder(view);
    }

    class MostVisitedItemHolder extends RecyclerView.ViewHolder {
        LinearLayout parentLayout;
        ImageView icon;
        TextView channelName;
        TextView fileName;
        TextView visitLabel;
        TextView visitCount;
        ImageView visibleCountIcon;
        /**
         * Targets of the remote and local loads of the current bind; null until the first bind
         * assigns them.
         */
        SimpleTarget<Bitmap> imageTarget, fallbackTarget;

        public MostVisitedItemHolder(View itemView) {
            super(itemView);

            // Every row root gets the same id, R.id.itemView.
            itemView.setId(R.id.itemView);
            parentLayout = (LinearLayout) itemView.findViewById(R.id.parentLayout);
            icon = (ImageView) itemView.findViewById(R.id.imgIcon);
            visibleCountIcon = (ImageView) itemView.findViewById(R.id.img_visible_count);
            channelName = (TextView) itemView.findViewById(R.id.txtChannelName);
            fileName = (TextView) itemView.findViewById(R.id.txtFileName);
            visitLabel = (TextView) itemView.findViewById(R.id.labelVisit);
            visitCount = (TextView) itemView.findViewById(R.id.txtVisitCount);

            // The gray tint and theme are applied once per holder, not on each bind.
            visibleCountIcon.setColorFilter(Color.GRAY);
            Helper.applyThemeToViews(parentLayout);
        }
    }
}
