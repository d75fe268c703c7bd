/*
 * Lists gallery items queued for upload, one row per SelectedMediaFromGalleryModel, showing a
 * thumbnail, the file name, the target folder or channel name, the file size and upload progress.
 * Binding resolves parent names through DataHelper and reads the file size from disk, preferring
 * the compressed copy when compression is on. The delete icon first removes the local files. It
 * then either flags a running upload and broadcasts a cancel request with its index, or removes an
 * idle entry and lowers the stored upload count. Either way it refreshes the list and broadcasts
 * "message_upload_media_service". The theme colour from PreferenceHelper tints the size text,
 * delete icon and progress views once per holder.
 */
package de.dalnolio.smaccloud.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.activity.ShowGalleryItemListActivity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.model.Media;
import de.dalnolio.smaccloud.model.SelectedMediaFromGalleryModel;
import de.dalnolio.smaccloud.widgets.SquareImageView;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows the gallery items queued for upload. Deleting works on
 * ShowGalleryItemListActivity.selectedMediaFromGalleryModels by adapter position, so that list must match
 * arrayList entry for entry.
 */
public class UploadMediaRecyclerAdapter extends RecyclerView.Adapter<UploadMediaRecyclerAdapter.MediaViewHolder> {

    /**
     * Rows are bound from this list, while the delete handler changes the static list in
     * ShowGalleryItemListActivity.
     */
    private ArrayList<SelectedMediaFromGalleryModel> arrayList;
    /**
     * Used for Glide requests, DataHelper lookups, PreferenceHelper reads and local broadcasts.
     */
    private Context context;

    public UploadMediaRecyclerAdapter(ArrayList<SelectedMediaFromGalleryModel> arrayList, Context context) {
        this.arrayList = arrayList;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    @Override
    public void onBindViewHolder(final MediaViewHolder holder, int position) {

        final SelectedMediaFromGalleryModel item = arrayList.get(position);

        // The load started for the item this holder showed before is cancelled and its picture
        // dropped, so a late one cannot land on this row.
        Glide.with(context).clear(holder.imageTarget);
        // Emptied at once so the previous item's picture is not shown while the new one loads.
        holder.thumbnailImage.setImageDrawable(null);
        // The thumbnail is loaded from the local path. If loading fails, a thumbnail is built from
        // the same file with Helper.getFileThumbnail.
        holder.imageTarget = Glide.with(context)
                .asBitmap()
                .load("file://" + item.getMediaBitmapPath())
                .apply(new RequestOptions()
                        .dontAnimate()
                        .centerCrop()
                        .override(500, 500))
                .into(new SimpleTarget<Bitmap>() {

                    // The requested bitmap is center-cropped to 500 x 500 with no animation. This
                    // fallback only covers a failed load.
                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        holder.thumbnailImage.setImageBitmap(Helper.getFileThumbnail(context, item.getMediaBitmapPath()));
                    }

                    @Override
                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                        holder.thumbnailImage.setImageBitmap(bitmap);
                    }
                });

        holder.fileNameText.setText(item.getMediaName());
        // A parent id of -1 means the item goes straight into a channel, so the channel name is
        // shown instead. Any lookup exception leaves the name blank.
        if (item.getParentId() != -1) {
            try {
                Media media = new Media();
                media.id = item.getParentId();
                // media.name is read from this object after the call, so the lookup fills it in
                // place from the id.
                DataHelper.loadMedia(context, media);
                holder.parentNameText.setText(media.name);
            } catch (Exception e) {
                holder.parentNameText.setText("");
            }
        } else {
            try {
                Channel channel = new Channel();
                channel.id = item.getChannelId();
                DataHelper.loadChannel(context, channel);
                holder.parentNameText.setText(channel.name);
            } catch (Exception e) {
                holder.parentNameText.setText("");
            }
        }

        File file;
        // The compressed copy is used only when compression is on and its path is non-null and
        // non-empty. Otherwise the size comes from the original file.
        if (item.isCompressMedia() && item.getCompressMediaPath() != null && !item.getCompressMediaPath().isEmpty()) {
            file = new File(item.getCompressMediaPath());
        } else {
            file = new File(item.getMediaBitmapPath());
        }

        if (file.exists()) {
            holder.fileSizeText.setText(Helper.formatFileSize(file.length()));
        } else {
            // A missing file shows the formatted size of zero bytes.
            holder.fileSizeText.setText(Helper.formatFileSize(0l));
        }

        int progress = item.getProgress();
        holder.uploadProgressBar.setProgress(progress);
        // Example: progress 42 shows "42 %" next to the bar.
        holder.progressCounterText.setText(progress + " %");

        // Running with progress 0 or below shows the indeterminate spinner. Running with progress
        // above 0 hides it. A row that is not uploading shows the disable overlay instead.
        if (item.isUploadingRunning()) {
            if (item.getProgress() <= 0) {
                holder.preloadingProgress.setVisibility(View.VISIBLE);
            } else {
                holder.preloadingProgress.setVisibility(View.GONE);
            }
            holder.disableLayout.setVisibility(View.GONE);
        } else {
            holder.preloadingProgress.setVisibility(View.GONE);
            holder.disableLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.upload_media_item_list_single, parent, false);
        return new MediaViewHolder(v);
    }

    public class MediaViewHolder extends RecyclerView.ViewHolder {

        public SquareImageView thumbnailImage;
        TextView fileNameText, parentNameText;
        TextView fileSizeText;
        LinearLayout disableLayout;
        public ImageView deleteImage;

        ProgressBar preloadingProgress, uploadProgressBar;
        TextView progressCounterText;
        /**
         * Holds the running Glide target so the next bind of this holder can cancel it.
         */
        SimpleTarget<Bitmap> imageTarget;

        public MediaViewHolder(View itemView) {
            super(itemView);
            thumbnailImage = itemView.findViewById(R.id.image_thumbnail);
            fileNameText = itemView.findViewById(R.id.txtFileName);
            parentNameText = itemView.findViewById(R.id.txtParentName);
            fileSizeText = itemView.findViewById(R.id.txtFileSize);
            disableLayout = itemView.findViewById(R.id.layoutDisable);
            deleteImage = itemView.findViewById(R.id.image_delete);
            preloadingProgress = itemView.findViewById(R.id.progressBarPreLoading);
            uploadProgressBar = itemView.findViewById(R.id.proressbar);
            progressCounterText = itemView.findViewById(R.id.txtProgressCounter);


            // The theme colour string goes through Color.parseColor, which throws
            // IllegalArgumentException if it is not a valid colour.
            fileSizeText.setTextColor(Color.parseColor(PreferenceHelper.getThemeColor(context)));
            deleteImage.setColorFilter(Color.parseColor(PreferenceHelper.getThemeColor(context)));

            Helper.setProgressBarColor(context, preloadingProgress, Color.parseColor(PreferenceHelper.getThemeColor(context)));
            // MULTIPLY blends the theme colour with the bar's own progress drawable.
            uploadProgressBar.getProgressDrawable().setColorFilter(Color.parseColor(PreferenceHelper.getThemeColor(context)), PorterDuff.Mode.MULTIPLY);
            progressCounterText.setTextColor(Color.parseColor(PreferenceHelper.getThemeColor(context)));

            deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Helper.preventDoubleClick(v);
                    try {
                        // Acts only when the holder has a valid position and the static list is
                        // long enough; otherwise the click does nothing.
                        if (getAdapterPosition() != -1 && ShowGalleryItemListActivity.selectedMediaFromGalleryModels != null && ShowGalleryItemListActivity.selectedMediaFromGalleryModels.size() > getAdapterPosition()) {

                            if (ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(getAdapterPosition()) != null) {
                                // The original file is deleted in both branches, even when an
                                // upload is still running.
                                Helper.deleteFile(ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(getAdapterPosition()).getMediaBitmapPath());
                            }

                            if (ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(getAdapterPosition()).getCompressMediaPath() != null && !ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(getAdapterPosition()).getCompressMediaPath().isEmpty()) {
                                File file = new File(ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(getAdapterPosition()).getCompressMediaPath());
                                // The compressed copy is removed as well whenever its path is set.
                                file.delete();
                            }

                            // A running upload is not removed here. The entry is flagged via
                            // setUploadedCompleted(true), and its index is broadcast under
                            // "cancel_item_index".
                            if (ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(getAdapterPosition()).isUploadingRunning()) {
                                ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(getAdapterPosition()).setUploadedCompleted(true);
                                Intent intent = new Intent("message_cancel_uploading_media");
                                intent.putExtra("cancel_item_index", getAdapterPosition());
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            } else {
                                // An idle entry is removed at once, and the stored upload count
                                // drops by one to stay in step.
                                ShowGalleryItemListActivity.selectedMediaFromGalleryModels.remove(getAdapterPosition());
                                PreferenceHelper.setUploadMediaCount(context, PreferenceHelper.getUploadMediaCount(context) - 1);
                            }
                            // A full refresh, because removing an entry shifts every later row's
                            // position.
                            notifyDataSetChanged();
                            // Sent after both branches.
                            Intent intent = new Intent("message_upload_media_service");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    } catch (Exception ex) {
                        // Any exception in the delete path is logged and swallowed, so the row
                        // stays as it was.
                        Helper.logException(ex);
                    }
                }
            });
        }
    }
}
