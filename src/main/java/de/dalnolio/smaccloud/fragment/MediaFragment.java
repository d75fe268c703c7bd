/*
 * Shows one level of a channel's media tree and is where the user selects items and acts on them.
 * Arguments read in initializeComponents fix the channel, the folder and the list or grid view.
 * onResume then registers for upload broadcasts, reloads the rows from DataHelper and restores the
 * title and menu. Clicks and long presses from MediaListAdapter change the static selection. The
 * menu sends delete, copy and move to the server through postNetworkRequest, and onNetworkResponse
 * writes the answer into the local database before reloading. Downloads go straight to
 * DownloadService, and the upload sheet in MediaActivity is redrawn from the shared upload queue.
 */
package de.dalnolio.smaccloud.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.activity.AddMediaFromGalleryActivity;
import de.dalnolio.smaccloud.activity.LoginActivity;
import de.dalnolio.smaccloud.activity.MediaActivity;
import de.dalnolio.smaccloud.activity.ShowGalleryItemListActivity;
import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.base.BaseFragment;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.base.RequestParams;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.helper.ApiEndpoints;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.model.ChannelFiles;
import de.dalnolio.smaccloud.model.Media;
import de.dalnolio.smaccloud.model.MediaAllDownload;
import de.dalnolio.smaccloud.model.SelectedMediaFromGalleryModel;
import de.dalnolio.smaccloud.service.DownloadService;
import de.dalnolio.smaccloud.service.MultiDownloadService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The folders and files of a channel (extra_parent -1) or of a folder, from the local database.
 * A folder opens as a nested MediaFragment on MediaActivity's back stack. A long press starts the
 * multi-select, whose state is static so that MediaActivity and the target pickers read it; the
 * menu then copies, moves, deletes or downloads the selection. The fragment also drives
 * MediaActivity's upload sheet from the upload service's broadcasts.
 */
public class MediaFragment extends BaseFragment {

    public static final int REQUEST_CODE_COMMENT = 1001;
    /**
     * Request code for the target picker started in onOptionsItemSelected; its answer is read in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_TARGET = 1102;
    /**
     * This code and the next one are passed to postNetworkRequest and come back in
     * onNetworkResponse, which uses them to tell a delete answer from a copy or move answer.
     */
    private static final int REQUEST_DELETE = 5101;
    private static final int REQUEST_COPY_MOVE = 5102;

    /**
     * These fields are static, so every MediaFragment on the back stack shares one selection and
     * one copy or move mode; only leaveSelectionMode resets all of them.
     */
    public static boolean isSelectionMode = false;
    public static boolean isCopyMode = false;
    public static boolean isMoveMode = false;
    /**
     * Holds media ids, not list positions. The adapter gets this same list, so the ticks always
     * show its current content.
     */
    public static ArrayList<Integer> selectedMediaIds = new ArrayList<>();
    /**
     * The selected folders during a copy or move; the target picker does not offer them.
     */
    public static ArrayList<Integer> selectedFolderIds = new ArrayList<>();

    /**
     * The adapter keeps this same list object, so loadMedia refills it in place instead of
     * replacing it.
     */
    public ArrayList<Media> mediaList = new ArrayList<>();
    private Channel channel;
    private Media folder;
    private int parentId = -1;
    private boolean isGrid;
    private RecyclerView recyclerMediaList;
    private TextView noMediaText;
    private MediaListAdapter adapter;

    /**
     * An upload into the folder shown reloads the list; every message redraws the upload sheet.
     */
    private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra("parent_id", 0) == parentId && intent.getIntExtra("channel_id", 0) == channel.id) {
                loadMedia();
            }
            updateUploadStatus();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu and onPrepareOptionsMenu would not run for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_media, container, false);
    }

    @Override
    protected void initializeComponents() {
        super.initializeComponents();
        Bundle bundle = getArguments();
        if (bundle != null) {
            channel = bundle.getParcelable("extra_channel");
            isGrid = bundle.getBoolean("extra_view");
            // A missing extra_parent means the top of the channel.
            parentId = bundle.getInt("extra_parent", -1);
            folder = bundle.getParcelable("extra_media");
        }
        recyclerMediaList = findViewById(R.id.recyclerMediaList);
        noMediaText = findViewById(R.id.txtNoMedia);
        if (isGrid) {
            // A grid uses 4 columns on tablets and 2 on phones.
            recyclerMediaList.setLayoutManager(new GridLayoutManager(context, Helper.isTablet(context) ? 4 : 2));
        } else {
            recyclerMediaList.setLayoutManager(new LinearLayoutManager(context));
        }
        // The adapter receives the shared selectedMediaIds list, so every change to the selection
        // shows up on the next notifyDataSetChanged.
        adapter = new MediaListAdapter(activity, mediaList, selectedMediaIds, isGrid, new MediaListAdapter.OnMediaClickListener() {
            @Override
            public void onMediaClick(int position) {
                openMedia(mediaList.get(position));
            }

            @Override
            public void onMediaLongClick(int position) {
                // The first long press turns on selection mode and clears ids left from before;
                // toggleSelection then adds the pressed item. During selection a long press
                // toggles just like a click.
                if (!isSelectionMode) {
                    isSelectionMode = true;
                    selectedMediaIds.clear();
                }
                toggleSelection(mediaList.get(position));
            }
        });
        recyclerMediaList.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both the upload-finished action and the progress action reach uploadReceiver.
        IntentFilter filter = new IntentFilter("message_upload_media_service");
        filter.addAction("message_upload_media_progress_update");
        LocalBroadcastManager.getInstance(context).registerReceiver(uploadReceiver, filter);
        // Reloading here shows changes made while the fragment was paused. refreshSelection also
        // picks up a selection changed by another MediaFragment, since that state is static.
        loadMedia();
        refreshSelection();
        updateUploadStatus();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Broadcasts sent while paused are lost, which is why onResume reloads the list and the
        // upload sheet.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(uploadReceiver);
    }

    /**
     * Folders first, then the files by name.
     */
    public void loadMedia() {
        // Any failure, including a ParseException from the database, is only logged. The views
        // below are still updated with whatever the list holds.
        try {
            DataHelper.loadMediaList(context, parentId, mediaList);
            // Only this channel's media: the top level (-1) is that of every channel.
            for (int i = mediaList.size() - 1; i >= 0; i--) {
                if (mediaList.get(i).channelId != channel.id) mediaList.remove(i);
            }
            Collections.sort(mediaList, new Comparator<Media>() {
                @Override
                public int compare(Media first, Media second) {
                    // A folder always sorts before a file. Otherwise names compare ignoring case,
                    // and String.valueOf turns a null name into "null" so it can still be
                    // compared.
                    boolean firstIsFolder = "folder".equals(first.mimeType), secondIsFolder = "folder".equals(second.mimeType);
                    if (firstIsFolder != secondIsFolder) return firstIsFolder ? -1 : 1;
                    return String.valueOf(first.name).compareToIgnoreCase(String.valueOf(second.name));
                }
            });
        } catch (Exception e) {
            Helper.logException(e);
        }
        // These checks cover calls made before initializeComponents has created the adapter and
        // the views.
        if (adapter != null) adapter.notifyDataSetChanged();
        if (noMediaText != null) noMediaText.setVisibility(mediaList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void openMedia(Media media) {
        // Selection mode is checked first, so during a selection a click on a folder toggles it
        // instead of opening it.
        if (isSelectionMode) {
            toggleSelection(media);
        } else if ("folder".equals(media.mimeType)) {
            MediaFragment fragment = new MediaFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("extra_channel", channel);
            bundle.putBoolean("extra_view", isGrid);
            // The nested fragment's parent is this folder's id, so it lists the folder's content
            // and gets the folder as its title.
            bundle.putInt("extra_parent", media.id);
            bundle.putParcelable("extra_media", media);
            fragment.setArguments(bundle);
            navigateToFragment(R.id.layoutDynamicFrame, fragment, true);
        } else if (media.isDownloaded == 1 || Helper.isNetworkAvailable(context)) {
            Helper.openMedia(activity, media, mediaList, false);
        } else {
            notifySimple(getString(R.string.msg_please_check_your_connection));
        }
    }

    /**
     * remove(Integer.valueOf(...)) removes the id itself. remove with an int would remove by
     * position and could throw or drop the wrong item.
     */
    private void toggleSelection(Media media) {
        if (selectedMediaIds.contains(media.id)) {
            selectedMediaIds.remove(Integer.valueOf(media.id));
        } else {
            selectedMediaIds.add(media.id);
        }
        // Removing the last tick ends selection mode, but it leaves the copy and move flags as
        // they are.
        if (selectedMediaIds.isEmpty()) isSelectionMode = false;
        refreshSelection();
    }

    /**
     * Redraws the rows, the title and the menu after the selection changed.
     */
    public void refreshSelection() {
        if (adapter != null) adapter.notifyDataSetChanged();
        if (activity != null && activity.getSupportActionBar() != null) {
            if (isSelectionMode) {
                // During selection the title shows the number of selected items, for example "3".
                activity.getSupportActionBar().setTitle(String.valueOf(selectedMediaIds.size()));
            } else {
                // folder is null at the top of a channel, so the channel's name is shown there.
                activity.getSupportActionBar().setTitle(folder != null ? folder.name : channel.name);
            }
            // This makes the menu run onPrepareOptionsMenu again, which swaps the upload item for
            // the selection actions.
            activity.invalidateOptionsMenu();
        }
    }

    private void leaveSelectionMode() {
        isSelectionMode = false;
        isCopyMode = false;
        isMoveMode = false;
        selectedMediaIds.clear();
        selectedFolderIds.clear();
        refreshSelection();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_media, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Move and delete need the delete permission; copy and download only need an active
        // selection.
        boolean canDelete = new PreferenceHelper(context).hasDeletePermission();
        menu.findItem(R.id.action_upload).setVisible(!isSelectionMode);
        menu.findItem(R.id.action_download).setVisible(isSelectionMode);
        menu.findItem(R.id.action_copy).setVisible(isSelectionMode);
        menu.findItem(R.id.action_move).setVisible(isSelectionMode && canDelete);
        menu.findItem(R.id.action_delete).setVisible(isSelectionMode && canDelete);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_upload) {
            // The channel and parent id go with the upload, and uploadReceiver later compares them
            // to reload this folder.
            Intent intent = new Intent(context, ShowGalleryItemListActivity.class);
            intent.putExtra("extra_channel", channel);
            intent.putExtra("extra_parent", parentId);
            startActivity(intent);
        } else if (id == R.id.action_download) {
            downloadSelection();
        } else if (id == R.id.action_copy || id == R.id.action_move) {
            // These flags and selectedFolderIds are set before the picker starts, because the
            // picker reads them from the static fields.
            isCopyMode = id == R.id.action_copy;
            isMoveMode = id == R.id.action_move;
            selectedFolderIds.clear();
            for (Media media : mediaList) {
                if (selectedMediaIds.contains(media.id) && "folder".equals(media.mimeType)) {
                    selectedFolderIds.add(media.id);
                }
            }
            // The chosen target comes back in onActivityResult under REQUEST_CODE_TARGET.
            startActivityForResult(new Intent(context, AddMediaFromGalleryActivity.class), REQUEST_CODE_TARGET);
        } else if (id == R.id.action_delete) {
            confirmDelete();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the array the server expects, one object per selected id. For ids 5 and 9 it gives
     * [{"Id":5},{"Id":9}].
     */
    private JSONArray selectionJson() {
        JSONArray medias = new JSONArray();
        try {
            for (Integer mediaId : selectedMediaIds) {
                medias.put(new JSONObject().put("Id", mediaId));
            }
        } catch (Exception e) {
            Helper.logException(e);
        }
        return medias;
    }

    private void confirmDelete() {
        // The network check runs only after the user confirms. The selection is kept while the
        // request is running, because onNetworkResponse reads it again to delete the local rows
        // and files.
        new AlertDialog.Builder(context)
                .setTitle(R.string.label_media_delete)
                .setMessage(R.string.message_media_delete)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    if (!Helper.isNetworkAvailable(context)) {
                        notifySimple(getString(R.string.msg_please_check_your_connection));
                        return;
                    }
                    postNetworkRequest(REQUEST_DELETE, ApiEndpoints.DELETE_MULTIPLE_MEDIA, "DELETE_MULTIPLE_MEDIA",
                            RequestParams.stringParam("UserId", String.valueOf(PreferenceHelper.getUserId(context))),
                            RequestParams.stringParam("ChannelId", String.valueOf(channel.id)),
                            RequestParams.arrayParam("Medias", selectionJson()),
                            RequestParams.stringParam("Org_Id", PreferenceHelper.getOrganizationId(context)),
                            RequestParams.stringParam("DeviceId", PreferenceHelper.getDeviceId(context)));
                })
                .show();
    }

    /**
     * The selected files that are not on the device yet go to the download-all job.
     */
    private void downloadSelection() {
        if (!Helper.isNetworkAvailable(context)) {
            notifySimple(getString(R.string.msg_please_check_your_connection));
            return;
        }
        ArrayList<MediaAllDownload> downloads = new ArrayList<>();
        for (Media media : mediaList) {
            if (selectedMediaIds.contains(media.id) && !"folder".equals(media.mimeType) && media.isDownloaded == 0 && media.isDownloading == 0) {
                MediaAllDownload download = new MediaAllDownload();
                download.mediaId = media.id;
                download.channelId = channel.id;
                // A media without version information is queued with version id 0.
                download.versionId = media.version != null ? media.version.id : 0;
                downloads.add(download);
                // The downloading flag is stored at once, so the row and
                // DataHelper.loadDownloadList see the item as running before the service starts.
                media.isDownloading = 1;
                DataHelper.updateMedia(context, media);
            }
        }
        // The service starts only when at least one file was queued, but selection mode ends
        // either way.
        if (!downloads.isEmpty()) {
            Intent intent = new Intent(context, DownloadService.class);
            intent.putParcelableArrayListExtra("downloadlist", downloads);
            context.startService(intent);
        }
        leaveSelectionMode();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request is sent only if the picker returned OK and the selection still exists. A
        // missing target extra is sent as -1.
        if (requestCode == REQUEST_CODE_TARGET && resultCode == Activity.RESULT_OK && data != null && isSelectionMode) {
            postNetworkRequest(REQUEST_COPY_MOVE, ApiEndpoints.mediaContentUrl, isMoveMode ? "MOVE_MEDIA" : "COPY_MEDIA",
                    RequestParams.stringParam("UserId", String.valueOf(PreferenceHelper.getUserId(context))),
                    RequestParams.stringParam("ChannelId", String.valueOf(channel.id)),
                    RequestParams.arrayParam("Medias", selectionJson()),
                    RequestParams.stringParam("TargetChannelId", String.valueOf(data.getIntExtra("SelectedChannel", -1))),
                    RequestParams.stringParam("TargetParentId", String.valueOf(data.getIntExtra("SelectedFolder", -1))),
                    RequestParams.stringParam("Org_Id", PreferenceHelper.getOrganizationId(context)),
                    RequestParams.stringParam("DeviceId", PreferenceHelper.getDeviceId(context)));
        } else if (requestCode == REQUEST_CODE_TARGET) {
            isCopyMode = false;
            isMoveMode = false;
        }
    }

    @Override
    protected void onNetworkResponse(int requestCode, boolean success, String response) {
        super.onNetworkResponse(requestCode, success, response);
        if (!success) {
            notifySimple(getString(R.string.msg_cannot_complete_request));
            return;
        }
        try {
            JSONObject answer = new JSONObject(response);
            int status = answer.optInt("Status");
            if (status == 21131) {
                leaveSelectionMode();
                activity.showSyncDialog(activity, getString(R.string.sync_for_removed_media_update_dialog));
            } else if (status > 0) {
                notifySimple(LoginActivity.errorText(context, answer));
            } else if (requestCode == REQUEST_DELETE) {
                // Each id is loaded from the database before its row is deleted, to find out
                // whether a download of it is still running and must be stopped.
                for (Integer mediaId : selectedMediaIds) {
                    Media media = new Media();
                    media.id = mediaId;
                    DataHelper.loadMedia(context, media);
                    media.deleteFromDatabase(context);
                    if (media.isDownloading == 1) {
                        Intent intent = new Intent(context, MultiDownloadService.class);
                        intent.setAction("stop_download");
                        intent.putExtra("media_object", media);
                        context.startService(intent);
                    }
                    // Downloads are stored in the app's files directory under the media id, the
                    // same file name the adapter checks for thumbnails.
                    new File(context.getFilesDir(), String.valueOf(mediaId)).delete();
                }
                // The answer also lists the content of deleted folders.
                applyChanges(context, answer.optJSONObject("Payload"));
                leaveSelectionMode();
            } else if (requestCode == REQUEST_COPY_MOVE) {
                applyChanges(context, answer.optJSONObject("Payload"));
                leaveSelectionMode();
            }
            // This also runs after an error status, so the list always shows the stored state.
            loadMedia();
        } catch (Exception e) {
            Helper.logException(e);
            notifySimple(getString(R.string.msg_invalid_response_from_server));
        }
    }

    /**
     * Stores the links and media a copy, move or sync answers with, by their sync type (3 deletes).
     */
    public static void applyChanges(Context context, JSONObject payload) throws Exception {
        if (payload == null) return;
        ArrayList<ChannelFiles> links = new ArrayList<>();
        ChannelFiles.parseChannelFiles(payload.optJSONArray("ChannelFiles"), links);
        for (ChannelFiles link : links) {
            if (link.syncType == 3) link.deleteFromDatabase(context);
            else link.insertIntoDatabase(context);
        }
        ArrayList<Media> changed = new ArrayList<>();
        Media.parseMedia(payload.optJSONArray("Media"), changed);
        for (Media media : changed) {
            if (media.syncType == 3) media.deleteFromDatabase(context);
            else media.insertIntoDatabase(context);
        }
    }

    /**
     * Shows MediaActivity's upload sheet while the upload queue holds items, with "Uploading i/n
     * files" in its header and the retry icon when nothing is running.
     */
    private void updateUploadStatus() {
        // Only MediaActivity has the upload sheet, so in any other activity this does nothing.
        if (!(activity instanceof MediaActivity) || ((MediaActivity) activity).bottomSheetLayout == null) return;
        MediaActivity mediaActivity = (MediaActivity) activity;
        // The queue is the static list shared with ShowGalleryItemListActivity and the upload
        // service.
        ArrayList<SelectedMediaFromGalleryModel> queue = ShowGalleryItemListActivity.selectedMediaFromGalleryModels;
        if (!queue.isEmpty()) {
            boolean uploading = false;
            for (SelectedMediaFromGalleryModel item : queue) {
                if (item.isUploadingRunning()) {
                    uploading = true;
                    break;
                }
            }
            mediaActivity.retryUploadImage.setVisibility(uploading ? View.GONE : View.VISIBLE);
            // When no item is running, the header shows 0 as the current index. For example, five
            // queued files that all stopped give "Uploading 0/5 files" with the retry icon shown.
            mediaActivity.uploadCountHeaderText.setText(getString(R.string.label_uploading) + " " + (uploading ? ShowGalleryItemListActivity.currentUploadIndex : 0) + "/" + PreferenceHelper.getUploadMediaCount(context) + " " + getString(R.string.label_files));
            mediaActivity.bottomSheetLayout.setVisibility(View.VISIBLE);
            mediaActivity.uploadMessageText.setVisibility(View.GONE);
            mediaActivity.uploadMediaRecyclerView.setVisibility(View.VISIBLE);
            if (mediaActivity.uploadMediaRecyclerView.getAdapter() != null) {
                mediaActivity.uploadMediaRecyclerView.getAdapter().notifyDataSetChanged();
            }
            updateUploadLayout(true);
        } else {
            // With an empty queue an expanded sheet stays open and shows the message text; a
            // collapsed sheet is hidden and the list's bottom padding is removed.
            if (mediaActivity.bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                mediaActivity.uploadMessageText.setVisibility(View.VISIBLE);
                mediaActivity.uploadMediaRecyclerView.setVisibility(View.GONE);
            } else {
                mediaActivity.bottomSheetLayout.setVisibility(View.GONE);
                updateUploadLayout(false);
            }
            mediaActivity.uploadCountHeaderText.setText(getString(R.string.label_upload));
            mediaActivity.retryUploadImage.setVisibility(View.GONE);
            // The stored count and the index are reset so the next upload batch counts from 1
            // again.
            PreferenceHelper.resetUploadCount(context);
            ShowGalleryItemListActivity.currentUploadIndex = 1;
        }
    }

    /**
     * Keeps the last rows above the upload sheet while it shows.
     */
    public void updateUploadLayout(boolean isSheetVisible) {
        if (recyclerMediaList != null) {
            // Helper.getBottomSheetHeight gives the padding, so the last row can scroll above the
            // sheet.
            recyclerMediaList.setPadding(0, 0, 0, isSheetVisible ? Helper.getBottomSheetHeight(context) : 0);
        }
    }

    /**
     * Rows of media as a list or a grid: thumbnail or type icon, name, date, and the tick of the
     * multi-select. MediaAttachmentActivity uses it too.
     */
    public static class MediaListAdapter extends RecyclerView.Adapter<MediaListAdapter.MediaViewHolder> {

        public interface OnMediaClickListener {
            void onMediaClick(int position);

            void onMediaLongClick(int position);
        }

        private Activity activity;
        private ArrayList<Media> mediaList;
        private Collection<Integer> selectedIds;
        private boolean isGrid;
        private OnMediaClickListener listener;

        /**
         * The adapter keeps the caller's list and id collection, not copies. Their owner changes
         * them and then calls notifyDataSetChanged.
         */
        public MediaListAdapter(Activity activity, ArrayList<Media> mediaList, Collection<Integer> selectedIds, boolean isGrid, OnMediaClickListener listener) {
            this.activity = activity;
            this.mediaList = mediaList;
            this.selectedIds = selectedIds;
            this.isGrid = isGrid;
            this.listener = listener;
        }

        @Override
        public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(activity).inflate(isGrid ? R.layout.partial_channel_item_grid : R.layout.partial_channel_item_list, parent, false);
            return new MediaViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MediaViewHolder holder, int position) {
            Media media = mediaList.get(position);
            holder.nameText.setText(media.name);
            // A media without a creation date shows an empty date.
            holder.dateText.setText(media.createdDate != null ? Helper.getDateLabelFormat().format(media.createdDate) : "");
            holder.selectImage.setVisibility(selectedIds.contains(media.id) ? View.VISIBLE : View.GONE);
            int icon = Helper.getIconForMimeType(media.mimeType);
            File file = new File(activity.getFilesDir(), String.valueOf(media.id));
            Object source = null;
            // An image that is downloaded and present on disk is shown from the file; otherwise
            // the thumbnail URL is used, and otherwise only the type icon. A relative thumbnail
            // such as "/thumbs/a.jpg" is prefixed with ApiEndpoints.BASE_URL.
            if (media.mimeType != null && media.mimeType.startsWith("image") && media.isDownloaded == 1 && file.exists()) {
                source = file;
            } else if (media.thumbnailUrl != null && !media.thumbnailUrl.isEmpty()) {
                source = media.thumbnailUrl.startsWith("http") ? media.thumbnailUrl : ApiEndpoints.BASE_URL + media.thumbnailUrl;
            }
            if (source != null) {
                Glide.with(activity).load(source).apply(new RequestOptions().centerCrop().placeholder(icon).error(icon).diskCacheStrategy(DiskCacheStrategy.ALL)).into(holder.iconImage);
            } else {
                // Clearing cancels any Glide load still pending for a recycled row, which could
                // otherwise put an earlier item's image over the icon.
                Glide.with(activity).clear(holder.iconImage);
                holder.iconImage.setImageResource(icon);
            }
        }

        @Override
        public int getItemCount() {
            return mediaList.size();
        }

        class MediaViewHolder extends RecyclerView.ViewHolder {
            ImageView iconImage, selectImage;
            TextView nameText, dateText;

            MediaViewHolder(View itemView) {
                super(itemView);
                iconImage = itemView.findViewById(R.id.imageIcon);
                selectImage = itemView.findViewById(R.id.imgMultiSelect);
                nameText = itemView.findViewById(R.id.labelName);
                dateText = itemView.findViewById(R.id.txt_created_on);
                // The shared row layout also has channel parts, and media rows hide them.
                itemView.findViewById(R.id.layoutMediaCount).setVisibility(View.GONE);
                itemView.findViewById(R.id.layoutAssignUsers).setVisibility(View.GONE);
                itemView.setOnClickListener(v -> {
                    // NO_POSITION occurs when a row is clicked while it is being removed or laid
                    // out again; such clicks are dropped.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) listener.onMediaClick(getAdapterPosition());
                });
                itemView.setOnLongClickListener(v -> {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) listener.onMediaLongClick(getAdapterPosition());
                    // Returning true consumes the long press, so a normal click does not fire
                    // after it.
                    return true;
                });
            }
        }
    }
}
