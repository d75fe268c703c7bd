/*
 * Fills a grid of pictures and videos from which the user picks files, then turns the picks into
 * upload-queue entries. The grid is backed by three parallel lists: paths, selected and names.
 * showItems is the only method that refills them, so an index always means the same file in all
 * three. Gallery folders come from a MediaStore query, while shared files are first copied into
 * the cache on a worker thread. On Upload, queueSelection copies and describes the picks on
 * another worker thread. ImageCompressAsync then compresses them, and startUpload adds the result
 * to the static queue that the strip at the bottom shows.
 */
package de.dalnolio.smaccloud.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.adapter.GalleryFolderAdapter;
import de.dalnolio.smaccloud.adapter.GalleryItemAdapter;
import de.dalnolio.smaccloud.adapter.SelectedMediaAdapter;
import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.helper.ImageCompressAsync;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.model.SelectedMediaFromGalleryModel;
import de.dalnolio.smaccloud.service.UploadService;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

/**
 * Picks the pictures and videos to upload: the device's gallery by folder (a tap opens a folder,
 * taps in it pick), or the files shared into the app (SEND / SEND_MULTIPLE with EXTRA_STREAM), all
 * of them picked. Upload copies the
 * picked files into the cache (the queue's files are deleted when an item is removed or done),
 * compresses the pictures if asked, appends them to the upload queue and starts UploadService.
 * The target is extra_channel / extra_parent, or else is chosen with AddMediaFromGalleryActivity.
 */
public class ShowGalleryItemListActivity extends Activity {

    /**
     * The upload queue, never null. UploadService uploads its items by index; MediaActivity,
     * the channel lists, the adapters and NetworkStateReceiver share it.
     */
    public static ArrayList<SelectedMediaFromGalleryModel> selectedMediaFromGalleryModels = new ArrayList<>();
    /**
     * Uploads the server refused as corrupted (709); InfectedFileListActivity offers them again.
     */
    public static ArrayList<SelectedMediaFromGalleryModel> infectedFileList = new ArrayList<>();
    /**
     * The number in its batch of the item uploading, the i of the upload sheets' "i/n".
     */
    public static int currentUploadIndex = 1;

    /**
     * Request codes, told apart in onActivityResult and onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_TARGET = 1102;
    private static final int REQUEST_CODE_PERMISSION = 126;

    /**
     * The target channel and folder. Both stay null and -1 until an extra or the picker's result
     * sets them; -1 stands for no folder.
     */
    private Channel channel;
    private int parentId = -1;
    private RecyclerView folderRecycler, itemRecycler, selectedRecycler;
    private CheckBox compressCheckBox;
    private Button uploadButton;
    /**
     * Maps a folder name to its paths, newest first. A LinkedHashMap keeps folders in the order
     * first met, so the folder holding the newest file comes first.
     */
    private LinkedHashMap<String, ArrayList<String>> buckets = new LinkedHashMap<>();
    /**
     * These two lists run in parallel, one entry per folder, where the cover is that folder's
     * newest path. The folder adapter holds these very list objects, so they are cleared and
     * refilled, never replaced.
     */
    private ArrayList<String> bucketNames = new ArrayList<>(), bucketCovers = new ArrayList<>();
    /**
     * paths, selected and names always have the same length and are indexed together. The item
     * adapter shares paths and selected, and names holds the file names the upload sends.
     */
    private ArrayList<String> paths = new ArrayList<>();
    private ArrayList<Boolean> selected = new ArrayList<>();
    private ArrayList<String> names = new ArrayList<>();

    /**
     * Refreshes the queue strip whenever the upload service broadcasts. It is registered only
     * between onResume and onPause.
     */
    private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showQueue();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Files shared into the app while logged out go to the start instead.
        if (!PreferenceHelper.isUserLoggedIn(this)) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_show_gallery_item_list);
        Helper.setupActivity(this);
        applyThemeColors();
        channel = getIntent().getParcelableExtra("extra_channel");
        parentId = getIntent().getIntExtra("extra_parent", -1);

        String action = getIntent().getAction();
        // Shared files hide the folder grid and go straight to the item grid with everything
        // picked, so no storage permission is asked for in this case.
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            folderRecycler.setVisibility(View.GONE);
            ArrayList<Uri> uris = new ArrayList<>();
            if (Intent.ACTION_SEND.equals(action)) {
                Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                // A SEND without a stream leaves the list empty, and copySharedFiles then shows an
                // empty, hidden grid.
                if (uri != null) uris.add(uri);
            } else {
                ArrayList<Uri> list = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (list != null) uris.addAll(list);
            }
            copySharedFiles(uris);
        } else if (hasMediaPermission()) {
            loadBuckets();
        } else {
            // The gallery loads only once the answer reaches onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, mediaPermissions(), REQUEST_CODE_PERMISSION);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        folderRecycler = findViewById(R.id.recyclerGalleryFolders);
        itemRecycler = findViewById(R.id.recyclerGalleryItems);
        selectedRecycler = findViewById(R.id.recyclerSelectedMedia);
        compressCheckBox = findViewById(R.id.chkCompressMedia);
        uploadButton = findViewById(R.id.btnUpload);
        // Tablets show 4 folder columns and 5 item columns, phones 2 and 3.
        folderRecycler.setLayoutManager(new GridLayoutManager(this, Helper.isTablet(this) ? 4 : 2));
        itemRecycler.setLayoutManager(new GridLayoutManager(this, Helper.isTablet(this) ? 5 : 3));
        selectedRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        folderRecycler.setAdapter(new GalleryFolderAdapter(bucketNames, bucketCovers, this));
        itemRecycler.setAdapter(new GalleryItemAdapter(paths, selected, this));
        selectedRecycler.setAdapter(new SelectedMediaAdapter(selectedMediaFromGalleryModels, this, new SelectedMediaAdapter.RemoveMediaListener() {
            @Override
            public void onRemove(int index) {
                // Brings the stored count and the saved queue into line with the shared list as it
                // stands when the callback runs. An empty queue is saved as an empty string rather
                // than as "[]".
                PreferenceHelper.setUploadMediaCount(context, PreferenceHelper.getUploadMediaCount(context) - 1);
                PreferenceHelper.setPendingUploadData(context, selectedMediaFromGalleryModels.isEmpty() ? "" : new Gson().toJson(selectedMediaFromGalleryModels));
                showQueue();
            }
        }));
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        onRowTap(folderRecycler, new RowTapListener() {
            @Override
            public void onTap(int position) {
                showBucket(bucketNames.get(position));
            }
        });
        onRowTap(itemRecycler, new RowTapListener() {
            @Override
            public void onTap(int position) {
                // Toggles the pick at that index and redraws only that cell.
                selected.set(position, !selected.get(position));
                itemRecycler.getAdapter().notifyItemChanged(position);
            }
        });
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This also catches the case where no folder is open, because the lists are empty
                // then.
                if (!selected.contains(true)) {
                    showMessage(getString(R.string.msg_select_files_to_upload));
                } else if (channel == null) {
                    // With no target yet, the picker's result comes back through onActivityResult,
                    // which sets the target and queues the picks.
                    startActivityForResult(new Intent(context, AddMediaFromGalleryActivity.class), REQUEST_CODE_TARGET);
                } else {
                    queueSelection();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The action string matches the one startUpload broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver, new IntentFilter("message_upload_media_service"));
        showQueue();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadReceiver);
    }

    private interface RowTapListener {
        void onTap(int position);
    }

    /**
     * The gallery adapters handle no taps, so each row gets its listener as it is attached.
     */
    private void onRowTap(final RecyclerView recyclerView, final RowTapListener listener) {
        // Every row gets a fresh click listener as it is attached, and loses it on detach, so
        // recycled views never keep a stale one.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = recyclerView.getChildAdapterPosition(v);
                        // The position is NO_POSITION while a row is being removed or laid out
                        // again, and such taps are dropped.
                        if (position != RecyclerView.NO_POSITION) listener.onTap(position);
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
                view.setOnClickListener(null);
            }
        });
    }

    private String[] mediaPermissions() {
        // From Android 13 (API 33), images and videos have separate permissions; older versions
        // use the single storage permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    private boolean hasMediaPermission() {
        // Judges by the first entry alone, which is images from Android 13 on and storage before
        // that.
        return ContextCompat.checkSelfPermission(this, mediaPermissions()[0]) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result counts. An empty result array, as when the dialog is cancelled,
        // falls through to the denial message.
        if (requestCode == REQUEST_CODE_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadBuckets();
        } else if (requestCode == REQUEST_CODE_PERMISSION) {
            showMessage(getString(R.string.msg_permission_denied));
        }
    }

    /**
     * The device's pictures and videos by folder, newest first; the first folder shows.
     */
    private void loadBuckets() {
        buckets.clear();
        String[] columns = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME};
        // Queries the Files table restricted to image and video rows.
        String where = MediaStore.Files.FileColumns.MEDIA_TYPE + " IN (" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + "," + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")";
        // Sorting by DATE_ADDED descending puts each folder's newest file at index 0, which
        // becomes its cover.
        try (Cursor cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"), columns, where, null, MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Files without a folder name are grouped under the empty string.
                String bucket = cursor.getString(1) == null ? "" : cursor.getString(1);
                if (path == null) continue;
                if (!buckets.containsKey(bucket)) buckets.put(bucket, new ArrayList<String>());
                buckets.get(bucket).add(path);
            }
        } catch (Exception e) {
            // A failure part way keeps the folders read so far, and they are still listed below.
            Helper.logException(e);
        }
        bucketNames.clear();
        bucketCovers.clear();
        for (String bucket : buckets.keySet()) {
            bucketNames.add(bucket);
            // A folder is created only as its first path is added, so get(0) always has an entry.
            bucketCovers.add(buckets.get(bucket).get(0));
        }
        folderRecycler.getAdapter().notifyDataSetChanged();
    }

    private void showBucket(String bucket) {
        // Passing null names makes showItems use the file names, and no file starts picked.
        showItems(buckets.get(bucket), null, false);
        folderRecycler.setVisibility(View.GONE);
    }

    /**
     * Back from a folder's pictures goes to the folders; the picks of that folder are dropped.
     */
    @Override
    public void onBackPressed() {
        // The check on bucketNames lets shared mode, which has no folders, leave the screen
        // directly on back.
        if (itemRecycler.getVisibility() == View.VISIBLE && !bucketNames.isEmpty()) {
            // An empty list clears the picks and hides the item grid.
            showItems(new ArrayList<String>(), null, false);
            folderRecycler.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    private void showItems(List<String> itemPaths, List<String> itemNames, boolean isSelected) {
        paths.clear();
        selected.clear();
        names.clear();
        for (int i = 0; i < itemPaths.size(); i++) {
            paths.add(itemPaths.get(i));
            selected.add(isSelected);
            // itemNames, when given, must be as long as itemPaths. For example, the path
            // "/a/b/c.jpg" gives the name "c.jpg".
            names.add(itemNames != null ? itemNames.get(i) : new File(itemPaths.get(i)).getName());
        }
        // An empty list hides the grid.
        itemRecycler.setVisibility(paths.isEmpty() ? View.GONE : View.VISIBLE);
        itemRecycler.getAdapter().notifyDataSetChanged();
    }

    /**
     * Shared files may be content uris without a path, so they are copied into the cache first.
     */
    private void copySharedFiles(final ArrayList<Uri> uris) {
        // Reading the streams and copying them runs off the main thread; the grid is filled back
        // on it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<String> copies = new ArrayList<>();
                final ArrayList<String> copyNames = new ArrayList<>();
                for (Uri uri : uris) {
                    // A uri that fails is logged and skipped. Both lists are appended only after a
                    // successful copy, so they stay aligned even if fewer files than uris arrive.
                    try (InputStream input = Helper.openInputStream(context, uri)) {
                        String name = displayName(uri);
                        File copy = cacheFile(name);
                        FileUtils.copyInputStreamToFile(input, copy);
                        copies.add(copy.getAbsolutePath());
                        copyNames.add(name);
                    } catch (Exception e) {
                        Helper.logException(e);
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Every shared file starts picked.
                        showItems(copies, copyNames, true);
                    }
                });
            }
        }).start();
    }

    private String displayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) return cursor.getString(0);
        } catch (Exception e) {
            Helper.logException(e);
        }
        // Falls back to the name after the last slash of the uri's last segment, so "a/b.jpg"
        // gives "b.jpg". If there is no segment at all, a random UUID is used.
        return uri.getLastPathSegment() != null ? new File(uri.getLastPathSegment()).getName() : UUID.randomUUID().toString();
    }

    /**
     * A folder of its own keeps the name, which the upload sends.
     */
    private File cacheFile(String name) {
        // The layout is cache/upload/<random UUID>/name, so two files with the same name never
        // overwrite each other.
        File folder = new File(getCacheDir(), "upload" + File.separator + UUID.randomUUID());
        // The result of mkdirs is not checked; if the folder is missing, the copy that follows
        // throws and the caller logs it.
        folder.mkdirs();
        return new File(folder, name);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_TARGET && resultCode == RESULT_OK && data != null) {
            try {
                Channel target = new Channel();
                // Missing extras give -1. An exception here is logged and nothing is queued.
                target.id = data.getIntExtra("SelectedChannel", -1);
                DataHelper.loadChannel(context, target);
                channel = target;
                parentId = data.getIntExtra("SelectedFolder", -1);
                queueSelection();
            } catch (Exception e) {
                Helper.logException(e);
            }
        }
    }

    /**
     * Copies the picked gallery files into the cache (shared files are there already), then
     * queues them.
     */
    private void queueSelection() {
        // Disabled so that a second tap cannot queue the same picks twice. The shown code never
        // enables it again, because startUpload finishes the activity.
        uploadButton.setEnabled(false);
        final ArrayList<SelectedMediaFromGalleryModel> items = new ArrayList<>();
        final ArrayList<String> pickedPaths = new ArrayList<>();
        final ArrayList<String> pickedNames = new ArrayList<>();
        // The picks are gathered on the main thread before the worker starts, since the lists it
        // reads belong to the UI.
        for (int i = 0; i < paths.size(); i++) {
            if (selected.get(i)) {
                pickedPaths.add(paths.get(i));
                pickedNames.add(names.get(i));
            }
        }
        final boolean compress = compressCheckBox.isChecked();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The trailing separator makes only files inside the cache count as already
                // copied, and shared files are there already.
                String cache = getCacheDir().getAbsolutePath() + File.separator;
                for (int i = 0; i < pickedPaths.size(); i++) {
                    try {
                        File file = new File(pickedPaths.get(i));
                        if (!file.getAbsolutePath().startsWith(cache)) {
                            File copy = cacheFile(pickedNames.get(i));
                            FileUtils.copyFile(file, copy);
                            file = copy;
                        }
                        String type = Helper.getMimeType(pickedNames.get(i));
                        SelectedMediaFromGalleryModel item = new SelectedMediaFromGalleryModel();
                        item.setUploadUid(UUID.randomUUID().toString());
                        item.setMediaName(pickedNames.get(i));
                        item.setMediaBitmapPath(file.getAbsolutePath());
                        // A name whose type cannot be found is sent as application/octet-stream.
                        item.setFileType(type != null ? type : "application/octet-stream");
                        // Only image types are marked for compression. For example, "clip.mp4",
                        // with a video type, stays false even when the box is ticked.
                        item.setCompressMedia(compress && type != null && type.startsWith("image"));
                        item.setMediaDescription("");
                        // channel is not null here, because it came from the extra or was set in
                        // onActivityResult before this call.
                        item.setChannelId(channel.id);
                        item.setParentId(parentId);
                        items.add(item);
                    } catch (Exception e) {
                        Helper.logException(e);
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list the compressor hands back, rather than items, is what gets
                        // queued.
                        new ImageCompressAsync(context, items, compress, new ImageCompressAsync.ImageCompressionListener() {
                            @Override
                            public void onImagesCompressed(List<SelectedMediaFromGalleryModel> compressed) {
                                startUpload(compressed);
                            }
                        }).execute();
                    }
                });
            }
        }).start();
    }

    /**
     * Appends to the queue, keeps it for a restart (NetworkStateReceiver restores it) and starts
     * the service.
     */
    private void startUpload(List<SelectedMediaFromGalleryModel> items) {
        // The new entries are appended, so items already queued keep their indexes for
        // UploadService.
        selectedMediaFromGalleryModels.addAll(items);
        // The stored count grows by the number added, and onRemove takes one away again.
        PreferenceHelper.setUploadMediaCount(context, PreferenceHelper.getUploadMediaCount(context) + items.size());
        PreferenceHelper.setPendingUploadData(context, new Gson().toJson(selectedMediaFromGalleryModels));
        startService(new Intent(context, UploadService.class));
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("message_upload_media_service"));
        // Reports success to any activity that started this one for a result.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The queue's strip shows only while it holds items.
     */
    private void showQueue() {
        // The strip is shown only while the queue holds something.
        selectedRecycler.setVisibility(selectedMediaFromGalleryModels.isEmpty() ? View.GONE : View.VISIBLE);
        selectedRecycler.getAdapter().notifyDataSetChanged();
    }
}
