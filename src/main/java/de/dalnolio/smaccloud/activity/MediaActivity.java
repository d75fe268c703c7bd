/*
 * Shows the media of one channel and tracks the uploads waiting for it. The launching intent
 * supplies a channel, a grid flag and a parent id. These are passed to a MediaFragment, and a
 * bottom sheet lists the gallery items waiting to upload, read from the static
 * ShowGalleryItemListActivity.selectedMediaFromGalleryModels list. Back and home presses are
 * handled in order: first they clear the static selection state shared with MediaFragment, then
 * they collapse the sheet, then they pop fragments. The action bar and sheet take their colors
 * from the PreferenceHelper theme and accent colors, and the bar is recolored on resume and
 * whenever FCMMessagingService calls its refresh listener.
 */
package de.dalnolio.smaccloud.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.adapter.UploadMediaRecyclerAdapter;
import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.fragment.MediaFragment;
import de.dalnolio.smaccloud.helper.CompletionCallback;
import de.dalnolio.smaccloud.helper.ItemSpacingDecoration;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.model.Media;
import de.dalnolio.smaccloud.service.FCMMessagingService;
import de.dalnolio.smaccloud.service.UploadService;
import de.dalnolio.smaccloud.widgets.WrapContentLinearLayoutManager;

public class MediaActivity extends Activity {
    private Channel channel;
    /**
     * Stays -1 only when there is no launching intent; when an intent exists, getInt returns 0 for
     * a missing key.
     */
    private int parentId = -1;
    private boolean isGrid = false;
    /**
     * Root fragment created in onCreate, used as the fallback whenever the topmost fragment is not
     * a MediaFragment.
     */
    public MediaFragment mediaFragment;
    public static int MEDIA_REQUEST_CODE = 2001;
    public static int MEDIA_RESULT_CODE = 2002;
    // Request codes of the like and comment requests of the media viewers
    public static int likeRequestCode = 2003;
    public static int commentRequestCode = 2004;
    public RecyclerView uploadMediaRecyclerView;
    /**
     * Attached to bottomSheetLayout in onCreate; every back press reads its state before popping
     * fragments.
     */
    public BottomSheetBehavior bottomSheetBehavior;
    public LinearLayout bottomSheetLayout;
    public TextView backButton, uploadCountHeaderText, uploadMessageText;
    public FrameLayout bottomSheetHeaderLayout;
    public ImageView retryUploadImage;
    /**
     * Run by onBackPressed only when the back stack holds exactly three entries, before that press
     * pops anything.
     */
    public CompletionCallback mediaCallback;

    // Sets the channel title and tints the action bar with the configured theme colors
    public void applyActionBarColors() {
        // Called from onResume and from the FCM refresh listener, so color changes in preferences
        // reach the bar without recreating the activity.
        initToolbar();
        if (getSupportActionBar() != null) {
            // Relies on channel having been set from the intent in onCreate.
            getSupportActionBar().setTitle(channel.name);
            // Color.parseColor throws IllegalArgumentException if the stored theme color string is
            // malformed.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(PreferenceHelper.getThemeColor(context))));
            Drawable drawable;
            // Context.getDrawable(int) exists from API 21; older devices go through
            // Resources.getDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable = getDrawable(R.drawable.ic_back_material_vector);
            } else {
                drawable = getResources().getDrawable(R.drawable.ic_back_material_vector);
            }
            if (drawable != null) {
                // SRC_ATOP paints the accent color only over the arrow's opaque pixels, keeping
                // its shape.
                drawable.setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(context)), PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(drawable);
            }
            toolbar.setTitleTextColor(Color.parseColor(PreferenceHelper.getAccentColor(context)));
        }
    }

    @Override
    public void onBackPressed() {
        // Selection mode is static on MediaFragment, so this check and the clear affect every
        // MediaFragment instance at once.
        if (MediaFragment.isSelectionMode) {
            // Leave selection mode instead of navigating back
            MediaFragment.isSelectionMode = false;
            MediaFragment.selectedMediaIds.clear();
            // The last entry in getFragments() is treated as the visible fragment; only it, or the
            // root fragment as fallback, redraws its cleared checkmarks.
            if (fragmentManager != null && fragmentManager.getFragments() != null && !fragmentManager.getFragments().isEmpty() && fragmentManager.getFragments().get(fragmentManager.getFragments().size() - 1) instanceof MediaFragment) {
                if (fragmentManager.getFragments().get(fragmentManager.getFragments().size() - 1) != null) {
                    ((MediaFragment) fragmentManager.getFragments().get(fragmentManager.getFragments().size() - 1)).refreshSelection();
                }
            } else {
                if (mediaFragment != null) {
                    mediaFragment.refreshSelection();
                }
            }
        } else {
            // Any exception here is logged and swallowed, so a failing back press leaves the
            // screen as it was.
            try {
                // An expanded upload sheet takes the first back press, which only collapses it.
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                } else {
                    if (fragmentManager.getBackStackEntryCount() == 3 && mediaCallback != null) {
                        mediaCallback.onComplete();
                    }
                    // With one entry left the activity finishes directly instead of popping its
                    // last fragment.
                    if(fragmentManager.getBackStackEntryCount() == 1) {
                        finish();
                    } else {
                        super.onBackPressed();
                    }
                }
            } catch (Exception e) {
                Helper.logException(e);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media);

        Helper.setupActivity(this);

        // Only when an intent exists are its extras read; the same three keys are then forwarded
        // unchanged in the fragment's argument bundle.
        Intent intent = getIntent();
        if (intent != null) {
            channel = intent.getExtras().getParcelable("extra_channel");
            isGrid = intent.getExtras().getBoolean("extra_view");
            parentId = intent.getExtras().getInt("extra_parent");
        }

        mediaFragment = new MediaFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("extra_channel", channel);
        bundle.putBoolean("extra_view", isGrid);
        bundle.putInt("extra_parent", parentId);
        mediaFragment.setArguments(bundle);
        addFragment(R.id.layoutDynamicFrame, mediaFragment, true);

        // This static listener is replaced on every onCreate, so only the most recently created
        // activity recolors on an update; its destroy releases it.
        FCMMessagingService.refreshListener = refreshListener = new FCMMessagingService.RefreshListener() {
            @Override
            public void onRefresh() {
                applyActionBarColors();
            }
        };

        //Upload Layout
        bottomSheetLayout = findViewById(R.id.layoutBottomSheetUploadMedia);
        bottomSheetHeaderLayout = findViewById(R.id.layoutBottomSheetHeaderView);
        backButton = findViewById(R.id.btnBack);
        uploadCountHeaderText = findViewById(R.id.txtUploadMediaCountHeader);
        retryUploadImage = findViewById(R.id.imgRetryUpload);
        uploadMediaRecyclerView = findViewById(R.id.recyclerUploadMediaList);
        uploadMessageText = findViewById(R.id.txtUploadMessage);

        // BottomSheetBehavior.from throws IllegalArgumentException unless the layout is a
        // CoordinatorLayout child with a bottom sheet behavior.
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Collapsing while no gallery items are pending hides the sheet entirely and tells
                // the fragment through updateUploadLayout(false).
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    if (ShowGalleryItemListActivity.selectedMediaFromGalleryModels == null || ShowGalleryItemListActivity.selectedMediaFromGalleryModels.isEmpty()) {
                        bottomSheetLayout.setVisibility(View.GONE);
                        if (mediaFragment != null) {
                            mediaFragment.updateUploadLayout(false);
                        }
                    }
                }

                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    backButton.setVisibility(View.VISIBLE);
                    // The upload list is shown on expand unless the pending list exists and is
                    // empty.
                    if (ShowGalleryItemListActivity.selectedMediaFromGalleryModels == null || !ShowGalleryItemListActivity.selectedMediaFromGalleryModels.isEmpty()) {
                        uploadMediaRecyclerView.setVisibility(View.VISIBLE);
                    }
                } else {
                    backButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        // A header tap toggles only between collapsed and expanded; taps during dragging, settling
        // or hidden states do nothing.
        bottomSheetHeaderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });

        retryUploadImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry restarts UploadService and sends the local "message_upload_media_service"
                // broadcast; without a network only a message is shown.
                if (Helper.isNetworkAvailable(context)) {
                    Intent startServiceIntent = new Intent(context, UploadService.class);
                    startService(startServiceIntent);
                    Intent intent = new Intent("message_upload_media_service");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else {
                    showMessage(getString(R.string.msg_please_check_your_connection));
                }
            }
        });

        // This button is visible only while the sheet is expanded, and it just collapses the
        // sheet.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });

        uploadMediaRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // The header, texts and retry icon use the same preference colors as the action bar;
        // unlike the bar, these are set only once, in onCreate.
        backButton.setTextColor(Color.parseColor(PreferenceHelper.getAccentColor(context)));
        uploadCountHeaderText.setTextColor(Color.parseColor(PreferenceHelper.getAccentColor(context)));
        bottomSheetHeaderLayout.setBackgroundColor(Color.parseColor(PreferenceHelper.getThemeColor(context)));
        retryUploadImage.setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(context)));
        uploadMessageText.setTextColor(Color.parseColor(PreferenceHelper.getAccentColor(context)));

        ItemSpacingDecoration itemDecoration = new ItemSpacingDecoration(context, R.dimen.padding_gridview_item);
        uploadMediaRecyclerView.addItemDecoration(itemDecoration);
        // The adapter is built from the same static pending list that the sheet callback checks
        // for emptiness.
        UploadMediaRecyclerAdapter adapter = new UploadMediaRecyclerAdapter(ShowGalleryItemListActivity.selectedMediaFromGalleryModels, context);
        uploadMediaRecyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (MediaFragment.isSelectionMode) {
                MediaFragment medFrag = null;
                if (fragmentManager != null && fragmentManager.getFragments() != null && !fragmentManager.getFragments().isEmpty() && fragmentManager.getFragments().get(fragmentManager.getFragments().size() - 1) instanceof MediaFragment) {
                    if (fragmentManager.getFragments().get(fragmentManager.getFragments().size() - 1) != null) {
                        medFrag = (MediaFragment) fragmentManager.getFragments().get(fragmentManager.getFragments().size() - 1);
                    }
                } else {
                    medFrag = mediaFragment;
                }

                if (null != medFrag) {
                    // Select all media unless everything is already selected
                    if (MediaFragment.selectedMediaIds.size() != medFrag.mediaList.size()) {
                        MediaFragment.selectedMediaIds.clear();
                        for (Media media : medFrag.mediaList) {
                            MediaFragment.selectedMediaIds.add(media.id);
                        }
                        medFrag.refreshSelection();
                    } else {
                        onBackPressed();
                    }
                }
            } else {
                onBackPressed();
            }
        }
        // super still runs for every item, home included, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied here so colors changed while another screen was in front show on return.
        applyActionBarColors();
    }
}
