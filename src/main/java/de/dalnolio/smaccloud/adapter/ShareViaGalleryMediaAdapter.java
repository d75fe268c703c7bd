/*
 * Binds a list of Media rows: each shows its name, themed icons, an image view sized from the
 * screen size, and a picture picked by mime type and loaded through Glide. Folder rows use static
 * copy/move state in MediaFragment, and whether the folder holds a child folder in local data, to
 * decide whether the next icon and the layoutBlur overlay show. A tap on a folder either pushes a
 * nested ShareViaGalleryMediaFragment onto the back stack or, when the folder has no child folder,
 * passes its id to ShareViaGalleryMediaActivity to show its content. State is shared through
 * static fields of MediaFragment, ShareAttachmentActivity and ShareViaGalleryMediaActivity rather
 * than passed in.
 */
package de.dalnolio.smaccloud.adapter;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.activity.ShareAttachmentActivity;
import de.dalnolio.smaccloud.activity.ShareViaGalleryMediaActivity;
import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.base.BaseFragment;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.fragment.MediaFragment;
import de.dalnolio.smaccloud.fragment.ShareViaGalleryMediaFragment;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.model.Media;
import de.dalnolio.smaccloud.service.DownloadFileFromURL;

import java.io.File;
import java.util.ArrayList;

public class ShareViaGalleryMediaAdapter extends RecyclerView.Adapter<ShareViaGalleryMediaAdapter.MediaViewHolder> implements DownloadFileFromURL.DownloadCallback {

    /**
     * Serves as the Context for inflation, resources, Glide requests and DataHelper lookups, and
     * supplies the support FragmentManager used for navigation.
     */
    private Activity activity;
    private LayoutInflater inflater;
    private ArrayList<Media> mediaList;
    /**
     * Created in the constructor with setCancelable(false), so once a caller shows it, the back
     * key cannot dismiss it.
     */
    public ProgressDialog dialog;
    private boolean selectionMode;
    DownloadFileFromURL.DownloadCallback interfaceResponse = null;
    /**
     * FILETYPE_IMAGE is compared against the part of a mime type before the first slash
     * ("image/png" gives "image"). The other constants are compared against the whole mime type.
     */
    private static final String FILETYPE_IMAGE = "image";
    private static final String FILETYPE_PDF = "application/pdf";
    private static final String FILETYPE_VIDEO = "video";
    private static final String FILETYPE_VIDEO_MP4 = "video/mp4";
    private static final String FILETYPE_FOLDER = "folder";

    public ShareViaGalleryMediaAdapter(Activity activity, ArrayList<Media> mediaList) {
        this.activity = activity;
        this.mediaList = mediaList;
        inflater = LayoutInflater.from(activity);
        dialog = new ProgressDialog(activity);
        dialog.setCancelable(false);
        interfaceResponse = this;
        // Taken once at construction: true only when the shared selectedMediaList exists and is
        // non-empty. Later changes to that list do not update it.
        selectionMode = ShareAttachmentActivity.selectedMediaList != null && !ShareAttachmentActivity.selectedMediaList.isEmpty();
    }

    @Override
    public void processFinish(final String output, final Media media, final int position) {

    }

    @Override
    public void statusOfDownload(final Media media, final int position) {

    }

    /**
     * Scans the shared selectedMediaList and compares ids with ==, so it matches by id rather than
     * by object. It returns the first matching index, or -1 when none matches. The list must be
     * non-null, or size() throws.
     */
    private int getSelectedMediaIndex(Media media) {
        int index = -1;
        for (int i = 0; i < ShareAttachmentActivity.selectedMediaList.size(); i++) {
            if (ShareAttachmentActivity.selectedMediaList.get(i).id == media.id) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Holds the row's views plus the two Glide targets of the last bitmap loads started for this
     * row, so that a rebind can clear them.
     */
    class MediaViewHolder extends RecyclerView.ViewHolder {
        TextView channelName;
        ImageView imageIcon, nextIcon, addIcon;
        LinearLayout parentLayout;
        ProgressBar downloadProgress;
        /**
         * Set during bind from selectedMediaList.contains, which relies on Media.equals. It is
         * left as it was when that list is null or empty.
         */
        boolean isSelected;
        FrameLayout blurLayout;
        SimpleTarget<Bitmap> imageTarget, fallbackTarget;

        private MediaViewHolder(View itemView) {
            super(itemView);
            // Every row root gets the same id, R.id.itemView, replacing whatever id the layout
            // gave it.
            itemView.setId(R.id.itemView);
            parentLayout = itemView.findViewById(R.id.parentLayout);
            blurLayout = itemView.findViewById(R.id.layoutBlur);
            imageIcon = itemView.findViewById(R.id.imageIcon);
            addIcon = itemView.findViewById(R.id.img_add);
            channelName = itemView.findViewById(R.id.txt_channel_name);
            nextIcon = itemView.findViewById(R.id.img_next);
            downloadProgress = itemView.findViewById(R.id.downloadProgressBar);
        }

    }

    @Override
    public int getItemCount() {
        // Reads the list passed to the constructor, so a caller that changes that list must notify
        // the adapter.
        return mediaList.size();
    }

    @Override
    public void onBindViewHolder(final MediaViewHolder holder, final int position) {
        final Media media = mediaList.get(position);
        holder.channelName.setText(media.name);
        final boolean isTablet = activity.getResources().getBoolean(R.bool.isTablet);
        // The theme colour string is parsed on every bind. Color.parseColor throws if
        // PreferenceHelper returns a string it cannot parse.
        holder.nextIcon.setColorFilter(Color.parseColor(PreferenceHelper.getThemeColor(activity)));
        holder.addIcon.setColorFilter(Color.parseColor(PreferenceHelper.getThemeColor(activity)));
        Helper.applyThemeToViews(holder.parentLayout);
        // The icon is sized as a fraction of screen width and height. If Helper reports 1080 by
        // 1920 on a portrait phone, the icon is 216 by 320 (width/5, height/6). Tablets use
        // width/8 by height/12 in portrait and width/11 by height/14 in landscape. Phones use the
        // same fractions in both orientations.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (isTablet) {
                holder.imageIcon.setLayoutParams(new LinearLayout.LayoutParams(Helper.getScreenWidth(activity) / 8, (Helper.getScreenHeight(activity) / 12)));
            } else {
                holder.imageIcon.setLayoutParams(new LinearLayout.LayoutParams((Helper.getScreenWidth(activity) / 5), (Helper.getScreenHeight(activity) / 6)));
            }

        } else {
            if (isTablet) {
                holder.imageIcon.setLayoutParams(new LinearLayout.LayoutParams((Helper.getScreenWidth(activity) / 11), (Helper.getScreenHeight(activity) / 14)));
            } else {
                holder.imageIcon.setLayoutParams(new LinearLayout.LayoutParams(Helper.getScreenWidth(activity) / 5, (Helper.getScreenHeight(activity) / 6)));
            }

        }
        // In copy or move selection with a non-empty selectedFolderIds, folders whose id is in
        // that set show the overlay, and every folder shows the next icon. Otherwise the overlay
        // is hidden and the next icon shows only when the folder has a child folder. The click
        // handler treats an overlay at GONE as "may open".
        if (media.mimeType.equals(FILETYPE_FOLDER)) {
            if ((MediaFragment.isCopyMode || MediaFragment.isMoveMode) && (MediaFragment.isSelectionMode && MediaFragment.selectedFolderIds != null && !MediaFragment.selectedFolderIds.isEmpty())) {
                if (MediaFragment.selectedFolderIds.contains(media.id)) {
                    holder.blurLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.blurLayout.setVisibility(View.GONE);
                }
                holder.nextIcon.setVisibility(View.VISIBLE);
            } else {
                holder.blurLayout.setVisibility(View.GONE);
                // Runs a DataHelper.loadMediaList query on each bind of a folder row outside
                // copy/move selection.
                boolean folderAvailable = isFolderAvailable(media.id);
                if (folderAvailable) {
                    holder.nextIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.nextIcon.setVisibility(View.GONE);
                }
            }
        } else {
            // Rows that are not folders always show the overlay and never the next icon.
            holder.nextIcon.setVisibility(View.GONE);
            holder.blurLayout.setVisibility(View.VISIBLE);
        }
        if (ShareAttachmentActivity.selectedMediaList != null && !ShareAttachmentActivity.selectedMediaList.isEmpty()) {
            holder.isSelected = ShareAttachmentActivity.selectedMediaList.contains(media);
        }
        if (media != null) {
            // The loads started for the item this holder showed before, into its own targets or
            // into the view, are cancelled, so a late one cannot land on this row.
            Glide.with(activity).clear(holder.imageTarget);
            Glide.with(activity).clear(holder.fallbackTarget);
            Glide.with(activity).clear(holder.imageIcon);
            // The type icon is set first, so the row shows something while a load is pending. It
            // stays when no branch below loads an image.
            holder.imageIcon.setImageResource(Helper.getIconForMimeType(media.mimeType));
            // Folder cover loading falls back in steps. The first load tries thumbnailUrl. If it
            // fails, a second load tries the same URI with extra options. If that also fails, the
            // row gets the type icon with FIT_CENTER. Each success sets CENTER_CROP again, because
            // a recycled holder may still carry FIT_CENTER.
            if (media.mimeType.equals(FILETYPE_FOLDER) && media.thumbnailUrl != null) {
                final Uri imageUri = Uri.parse(media.thumbnailUrl);
                holder.imageTarget = Glide.with(activity).asBitmap().load(imageUri).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        holder.imageIcon.setImageBitmap(resource);
                        holder.imageIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        // The retry adds R.drawable.ic_folder1 as the error drawable. On failure
                        // that drawable is only passed to super, and the row gets the type icon
                        // instead.
                        holder.fallbackTarget = Glide.with(activity).asBitmap().load(imageUri).apply(new RequestOptions().error(R.drawable.ic_folder1).diskCacheStrategy(DiskCacheStrategy.ALL)).into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                                holder.imageIcon.setImageResource(Helper.getIconForMimeType(media.mimeType));
                                holder.imageIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            }

                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                holder.imageIcon.setImageBitmap(resource);
                                holder.imageIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            }
                        });
                    }
                });
            } else if (media.mimeType.equals(FILETYPE_PDF)) {
                // PDF and video thumbnails load straight into the ImageView, so Glide ties the
                // request to the view and the clear above cancels it on rebind. The scale type is
                // left as the view currently has it.
                final Uri imageUri = Uri.parse(media.thumbnailUrl);
                Glide.with(activity).load(imageUri).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).into(holder.imageIcon);
            } else if (media.mimeType.equalsIgnoreCase(FILETYPE_VIDEO) || media.mimeType.equalsIgnoreCase(FILETYPE_VIDEO_MP4)) {
                final Uri imageUri = Uri.parse(media.thumbnailUrl);
                Glide.with(activity).load(imageUri).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).into(holder.imageIcon);
            } else if (media.mimeType.split("/")[0].equals(FILETYPE_IMAGE)) {
                // The path is the files directory, a separator and the numeric id, for example
                // ".../files/42", parsed as a Uri without a scheme.
                final Uri imageUri = Uri.parse(activity.getFilesDir() + File.separator + media.id);
                // Only with isDownloaded 1 is the copy in the app files directory, named by
                // media id, loaded at 500x500. Otherwise thumbnailUrl is loaded.
                if (media.isDownloaded == 1) {
                    holder.imageTarget = Glide.with(activity).asBitmap().load(imageUri).apply(new RequestOptions().override(500, 500).diskCacheStrategy(DiskCacheStrategy.ALL)).into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            holder.imageIcon.setImageBitmap(resource);
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            // The second attempt turns the Uri back into its string, which is the
                            // same path, and loads it as a File. If that also fails, the row gets
                            // the type icon with FIT_CENTER. Neither success path here sets the
                            // scale type.
                            holder.fallbackTarget = Glide.with(activity).asBitmap().load(new File(imageUri + "")).apply(new RequestOptions().error(R.drawable.ic_channel).override(500, 500).diskCacheStrategy(DiskCacheStrategy.ALL)).into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onLoadFailed(Drawable errorDrawable) {
                                    super.onLoadFailed(errorDrawable);
                                    holder.imageIcon.setImageResource(Helper.getIconForMimeType(media.mimeType));
                                    holder.imageIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                }

                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    holder.imageIcon.setImageBitmap(resource);
                                }
                            });
                        }
                    });
                } else {
                    // The request applies a fitCenter transform, while the view's scale type is
                    // set to CENTER_CROP at once, before the load completes.
                    Glide.with(activity).load(Uri.parse(media.thumbnailUrl)).apply(new RequestOptions().fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL)).into(holder.imageIcon);
                    holder.imageIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            } else {
                holder.imageIcon.setImageResource(Helper.getIconForMimeType(media.mimeType));
            }
        }
        // The listener reads mediaList at the position captured at bind time. Taps on rows that
        // are not folders do nothing.
        holder.parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Media media = mediaList.get(position);
                if (media.mimeType.equals(FILETYPE_FOLDER)) {
                    final Channel channel = new Channel();
                    // The channel is looked up from the media id and loaded before any
                    // navigation. If this throws, the error goes to Helper.handleException and the
                    // click goes on with the new, unfilled Channel.
                    try {
                        channel.id = DataHelper.getChannelIdOfMedia(activity, media.id);
                        DataHelper.loadChannel(activity, channel);
                    } catch (Exception e) {
                        Helper.handleException(e);
                    }
                    // In copy/move selection, a tap opens the folder only if its overlay is
                    // hidden, meaning its id is not in selectedFolderIds. Either way the handler
                    // returns here and skips the child-folder check below.
                    if ((MediaFragment.isCopyMode || MediaFragment.isMoveMode) && (MediaFragment.isSelectionMode && MediaFragment.selectedFolderIds != null && !MediaFragment.selectedFolderIds.isEmpty())) {
                        if (holder.blurLayout.getVisibility() == View.GONE) {
                            final ShareViaGalleryMediaFragment fragment = new ShareViaGalleryMediaFragment();
                            final Bundle bundle = new Bundle();
                            // The child fragment receives the channel (left unfilled if the lookup
                            // threw), the folder's Media, and the folder id as its parent.
                            bundle.putParcelable("extra_channel", channel);
                            bundle.putParcelable("extra_media", media);
                            bundle.putInt("extra_parent", media.id);
                            fragment.setArguments(bundle);
                            navigateToFragment(R.id.layoutDynamicFrame, fragment, true);
                        }
                        return;
                    }
                    // A folder with a child folder opens as a nested fragment, guarded again by
                    // the overlay check. A folder with none sets the static selectedFolderId and
                    // asks ShareViaGalleryMediaActivity to show its content; under any other
                    // activity the tap does nothing.
                    if (isFolderAvailable(media.id)) {
                        if (media.mimeType.equals(FILETYPE_FOLDER)) {
                            if (holder.blurLayout.getVisibility() == View.GONE) {
                                final ShareViaGalleryMediaFragment fragment = new ShareViaGalleryMediaFragment();
                                final Bundle bundle = new Bundle();
                                bundle.putParcelable("extra_channel", channel);
                                bundle.putParcelable("extra_media", media);
                                bundle.putInt("extra_parent", media.id);
                                fragment.setArguments(bundle);
                                navigateToFragment(R.id.layoutDynamicFrame, fragment, true);
                            }
                        }
                    } else {
                        if (activity instanceof ShareViaGalleryMediaActivity) {
                            ShareViaGalleryMediaActivity.selectedFolderId = media.id;
                            ((ShareViaGalleryMediaActivity) activity).showFolderContent();
                        }
                    }
                }
            }
        });
    }

    /**
     * Loads the media list for this id into a fresh local list, which shadows the field of the
     * same name. It reports true as soon as an entry's mime type equals "folder", ignoring case.
     * On any exception it reports false after Helper.handleException.
     */
    private boolean isFolderAvailable(int id) {
        boolean isFolderAvailable = false;
        final ArrayList<Media> mediaList = new ArrayList<>();
        try {
            DataHelper.loadMediaList(activity, id, mediaList);
            for (final Media m : mediaList) {
                if (m.mimeType.equalsIgnoreCase(FILETYPE_FOLDER)) {
                    isFolderAvailable = true;
                    break;
                }
            }
        } catch (Exception e) {
            Helper.handleException(e);
        }
        return isFolderAvailable;
    }

    /**
     * Replaces whatever is in rootLayoutId with the fragment, tagged by its simple class name.
     * With addToBackStack, the entry uses the same name, so back restores the previous view.
     * commit() runs asynchronously and throws if called after the activity's state is saved.
     */
    @SuppressLint("CommitTransaction")
    private void navigateToFragment(int rootLayoutId, BaseFragment fragment, boolean addToBackStack) {
        final FragmentManager sfm = activity.getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = sfm.beginTransaction();
        fragmentTransaction.replace(rootLayoutId, fragment, fragment.getClass().getSimpleName());
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(fragment.getClass().getSimpleName()); // if written, this transaction will be added to backstack
        }
        fragmentTransaction.commit();
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // Inflates with attachToRoot false, so RecyclerView adds the row itself while the parent's
        // layout params still apply.
        final View view = inflater.inflate(R.layout.activity_share_via_gallery_media_list_single, parent, false);
        return new MediaViewHolder(view);
    }
}
