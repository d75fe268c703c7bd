/*
 * Shows recently opened media as rows. For each row it looks up the media's channel and the media
 * record through DataHelper. It then shows the channel name, the file name, and a relative time
 * built from the stored visit timestamp. The picture comes from a chain of Glide requests: the
 * remote thumbnail, then the local copy, then an icon for the media type. The holder keeps both
 * Glide targets so that a later binding can cancel them. A tap opens the media, unless it is not
 * downloaded and there is no network.
 */
package de.dalnolio.smaccloud.adapter;

import android.content.Context;
import android.graphics.Bitmap;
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

public class RecentItemRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Rows in display order. getItemCount and onBindViewHolder read it by position, and
     * addMoreData swaps it for a new list.
     */
    private ArrayList<RecentItem> recentItems;
    private Context context;
    private LayoutInflater inflater;

    /**
     * The same context is used for inflating rows, for DataHelper lookups, for Glide requests and
     * in the click handler.
     */
    public RecentItemRecyclerAdapter(Context context, ArrayList<RecentItem> recentItems) {
        this.context = context;
        this.recentItems = recentItems;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the whole list with the one passed in rather than appending to it, then has every
     * visible row rebound.
     */
    public void addMoreData(ArrayList<RecentItem> recentItems) {
        this.recentItems = recentItems;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return recentItems.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        final RecentItemHolder recentItemHolder = (RecentItemHolder) holder;
        final RecentItem recentItem = recentItems.get(position);
        // The loads started for the item this holder showed before are cancelled and its picture
        // dropped, so a late one cannot land on this row.
        Glide.with(context).clear(recentItemHolder.imageTarget);
        Glide.with(context).clear(recentItemHolder.fallbackTarget);
        recentItemHolder.iconImage.setImageDrawable(null);
        // A failure while loading the channel or media, or while parsing the timestamp, is only
        // logged. The row's texts then keep whatever its recycled views last showed.
        try {
            final Channel ch = new Channel();
            // Only the id is set before loadChannel, so the channel's other fields, such as the
            // name read next, come from that load. The media id leads to the channel id.
            ch.id = DataHelper.getChannelIdOfMedia(context, recentItem.itemId);
            DataHelper.loadChannel(context, ch);

            recentItemHolder.channelNameText.setText(ch.name);

            final Media media = new Media();
            media.id = recentItem.itemId;
            DataHelper.loadMedia(context, media);
            recentItemHolder.fileNameText.setText(media.name);

            // visitTimestamp holds epoch milliseconds as a string, and a null or non-numeric value
            // throws into the catch below. With second resolution, a visit 90,000 ms ago gives
            // 90,000 / 60,000 = 1, shown as "1 minute ago".
            CharSequence timeAgo = DateUtils.getRelativeTimeSpanString(Long.parseLong(recentItem.visitTimestamp), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
            recentItemHolder.lastOpenTimeText.setText(timeAgo);

            // File URI of the local copy: the files directory plus the media id. For example, id 42
            // gives "file:///.../files/42". It is only tried after the thumbnail fails.
            final Uri imageUri = Uri.fromFile(new File(context.getFilesDir() + File.separator + media.id));
            // The thumbnail is kept in Glide's disk cache. On success only the bitmap is set, so
            // the scale type stays as the layout or an earlier fallback on this recycled view left
            // it.
            recentItemHolder.imageTarget = Glide.with(context)
                    .asBitmap()
                    .load(media.thumbnailUrl)
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    recentItemHolder.iconImage.setImageBitmap(resource);
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    // Fall back to the locally stored file, then to the icon of the media type
                    recentItemHolder.fallbackTarget = Glide.with(context)
                            .asBitmap()
                            .load(imageUri)
                            .apply(new RequestOptions().error(Helper.getIconForMimeType(media.mimeType))
                                    .diskCacheStrategy(DiskCacheStrategy.ALL))
                            .into(new SimpleTarget<Bitmap>() {
                                // Both the thumbnail and the local file failed, so the media-type
                                // icon is centred without stretching.
                                @Override
                                public void onLoadFailed(Drawable errorDrawable) {
                                    super.onLoadFailed(errorDrawable);
                                    recentItemHolder.iconImage.setImageResource(Helper.getIconForMimeType(media.mimeType));
                                    recentItemHolder.iconImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                }

                                // The local copy is stretched to fill the view, as the channel
                                // thumbnail does in the channel list.
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    recentItemHolder.iconImage.setImageBitmap(resource);
                                    recentItemHolder.iconImage.setScaleType(ImageView.ScaleType.FIT_XY);
                                }
                            });
                }
            });
            // The listener captures this binding's media object, so each rebind replaces it with
            // one for the new item.
            recentItemHolder.parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // isDownloaded equal to 1 marks a local copy, which opens without a network.
                    // Any other value with no network only shows the connection message.
                    if (media.isDownloaded != 1 && !Helper.isNetworkAvailable(context)) {
                        Helper.showMessage(context, context.getString(R.string.msg_please_check_your_connection));
                        return;
                    }

                    Helper.openMedia(context, media, null, false);
                }
            });

        } catch (Exception e) {
            Helper.logException(e);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.recent_item_single, parent, false);
        return new RecentItemHolder(view);
    }

    /**
     * Holds the row views and the two Glide targets from its last binding, so the next binding can
     * cancel them.
     */
    class RecentItemHolder extends RecyclerView.ViewHolder {
        LinearLayout parentLayout;
        ImageView iconImage;
        TextView channelNameText;
        TextView fileNameText;
        TextView lastOpenTimeText;
        SimpleTarget<Bitmap> imageTarget, fallbackTarget;


        private RecentItemHolder(View view) {
            super(view);
            // Every row root gets the same id.
            view.setId(R.id.itemView);
            parentLayout = (LinearLayout) view.findViewById(R.id.parentLayout);
            iconImage = (ImageView) view.findViewById(R.id.imgIcon);
            channelNameText = (TextView) view.findViewById(R.id.txtChannelName);
            fileNameText = view.findViewById(R.id.txtFileName);
            lastOpenTimeText = view.findViewById(R.id.txtLastOpenTime);
            // The theme is applied once when the holder is created, not on each bind.
            Helper.applyThemeToViews(parentLayout);
        }
    }

}
