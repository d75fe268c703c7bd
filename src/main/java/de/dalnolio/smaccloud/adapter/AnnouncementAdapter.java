/*
 * Backs a list of announcements. Each row loads the announcement's media and user by id through
 * DataHelper and chooses its text by type: likes and comments name the media and user, and other
 * types show the "body" field of their JSON value. A single click listener per row handles the
 * icon, the text and the remove button. Remove marks the announcement read, saves it, refreshes
 * the channel fragment in layoutFrame and drops the row. A click on the icon or text acts on the
 * type, marks it read in most cases, then on the dashboard closes the notification popup and
 * refreshes the channel fragment.
 */
package de.dalnolio.smaccloud.adapter;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.activity.DashboardActivity;
import de.dalnolio.smaccloud.activity.UserCommentViewActivity;
import de.dalnolio.smaccloud.activity.UserLikeViewActivity;
import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.base.BaseFragment;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.fragment.ChannelsFragment;
import de.dalnolio.smaccloud.fragment.CryptoChannelsFragment;
import de.dalnolio.smaccloud.fragment.MediaFragment;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.Announcement;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.model.Media;
import de.dalnolio.smaccloud.model.User;
import de.dalnolio.smaccloud.widgets.SquareImageView;

import java.util.ArrayList;

import org.json.JSONObject;

public class AnnouncementAdapter extends BaseAdapter {
    Activity activity;
    /**
     * The list passed to the constructor is stored as is, so removing a row here also removes it
     * from the caller's list.
     */
    ArrayList<Announcement> announcements;
    LayoutInflater inflater;

    /**
     * Caches the row's views; it is built once per inflated row and kept as the view's tag for
     * recycled rows.
     */
    private class AnnouncementHolder {
        LinearLayout parentLayout;
        LinearLayout parentLayout1;
        SquareImageView icon;
        TextView name;
        ImageView removeNotification;
        ImageView downloadStatus;

        public AnnouncementHolder(View view) {
            this.parentLayout = (LinearLayout) view.findViewById(R.id.parentLayout);
            this.parentLayout1 = (LinearLayout) view.findViewById(R.id.parentLayout1);
            this.icon = (SquareImageView) view.findViewById(R.id.imageIcon);
            this.name = (TextView) view.findViewById(R.id.txt_media_name);
            this.removeNotification = (ImageView) view.findViewById(R.id.imageRemoveNotification);
            this.downloadStatus = (ImageView) view.findViewById(R.id.imageDownloadStatus);
            // The row layout is shared with media search results, so here the remove button is
            // shown and tinted with the theme colour, and the download status icon is hidden.
            this.removeNotification.setVisibility(View.VISIBLE);
            this.removeNotification.setColorFilter(Color.parseColor(PreferenceHelper.getThemeColor(AnnouncementAdapter.this.activity)));
            this.downloadStatus.setVisibility(View.GONE);
        }
    }

    public AnnouncementAdapter(Activity activity, ArrayList<Announcement> arrayList) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.announcements = arrayList;
    }

    public int getCount() {
        return this.announcements.size();
    }

    public Object getItem(int i) {
        return this.announcements.get(i);
    }

    public long getItemId(int i) {
        // The id is just the position, so it shifts when a row is removed.
        return i;
    }

    public View getView(final int i, View view, ViewGroup viewGroup) {
        final AnnouncementHolder announcementHolder;
        // Only a new row is inflated; a recycled row gets its holder back from the tag set below.
        if (view == null) {
            view = this.inflater.inflate(R.layout.search_result_list_single, viewGroup, false);
            announcementHolder = new AnnouncementHolder(view);
            view.setTag(announcementHolder);
        } else {
            announcementHolder = (AnnouncementHolder) view.getTag();
        }
        final Announcement item = (Announcement) getItem(i);
        // A fresh Media and User are filled by id on every bind; media.id > 0 afterwards is taken
        // to mean the media is available, otherwise the text asks the user to sync.
        final Media media = new Media();
        final User user = new User();
        try {
            media.id = item.associatedId;
            DataHelper.loadMedia(this.activity, media);
            user.id = item.userId;
            DataHelper.loadUser(this.activity, user);
            // A null type throws here; the catch below logs it, and the row keeps whatever text
            // and icon the recycled view last had.
            if (item.type.equals("ADD_LIKE")) {
                if (media.id > 0) {
                    announcementHolder.name.setText(media.name + " " + this.activity.getString(R.string.msg_like_by) + " " + user.name);
                } else {
                    announcementHolder.name.setText(this.activity.getString(R.string.label_media) + " " + this.activity.getString(R.string.msg_like_by) + " " + user.name + "\n" + this.activity.getString(R.string.txt_please_sync));
                }
            } else if (item.type.equals("ADD_COMMENT")) {
                if (media.id > 0) {
                    announcementHolder.name.setText(media.name + " " + this.activity.getString(R.string.msg_comment_by) + " " + user.name);
                } else {
                    announcementHolder.name.setText(this.activity.getString(R.string.label_media) + " " + this.activity.getString(R.string.msg_comment_by) + " " + user.name + "\n" + this.activity.getString(R.string.txt_please_sync));
                }
            } else {
                // Other types carry JSON in value, and the text is only set when it has a "body"
                // key.
                JSONObject jsonObject = new JSONObject(item.value);
                if (jsonObject.has("body")) {
                    announcementHolder.name.setText(jsonObject.optString("body"));
                }
            }
            // The thumbnail uses the media's mime-type icon as both placeholder and error image;
            // clearing the colour filter and padding undoes any styling a recycled row may still
            // carry.
            if (media.id > 0) {
                Glide.with(this.activity).load(Uri.parse(media.thumbnailUrl)).apply(new RequestOptions().fitCenter().placeholder(Helper.getIconForMimeType(media.mimeType)).error(Helper.getIconForMimeType(media.mimeType)).diskCacheStrategy(DiskCacheStrategy.ALL)).into(announcementHolder.icon);
                announcementHolder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                announcementHolder.icon.setColorFilter(null);
                announcementHolder.icon.setPadding(0, 0, 0, 0);
            } else {
                // Without media, the generic unknown-file icon is shown.
                Glide.with(this.activity).load(Integer.valueOf(R.drawable.ic_unknown_file_svg)).apply(new RequestOptions().fitCenter()).into(announcementHolder.icon);
            }
        } catch (Exception e) {
            Helper.logException(e);
        }
        // Created on each bind and shared by three views; the clicked view's id picks the action.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View clickedView) {
                Announcement announcement;
                switch (clickedView.getId()) {
                    // Icon and text clicks leave the switch and go on to the per-type handling
                    // after it.
                    case R.id.imageIcon:
                    case R.id.txt_media_name:
                        break;
                    case R.id.imageRemoveNotification:
                        // Removal marks the announcement read and persists it, then refreshes the
                        // fragment in layoutFrame so it can redraw.
                        announcement = item;
                        announcement.read = true;
                        DataHelper.updateAnnouncement(AnnouncementAdapter.this.activity, announcement);
                        BaseFragment frameFragment = (BaseFragment) AnnouncementAdapter.this.activity.getSupportFragmentManager().findFragmentById(R.id.layoutFrame);
                        if (frameFragment != null) {
                            if (frameFragment instanceof ChannelsFragment) {
                                ((ChannelsFragment) frameFragment).refreshChannels();
                            } else if (frameFragment instanceof CryptoChannelsFragment) {
                                ((CryptoChannelsFragment) frameFragment).refreshView();
                            }
                        }
                        // Removes by object from the shared list; the adapter must be notified
                        // before the row disappears.
                        AnnouncementAdapter.this.announcements.remove(item);
                        // The list is told of the removal. Once it is empty, on the dashboard the
                        // popup is dismissed only if it is currently showing.
                        if (AnnouncementAdapter.this.announcements.isEmpty()) {
                            AnnouncementAdapter.this.notifyDataSetChanged();
                            // Close the notification popup once no announcements are left
                            if (AnnouncementAdapter.this.activity instanceof DashboardActivity) {
                                DashboardActivity dashboardActivity = (DashboardActivity) AnnouncementAdapter.this.activity;
                                if (dashboardActivity.notificationPopup != null) {
                                    if (dashboardActivity.notificationPopup.getPopup() != null && dashboardActivity.notificationPopup.getPopup().isShowing()) {
                                        dashboardActivity.notificationPopup.dismiss();
                                    }
                                    // Both paths return here, so the type handling below never
                                    // runs for a remove click.
                                    return;
                                }
                            }
                            return;
                        }
                        AnnouncementAdapter.this.notifyDataSetChanged();
                        return;
                    // Clicks on any other view do nothing.
                    default:
                        return;
                }
                // With a null type, icon and text clicks do nothing at all.
                if (item.type != null) {
                    if (item.type.equals("ADD_LIKE")) {
                        try {
                            // With local media, the likes screen opens with the media and an empty
                            // Channel; otherwise a sync is requested. Any failure shows the
                            // "download first" message.
                            if (media.id > 0) {
                                Intent intent = new Intent(AnnouncementAdapter.this.activity, UserLikeViewActivity.class);
                                intent.putExtra("extra_media", media);
                                intent.putExtra("extra_channel", new Channel());
                                AnnouncementAdapter.this.activity.startActivity(intent);
                            } else {
                                AnnouncementAdapter.this.activity.requestSync(AnnouncementAdapter.this.activity);
                            }
                        } catch (Exception e) {
                            Helper.logException(e);
                            Helper.showMessage(AnnouncementAdapter.this.activity, AnnouncementAdapter.this.activity.getString(R.string.label_download_first_dialog));
                        }
                        // The announcement is marked read even when opening the screen failed.
                        announcement = item;
                        announcement.read = true;
                        DataHelper.updateAnnouncement(AnnouncementAdapter.this.activity, announcement);
                    } else if (item.type.equals("ADD_COMMENT")) {
                        try {
                            if (media.id > 0) {
                                Intent intent = new Intent(AnnouncementAdapter.this.activity, UserCommentViewActivity.class);
                                intent.putExtra("extra_media", media);
                                intent.putExtra("extra_channel", new Channel());
                                // Started for a result with MediaFragment's comment request code,
                                // so the activity receives the result when the comment screen
                                // closes.
                                AnnouncementAdapter.this.activity.startActivityForResult(intent, MediaFragment.REQUEST_CODE_COMMENT);
                            } else {
                                AnnouncementAdapter.this.activity.requestSync(AnnouncementAdapter.this.activity);
                            }
                        } catch (Exception e) {
                            Helper.logException(e);
                            Helper.showMessage(AnnouncementAdapter.this.activity, AnnouncementAdapter.this.activity.getString(R.string.label_download_first_dialog));
                        }
                        announcement = item;
                        announcement.read = true;
                        DataHelper.updateAnnouncement(AnnouncementAdapter.this.activity, announcement);
                    } else if (item.type.equals("FORCE_SYNC")) {
                        announcement = item;
                        announcement.read = true;
                        DataHelper.updateAnnouncement(AnnouncementAdapter.this.activity, announcement);
                    } else if (item.type.equals("SYNC")) {
                        AnnouncementAdapter.this.activity.requestSync(AnnouncementAdapter.this.activity);
                    } else if (item.type.equals("THEME_CHANGE")) {
                        announcement = item;
                        announcement.read = true;
                        DataHelper.updateAnnouncement(AnnouncementAdapter.this.activity, announcement);
                    } else if (item.type.equals("CHANNEL_ASSIGNED")) {
                        announcement = item;
                        announcement.read = true;
                        DataHelper.updateAnnouncement(AnnouncementAdapter.this.activity, announcement);
                        AnnouncementAdapter.this.activity.refreshChannels();
                    } else if (item.type.equals("ACTION_TYPE_CHANNEL_UN_ASSIGNED")) {
                        announcement = item;
                        announcement.read = true;
                        DataHelper.updateAnnouncement(AnnouncementAdapter.this.activity, announcement);
                        AnnouncementAdapter.this.activity.refreshChannels();
                    } else if (item.type.equals("ACTION_TYPE_CHANNEL_REMOVE")) {
                        announcement = item;
                        announcement.read = true;
                        DataHelper.updateAnnouncement(AnnouncementAdapter.this.activity, announcement);
                        AnnouncementAdapter.this.activity.refreshChannels();
                    } else {
                        announcement = item;
                        announcement.read = true;
                        DataHelper.updateAnnouncement(AnnouncementAdapter.this.activity, announcement);
                        try {
                            JSONObject jsonObject = new JSONObject(item.value);
                            if (jsonObject.has("body")) {
                                Helper.showMessage(AnnouncementAdapter.this.activity, jsonObject.optString("body"));
                            }
                        } catch (Exception e) {
                            Helper.logException(e);
                        }
                    }
                    // For every non-null type, on the dashboard the popup is closed if showing and
                    // the visible channel fragment is refreshed.
                    if (AnnouncementAdapter.this.activity instanceof DashboardActivity) {
                        DashboardActivity dashboardActivity = (DashboardActivity) AnnouncementAdapter.this.activity;
                        if (dashboardActivity.notificationPopup != null && dashboardActivity.notificationPopup.getPopup() != null && dashboardActivity.notificationPopup.getPopup().isShowing()) {
                            ((DashboardActivity) AnnouncementAdapter.this.activity).notificationPopup.dismiss();
                        }
                        if (AnnouncementAdapter.this.activity.getSupportFragmentManager().findFragmentById(R.id.layoutFrame) instanceof ChannelsFragment) {
                            ChannelsFragment channelsFragment = (ChannelsFragment) AnnouncementAdapter.this.activity.getSupportFragmentManager().findFragmentById(R.id.layoutFrame);
                            if (channelsFragment != null) {
                                channelsFragment.refreshChannels();
                            }
                        } else if (AnnouncementAdapter.this.activity.getSupportFragmentManager().findFragmentById(R.id.layoutFrame) instanceof CryptoChannelsFragment) {
                            CryptoChannelsFragment cryptoChannelsFragment = (CryptoChannelsFragment) AnnouncementAdapter.this.activity.getSupportFragmentManager().findFragmentById(R.id.layoutFrame);
                            if (cryptoChannelsFragment != null) {
                                cryptoChannelsFragment.refreshView();
                            }
                        }
                    }
                }
            }
        };
        announcementHolder.icon.setOnClickListener(onClickListener);
        announcementHolder.name.setOnClickListener(onClickListener);
        announcementHolder.removeNotification.setOnClickListener(onClickListener);
        // The icon size is a fraction of the screen, e.g. a 1080×1920 portrait phone gives 1080/6
        // by 1920/6 = 180 by 320.
        boolean isTablet = this.activity.getResources().getBoolean(R.bool.isTablet);
        switch (this.activity.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                if (isTablet) {
                    announcementHolder.icon.setLayoutParams(new FrameLayout.LayoutParams(Helper.getScreenWidth(this.activity) / 8, Helper.getScreenHeight(this.activity) / 12));
                    break;
                } else {
                    announcementHolder.icon.setLayoutParams(new FrameLayout.LayoutParams(Helper.getScreenWidth(this.activity) / 6, Helper.getScreenHeight(this.activity) / 6));
                    break;
                }
            default:
                if (isTablet) {
                    announcementHolder.icon.setLayoutParams(new FrameLayout.LayoutParams(Helper.getScreenWidth(this.activity) / 11, Helper.getScreenHeight(this.activity) / 14));
                    break;
                } else {
                    announcementHolder.icon.setLayoutParams(new FrameLayout.LayoutParams(Helper.getScreenWidth(this.activity) / 5, Helper.getScreenHeight(this.activity) / 6));
                    break;
                }
        }
        // The theme is applied to the inner layout on each bind, so recycled rows follow the
        // current theme.
        Helper.applyThemeToViews(announcementHolder.parentLayout1);
        return view;
    }
}
