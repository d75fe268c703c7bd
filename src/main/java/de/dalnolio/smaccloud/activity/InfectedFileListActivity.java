/*
 * Shows two lists of files whose transfers ended up corrupted: stored media whose download failed,
 * and gallery items whose upload failed. Infected downloads come from DataHelper into
 * downloadList, and infected uploads come from the static
 * ShowGalleryItemListActivity.infectedFileList. refreshLists rebuilds both headers and adapters
 * from these sources. The header buttons retry or cancel a whole list, and the row buttons retry
 * or drop a single item. Retried downloads are passed to DownloadService as MediaAllDownload
 * items. Retried uploads move into the static selectedMediaFromGalleryModels queue that
 * UploadService reads. The screen finishes itself once the row actions leave nothing to show.
 */
package de.dalnolio.smaccloud.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.model.Media;
import de.dalnolio.smaccloud.model.MediaAllDownload;
import de.dalnolio.smaccloud.model.SelectedMediaFromGalleryModel;
import de.dalnolio.smaccloud.service.DownloadService;
import de.dalnolio.smaccloud.service.UploadService;
import de.dalnolio.smaccloud.widgets.SquareImageView;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as the click listener for every header and header button, so onClick tells the sources
 * apart by view id.
 */
public class InfectedFileListActivity extends Activity implements View.OnClickListener {

    /**
     * The header rows double as tabs: tapping one toggles between the two recyclers (see onClick).
     */
    LinearLayout downloadHeader;
    TextView downloadCountText;

    LinearLayout uploadHeader;
    TextView uploadCountText;

    RecyclerView downloadRecycler;
    RecyclerView uploadRecycler;

    /**
     * Backing list of the download adapter. Rows removed in the adapter are removed from this same
     * list, because the adapter keeps the reference and not a copy.
     */
    ArrayList<Media> downloadList = new ArrayList<>();

    ImageView cancelDownloadButton;
    ImageView retryDownloadButton;

    ImageView cancelUploadButton;
    ImageView retryUploadButton;

    /**
     * Needs initViews to have run first; otherwise every view field is still null and these calls
     * throw.
     */
    @Override
    protected void initListeners() {
        super.initListeners();
        downloadHeader.setOnClickListener(this);
        retryDownloadButton.setOnClickListener(this);
        cancelDownloadButton.setOnClickListener(this);

        uploadHeader.setOnClickListener(this);
        retryUploadButton.setOnClickListener(this);
        cancelUploadButton.setOnClickListener(this);
    }

    /**
     * Both recyclers are set up the same way: linear, vertical dividers, no nested scrolling and
     * auto-measure. This lets each list grow to its full height inside the surrounding layout
     * instead of scrolling on its own.
     */
    @Override
    protected void initViews() {
        super.initViews();
        downloadHeader = findViewById(R.id.linearLayoutDownloadInfectedFileHeader);
        downloadCountText = findViewById(R.id.txtDownloadHeaderCount);
        retryDownloadButton = findViewById(R.id.imgRetryDownloadInfectedFiles);
        cancelDownloadButton = findViewById(R.id.imgCancelDownloadInfectedFiles);
        downloadRecycler = findViewById(R.id.recyclerDownloadInfectedFileList);
        downloadRecycler.setNestedScrollingEnabled(false);
        RecyclerView.LayoutManager downloadLayoutManager = new LinearLayoutManager(this);
        downloadLayoutManager.setAutoMeasureEnabled(true);
        downloadRecycler.setLayoutManager(downloadLayoutManager);
        downloadRecycler.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));

        uploadHeader = findViewById(R.id.linearLayoutUploadInfectedFileHeader);
        uploadCountText = findViewById(R.id.txtUploadHeaderCount);
        retryUploadButton = findViewById(R.id.imgRetryUploadInfectedFiles);
        cancelUploadButton = findViewById(R.id.imgCancelUploadInfectedFiles);
        uploadRecycler = findViewById(R.id.recyclerUploadInfectedFileList);
        uploadRecycler.setNestedScrollingEnabled(false);
        RecyclerView.LayoutManager uploadLayoutManager = new LinearLayoutManager(this);
        uploadLayoutManager.setAutoMeasureEnabled(true);
        uploadRecycler.setLayoutManager(uploadLayoutManager);
        uploadRecycler.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));
    }

    /**
     * Called from onResume, so the theme and accent colours are applied again each time the screen
     * comes back to the front. Color.parseColor throws IllegalArgumentException if a stored colour
     * string cannot be parsed.
     */
    public void updateActionBar() {
        initToolbar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(PreferenceHelper.getThemeColor(context))));
            setTitle("Corrupted Files");

            // The back arrow is tinted with the accent colour using SRC_ATOP, which keeps the
            // icon's shape and replaces its colour.
            Drawable backIcon = getResources().getDrawable(R.drawable.ic_back_material_vector);
            if (backIcon != null) {
                backIcon.setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(context)), PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(backIcon);
            }

            // On JELLY_BEAN_MR2 and later the icon also goes to the framework action bar when one
            // exists. On older versions it is set on the support action bar a second time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                if (getActionBar() != null)
                    getActionBar().setHomeAsUpIndicator(backIcon);

            } else {

                if (getSupportActionBar() != null)
                    getSupportActionBar().setHomeAsUpIndicator(backIcon);

            }

            toolbar.setTitleTextColor(Color.parseColor(PreferenceHelper.getAccentColor(context)));
        }
    }

    /**
     * Rebuilds both lists with new adapter instances on every call. Any row or visibility state
     * held by the old adapters is dropped, and the header counts are recomputed from their
     * sources.
     */
    public void refreshLists() {
        downloadCountText.setText("Corrupted Downloading Files (" + DataHelper.getInfectedDownloadCount(context) + ")");
        uploadCountText.setText("Corrupted Uploading Files (" + ShowGalleryItemListActivity.infectedFileList.size() + ")");

        // Fills the field in place, and the download adapter created below shares that list, so
        // row removals in the adapter change it too.
        DataHelper.getInfectedDownloads(context, downloadList);

        InfectedFileDownloadRecyclerAdapter downloadAdapter = new InfectedFileDownloadRecyclerAdapter(downloadList, context);
        downloadRecycler.setAdapter(downloadAdapter);

        // The adapter is given the static list itself, so removing an upload row also removes it
        // from ShowGalleryItemListActivity.infectedFileList.
        InfectedFileUploadRecyclerAdapter uploadAdapter = new InfectedFileUploadRecyclerAdapter(ShowGalleryItemListActivity.infectedFileList, context);
        uploadRecycler.setAdapter(uploadAdapter);


    }

    /**
     * Finishes first and then sets the exit animation: the activity fades in underneath while this
     * one slides out toward the bottom.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_bottom);
    }

    /**
     * Dispatches every header click by view id. Unknown ids fall through to default and do
     * nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The two headers act as an accordion. After any header tap exactly one recycler is
            // visible. For example, tapping the download header while downloads show hides them
            // and shows the uploads.
            case R.id.linearLayoutDownloadInfectedFileHeader:

                if (downloadRecycler.getVisibility() == View.VISIBLE) {
                    downloadRecycler.setVisibility(View.GONE);
                    uploadRecycler.setVisibility(View.VISIBLE);
                } else {
                    downloadRecycler.setVisibility(View.VISIBLE);
                    uploadRecycler.setVisibility(View.GONE);
                }

                break;

            case R.id.linearLayoutUploadInfectedFileHeader:
                if (uploadRecycler.getVisibility() == View.VISIBLE) {
                    uploadRecycler.setVisibility(View.GONE);
                    downloadRecycler.setVisibility(View.VISIBLE);
                } else {
                    uploadRecycler.setVisibility(View.VISIBLE);
                    downloadRecycler.setVisibility(View.GONE);
                }

                break;

            case R.id.imgRetryDownloadInfectedFiles:
                // Retry-all works in three passes: build the service items, resolve each item's
                // channel, then mark each stored media as downloading again. The service is
                // started only after all three passes finish.
                if (Helper.isNetworkAvailable(context)) {
                    ArrayList<MediaAllDownload> downloadItems = new ArrayList<>();
                    for (int i = 0; i < downloadList.size(); i++) {
                        MediaAllDownload item = new MediaAllDownload();
                        item.mediaId = downloadList.get(i).id;
                        item.versionId = downloadList.get(i).version.id;
                        // The status is copied before the loop below sets isDownloading to 1, so
                        // the service receives the value the media had while infected.
                        item.downloadStatus = downloadList.get(i).isDownloading;
                        downloadItems.add(item);
                    }

                    // Walk up the parent chain to find the channel of each media
                    for (int i = 0; i < downloadItems.size(); i++) {
                        // Each step replaces id with its parent. When getParentFolderId returns
                        // -1, id is the top-level item, and the channel is looked up from that id.
                        // For example, media 7 in folder 3, which sits directly in a channel,
                        // stops at 3 and reads the channel of 3.
                        int id = downloadItems.get(i).mediaId;
                        while (true) {
                            int parentId = DataHelper.getParentFolderId(context, id);
                            if (parentId == -1) {
                                downloadItems.get(i).channelId = DataHelper.getChannelIdOfMedia(context, id);
                                break;
                            } else
                                id = parentId;
                        }
                    }

                    for (int i = 0; i < downloadItems.size(); i++) {
                        // Each media is reloaded from storage before the flags change, so the
                        // other stored fields are written back unchanged. A failure on one item is
                        // logged and the loop moves on to the rest.
                        try {
                            Media media = new Media();
                            media.id = downloadItems.get(i).mediaId;
                            DataHelper.loadMedia(context, media);
                            media.isDownloading = 1;
                            media.isCorrupted = 0;
                            DataHelper.updateMedia(context, media);
                        } catch (Exception e) {
                            Helper.logException(e);
                        }
                    }

                    // All retried downloads go to the service in one intent under the
                    // "downloadlist" key, as a parcelable list.
                    Intent i = new Intent(context, DownloadService.class);
                    i.putParcelableArrayListExtra("downloadlist", downloadItems);
                    startService(i);
                } else {
                    showMessage(getString(R.string.msg_please_check_your_connection));
                }
                break;

            case R.id.imgRetryUploadInfectedFiles:
                if (Helper.isNetworkAvailable(context)) {
                    // Every infected upload moves to the shared queue. The service is started
                    // only if it is not already running.
                    ShowGalleryItemListActivity.selectedMediaFromGalleryModels.addAll(ShowGalleryItemListActivity.infectedFileList);
                    ShowGalleryItemListActivity.infectedFileList.clear();
                    if (!Helper.isServiceRunning(context, UploadService.class)) {
                        Intent i = new Intent(InfectedFileListActivity.this, UploadService.class);
                        startService(i);
                    }
                    // The upload list is already empty at this point, so refreshLists shows zero
                    // uploads. The screen closes only if the stored infected-download count and
                    // the rows in downloadList together come to zero or less.
                    refreshLists();
                    if (DataHelper.getInfectedDownloadCount(context) + downloadList.size() <= 0) {
                        finish();
                    }

                } else {
                    showMessage(getString(R.string.msg_please_check_your_connection));
                }
                break;

            case R.id.imgCancelDownloadInfectedFiles:
                // Works from a fresh read of the infected downloads instead of downloadList. Every
                // one of them gets its corrupted, downloading, progress and queued fields reset to
                // zero and saved, which takes them all off this screen on refresh.
                if (DataHelper.getInfectedDownloadCount(context) > 0) {
                    ArrayList<Media> downloadItems = new ArrayList<>();
                    DataHelper.getInfectedDownloads(context, downloadItems);
                    for (Media item : downloadItems) {
                        item.isCorrupted = 0;
                        item.isDownloading = 0;
                        item.progress = 0;
                        item.downloadQueued = 0;
                        DataHelper.updateMedia(context, item);
                    }
                    refreshLists();
                }
                break;

            case R.id.imgCancelUploadInfectedFiles:
                // Cancelling uploads simply forgets the entries; nothing is queued and the screen
                // stays open even when both lists end up empty.
                if (ShowGalleryItemListActivity.infectedFileList != null) {
                    if (!ShowGalleryItemListActivity.infectedFileList.isEmpty()) {
                        ShowGalleryItemListActivity.infectedFileList.clear();
                    }
                }
                refreshLists();
                break;
            default:
                break;
        }
    }

    /**
     * refreshLists uses the recycler and header views, so it must run after those views have been
     * looked up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_infected_file_list);
        Helper.setupActivity(this);
        refreshLists();
    }

    /**
     * The action-bar home arrow behaves like the back button, including the slide-out animation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateActionBar();
    }

    /**
     * Adapter for infected downloads. It reads and removes rows directly from the list it is
     * given, which is the activity's downloadList.
     */
    public class InfectedFileDownloadRecyclerAdapter extends RecyclerView.Adapter<InfectedFileDownloadRecyclerAdapter.DownloadViewHolder> {
        private Context context;
        private ArrayList<Media> infectedFileArrayList;

        /**
         * Stores the list reference without copying, so later changes to the list by either side
         * are seen by the other.
         */
        public InfectedFileDownloadRecyclerAdapter(ArrayList<Media> infectedFileArrayList, Context context) {
            this.infectedFileArrayList = infectedFileArrayList;
            this.context = context;
        }

        @Override
        public DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.download_infected_file_item_list_single, parent, false);
            return new DownloadViewHolder(view);
        }

        /**
         * Binds one row: an asynchronous thumbnail load, then the file name, the parent name and
         * the size. The parent name is read from storage during the bind itself.
         */
        @Override
        public void onBindViewHolder(final DownloadViewHolder holder, int position) {
            final Media media = infectedFileArrayList.get(position);
            // No animation, center crop, full disk caching and no memory cache. The bitmap is
            // delivered to the SimpleTarget callbacks below rather than straight into the view.
            RequestOptions options = new RequestOptions()
                    .dontAnimate()
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(true);

            Glide.with(context)
                    .asBitmap()
                    .load(media.thumbnailUrl)
                    .apply(options).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    // If the URL cannot be loaded, a thumbnail from Helper.getFileThumbnail for
                    // the same value is shown instead.
                    holder.thumbnailView.setImageBitmap(Helper.getFileThumbnail(context, media.thumbnailUrl));
                }

                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    holder.thumbnailView.setImageBitmap(resource);
                }
            });

            String name = media.name;
            holder.fileNameView.setText(name);

            // A parentId of -1 means the media has no parent folder, so the channel name is shown.
            // Otherwise the parent folder's name is shown. Any failure to load either leaves the
            // label blank.
            int parentId = media.parentId;
            if (parentId != -1) {
                try {
                    Media parent = new Media();
                    parent.id = parentId;
                    DataHelper.loadMedia(context, parent);
                    holder.parentNameView.setText(parent.name);
                } catch (Exception e) {
                    holder.parentNameView.setText("");
                }

            } else {
                try {
                    Channel parent = new Channel();
                    // The channel comes from the media's own id, not from the parent walk used by
                    // retry-all.
                    parent.id = DataHelper.getChannelIdOfMedia(context, media.id);
                    DataHelper.loadChannel(context, parent);
                    holder.parentNameView.setText(parent.name);
                } catch (Exception e) {
                    holder.parentNameView.setText("");
                }

            }

            // Both branches go through formatFileSize, so a size of 0 is shown in the same format
            // as any other size.
            long size = media.size;
            if (size != 0)
                holder.fileSizeView.setText(Helper.formatFileSize(size));
            else
                holder.fileSizeView.setText(Helper.formatFileSize(0L));
        }

        @Override
        public int getItemCount() {
            return infectedFileArrayList.size();
        }

        /**
         * Inside this holder, context means the adapter's field rather than the activity's,
         * because the adapter's field is the nearer one in scope.
         */
        public class DownloadViewHolder extends RecyclerView.ViewHolder {
            TextView fileNameView;
            TextView parentNameView;
            TextView fileSizeView;
            public SquareImageView thumbnailView;
            public ImageView downloadButton;
            public ImageView deleteButton;

            public DownloadViewHolder(View view) {
                super(view);
                thumbnailView = view.findViewById(R.id.image_thumbnail);
                fileNameView = view.findViewById(R.id.txtFileName);
                parentNameView = view.findViewById(R.id.txtParentName);
                fileSizeView = view.findViewById(R.id.txtFileSize);
                downloadButton = view.findViewById(R.id.image_download);
                deleteButton = view.findViewById(R.id.image_delete);

                // The size text and both row buttons take the accent colour once, when the holder
                // is created, not on each bind.
                fileSizeView.setTextColor(Color.parseColor(PreferenceHelper.getAccentColor(context)));
                downloadButton.setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(context)));
                deleteButton.setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(context)));

                // Single-row retry: save the cleared flags, send just this media to
                // DownloadService, then drop the row. Any exception, including an invalid adapter
                // position in get, is caught and logged.
                downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (Helper.isNetworkAvailable(context)) {
                                Media download = infectedFileArrayList.get(getAdapterPosition());
                                // Clearing the flag and saving comes before removing the row, so
                                // the stored media no longer counts as infected. The file is then
                                // fetched again, as retry-all does for every row.
                                download.isCorrupted = 0;
                                download.isDownloading = 1;
                                DataHelper.updateMedia(context, download);
                                MediaAllDownload item = new MediaAllDownload();
                                item.mediaId = download.id;
                                item.versionId = download.version.id;
                                // Unlike retry-all, the channel is read for this media id
                                // directly, without walking up its parent folders.
                                item.channelId = DataHelper.getChannelIdOfMedia(context, download.id);
                                ArrayList<MediaAllDownload> downloadItems = new ArrayList<>();
                                downloadItems.add(item);
                                Intent i = new Intent(context, DownloadService.class);
                                i.putParcelableArrayListExtra("downloadlist", downloadItems);
                                startService(i);
                                // getAdapterPosition is read again here. Nothing has changed the
                                // adapter since the get above, so it points at the same row.
                                infectedFileArrayList.remove(getAdapterPosition());
                                notifyDataSetChanged();
                                // Only the stored infected-download count is checked here, and
                                // remaining upload rows do not keep the screen open.
                                if (DataHelper.getInfectedDownloadCount(context) <= 0) {
                                    finish();
                                }

                            } else {
                                InfectedFileListActivity.this.showMessage(getString(R.string.msg_please_check_your_connection));
                            }
                        } catch (Exception e) {
                            Helper.logException(e);
                        }
                    }
                });

                // Delete only clears the corrupted flag and saves it; isDownloading is left as it
                // was and nothing is downloaded. There is no try/catch around this handler, unlike
                // the retry handler.
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Media download = infectedFileArrayList.get(getAdapterPosition());
                        download.isCorrupted = 0;
                        DataHelper.updateMedia(context, download);
                        infectedFileArrayList.remove(getAdapterPosition());
                        notifyDataSetChanged();
                        // The screen closes when the stored count plus the rows still in the list
                        // come to zero or less.
                        if (DataHelper.getInfectedDownloadCount(context) + infectedFileArrayList.size() <= 0) {
                            finish();
                        }

                    }
                });
            }
        }
    }

    /**
     * Adapter for infected uploads. It reads and removes rows directly from the list it is given,
     * which is the static infectedFileList.
     */
    public class InfectedFileUploadRecyclerAdapter extends RecyclerView.Adapter<InfectedFileUploadRecyclerAdapter.UploadViewHolder> {
        private ArrayList<SelectedMediaFromGalleryModel> infectedFileArrayList;
        private Context context;

        public InfectedFileUploadRecyclerAdapter(ArrayList<SelectedMediaFromGalleryModel> infectedFileArrayList, Context context) {
            this.infectedFileArrayList = infectedFileArrayList;
            this.context = context;
        }

        @Override
        public UploadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.upload_infected_file_item_list_single, parent, false);
            return new UploadViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final UploadViewHolder holder, final int position) {
            final SelectedMediaFromGalleryModel mediaFromGalleryModel = infectedFileArrayList.get(position);

            RequestOptions options = new RequestOptions()
                    .dontAnimate()
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(true);

            Glide.with(context)
                    .asBitmap()
                    .load("file://" + mediaFromGalleryModel.getMediaBitmapPath())
                    .apply(options).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    // On failure, a thumbnail from Helper.getFileThumbnail for the raw path is
                    // shown.
                    holder.thumbnailView.setImageBitmap(Helper.getFileThumbnail(context, mediaFromGalleryModel.getMediaBitmapPath()));
                }

                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    holder.thumbnailView.setImageBitmap(resource);
                }
            });

            String name = mediaFromGalleryModel.getMediaName();
            holder.fileNameView.setText(name);

            int parentId = mediaFromGalleryModel.getParentId();
            if (parentId != -1) {
                try {
                    Media parent = new Media();
                    parent.id = parentId;
                    DataHelper.loadMedia(context, parent);
                    holder.parentNameView.setText(parent.name);
                } catch (Exception e) {
                    holder.parentNameView.setText("");
                }

            } else {
                try {
                    Channel parent = new Channel();
                    // Uploads without a parent folder carry their channel id in the model itself,
                    // so no storage lookup by media id is needed.
                    parent.id = mediaFromGalleryModel.getChannelId();
                    DataHelper.loadChannel(context, parent);
                    holder.parentNameView.setText(parent.name);
                } catch (Exception e) {
                    holder.parentNameView.setText("");
                }

            }

            // A file that no longer exists at its path is shown with size 0 rather than failing
            // the bind.
            File file = new File(mediaFromGalleryModel.getMediaBitmapPath());
            if (file.exists()) {
                long size = file.length();
                holder.fileSizeView.setText(Helper.formatFileSize(size));
            } else {
                holder.fileSizeView.setText(Helper.formatFileSize(0L));
            }

        }

        @Override
        public int getItemCount() {
            return infectedFileArrayList.size();
        }

        public class UploadViewHolder extends RecyclerView.ViewHolder {
            TextView fileNameView;
            TextView parentNameView;
            TextView fileSizeView;
            public SquareImageView thumbnailView;
            public ImageView uploadButton;
            public ImageView deleteButton;

            public UploadViewHolder(View view) {
                super(view);
                thumbnailView = view.findViewById(R.id.image_thumbnail);
                fileNameView = view.findViewById(R.id.txtFileName);
                parentNameView = view.findViewById(R.id.txtParentName);
                fileSizeView = view.findViewById(R.id.txtFileSize);
                uploadButton = view.findViewById(R.id.image_upload);
                deleteButton = view.findViewById(R.id.image_delete);

                fileSizeView.setTextColor(Color.parseColor(PreferenceHelper.getAccentColor(context)));
                uploadButton.setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(context)));
                deleteButton.setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(context)));

                // Single-row retry: remove the item from the infected list, reset its upload
                // state, and hand it back to the shared upload queue.
                uploadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (Helper.isNetworkAvailable(context)) {
                                // remove returns the item it took out. Because the list is the
                                // static one, the item also leaves
                                // ShowGalleryItemListActivity.infectedFileList.
                                SelectedMediaFromGalleryModel upload = infectedFileArrayList.remove(getAdapterPosition());
                                upload.setUploadingRunning(false);
                                upload.setProgress(0);
                                upload.setUploadedCompleted(false);
                                // UploadService is started only when the queue was empty before
                                // this add. A non-empty queue just gets one more entry.
                                if (ShowGalleryItemListActivity.selectedMediaFromGalleryModels.isEmpty()) {
                                    ShowGalleryItemListActivity.selectedMediaFromGalleryModels.add(upload);
                                    Intent intent = new Intent(InfectedFileListActivity.this, UploadService.class);
                                    startService(intent);
                                } else {
                                    ShowGalleryItemListActivity.selectedMediaFromGalleryModels.add(upload);
                                }
                                notifyDataSetChanged();
                                // Closes the screen only when there are no stored infected
                                // downloads and no upload rows left.
                                if (DataHelper.getInfectedDownloadCount(context) + infectedFileArrayList.size() <= 0) {
                                    finish();
                                }

                            } else {
                                InfectedFileListActivity.this.showMessage(getString(R.string.msg_please_check_your_connection));
                            }
                        } catch (Exception e) {
                            Helper.logException(e);
                        }
                    }
                });

                // Dropping an upload row discards the entry without queuing it.
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        infectedFileArrayList.remove(getAdapterPosition());
                        notifyDataSetChanged();
                        // Only the upload list is checked here, so the screen closes once it is
                        // empty even if infected downloads remain.
                        if (infectedFileArrayList.size() <= 0) {
                            finish();
                        }

                    }
                });
            }
        }
    }
}
