/*
 * Shows a list of channels. Each row has the channel's name, an icon loaded from its image URL and
 * a tinted arrow, and tapping a row opens MediaAttachmentActivity for that channel.
 * onBindViewHolder sizes the icon as a fraction of the screen, chosen by orientation and by device
 * class, then starts the icon load through Glide. Each holder keeps the Glide targets it started,
 * so the next bind of that holder can cancel them before loading another channel's picture. The
 * constructor keeps the caller's activity and channel list as given.
 */
package de.dalnolio.smaccloud.adapter;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
import de.dalnolio.smaccloud.activity.MediaAttachmentActivity;
import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.widgets.SquareImageView;

import java.util.ArrayList;

public class ChannelAttachAdapter extends RecyclerView.Adapter<ChannelAttachAdapter.ChannelViewHolder> {
    private Activity activity;
    /**
     * The caller's list, used directly for counts, binding and clicks.
     */
    private ArrayList<Channel> channels;
    private LayoutInflater inflater;

    @Override
    public int getItemCount() {
        return channels.size();
    }

    @Override
    public void onBindViewHolder(final ChannelViewHolder holder, final int position) {
        Channel channel = channels.get(position);
        holder.channelName.setText(channel.name);

        // A resource boolean, so its value follows the resource qualifiers of the device running
        // the app.
        final boolean isTablet = activity.getResources().getBoolean(R.bool.isTablet);

        holder.nextArrow.setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(activity)));
        Helper.applyThemeToViews(holder.parentLayout);

        // Integer fractions of the screen size. A portrait tablet of 1200x1920 gives 150x160, a
        // portrait phone of 1080x1920 gives 216x320, and a landscape tablet of 1920x1200 gives
        // 174x85. Phones use a fifth and a sixth in both orientations.
        int orientation = activity.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (isTablet) {
                holder.iconImage.setLayoutParams(new LinearLayout.LayoutParams(Helper.getScreenWidth(activity) / 8, Helper.getScreenHeight(activity) / 12));
            } else {
                holder.iconImage.setLayoutParams(new LinearLayout.LayoutParams(Helper.getScreenWidth(activity) / 5, Helper.getScreenHeight(activity) / 6));
            }
        } else {
            if (isTablet) {
                holder.iconImage.setLayoutParams(new LinearLayout.LayoutParams(Helper.getScreenWidth(activity) / 11, Helper.getScreenHeight(activity) / 14));
            } else {
                holder.iconImage.setLayoutParams(new LinearLayout.LayoutParams(Helper.getScreenWidth(activity) / 5, Helper.getScreenHeight(activity) / 6));
            }
        }

        // The loads started for the channel this holder showed before are cancelled and its
        // picture dropped, so a late one cannot land here and a row without an image shows none.
        Glide.with(activity).clear(holder.imageTarget);
        Glide.with(activity).clear(holder.fallbackTarget);
        holder.iconImage.setImageDrawable(null);
        // Without an image URL the row keeps the empty icon set just above.
        if (channel != null) {
            String imageUrl = channel.imageUrl;
            if (imageUrl != null) {
                final Uri imageUri = Uri.parse(imageUrl);
                // The target is stored so that a later bind of this holder can clear it; both
                // attempts cache to disk with DiskCacheStrategy.ALL.
                holder.imageTarget = Glide.with(activity)
                        .asBitmap()
                        .load(imageUri)
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                                // retry with the channel placeholder, then fall back to the default icon
                                holder.fallbackTarget = Glide.with(activity)
                                        .asBitmap()
                                        .load(imageUri)
                                        .apply(new RequestOptions().error(R.drawable.ic_channel).diskCacheStrategy(DiskCacheStrategy.ALL))
                                        .into(new SimpleTarget<Bitmap>() {
                                            @Override
                                            public void onLoadFailed(Drawable errorDrawable) {
                                                super.onLoadFailed(errorDrawable);
                                                // Shown centred, unlike loaded bitmaps, which FIT_XY
                                                // stretches to fill the square view whatever their
                                                // aspect ratio.
                                                holder.iconImage.setImageResource(R.drawable.icon_default);
                                                holder.iconImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                            }

                                            @Override
                                            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                                holder.iconImage.setImageBitmap(bitmap);
                                                holder.iconImage.setScaleType(ImageView.ScaleType.FIT_XY);
                                            }
                                        });
                            }

                            @Override
                            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                holder.iconImage.setImageBitmap(bitmap);
                                holder.iconImage.setScaleType(ImageView.ScaleType.FIT_XY);
                            }
                        });
            }
        }

        holder.parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the channel at the position captured when the row was bound.
                Channel channel = channels.get(position);
                Intent intent = new Intent(activity, MediaAttachmentActivity.class);

                // The whole Channel goes in as an extra, with -1 as extra_parent, and the result
                // comes back to the activity under request code 1101.
                intent.putExtra("extra_channel", channel);
                intent.putExtra("extra_parent", -1);
                activity.startActivityForResult(intent, 1101);
                // Zero for both animations makes the switch to the next screen happen without a
                // transition.
                activity.overridePendingTransition(0, 0);
            }
        });
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses the inflater built once in the constructor for every row.
        View view = inflater.inflate(R.layout.activity_channal_atteach_list_single, parent, false);
        return new ChannelViewHolder(view);
    }

    public ChannelAttachAdapter(Activity activity, ArrayList<Channel> channels) {
        this.activity = activity;
        this.channels = channels;
        inflater = LayoutInflater.from(activity);
    }

    class ChannelViewHolder extends RecyclerView.ViewHolder {
        LinearLayout parentLayout;
        SquareImageView iconImage;
        TextView channelName;
        ImageView nextArrow;
        /**
         * The Glide targets last started for this row, kept so the next bind can cancel them.
         */
        SimpleTarget<Bitmap> imageTarget, fallbackTarget;

        private ChannelViewHolder(@NonNull View itemView) {
            super(itemView);
            // Every row's root gets the same id, R.id.itemView.
            itemView.setId(R.id.itemView);
            parentLayout = itemView.findViewById(R.id.parentLayout);
            iconImage = itemView.findViewById(R.id.imageIcon);
            channelName = itemView.findViewById(R.id.txt_channel_name);
            nextArrow=itemView.findViewById(R.id.img_next);
        }
    }
}
