/*
 * Lists the media picked from the gallery for upload, one row per SelectedMediaFromGalleryModel.
 * Each row shows a thumbnail, the file size and the upload state. The file path sets the size and
 * the thumbnail. The running, progress and completed values decide which of these views show:
 * progress bar, percent counter, loading spinner, dimming overlay, delete button and done icon.
 * The delete button deletes the file and removes the entry from the static list in
 * ShowGalleryItemListActivity, then reports the index to RemoveMediaListener. createDrawable is a
 * static helper that builds a clipped fill under an outline.
 */
package de.dalnolio.smaccloud.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import de.dalnolio.smaccloud.activity.ShowGalleryItemListActivity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.SelectedMediaFromGalleryModel;

import java.io.File;
import java.util.ArrayList;

public class SelectedMediaAdapter extends RecyclerView.Adapter<SelectedMediaAdapter.MediaViewHolder> {

    /**
     * Rows read by position on every bind. Each row is described by its file path, progress and
     * two state flags.
     */
    private ArrayList<SelectedMediaFromGalleryModel> arrayList;
    private Context context;
    /**
     * Called with the index of a row after its delete button has removed the entry.
     */
    private RemoveMediaListener removeMediaListener;

    public SelectedMediaAdapter(ArrayList<SelectedMediaFromGalleryModel> arrayList,
                                Context context,
                                RemoveMediaListener removeMediaListener) {
        this.arrayList = arrayList;
        this.context = context;
        this.removeMediaListener = removeMediaListener;
    }

    /**
     * Builds two layers: a ClipDrawable filled with `fillColor` under a 2 px outline stroked in `strokeColor`.
     * The fill style and transparent colour set first are overwritten by the stroke settings, so
     * only the outline is drawn. The fill shows only as far as the clip level (0..10000); for
     * example, level 5000 fills the left half.
     */
    public static Drawable createDrawable(Context context, int strokeColor, int fillColor) {
        Drawable[] layers = null;
        ShapeDrawable shape_front = new ShapeDrawable();
        shape_front.getPaint().setStyle(Paint.Style.FILL);
        shape_front.getPaint().setColor(context.getResources().getColor(R.color.transparent));

        shape_front.getPaint().setStyle(Paint.Style.STROKE);
        shape_front.getPaint().setStrokeWidth(2);
        shape_front.getPaint().setColor(strokeColor);

        final ShapeDrawable background = new ShapeDrawable();
        background.getPaint().setStyle(Paint.Style.FILL);
        background.getPaint().setColor(fillColor);

        // A new ClipDrawable starts at level 0, so no fill shows until setLevel is called on it or
        // on the layer.
        final ClipDrawable fill = new ClipDrawable(background, Gravity.LEFT,
                ClipDrawable.HORIZONTAL);

        layers = new Drawable[]{fill, shape_front};
        return new LayerDrawable(layers);
    }

    @NonNull
    @Override
    public MediaViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.selected_media_itemlist, viewGroup, false);
        return new MediaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final MediaViewHolder holder, final int position) {

        // A missing file shows the size formatted from 0 instead of failing the bind.
        File f = new File(arrayList.get(position).getMediaBitmapPath());
        if(f.exists()){
            holder.fileSizeText.setText(Helper.formatFileSize(f.length()));
        }else{
            holder.fileSizeText.setText(Helper.formatFileSize(0));
        }

        // The load started for the item this holder showed before is cancelled and its picture
        // dropped, so a late one cannot land on this row.
        Glide.with(context).clear(holder.imageTarget);
        holder.thumbnail.setImageDrawable(null);
        // Each picture is centre-cropped to 153 by 160 and skips the memory cache, so a rebind
        // reads it again from Glide's disk cache or the file.
        holder.imageTarget = Glide.with(context)
                .asBitmap()
                .load("file://"+arrayList.get(position).getMediaBitmapPath())
                .apply(
                        new RequestOptions().dontAnimate().centerCrop().override(153, 160)
                                .diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true))
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        // If Glide cannot decode the file, Helper builds a thumbnail from the
                        // path, and any exception there shows the unknown-file icon. The position
                        // used is the one captured when this row was bound.
                        try {
                            holder.thumbnail.setImageBitmap(Helper
                                    .getFileThumbnail(context, arrayList.get(position).getMediaBitmapPath()));
                        } catch (Exception e) {
                            holder.thumbnail.setImageResource(R.drawable.ic_unknown_file_svg);
                        }
                    }

                    @Override
                    public void onResourceReady(@NonNull Bitmap resource,
                                                @Nullable Transition<? super Bitmap> transition) {
                        holder.thumbnail.setImageBitmap(resource);
                    }
                });

        // Progress is a percent, shown as text. For example, 40 gives "40 %".
        int completed = arrayList.get(position).getProgress();

        // While an upload runs, progress from 1 to 100 shows the overlay and hides delete.
        // Progress of 0 or less, or above 100, hides the overlay and shows delete. The blocks
        // below may still override these settings.
        if(arrayList.get(position).isUploadingRunning()){
            holder.progressBar.setProgress(completed);
            holder.progressCounterText.setText(completed + " %");
            if (completed > 0 && completed <= 100) {
                holder.disableLayout.setVisibility(View.VISIBLE);
                holder.deleteButton.setVisibility(View.GONE);
            } else {
                holder.disableLayout.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.VISIBLE);
            }

            if (arrayList.get(position).isUploadedCompleted()) {
                holder.progressBar.setVisibility(View.GONE);
            } else {
                holder.progressBar.setVisibility(View.VISIBLE);
            }
        }else{
            // When no upload runs and the item is not completed, delete is shown and the overlay
            // hidden. A completed item is left to the final block.
            holder.progressBar.setVisibility(View.GONE);
            if (!arrayList.get(position).isUploadedCompleted()) {
                holder.disableLayout.setVisibility(View.GONE);
                holder.progressBar.setProgress(completed);
                holder.progressCounterText.setText(completed + " %");
                holder.deleteButton.setVisibility(View.VISIBLE);
            }
        }

        // The spinner shows only while running with no progress yet, and it hides delete again.
        // For example, running with progress 0: the block above shows delete, this block hides it
        // and shows the spinner.
        if(arrayList.get(position).isUploadingRunning()){
            if (arrayList.get(position).getProgress() <= 0){
                holder.loadingBar.setVisibility(View.VISIBLE);
                holder.deleteButton.setVisibility(View.GONE);
            }else {
                holder.loadingBar.setVisibility(View.GONE);
            }
        }else{
            holder.loadingBar.setVisibility(View.GONE);
        }


        // This block runs last, so a completed upload overrides all earlier choices: only the done
        // icon remains among the state views. Otherwise the counter is always visible.
        if (arrayList.get(position).isUploadedCompleted()) {
            holder.uploadCompletedIcon.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(View.GONE);
            holder.progressCounterText.setVisibility(View.GONE);
            holder.loadingBar.setVisibility(View.GONE);
            holder.disableLayout.setVisibility(View.GONE);
        } else {
            holder.uploadCompletedIcon.setVisibility(View.GONE);
            holder.progressCounterText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    /**
     * Theme and accent colours are read from preferences once, when the holder is created, so a
     * rebind does not pick up a changed theme.
     */
    public class MediaViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail, deleteButton;
        TextView fileSizeText;
        ProgressBar loadingBar;
        ProgressBar progressBar;
        TextView progressCounterText;
        LinearLayout disableLayout;
        ImageView uploadCompletedIcon;
        SimpleTarget<Bitmap> imageTarget;

        public MediaViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.image_thumbnail);
            deleteButton = itemView.findViewById(R.id.image_delete);
            loadingBar = itemView.findViewById(R.id.progressBarPreLoading);
            fileSizeText = itemView.findViewById(R.id.txtFileSize);
            progressBar = itemView.findViewById(R.id.proressbar);
            progressCounterText = itemView.findViewById(R.id.txtProgressCounter);
            disableLayout = itemView.findViewById(R.id.layoutDisable);
            uploadCompletedIcon = itemView.findViewById(R.id.img_media_upload_completed);
            deleteButton.setColorFilter(Color.parseColor(PreferenceHelper.getThemeColor(context)));
            // Puts the alpha byte B3 in front of the theme colour. For example, "#112233" becomes
            // "#B3112233". This needs the theme colour in six-digit "#RRGGBB" form.
            disableLayout.setBackgroundColor(Color.parseColor("#B3" + PreferenceHelper.getThemeColor(context).replace("#", "")));
            // MULTIPLY tints the progress drawable with the accent colour.
            progressBar.getProgressDrawable().setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(context)), PorterDuff.Mode.MULTIPLY);
            progressCounterText.setTextColor(Color.parseColor(PreferenceHelper.getAccentColor(context)));
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Works on the static ShowGalleryItemListActivity.selectedMediaFromGalleryModels, not on
                        // arrayList. It skips a holder with no position (-1) and an index past the
                        // end.
                        if (getAdapterPosition() != -1 && ShowGalleryItemListActivity.selectedMediaFromGalleryModels.size() > getAdapterPosition() && ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(getAdapterPosition()) != null) {
                            Helper.deleteFile(ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(getAdapterPosition()).getMediaBitmapPath());
                            // The file is deleted before its entry is removed, while the path can
                            // still be read from the list.
                            ShowGalleryItemListActivity.selectedMediaFromGalleryModels.remove(getAdapterPosition());
                            // The listener gets the index that was just removed; the adapter
                            // itself is not notified here.
                            removeMediaListener.onRemove(getAdapterPosition());
                        }
                    } catch (Exception e) {
                        Helper.logException(e);
                    }
                }
            });
        }
    }

    /**
     * Callback for the index of a row whose delete button removed it.
     */
    public interface RemoveMediaListener {
        void onRemove(int index);
    }

}
