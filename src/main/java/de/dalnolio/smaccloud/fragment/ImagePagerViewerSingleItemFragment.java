/*
 * Builds one page of a full-screen image pager for a single media item and loads its picture with
 * Glide into a zoomable image view. The source is chosen in order: a downloaded local file; then a
 * preview URL from the given map, while the full image is fetched from the media URL; then the
 * media URL alone. A shared flag lets the full-size load win over a preview that finishes later.
 * Layout parameters center both the image and the progress spinner, which is shown again only when
 * no drawable has been set.
 */
package de.dalnolio.smaccloud.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.base.BaseFragment;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.helper.ApiEndpoints;
import de.dalnolio.smaccloud.model.Media;
import de.dalnolio.smaccloud.widgets.LoadingDialog;
import de.dalnolio.smaccloud.widgets.TouchImageView;

import java.io.File;
import java.util.LinkedHashMap;

/**
 * The arguments are kept in fields and, for a fragment recreated through the empty constructor
 * (rotation, process restore), in a Bundle: the media and its preview URL.
 */
@SuppressLint("ValidFragment")
public class ImagePagerViewerSingleItemFragment extends BaseFragment {

    Media media;
    Context context;
    LinkedHashMap<Integer, String> mediaPreviewUrlList;


    public ImagePagerViewerSingleItemFragment() {}

    public ImagePagerViewerSingleItemFragment(Context context, Media media, LinkedHashMap<Integer, String> mediaPreviewUrlList) {
        this.context = context;
        this.media = media;
        this.mediaPreviewUrlList = mediaPreviewUrlList;
        Bundle arguments = new Bundle();
        arguments.putParcelable("media", media);
        if (mediaPreviewUrlList != null && mediaPreviewUrlList.containsKey(media.id))
            arguments.putString("previewUrl", mediaPreviewUrlList.get(media.id));
        setArguments(arguments);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View itemView = inflater.inflate(R.layout.pager_item, container, false);
        // A null media field means the fragment was recreated through the empty constructor. Media
        // and its preview URL are then read back from the arguments, and the activity serves as
        // context. The rebuilt map holds at most that one entry.
        if (media == null && getArguments() != null) {
            context = getActivity();
            media = getArguments().getParcelable("media");
            mediaPreviewUrlList = new LinkedHashMap<>();
            if (getArguments().containsKey("previewUrl"))
                mediaPreviewUrlList.put(media.id, getArguments().getString("previewUrl"));
        }
        // Without a context nothing is loaded, and the bare inflated layout is returned. Any
        // exception during loading is logged, and the same view is still returned.
        if (context != null) {
            try {
                final ProgressBar progressImageLoader = (ProgressBar) itemView.findViewById(R.id.progressImageLoader);
                final TouchImageView imageView = (TouchImageView) itemView.findViewById(R.id.imageFullScreen);
                // Downloaded files sit in the app's files directory under the media id; for
                // example, id 42 maps to filesDir/42. The file is used only when isDownloaded is 1
                // and the file still exists.
                File file = new File(context.getFilesDir() + File.separator + media.id);
                Uri uri = null;
                // Set once the full image is shown, so a preview finishing later does not replace it.
                final boolean[] fullImageShown = {false};
                if(media.isDownloaded == 1 && file.exists())
                    uri = Uri.fromFile(file);
                else {
                    // When a preview URL is present, it becomes the uri for the quick load below,
                    // while the full image is fetched alongside it. A relative media.url such as
                    // /files/7 is prefixed with BASE_URL, and a URL starting with http is used as
                    // is.
                    if(mediaPreviewUrlList != null && mediaPreviewUrlList.containsKey(media.id))
                        uri = Uri.parse(mediaPreviewUrlList.get(media.id));
                    Glide.with(activity).asBitmap()
                            .load((media.url.startsWith("http")) ? media.url : ApiEndpoints.BASE_URL + media.url)
                            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate())
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    imageView.setImageBitmap(resource);
                                    fullImageShown[0] = true;
                                    progressImageLoader.setVisibility(View.GONE);
                                }
                                @Override
                                public void onLoadFailed(Drawable errorDrawable) {
                                    super.onLoadFailed(errorDrawable);
                                    // On failure only the spinner is hidden, so whatever the
                                    // preview load has shown stays in the view.
                                    progressImageLoader.setVisibility(View.GONE);
                                }
                            });
                }



                if (uri != null) {
                    final LoadingDialog progressDialog = new LoadingDialog(context);
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


                    // The mime type is compared case-insensitively, and GIFs are loaded as
                    // animated drawables. A null mimeType throws here and ends in the outer catch.
                    if (media.mimeType.equalsIgnoreCase("image/gif"))
                        Glide.with(context).asGif()
                                .load(uri)
                                .apply(new RequestOptions().fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL))
                                .listener(new RequestListener<GifDrawable>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                                        if (progressDialog != null && progressDialog.isShowing())
                                            progressDialog.dismiss();
                                        // Failure also resets the zoom to 1, so the view is not
                                        // left zoomed in on whatever it showed before.
                                        progressImageLoader.setVisibility(View.GONE);
                                        imageView.resetZoom();
                                        imageView.setZoom(1);
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                                        if (progressDialog != null && progressDialog.isShowing())
                                            progressDialog.dismiss();
                                        progressImageLoader.setVisibility(View.GONE);
                                        imageView.resetZoom();
                                        imageView.setZoom(1);
                                        // Returning true tells Glide the listener has handled the
                                        // result, so the GIF is not put into the image view once
                                        // the full image is already shown. Returning false lets
                                        // Glide display it.
                                        return fullImageShown[0];
                                    }
                                }).into(imageView);
                    else {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        progressImageLoader.setVisibility(View.GONE);

                        RequestOptions options = new RequestOptions().fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.ic_image_svg).dontAnimate();
                        // The decoded bitmap is limited to 1000 by 1000 pixels. thumbnail(0.1f)
                        // first delivers a version at a tenth of that size, about 100 by 100, so
                        // onResourceReady can run twice for one request.
                        options.override(1000,1000);
                        Glide.with(context).asBitmap().load(uri).apply(options).thumbnail(0.1f).into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                                if (progressDialog != null && progressDialog.isShowing())
                                    progressDialog.dismiss();
                                progressImageLoader.setVisibility(View.GONE);
                                imageView.resetZoom();
                                imageView.setZoom(1);
                            }

                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                if (progressDialog != null && progressDialog.isShowing())
                                    progressDialog.dismiss();
                                progressImageLoader.setVisibility(View.GONE);
                                // Returning before setImageBitmap keeps the full image from being
                                // replaced by the preview or its thumbnail. The zoom is reset only
                                // when this bitmap is actually shown.
                                if (fullImageShown[0])
                                    return;
                                imageView.resetZoom();
                                imageView.setZoom(1);
                                imageView.setImageBitmap(resource);
                            }
                        });
                    }
                } else {
                    // Neither a local file nor a preview is available, so media.url is loaded, with
                    // the BASE_URL prefix when it is relative.
                    Glide.with(context).load(Uri.parse((media.url.startsWith("http")) ? media.url : ApiEndpoints.BASE_URL + media.url)).apply(new RequestOptions().dontAnimate().fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(Helper.getIconForMimeType(media.mimeType)).error(Helper.getIconForMimeType(media.mimeType))).into(imageView);
                    progressImageLoader.setVisibility(View.GONE);
                }
                // Match-parent size with center gravity lets the image view fill the frame, while
                // the spinner keeps its own size and sits centered over it.
                FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                imageParams.gravity = Gravity.CENTER;
                imageView.setLayoutParams(imageParams);
                FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                progressParams.gravity = Gravity.CENTER;
                progressImageLoader.setLayoutParams(progressParams);
                // Glide may deliver from its memory cache before this line; then a drawable is
                // already set and the spinner stays hidden. Otherwise the spinner shows until one
                // of the callbacks above hides it.
                if (imageView.getDrawable() == null)
                    progressImageLoader.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Helper.logException(e);
            }
        }
        return itemView;
    }
}
