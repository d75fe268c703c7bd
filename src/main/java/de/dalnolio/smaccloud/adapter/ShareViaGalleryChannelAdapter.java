/*
 * Lists channels as destinations to pick from. Each row shows the channel name, a thumbnail and a
 * "next" arrow when tapping will open the channel's contents. Binding and tapping both read
 * MediaFragment's static copy, move and selection flags and its selectedMediaIds. They also call
 * isFolderAvailable, which queries the channel's media through DataHelper. A tap either starts
 * ShareViaGalleryMediaActivity for that channel and waits for its result, or ends the hosting
 * activity with the channel id as its result. The icon size is a fraction of the screen, chosen by
 * orientation and the isTablet resource.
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
import de.dalnolio.smaccloud.activity.ShareViaGalleryMediaActivity;
import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.fragment.MediaFragment;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.model.Media;
import de.dalnolio.smaccloud.widgets.SquareImageView;

import java.util.ArrayList;

public class ShareViaGalleryChannelAdapter extends RecyclerView.Adapter<ShareViaGalleryChannelAdapter.ChannelViewHolder> {
    private ArrayList<Channel> channels;
    /**
     * The app's own Activity type is needed for startActivityForResult, setResult and finish in
     * the click handler.
     */
    private Activity context;
    private LayoutInflater inflater;

    public ShareViaGalleryChannelAdapter(Activity context, ArrayList<Channel> channels) {
        this.context = context;
        this.channels = channels;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Loads all media of the channel and returns true at the first one whose mimeType is "folder",
     * ignoring case. Any exception, including a null mimeType, is logged and gives false, which
     * hides the arrow and makes a tap return the channel. It runs on every bind and every tap.
     */
    private boolean isFolderAvailable(int channelId) {
        boolean isFolderAvailable = false;
        ArrayList<Media> mediaArrayList = new ArrayList<>();
        try {
            DataHelper.getChannelMedia(context, channelId, mediaArrayList);
            for (Media media :
                    mediaArrayList) {
                if (media.mimeType.equalsIgnoreCase("folder")) {
                    isFolderAvailable = true;
                    break;
                }
            }
        } catch (Exception e) {
            Helper.logException(e);
        }
        return isFolderAvailable;
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    /**
     * Replaces the list and has every visible row rebound.
     */
    public void updateData(ArrayList<Channel> channels) {
        this.channels = channels;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull final ChannelViewHolder holder, final int position) {
        final Channel currentChannel = channels.get(position);

        holder.channelNameText.setText(currentChannel.name);

        boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);

        holder.nextIcon.setColorFilter(Color.parseColor(PreferenceHelper.getThemeColor(context)));
        Helper.applyThemeToViews(holder.parentLayout);

        // The icon size is screen width and height divided by a factor for each case. For example,
        // a phone in portrait at 1080 by 1920 gets 216 by 320. A tablet in landscape at 2560 by
        // 1600 gets 232 by 114, using integer division.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (isTablet) {
                holder.iconImage.setLayoutParams(new LinearLayout.LayoutParams(Helper.getScreenWidth(context) / 8, Helper.getScreenHeight(context) / 12));
            } else {
                holder.iconImage.setLayoutParams(new LinearLayout.LayoutParams(Helper.getScreenWidth(context) / 5, Helper.getScreenHeight(context) / 6));
            }
        } else {
            if (isTablet) {
                holder.iconImage.setLayoutParams(new LinearLayout.LayoutParams(Helper.getScreenWidth(context) / 11, Helper.getScreenHeight(context) / 14));
            } else {
                holder.iconImage.setLayoutParams(new LinearLayout.LayoutParams(Helper.getScreenWidth(context) / 5, Helper.getScreenHeight(context) / 6));
            }
        }

        // The loads started for the channel this holder showed before are cancelled and its
        // picture dropped, so a late one cannot land on this row.
        Glide.with(context).clear(holder.imageTarget);
        Glide.with(context).clear(holder.fallbackTarget);
        holder.iconImage.setImageDrawable(null);
        if (currentChannel != null) {
            // An arrow shows when copying or moving with at least one media selected, and
            // otherwise only when the channel contains a folder. The click handler follows the
            // same rule.
            if ((MediaFragment.isCopyMode || MediaFragment.isMoveMode) && MediaFragment.isSelectionMode) {
                if (MediaFragment.selectedMediaIds != null && !MediaFragment.selectedMediaIds.isEmpty()) {
                    holder.nextIcon.setVisibility(View.VISIBLE);

                } else if (isFolderAvailable(currentChannel.id))
                    holder.nextIcon.setVisibility(View.VISIBLE);
                else holder.nextIcon.setVisibility(View.GONE);
            } else {
                if (isFolderAvailable(currentChannel.id))
                    holder.nextIcon.setVisibility(View.VISIBLE);
                else holder.nextIcon.setVisibility(View.GONE);
            }

            // With no thumbnail, no request is made and the image view stays empty.
            if (currentChannel.thumbnailUrl != null) {
                final Uri imageUri = Uri.parse(currentChannel.thumbnailUrl);
                // The first load stretches a successful image to fill the square view.
                holder.imageTarget = Glide.with(context).asBitmap().load(imageUri).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {

                        holder.iconImage.setImageBitmap(resource);
                        holder.iconImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        // On failure, a second request for the same URI carries ic_channel as its
                        // error drawable. If that also fails, the logo is set explicitly and
                        // centred.
                        holder.fallbackTarget = Glide.with(context).asBitmap().load(imageUri).apply(new RequestOptions().error(R.drawable.ic_channel).diskCacheStrategy(DiskCacheStrategy.ALL)).into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                                holder.iconImage.setImageResource(R.drawable.ic_logo);
                                holder.iconImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            }

                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                holder.iconImage.setImageBitmap(resource);
                                holder.iconImage.setScaleType(ImageView.ScaleType.FIT_XY);
                            }
                        });
                    }
                });
            }
        }
        // Cases that show the arrow start ShareViaGalleryMediaActivity with the channel and parent
        // -1. The others end the hosting activity with RESULT_OK and the channel id under
        // "SelectedChannel". The handler reads the position captured at bind time.
        holder.parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((MediaFragment.isCopyMode || MediaFragment.isMoveMode) && MediaFragment.isSelectionMode) {
                    if (MediaFragment.selectedMediaIds != null && !MediaFragment.selectedMediaIds.isEmpty()) {
                        Channel ch = channels.get(position);
                        Intent intent = new Intent(context, ShareViaGalleryMediaActivity.class);
                        intent.putExtra("extra_channel", ch);
                        intent.putExtra("extra_parent", -1);
                        context.startActivityForResult(intent, 1101);
                        // Passing 0 for both animations makes the new screen appear with no
                        // transition.
                        context.overridePendingTransition(0, 0);
                    } else {
                        if (isFolderAvailable(currentChannel.id)) {
                            Channel ch = channels.get(position);
                            Intent intent = new Intent(context, ShareViaGalleryMediaActivity.class);
                            intent.putExtra("extra_channel", ch);
                            intent.putExtra("extra_parent", -1);
                            context.startActivityForResult(intent, 1101);
                            context.overridePendingTransition(0, 0);
                        } else {
                            // The result goes back to whatever started the hosting activity, and
                            // this picker closes.
                            Intent intent = new Intent();
                            intent.putExtra("SelectedChannel", currentChannel.id);
                            intent.setFlags(-1);
                            context.setResult(Activity.RESULT_OK, intent);
                            context.finish();
                        }
                    }
                } else {
                    if (isFolderAvailable(currentChannel.id)) {
                        Channel ch = channels.get(position);
                        Intent intent = new Intent(context, ShareViaGalleryMediaActivity.class);
                        intent.putExtra("extra_channel", ch);
                        intent.putExtra("extra_parent", -1);
                        context.startActivityForResult(intent, 1101);
                        context.overridePendingTransition(0, 0);
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("SelectedChannel", currentChannel.id);
                        intent.setFlags(-1);
                        context.setResult(Activity.RESULT_OK, intent);
                        context.finish();
                    }
                }
            }
        });
    }

    @NonNull
    @Override
    public ChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.activity_share_via_gallery_channal_list_single, parent, false);
        return new ChannelViewHolder(view);
    }

    /**
     * Holds the row views and the last two Glide targets, which the next binding clears.
     */
    class ChannelViewHolder extends RecyclerView.ViewHolder {
        LinearLayout parentLayout;
        SquareImageView iconImage;
        TextView channelNameText;
        ImageView nextIcon;
        SimpleTarget<Bitmap> imageTarget, fallbackTarget;

        private ChannelViewHolder(View view) {
            super(view);
            // Every row root gets the same id.
            view.setId(R.id.itemView);
            parentLayout = (LinearLayout) view.findViewById(R.id.parentLayout);
            iconImage = (SquareImageView) view.findViewById(R.id.imageIcon);
            channelNameText = (TextView) view.findViewById(R.id.txt_channel_name);
            nextIcon = (ImageView) view.findViewById(R.id.img_next);

        }
    }

}
