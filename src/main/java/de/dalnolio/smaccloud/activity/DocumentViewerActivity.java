package de.dalnolio.smaccloud.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.base.RequestParams;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.helper.ApiEndpoints;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.model.Media;
import de.dalnolio.smaccloud.model.UserComment;
import de.dalnolio.smaccloud.model.UserLike;
import de.dalnolio.smaccloud.service.DownloadService;
import de.dalnolio.smaccloud.service.FCMInstanceIdService;
import de.dalnolio.smaccloud.service.MultiDownloadService;
import de.dalnolio.smaccloud.widgets.CommentDialog;

import es.voghdev.pdfviewpager.library.PDFViewPager;
import es.voghdev.pdfviewpager.library.e.a;
import es.voghdev.pdfviewpager.library.e.c_2;

import im.delight.android.webview.AdvancedWebView;

import java.io.File;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one media item as a PDF: the local file when it is downloaded, otherwise the remote URL in
 * a web view. It also offers like, comment, attach, info and download controls unless opened
 * view-only.
 */
public class DocumentViewerActivity extends Activity implements View.OnClickListener {
    Media media;
    Channel channel;
    File pdfFile;
    boolean viewOnly = false;
    a pdfAdapter;
    Bundle extras;
    ImageView likeImage, downloadImage, cancelDownloadImage, downloadCompleteImage, commentImage, attachImage,
            infoImage;
    Boolean isLiked = false;
    public static int commentRequestCode = 1001;
    PDFViewPager pdfViewPager;
    LinearLayout likeButton, commentButton, attachButton, infoButton, doneButton, pdfParentLayout;
    TextView pageIndicator;
    PreferenceHelper sessionPreferences;
    RelativeLayout parentLayout;
    FrameLayout pdfFrameLayout;
    AdvancedWebView webView;
    ProgressBar loadingProgress, downloadProgress, fullDownloadProgress;
    CommentDialog commentDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionPreferences = new PreferenceHelper(context);
        setContentView(R.layout.activity_documentviewer);
        Helper.setupActivity(this);


        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(
                    new ColorDrawable(Color.parseColor(PreferenceHelper.getThemeColor(context))));
        }

        // A fresh push token is requested each time this screen is created.
        FCMInstanceIdService instanceIdService = new FCMInstanceIdService(context);
        instanceIdService.refreshToken();

        // refresh UI
        updateButtons();
    }

    @Override
    protected void initViews() {
        super.initViews();
        extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("extraMedia")) {
            media = extras.getParcelable("extraMedia");
            // A missing view-only flag defaults to false, which shows the full option bar.
            viewOnly = extras.getBoolean("extraIsForViewOnly", false);
            setTitle(media.name);
        } else {
            finish();
        }

        // The local PDF is named only by the media id, e.g. id 42 gives <filesDir>/42.
        pdfFile = new File(getFilesDir() + File.separator + media.id);

        pdfFrameLayout = (FrameLayout) findViewById(R.id.frameLayoutPDFView);
        pdfViewPager = (PDFViewPager) findViewById(R.id.pdfViewPager);
        pageIndicator = (TextView) findViewById(R.id.textPageIndicator);
        webView = (AdvancedWebView) findViewById(R.id.pdfWebView);
        loadingProgress = (ProgressBar) findViewById(R.id.progressLoading);


        View layoutMediaOptions = findViewById(R.id.layoutMediaOptions);
        // View-only hides the whole option bar: like, comment, attach, info and download.
        if (viewOnly)
            layoutMediaOptions.setVisibility(View.GONE);
        else
            layoutMediaOptions.setVisibility(View.VISIBLE);

        likeButton = (LinearLayout) findViewById(R.id.btn_like);
        commentButton = (LinearLayout) findViewById(R.id.btn_comment);
        attachButton = (LinearLayout) findViewById(R.id.btn_attach);
        infoButton = (LinearLayout) findViewById(R.id.btn_info);
        doneButton = (LinearLayout) findViewById(R.id.btn_done);
        pdfParentLayout = (LinearLayout) findViewById(R.id.linear_pdf_parent);


        likeImage = (ImageView) findViewById(R.id.img_like);
        commentImage = (ImageView) findViewById(R.id.img_comment);
        attachImage = (ImageView) findViewById(R.id.img_attach);
        infoImage = (ImageView) findViewById(R.id.img_info);

        parentLayout = (RelativeLayout) findViewById(R.id.parentLayout);

        Helper.applyThemeToViews(parentLayout);

        likeButton.setOnClickListener(this);
        commentButton.setOnClickListener(this);
        attachButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);

        // In view-only mode the like lookup is skipped and isLiked stays false.
        if (!viewOnly)
            // check for like media
            isLiked = DataHelper
                    .isMediaLiked(context, media.id,
                            PreferenceHelper.getUserId(context));

        // The same accent tint and cleared background are applied after a successful server like.
        if (isLiked) {
            likeImage.setImageResource(R.drawable.ic_like);
            likeImage.setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(context)));
            likeImage.setBackground(null);
        }

        // initialize download components
        downloadImage = (ImageView) findViewById(R.id.img_download);
        downloadProgress = (ProgressBar) findViewById(R.id.downloadProgressBar);
        cancelDownloadImage = (ImageView) findViewById(R.id.img_cancel_download);
        downloadCompleteImage = (ImageView) findViewById(R.id.img_download_complete);
        fullDownloadProgress = (ProgressBar) findViewById(R.id.progress_full_download);
        // Tablets get 32dp icons and a 35dp progress ring.
        if (Helper.isTablet(this)) {
            downloadImage.setImageResource(R.drawable.ic_download_32_svg);
            cancelDownloadImage.setImageResource(R.drawable.ic_close_orange_32dp);
            downloadCompleteImage.setImageResource(R.drawable.ic_download_complete_32_svg);
            downloadProgress.setLayoutParams(new FrameLayout.LayoutParams((int) getResources().getDimension(R.dimen.thirty_five_dp), (int) getResources().getDimension(R.dimen.thirty_five_dp)));
        }
        downloadImage.setOnClickListener(this);
        downloadProgress.setOnClickListener(this);
        cancelDownloadImage.setOnClickListener(this);
        downloadCompleteImage.setOnClickListener(this);

        downloadImage.setColorFilter(Color.WHITE);
        cancelDownloadImage.setColorFilter(Color.WHITE);
        downloadCompleteImage.setColorFilter(Color.WHITE);

        // download progress tint color
        Helper.setProgressBarColor(context, fullDownloadProgress, Color.WHITE);
        Helper.setProgressBarColor(context, downloadProgress, Color.parseColor(PreferenceHelper.getAccentColor(context)));

    }

    @Override
    protected void loadInitialData() {
        super.loadInitialData();
        try {
            // All three conditions are needed for local rendering: API 21 or higher, the
            // downloaded flag, and the file actually on disk. A flagged item whose file is missing
            // falls back to the web viewer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && media.isDownloaded == 1 && pdfFile.exists()) {
                pdfAdapter = new c_2(this, pdfFile.getAbsolutePath());
                pdfViewPager.setAdapter(pdfAdapter);
                // The indicator is 1-based and starts on the first page.
                pageIndicator.setText("1" + "/" + pdfAdapter.getCount());
                pdfViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        // position is zero-based, so the third page, at position 2, shows "3/N".
                        pageIndicator.setText((position + 1) + "/" + pdfAdapter.getCount());
                    }

                    @Override
                    public void onPageSelected(int position) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int position) {

                    }
                });
            } else {
                // no local PDF available, show it through the online viewer
                pdfFrameLayout.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                loadingProgress.setVisibility(View.VISIBLE);


                getMediaUrl(media, false, new UrlCallback() {
                    @Override
                    public void onUrlReceived(String url) {
                        webView.getSettings().setJavaScriptEnabled(true);
                        if (url != null && !url.isEmpty()) {
                            // Uri.encode escapes the whole media URL, including its ? & and =, so
                            // it reaches the viewer as a single url parameter.
                            webView.loadUrl("https://docs.google.com/gview?embedded=true&url=" + Uri.encode(url));
                            webView.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    super.onPageFinished(view, url);
                                    // The spinner stays up for 5000 ms after the page reports
                                    // finished, not just until onPageFinished.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadingProgress.setVisibility(View.GONE);
                                        }
                                    }, 5000);
                                }
                            });
                        } else {
                            // With a null or empty URL the spinner is removed and the web view
                            // stays blank.
                            loadingProgress.setVisibility(View.GONE);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
            Helper.logException(ex);
            finish();
        }
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("message_progress")) {
                Media mediaFromService = intent.getParcelableExtra("media_from_service");

                // Broadcasts for other media ids are ignored, so several downloads can run while
                // this screen follows one.
                if (media.id == mediaFromService.id) {
                    // start update UI
                    media.isDownloading = 1;

                    int progress = mediaFromService.progress;
                    if (downloadProgress != null) {
                        downloadProgress.setProgress(progress);
                        // At 100 the service's copy replaces the local one, is flagged downloaded
                        // and is persisted.
                        if (progress == 100) {
                            media = mediaFromService;
                            media.isDownloading = 0;
                            media.isDownloaded = 1;
                            DataHelper.updateMedia(context, media);
                        }

                        updateButtons();
                    }
                }
            } else if (intent.getAction().equals("message_fail")) {
                Media failedMedia = intent.getParcelableExtra("media_from_service");

                // On failure the item is reloaded from the local store before the buttons are
                // redrawn.
                if (media.id == failedMedia.id) {
                    try {
                        DataHelper.loadMedia(context, media);
                    } catch (ParseException e) {
                        Helper.logException(e);
                    }

                    // Resetting progress to 0 lets a later tap on the download icon pass the
                    // progress <= 0 check in onClick.
                    media.progress = 0;
                    updateButtons();
                }
            }
        }
    };

    /**
     * Registered in onStart and removed in onStop, so progress updates arrive only while the
     * screen is started.
     */
    private void registerProgressReceiver() {
        // register progress intents
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("message_progress");
        intentFilter.addAction("message_fail");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Button states: while the service runs and the item is not downloaded, a known positive
     * progress shows the ring plus cancel, otherwise only the indeterminate bar. Outside that
     * case, downloaded shows the complete icon, downloading shows the ring plus cancel, and
     * anything else shows the download icon.
     */
    public void updateButtons() {

        // Nothing is drawn until media and the download views exist, so calls made before
        // initViews has assigned them have no effect.
        if (media != null && downloadImage != null && downloadProgress != null && cancelDownloadImage != null && downloadCompleteImage != null) {
            if (DownloadService.isDownloading && media.isDownloaded != 1) {
                if (media.isDownloading == 1 && media.progress > 0) {
                    downloadProgress.setVisibility(View.VISIBLE);
                    downloadImage.setVisibility(View.GONE);
                    downloadProgress.setProgress(media.progress);
                    cancelDownloadImage.setVisibility(View.VISIBLE);
                    downloadCompleteImage.setVisibility(View.GONE);
                    fullDownloadProgress.setVisibility(View.GONE);

                } else {
                    downloadProgress.setVisibility(View.GONE);
                    downloadImage.setVisibility(View.GONE);
                    cancelDownloadImage.setVisibility(View.GONE);
                    downloadCompleteImage.setVisibility(View.GONE);
                    fullDownloadProgress.setVisibility(View.VISIBLE);
                }
            } else {
                if (media.isDownloaded == 1) {
                    downloadImage.setVisibility(View.GONE);
                    downloadProgress.setVisibility(View.GONE);
                    cancelDownloadImage.setVisibility(View.GONE);
                    downloadCompleteImage.setVisibility(View.VISIBLE);
                } else if (media.isDownloading == 1) {
                    downloadImage.setVisibility(View.GONE);
                    downloadProgress.setVisibility(View.VISIBLE);
                    cancelDownloadImage.setVisibility(View.VISIBLE);
                    downloadCompleteImage.setVisibility(View.GONE);
                } else {
                    downloadImage.setVisibility(View.VISIBLE);
                    downloadProgress.setVisibility(View.GONE);
                    cancelDownloadImage.setVisibility(View.GONE);
                    downloadCompleteImage.setVisibility(View.GONE);
                }

                fullDownloadProgress.setVisibility(View.GONE);
            }
        }

    }

    private BroadcastReceiver autoDownloadCompleteReceiver;

    @Override
    protected void onStart() {
        super.onStart();
        registerProgressReceiver();

        // register broadcast receiver
        autoDownloadCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    DataHelper.loadMedia(context, media);
                } catch (ParseException e) {
                    Helper.logException(e);
                }

                updateButtons();
            }
        };

        // Registered on the context rather than through LocalBroadcastManager, because the like
        // handler sends this action with context.sendBroadcast.
        registerReceiver(autoDownloadCompleteReceiver, new IntentFilter("BROADCAST_MEDIA_DOWNLOAD_COMPLETE"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the exception is logged rather than rethrown.
        try {

            if (autoDownloadCompleteReceiver != null) {
                unregisterReceiver(autoDownloadCompleteReceiver);
            }

        } catch (Exception ex) {
            Helper.logException(ex);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // pdfAdapter is set only when the local PDF was rendered.
        if (pdfAdapter != null)
            pdfAdapter.b();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including home, acts as back.
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // When activityCounter reports one, the screen calls finish() instead of the default back
        // handling.
        if (activityCounter.getCount() == 1)
            finish();
        else
            super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_like: {
                if (sessionPreferences.isLikeDisabled()) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setTitle(getString(R.string.disable_like_title));
                    alertDialog.setMessage(getString(R.string.disable_like_message));
                    alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alert = alertDialog.create();
                    alert.show();
                } else {
                    // A like already stored locally makes the tap a no-op, and likes cannot be
                    // undone here.
                    if (DataHelper
                            .isMediaLiked(this, media.id,
                                    PreferenceHelper.getUserId(this)))
                        break;

                    if (Helper.isNetworkAvailable(context)) {

                        // Cleared before the request and set back to true at the end of
                        // onServerResponse for every request code.
                        Helper.showLoader = false;
                        // perform server call to like media
                        sendRequest(MediaActivity.likeRequestCode, ApiEndpoints.likeMedia,
                                "MEDIA_LIKE",
                                RequestParams.stringParam(
                                        "ChannelId", String
                                                .valueOf(DataHelper
                                                        .getChannelIdOfMedia(context, media.id)))
                                , RequestParams.stringParam(
                                        "UserId", String
                                                .valueOf(PreferenceHelper
                                                        .getUserId(context)))
                                , RequestParams.stringParam(
                                        "MediaId", String
                                                .valueOf(media.id))
                                , RequestParams.stringParam(
                                        "Org_Id", String
                                                .valueOf(PreferenceHelper
                                                        .getOrganizationId(context)))
                                , RequestParams.stringParam(
                                        "DeviceId",
                                        PreferenceHelper
                                                .getDeviceId(context)));
                    } else {
                        // Without a network the like is queued offline instead of being sent.
                        Helper.saveOfflineLike(this, media);
                    }
                }

                break;
            }
            case R.id.btn_comment: {
                Intent intent = new Intent(context, UserCommentViewActivity.class);
                intent.putExtra("extra_media", media);
                intent.putExtra("extra_channel", channel);

                startActivityForResult(intent, commentRequestCode);

                break;
            }
            case R.id.btn_attach: {
                // The channel is resolved once and cached in the field. On failure the error is
                // logged and attachMedia still receives the partly filled channel.
                if (channel == null) {
                    try {
                        channel = new Channel();
                        channel.id = DataHelper
                                .getChannelIdOfMedia(this,
                                        media.id);

                        DataHelper.loadChannel(context, channel);
                    } catch (Exception exception) {
                        Helper.logException(exception);
                    }

                }

                Helper.attachMedia(this, channel, media, media.parentId);

                break;
            }
            case R.id.btn_info: {
                Intent intent = new Intent(this, MediaDetailActivity.class);
                // Info always builds a fresh channel and ignores the cached field.
                Channel mediaChannel = new Channel();
                try {
                    mediaChannel.id = DataHelper
                            .getChannelIdOfMedia(context,
                                    media.id);
                    DataHelper.loadChannel(context, mediaChannel);
                } catch (Exception exception) {
                    Helper.logException(exception);
                }

                intent.putExtra("extra_channel", mediaChannel);
                intent.putExtra("extra_media", media);
                intent.putExtra("extra_parent", media.parentId);

                startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this, Pair.create(findViewById(R.id.pdfViewPager),
                        getString(R.string.text_transition_animation_media_image))).toBundle());

                break;
            }
            case R.id.btn_done: {
                onBackPressed();
                break;
            }
            case R.id.img_download: {
                Helper.animateView(downloadImage);

                // A download starts only when the item is neither downloaded nor downloading and
                // its progress is 0 or less. A leftover positive progress makes the tap do
                // nothing, which is why the failure and delete paths reset progress to 0.
                if (media.isDownloaded == 0 && media.isDownloading == 0) {
                    try {
                        if (media.progress <= 0) {
                            if (Helper.isNetworkAvailable(context)) {
                                getDownloadLink(media, new LinkCallback() {
                                    @Override
                                    public void onLinkReceived(String url) {
                                        // The downloading flag is persisted before the service
                                        // starts. Position is always sent as the string "0".
                                        media.isDownloading = 1;
                                        DataHelper.updateMedia(context, media);

                                        Intent intent = new Intent(context, MultiDownloadService.class);
                                        intent.setAction("start_download");
                                        intent.putExtra("media_object", media);
                                        intent.putExtra("position", String.valueOf(0));
                                        intent.putExtra("url", url);
                                        startService(intent);

                                        updateButtons();
                                    }
                                });
                            } else
                                showMessage(getResources().getString(R.string.msg_please_check_your_connection));
                        }
                    } catch (Exception ex) {
                        Helper.logException(ex);
                    }
                }

                break;
            }
            case R.id.img_download_complete: {
                // After a confirmed delete the item is reloaded and progress reset. The finally
                // block redraws the buttons even when the reload fails.
                Helper.confirmDeleteMedia(context, media, new Helper.DeleteMediaListener() {
                    @Override
                    public void onResult(boolean isDeleted) {
                        if (isDeleted) {
                            try {
                                DataHelper.loadMedia(context, media);
                                media.progress = 0;
                            } catch (ParseException e) {
                                Helper.logException(e);
                            } finally {
                                updateButtons();
                            }
                        }
                    }
                });

                break;
            }
            // Tapping the progress ring cancels just like the cancel icon. The stop request is
            // sent only while the item is marked downloading.
            case R.id.downloadProgressBar:
            case R.id.img_cancel_download: {
                if (media.isDownloading == 1) {
                    Intent intent = new Intent(context, MultiDownloadService.class);
                    intent.setAction("stop_download");
                    intent.putExtra("media_object", media);
                    startService(intent);
                }

                break;
            }
        }
    }

    @Override
    protected void onServerResponse(int requestCode, boolean successful, String response) {
        super.onServerResponse(requestCode, successful, response);
        if (requestCode == MediaActivity.likeRequestCode) {
            if (successful) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing Status reads as 0 and counts as success. Any positive code is an
                    // error: 21131 opens the sync dialog without queuing the like, and every other
                    // code saves the like offline so it can be sent later.
                    int errorCode = jsonObject.optInt("Status");
                    if (errorCode > 0) {
                        if (errorCode == 21131) {
                            showSyncDialog(this, getString(R.string.sync_for_removed_media_update_dialog));
                        } else {
                            Helper.saveOfflineLike(this, media);
                        }

                        // The server's Message only decides which text to show. When it is present
                        // and not the literal string "null", the message comes from the local
                        // error table for the status code and the current language.
                        if (jsonObject.has("Message") && !jsonObject.isNull("Message") && !jsonObject.optString("Message").equalsIgnoreCase("null"))
                            showMessage(DataHelper.getErrorMessage(context, String.valueOf(errorCode), Helper.languageCode));
                        else
                            showMessage(getString(R.string.msg_please_try_again_later));
                    } else {

                        JSONObject payloadJSON = jsonObject
                                .optJSONObject("Payload");

                        UserLike userLike = new UserLike();

                        if (payloadJSON != null) {
                            UserLike.fromJson(payloadJSON, userLike);
                            // The like is shown and saved only when the payload carries a positive
                            // userId.
                            if (userLike.userId > 0) {
                                likeImage.setImageResource(R.drawable.ic_like);
                                likeImage.setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(context)));
                                likeImage.setBackground(null);
                                userLike.save(context);
                            }
                        } else { // Empty object returned from server
                            // An empty payload is treated as success only when Message is exactly
                            // "UserLike Object is Empty", ignoring case. The like is then stored
                            // locally for the current user without a server id.
                            if (jsonObject.has("Message") && !jsonObject.isNull("Message") && !jsonObject.optString("Message").equalsIgnoreCase("null") && jsonObject.optString("Message").equalsIgnoreCase("UserLike Object is Empty")) {
                                userLike.isLiked = 1;
                                userLike.mediaId = media.id;
                                userLike.userId = PreferenceHelper.getUserId(context);
                                userLike.save(context);
                            }
                        }
                    }

                    // refresh UI
                    context.sendBroadcast(new Intent("BROADCAST_MEDIA_DOWNLOAD_COMPLETE"));

                } catch (JSONException | ParseException e) {
                    showMessage(getString(R.string.msg_invalid_response_from_server));
                }
            } else {
                showMessage(getString(R.string.msg_cannot_complete_request));
            }
        } else if (requestCode == MediaActivity.commentRequestCode) {
            if (successful) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int errorCode = jsonObject.optInt("Status");
                    // Status is handled as for likes, except that on errors other than 21131 the
                    // typed comment text is queued offline. The dialog is closed in both branches.
                    if (errorCode > 0) {
                        if (errorCode == 21131) {
                            showSyncDialog(this, getString(R.string.sync_for_removed_media_update_dialog));
                        } else {
                            Helper.saveOfflineComment(this, media, commentDialog.commentInput.getText().toString());
                        }

                        if (jsonObject.has("Message") && !jsonObject.isNull("Message") && !jsonObject.optString("Message").equalsIgnoreCase("null"))
                            showMessage(DataHelper.getErrorMessage(context, String.valueOf(errorCode), Helper.languageCode));
                        else
                            showMessage(getString(R.string.msg_please_try_again_later));

                        if (commentDialog != null && commentDialog.isShowing())
                            commentDialog.dismiss();
                    } else {

                        JSONObject payloadJSON = jsonObject
                                .optJSONObject("Payload");

                        UserComment userComment = new UserComment();

                        if (payloadJSON != null) {
                            UserComment.fromJson(payloadJSON, userComment);
                            // The comment is stored only when the server returns a positive
                            // commentId.
                            if (userComment.commentId > 0) {
                                userComment.save(context);
                            }
                        }

                        if (commentDialog != null && commentDialog.isShowing())
                            commentDialog.dismiss();
                    }
                } catch (JSONException | ParseException e) {
                    showMessage(getString(R.string.msg_invalid_response_from_server));
                }
            } else {
                showMessage(getString(R.string.msg_cannot_complete_request));
            }
        }

        // Runs for every request code, whether the call succeeded or failed.
        Helper.showLoader = true;
    }
}
