/*
 * Binds channels to list or grid items, showing name, thumbnail, media count and creation date,
 * and sets the image height from the screen. A channel counts as selected when its id is in the
 * static selectedChannelIds of either ChannelsFragment or CryptoChannelsFragment. A selected
 * channel gets a themed border and tick, and its assign-users area is hidden. Taps on the item or
 * the assign-users area go to ClickListener, and long presses go to LongClickListener, each with
 * the row position. Each setter triggers a full rebind, and everything after the selection state
 * is bound only while a ClickListener is set.
 */
package de.dalnolio.smaccloud.adapter;

import static android.content.res.Configuration.ORIENTATION_PORTRAIT;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.fragment.ChannelsFragment;
import de.dalnolio.smaccloud.fragment.CryptoChannelsFragment;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.widgets.SquareImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ChannelsAdapter extends RecyclerView.Adapter<ChannelsAdapter.ChannelViewHolder> {
    /**
     * Held by reference; changes to the caller's list show only after a notify call.
     */
    private ArrayList<Channel> channels;
    private LayoutInflater inflater;
    private Activity activity;
    /**
     * isTabletSize is re-read from resources on each bind, so it follows the current
     * configuration.
     */
    private boolean isGrid, isTabletSize;
    private ClickListener clickListener;
    private LongClickListener longClickListener;


    public ChannelsAdapter(Activity activity, ArrayList<Channel> channels) {
        this.activity = activity;
        this.channels = channels;
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    /**
     * Rebinds all rows so items already on screen pick up the new listener.
     */
    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
        notifyDataSetChanged();
    }

    /**
     * isGrid is only read in onCreateViewHolder, so it picks the layout for holders created after
     * the change.
     */
    public void setGrid(boolean grid) {
        isGrid = grid;
        notifyDataSetChanged();
    }

    /**
     * Only takes effect during binds while a ClickListener is set, because the long-press handler
     * is attached inside that branch.
     */
    public void setLongClickListener(LongClickListener longClickListener) {
        this.longClickListener = longClickListener;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final ChannelViewHolder holder, final int position) {

        Channel channel = channels.get(position);

        holder.nameLabel.setText(channel.name);

        // Membership in either fragment's static set marks the row selected, so a selection in one
        // fragment shows in both lists for the same id.
        if (ChannelsFragment.selectedChannelIds.contains(channel.id) || CryptoChannelsFragment.selectedChannelIds.contains(channel.id)) {
            holder.multiSelectIcon.setColorFilter(Color.parseColor(PreferenceHelper.getThemeColor(activity)));
            holder.multiSelectIcon.setVisibility(View.VISIBLE);
            holder.assignUsersLayout.setVisibility(View.GONE);

            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.RECTANGLE);
            // The stroke is 5 px in the theme color; Color.parseColor throws
            // IllegalArgumentException if the stored color string does not parse.
            drawable.setStroke(5, Color.parseColor(PreferenceHelper.getThemeColor(activity))); // set stroke width and stroke color

            holder.selectionView.setBackground(drawable);

        } else {
            holder.multiSelectIcon.setVisibility(View.GONE);
            // The assign-users area is shown only when canAssignUsers allows it and the channel is
            // not selected.
            PreferenceHelper preferenceHelper = new PreferenceHelper(activity);
            if (preferenceHelper.canAssignUsers()) {
                holder.assignUsersLayout.setVisibility(View.VISIBLE);
            } else {
                holder.assignUsersLayout.setVisibility(View.GONE);
            }

            holder.selectionView.setBackgroundColor(Color.TRANSPARENT);
        }


        // The rest of the item is bound only when a click listener is set
        if (clickListener != null) {

            // One handler serves every clickable view and routes by view id; the item root gets
            // R.id.itemView from the holder constructor, which is why the first case matches.
            View.OnClickListener handler = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // onDetailClick is only reached for a view whose id is compoundButtonDetail.
                    switch (view.getId()) {
                        case R.id.itemView:
                            clickListener.onItemClick(position, view);
                            break;
                        case R.id.compoundButtonDetail:
                            clickListener.onDetailClick(position, view);
                            break;

                        case R.id.layoutAssignUsers:
                            clickListener.onAssignUsersClick(position, view);

                            break;
                    }
                }
            };


            // Initialization the long click listener
            if (longClickListener != null) {
                View.OnLongClickListener longClickHandler = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        longClickListener.onItemLongClick(position, v);
                        // Returning false leaves the long press unconsumed, so the item's click
                        // handler can also fire when the press ends.
                        return false;
                    }

                };
                holder.rootView.setOnLongClickListener(longClickHandler);
            }

            if (channel != null) {

                // Loads only into an empty image view, so rebinding a holder that already shows a
                // placeholder or a picture does not start a new request.
                if (channel.thumbnailUrl != null && holder.imageIcon.getDrawable() == null) {
                    Uri picUri = Uri.parse(channel.thumbnailUrl);

                        // A tenth-size thumbnail is shown first, then the full image at a 200 by
                        // 200 px target, centre-cropped, with both source and result kept on disk;
                        // icon_default shows while loading or on error.
                        Glide.with(activity)
                                .load(picUri).thumbnail(0.1f)
                                .apply(new RequestOptions()
                                        .override(200, 200)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .dontAnimate()
                                        .centerCrop()
                                        .placeholder(R.drawable.icon_default)
                                        .error(R.drawable.icon_default))
                                .into(holder.imageIcon);
                }
            }

            holder.itemView.setOnClickListener(handler);
            holder.assignUsersLayout.setOnClickListener(handler);


            try {
                // DataHelper.getMediaCount is looked up per bind; on an exception it is logged and
                // the label keeps its earlier text.
                holder.mediaCountLabel.setText(String.valueOf(DataHelper.getMediaCount(activity, channel.id)) + " ");
            } catch (Exception e) {
                Helper.logException(e);
            }


            // Gives a two-digit day, English month abbreviation and four-digit year, with a
            // trailing space.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy ", Locale.US);
            Date d = channel.createdOn;
            // A null creation date leaves the label as the layout or an earlier bind left it.
            if (d != null) {
                holder.createdOnLabel.setText(dateFormat.format(d));

            }

            // The width fills the parent. Height is a quarter of the screen on portrait tablets and
            // a third otherwise. On a 2000 px screen that is 500 or 666 px.
            isTabletSize = activity.getResources().getBoolean(R.bool.isTablet);
            // On phones both orientations take the one-third branch; only portrait tablets use a
            // quarter.
            boolean isPortrait = activity.getResources().getConfiguration().orientation == ORIENTATION_PORTRAIT;
            if (isPortrait) {
                if (isTabletSize) {
                    holder.imageIcon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Helper.getScreenHeight(activity) / 4));
                } else {
                    holder.imageIcon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Helper.getScreenHeight(activity) / 3));
                }

            } else {
                holder.imageIcon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Helper.getScreenHeight(activity) / 3));

            }

            Helper.applyThemeToViews(holder.rootView);

            // Marking the holder non-recyclable keeps each holder on one channel, so the image
            // loaded into it is not reused for another row.
            holder.setIsRecyclable(false);
        }
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        // Chooses between the grid and list item layouts; both must contain every view id the
        // holder looks up.
        if (isGrid) {
            view = inflater.inflate(R.layout.partial_channel_item_grid, parent, false);
        } else
            view = inflater.inflate(R.layout.partial_channel_item_list, parent, false);

        return new ChannelViewHolder(view);
    }


    //-------------------------------------------- ChannelViewHolder --------------------------------------------//
    class ChannelViewHolder extends RecyclerView.ViewHolder {

        View rootView;
        FrameLayout gridLayout;
        ProgressBar progressBar;
        SquareImageView imageIcon;
        ImageView multiSelectIcon, mediaCountIcon, assignUsersIcon;
        LinearLayout assignUsersLayout;
        TextView nameLabel, mediaCountLabel, createdOnLabel;
        View selectionView;

        private ChannelViewHolder(View itemView) {
            super(itemView);
            // Gives the root view the id the click handler switches on.
            itemView.setId(R.id.itemView);
            rootView = itemView;
            gridLayout = (FrameLayout) itemView.findViewById(R.id.item_grid_layout);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressTemp);
            imageIcon = (SquareImageView) itemView.findViewById(R.id.imageIcon);
            multiSelectIcon = (ImageView) itemView.findViewById(R.id.imgMultiSelect);
            nameLabel = (TextView) itemView.findViewById(R.id.labelName);
            mediaCountIcon = (ImageView) itemView.findViewById(R.id.img_media_count);
            assignUsersIcon = (ImageView) itemView.findViewById(R.id.img_assign_users);
            mediaCountLabel = (TextView) itemView.findViewById(R.id.txt_number_of_media);
            assignUsersLayout = (LinearLayout) itemView.findViewById(R.id.layoutAssignUsers);
            createdOnLabel = (TextView) itemView.findViewById(R.id.txt_created_on);
            selectionView = itemView.findViewById(R.id.viewSelection);

            // The icons are tinted once, when the holder is created, so a later theme color change
            // reaches only new holders.
            mediaCountIcon.setColorFilter(Color.parseColor(PreferenceHelper.getThemeColor(activity)));
            assignUsersIcon.setColorFilter(Color.parseColor(PreferenceHelper.getThemeColor(activity)));
        }
    }

    // Click callbacks for the item views
    public interface ClickListener {
        void onItemClick(int position, View v);

        /**
         * Dispatched only for clicks on a view with id compoundButtonDetail.
         */
        void onDetailClick(int position, View v);

        void onAssignUsersClick(int position, View v);
    }

    /**
     * Receives the bound position, so it refers to the list as it was when the row was bound.
     */
    public interface LongClickListener {
        void onItemLongClick(int position, View v);
    }

}
