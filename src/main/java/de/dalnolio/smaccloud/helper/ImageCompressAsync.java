/*
 * Compresses the selected gallery images in the background and reports the same list, updated in
 * place, to a listener on the main thread. Each model carries a compress flag and a compressed
 * path. Flagged models without a path get a new compressed file, unflagged models get their path
 * cleared to empty, and models that already hold a path are left as they are. An optional
 * non-cancelable dialog covers the work from onPreExecute to onPostExecute.
 */
package de.dalnolio.smaccloud.helper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.Window;

import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.model.SelectedMediaFromGalleryModel;
import de.dalnolio.smaccloud.widgets.LoadingDialog;

import java.util.List;

public class ImageCompressAsync  extends AsyncTask<Object, Object, Object> {

    Context context;
    ImageCompressionListener imageCompressionCompleteListener;
    LoadingDialog progressDialog;
    /**
     * Defaults to false and is overwritten by the constructor. When false, no dialog is created.
     */
    boolean showProgress = false;
    List<SelectedMediaFromGalleryModel> selectedMediaFromGalleryModels;

    public interface ImageCompressionListener {
        void onImagesCompressed(List<SelectedMediaFromGalleryModel> compressedImages);
    }
    public ImageCompressAsync(Context context, List<SelectedMediaFromGalleryModel> selectedMediaFromGalleryModels, boolean showProgress, ImageCompressionListener imageCompressionCompleteListener) {
        super();
        this.context = context;
        this.selectedMediaFromGalleryModels = selectedMediaFromGalleryModels;
        this.imageCompressionCompleteListener = imageCompressionCompleteListener;
        this.showProgress = showProgress;
        if (this.showProgress) {
            this.progressDialog = new LoadingDialog(this.context);
            this.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            this.progressDialog.setCancelable(false);
            this.progressDialog.setCanceledOnTouchOutside(false);
        }
    }
    @Override
    protected Object doInBackground(Object... voids) {
        for (SelectedMediaFromGalleryModel selectedMediaFromGalleryModel : this.selectedMediaFromGalleryModels) {
            // A non-empty compressed path marks work already done, so running the task twice on
            // one list does not compress an image again.
            if (selectedMediaFromGalleryModel.isCompressMedia() && (selectedMediaFromGalleryModel.getCompressMediaPath() == null || selectedMediaFromGalleryModel.getCompressMediaPath().isEmpty())) {
                try {
                    // The destination file is created from the source path and media name before
                    // compressing. Its absolute path is recorded only if compressImage reports
                    // success.
                    String destFilePath = Helper.createCompressedFile(selectedMediaFromGalleryModel.getMediaBitmapPath(), selectedMediaFromGalleryModel.getMediaName()).getAbsolutePath();
                    boolean isCompressed = Helper.compressImage(selectedMediaFromGalleryModel.getMediaBitmapPath(), destFilePath, false);
                    if(isCompressed){
                        selectedMediaFromGalleryModel.setCompressMediaPath(destFilePath);
                    }
                } catch (Exception e) {
                    // On any failure the model keeps its empty or null path, and the loop moves on
                    // to the next image, so one bad file does not stop the batch.
                    continue;
                }
            } else {
                // This branch is reached by flagged models that already have a path, which are
                // skipped, and by unflagged models, whose path is set to an empty string.
                if (!selectedMediaFromGalleryModel.isCompressMedia()) {
                    selectedMediaFromGalleryModel.setCompressMediaPath("");
                }
            }
        }
        // The same list instance is returned, so the listener and the caller see the same model
        // objects.
        return this.selectedMediaFromGalleryModels;
    }

    @Override
    protected void onPostExecute(Object compressedImages) {
        super.onPostExecute(compressedImages);
        if(imageCompressionCompleteListener != null) {
            imageCompressionCompleteListener.onImagesCompressed((List<SelectedMediaFromGalleryModel>) compressedImages);
        }
        // The listener runs before the dialog is dismissed, so any work it starts begins while the
        // dialog is still visible.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(showProgress){
            progressDialog.show();
        }
    }
}
