/*
 * Lists the locally stored channels in a grid, with a floating action menu for search and channel
 * creation, and an action-bar menu that switches between a normal set and a multi-select set of
 * items. One dialog creates or edits a channel, or assigns users to it. Rows come from
 * DataHelper.getChannels into arraylistChannels and are refilled by refreshChannels and by the
 * upload broadcast receiver. Requests go out through postNetworkRequest and return in
 * onNetworkResponse, which branches on the request code and can chain one request into the next.
 * The dialog's views, the users list and existingChannel are fields shared by showChannelDialog,
 * the response handlers, the image pickers and the save upload, so the dialog is built before
 * those write into it.
 */
package de.dalnolio.smaccloud.fragment;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.activity.CreateUserActivity;
import de.dalnolio.smaccloud.activity.DashboardActivity;
import de.dalnolio.smaccloud.activity.MediaActivity;
import de.dalnolio.smaccloud.activity.MediaSearchActivity;
import de.dalnolio.smaccloud.activity.ShowGalleryItemListActivity;
import de.dalnolio.smaccloud.adapter.ChannelUserListAdapter;
import de.dalnolio.smaccloud.adapter.ChannelsAdapter;
import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.base.BaseFragment;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.base.RequestParams;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.helper.ApiClientFactory;
import de.dalnolio.smaccloud.helper.ApiEndpoints;
import de.dalnolio.smaccloud.helper.MarkerInterface;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.model.ChannelUser;
import de.dalnolio.smaccloud.model.Media;
import de.dalnolio.smaccloud.model.SelectedMediaFromGalleryModel;
import de.dalnolio.smaccloud.model.User;
import de.dalnolio.smaccloud.model.UserProfile;
import de.dalnolio.smaccloud.service.FCMInstanceIdService;
import de.dalnolio.smaccloud.service.SMACCloudApplication;
import de.dalnolio.smaccloud.widgets.LoadingDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChannelsFragment extends BaseFragment implements MarkerInterface, View.OnClickListener, ChannelUserListAdapter.UserSelectListener {

    /**
     * Ids of the channels picked in multi-select mode. The list is public and static, so the
     * selection outlives this fragment instance and other classes can reach it. refreshChannels
     * reads its size to choose which action-bar items show.
     */
    public static ArrayList<Integer> selectedChannelIds = new ArrayList<>();
    /**
     * True while channels are being picked. A long click turns it on and item taps add or remove
     * ids. It turns off when the last id is removed. bindEvents and refreshChannels branch on it.
     */
    public static boolean multiSelectMode = false;
    /**
     * Rebuilt by showChannelDialog whenever the plan has not expired. The 501 handler checks
     * whether it is showing to decide between refreshing the user list and opening a new create
     * dialog.
     */
    Dialog channelDialog;
    private ChannelsAdapter adapterChannels;
    private LinearLayout layoutSearch, layoutCreateChannel;
    /**
     * Rows shown by the channel list, indexed by adapter position in the click handlers.
     * refreshChannels and the upload receiver clear and refill this list object in place; they
     * create a new one only while it is null.
     */
    private ArrayList<Channel> arraylistChannels;
    /**
     * File path of the latest camera capture or picked image. openCamera stores the capture target
     * here before launching the camera, and handleCameraResult reads it back, so the value must
     * still be set when the result arrives.
     */
    private String path = "";
    private RecyclerView recyclerViewChannels;
    private RecyclerView.LayoutManager gridManager;
    private RecyclerView.LayoutManager listManager;
    /**
     * Passed to the channel adapter, and to MediaActivity as extra_view when a channel opens.
     */
    private boolean isGrid = true;
    private FrameLayout frameLayoutChannelList;
    private FloatingActionButton fabMain, fabSearch, fabAddChannel;
    private Animation fab_open, fab_close, rotate_forward, rotate_backward;
    /**
     * Whether the floating search and create rows are expanded. Item taps, list touches and the
     * menu buttons collapse them through toggleFabMenu, which also flips this flag.
     */
    private Boolean isFabOpen = false;
    private TextView txt_search_floting_label, flotingAddchannelLable;
    private AdView adView;
    private PreferenceHelper prefManager;
    /**
     * Listens on the two local broadcast actions registered in registerUploadReceiver. A
     * finished-upload message reloads the channels when it carries social_media_channel_create,
     * and it always redraws the whole upload sheet. A progress message only redraws the sheet's
     * first row.
     */
    private BroadcastReceiver broadcastReceiverUploadMedia = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals("message_upload_media_service")) {
                    // Only uploads that created a channel reload rows from DataHelper. The list is
                    // cleared in place, or created when null, before notifyDataSetChanged redraws
                    // it.
                    if (intent.getExtras() != null && intent.getExtras().containsKey("social_media_channel_create")) {
                        if (arraylistChannels == null) {
                            arraylistChannels = new ArrayList<>();
                        } else {
                            arraylistChannels.clear();
                        }
                        try {
                            DataHelper.getChannels(context, arraylistChannels);
                        } catch (ParseException e) {
                            Helper.logException(e);
                        }
                    }
                    // false makes updateUploadStatus notify the whole upload list. The progress
                    // branch below passes true, which notifies only the first queued entry.
                    updateUploadStatus(false);
                    if (recyclerViewChannels != null && recyclerViewChannels.getAdapter() != null) {
                        recyclerViewChannels.getAdapter().notifyDataSetChanged();
                    }
                } else if (intent.getAction().equals("message_upload_media_progress_update")) {
                    updateUploadStatus(true);
                }
            }
        }
    };
    /**
     * The organization's users as returned by GET_USERS, each with a selection flag. The 501 and
     * 505 handlers replace it with a new list and 504 marks entries selected. The select-all
     * controls, the search filter and the save request all read it.
     */
    List<UserProfile> users = new ArrayList<>();
    String channelName = "";
    /**
     * Local file of the channel image chosen in the dialog. It is deleted and cleared when a
     * dialog opens, deleted on cancel and deleted after a successful save. An empty value means no
     * image was picked.
     */
    String selectedImagePath = "";
    TextView dialogTitle, cancelText, saveText;
    Button chooseButton, selectAllButton;
    ProgressBar userListProgress;
    ImageView shareViaLinkImage;
    View userListDivider;
    EditText userSearchEdit;
    ChannelUserListAdapter userListAdapter;
    EditText channelNameEdit;
    TextInputLayout channelNameLayout;
    ImageView backgroundImage, addUserImage;
    /**
     * String ids of the users that were on the channel when the 504 response arrived. On update,
     * each of them that is no longer selected goes into UsersToRemove.
     */
    ArrayList<String> originalUserIds;
    AppCompatCheckBox selectAllCheckBox;
    private LoadingDialog progressDialog;
    private Channel existingChannel;
    private String selectedUrl;
    /**
     * Stored so that showChannelDialog can show the progress bar when loading started before the
     * dialog's views existed. onAssignUsersClick, for example, calls setUserListLoading(true)
     * before it opens the dialog.
     */
    private boolean isGetChannelUserListLoading = false;
    RecyclerView userRecyclerView;
    /**
     * True when every user is selected. The select-all button and the checkbox read it to decide
     * whether a press selects everyone or clears the selection. onUserSelected and the 504 handler
     * keep it in step.
     */
    private boolean flagSelectButton = false;
    /**
     * Set in onCreateOptionsMenu. Until then refreshChannels skips all icon and visibility work.
     */
    public Menu optionsMenu;

    /**
     * Attaches click, long-click and touch handlers to adapterChannels and the list views, so
     * initializeComponents must have created them first.
     */
    @Override
    protected void bindEvents() {
        super.bindEvents();
        ChannelsAdapter.ClickListener clickListener = new ChannelsAdapter.ClickListener() {
            @Override
            public void onItemClick(int position, View v) {

                // Any item tap first collapses an open floating menu, in either mode.
                if (isFabOpen) {
                    toggleFabMenu();
                }

                // Outside multi-select a tap opens MediaActivity for that channel, passing the
                // grid flag and -1 as extra_parent.
                if (ChannelsFragment.multiSelectMode == false) {
                    Channel channel = arraylistChannels.get(position);
                    Intent intent = new Intent(getActivity(), MediaActivity.class);
                    intent.putExtra("extra_channel", channel);
                    intent.putExtra("extra_view", isGrid);
                    intent.putExtra("extra_parent", -1);
                    startActivity(intent);
                } else {
                    if (selectedChannelIds.contains(arraylistChannels.get(position).id)) {
                        // Ids are ints, so remove is given the index that indexOf finds. Passing
                        // the id straight to remove(int) would drop the element at that position
                        // instead. For example, with ids [12, 40], removing 40 needs index 1.
                        selectedChannelIds.remove(selectedChannelIds.indexOf(arraylistChannels.get(position).id));
                    } else {
                        selectedChannelIds.add(arraylistChannels.get(position).id);
                        // The flip animation is posted 100 ms later, after refreshChannels below
                        // has notified the adapter, and the row is looked up by layout position.
                        // If that row is off screen its holder is null and nothing animates.
                        // Removing an id never animates.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (recyclerViewChannels.findViewHolderForLayoutPosition(position) != null
                                            && recyclerViewChannels.findViewHolderForLayoutPosition(position).itemView != null) {
                                        AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.flip);
                                        set.setTarget(recyclerViewChannels.findViewHolderForLayoutPosition(position).itemView.findViewById(R.id.imgMultiSelect));
                                        set.start();
                                    }
                                } catch (Exception e) {
                                    Helper.logException(e);
                                }
                            }
                        }, 100);


                    }
                    // Removing the last selected id ends multi-select, so the refresh below
                    // restores the normal action-bar items.
                    if (selectedChannelIds.isEmpty()) {
                        ChannelsFragment.multiSelectMode = false;
                    }

                    refreshChannels();

                }
            }

            @Override
            public void onDetailClick(int position, View v) {

                if (isFabOpen) {
                    toggleFabMenu();
                }

                notifySimple("item detail view");
            }

            // Opens the dialog for sharing a channel with users. An expired plan shows only a
            // message, and missing edit rights show a permission message. With assign rights the
            // dialog opens at once with its spinner while users load: via GET_USERS and then
            // GET_CHANNEL_USERS when users is empty, or via GET_CHANNEL_USERS alone otherwise.
            // Without assign rights the dialog opens in edit mode with no user list.
            @Override
            public void onAssignUsersClick(int position, View v) {

                Helper.hideKeyboard(v);
                if (PreferenceHelper.isPlanExpired(context)) {
                    Helper.showMessageDialog(context, getString(R.string.title_subscription_has_expired));
                } else {
                    if (prefManager.canEditChannel()) {
                        // existingChannel must be set before the request, because the 505 handler
                        // reads it to chain the channel-user request for this channel.
                        existingChannel = arraylistChannels.get(position);
                        if (prefManager.canAssignUsers()) {
                            if (users.isEmpty()) {
                                if (Helper.isNetworkAvailable(context)) {
                                    try {
                                        setUserListLoading(true);
                                        showChannelDialog(existingChannel, true);
                                        // The request is posted with Helper.showLoader cleared
                                        // while the dialog's progress bar shows; onNetworkResponse
                                        // sets the flag back to true.
                                        Helper.showLoader = false;
                                        postNetworkRequest(505, ApiEndpoints.urlGetUsers, "GET_USERS", RequestParams.stringParam("UserId", String.valueOf(PreferenceHelper.getUserId(context))), RequestParams.stringParam("Keyword", ""), RequestParams.stringParam("Offset", "1"),
                                                RequestParams.stringParam("Count", "1"), RequestParams.stringParam("SortBy", ""), RequestParams.stringParam("SortOrder", "0"), RequestParams.stringParam("Org_Id", PreferenceHelper.getOrganizationId(context)));
                                    } catch (Exception e) {
                                        Helper.logException(e);
                                    }

                                } else {
                                    notifySimple(getString(R.string.msg_please_check_your_connection));
                                }
                            } else {

                                if (Helper.isNetworkAvailable(context)) {
                                    try {

                                        // Selection flags left by an earlier dialog are cleared,
                                        // so that 504 marks only the users currently on this
                                        // channel.
                                        for (int i = 0; i < users.size(); i++) {
                                            users.get(i).setSelected(false);
                                        }
                                        setUserListLoading(true);
                                        showChannelDialog(existingChannel, true);
                                        Helper.showLoader = false;
                                        postNetworkRequest(504, ApiEndpoints.urlGetChannelUsers, "GET_CHANNEL_USERS", RequestParams.stringParam("UserId", String.valueOf(PreferenceHelper.getUserId(context))),
                                                RequestParams.stringParam("ChannelId", String.valueOf(existingChannel.id)), RequestParams.stringParam("Org_Id", PreferenceHelper.getOrganizationId(context)));
                                    } catch (Exception e) {
                                        Helper.logException(e);
                                    }
                                } else {
                                    notifySimple(getString(R.string.msg_please_check_your_connection));
                                }
                            }
                        } else {
                            showChannelDialog(existingChannel, false);
                        }
                    } else {
                        Helper.showNoPermissionMessage(context);
                    }
                }

            }
        };

        adapterChannels.setClickListener(clickListener);

        // A long click outside multi-select starts it with that channel selected and redraws the
        // menu. Long clicks while already selecting do nothing.
        adapterChannels.setLongClickListener(new ChannelsAdapter.LongClickListener() {
            @Override
            public void onItemLongClick(final int position, View v) {
                if (multiSelectMode == false) {
                    Channel channel = arraylistChannels.get(position);
                    selectedChannelIds.add(channel.id);
                    multiSelectMode = true;
                    refreshChannels();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                if (recyclerViewChannels.findViewHolderForLayoutPosition(position) != null
                                        && recyclerViewChannels.findViewHolderForLayoutPosition(position).itemView != null) {
                                    AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.flip);
                                    set.setTarget(recyclerViewChannels.findViewHolderForLayoutPosition(position).itemView.findViewById(R.id.imgMultiSelect));
                                    set.start();
                                }
                            } catch (Exception e) {
                                Helper.logException(e);
                            }

                        }
                    }, 100);
                }
            }
        });

        // Touches on the list container or on the list collapse an open floating menu. Returning
        // false leaves the event to the views, so scrolling and item clicks still work.
        frameLayoutChannelList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {


                if (isFabOpen) {
                    toggleFabMenu();
                }
                return false;
            }
        });

        recyclerViewChannels.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (isFabOpen) {
                    toggleFabMenu();
                }
                return false;
            }
        });

    }


    /**
     * Refreshes the push token and finds the list and floating-menu views, then tints them. It
     * shows or hides the banner ad, loads the channels from the local database into a new adapter,
     * and registers the static refresh callback. The adapter and views created here are the ones
     * bindEvents and the later callbacks use.
     */
    @Override
    @SuppressLint("ResourceType")
    protected void initializeComponents() {
        super.initializeComponents();
        FCMInstanceIdService fcmInstanceIdService = new FCMInstanceIdService(context);
        fcmInstanceIdService.refreshToken();

        // This manager is not attached to the channel list, which gets a grid manager from
        // updateGridLayout. showChannelDialog replaces it for the dialog's user list.
        listManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        frameLayoutChannelList = (FrameLayout) findViewById(R.id.frameLayoutChannelList);
        recyclerViewChannels = (RecyclerView) findViewById(R.id.listChannels);
        recyclerViewChannels.setHasFixedSize(true);

        layoutSearch = (LinearLayout) findViewById(R.id.layoutSearch);
        layoutCreateChannel = (LinearLayout) findViewById(R.id.layoutCreateChannel);
        fabMain = (FloatingActionButton) findViewById(R.id.fabMain);
        fabSearch = (FloatingActionButton) findViewById(R.id.fabSearch);
        fabAddChannel = (FloatingActionButton) findViewById(R.id.fabAddChannel);

        fab_open = AnimationUtils.loadAnimation(getActivity(), R.anim.fab1_show);
        fab_close = AnimationUtils.loadAnimation(getActivity(), R.anim.fab1_hide);
        rotate_forward = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_forward);
        rotate_backward = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_backward);
        txt_search_floting_label = (TextView) findViewById(R.id.txt_search_floting_label);
        flotingAddchannelLable = (TextView) findViewById(R.id.txt_channel_floting_label);

        adView = (AdView) findViewById(R.id.adView);
        // The banner loads with the application's shared ad request only when Helper.shouldShowAds
        // allows it; otherwise it is removed from the layout.
        if (Helper.shouldShowAds(context)) {
            adView.loadAd(SMACCloudApplication.adRequest);
        } else {
            adView.setVisibility(View.GONE);
        }

        // Theme and accent colors are stored as strings. Color.parseColor throws
        // IllegalArgumentException if a stored value is not a color it recognises.
        fabMain.setColorFilter(Color.parseColor(PreferenceHelper.getThemeColor(activity)));
        fabMain.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(PreferenceHelper.getAccentColor(context))));
        fabSearch.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(PreferenceHelper.getAccentColor(context))));
        fabAddChannel.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(PreferenceHelper.getAccentColor(context))));

        androidx.core.widget.ImageViewCompat.setImageTintList(fabSearch, ColorStateList.valueOf(Color.parseColor(PreferenceHelper.getThemeColor(context))));
        androidx.core.widget.ImageViewCompat.setImageTintList(fabAddChannel, ColorStateList.valueOf(Color.parseColor(PreferenceHelper.getThemeColor(context))));

        fabMain.setOnClickListener(this);
        layoutSearch.setOnClickListener(this);
        layoutCreateChannel.setOnClickListener(this);

        // The column count follows the current orientation and device size. onConfigurationChanged
        // repeats this on rotation.
        updateGridLayout(getResources().getConfiguration());

        arraylistChannels = new ArrayList<Channel>();
        if (!arraylistChannels.isEmpty()) {
            arraylistChannels.clear();
        }

        try {
            DataHelper.getChannels(context, arraylistChannels);
        } catch (ParseException e) {
            Helper.logException(e);
        }

        // The adapter receives the list object that refreshChannels later clears and refills.
        adapterChannels = new ChannelsAdapter(activity, arraylistChannels);
        adapterChannels.setGrid(isGrid);
        recyclerViewChannels.setAdapter(adapterChannels);

        // A static callback on the base activity class, so code elsewhere can make this fragment
        // reload its channels.
        Activity.refreshCallback = new Activity.ActivityCallback() {
            @Override
            public void onRefresh() {
                refreshChannels();

            }
        };
    }

    /**
     * Only RESULT_OK results are handled. Gallery and camera results fill the dialog's image. Code
     * 1001 is what the dialog starts CreateUserActivity with; its result reloads users with
     * GET_USERS, and when existingChannel is set that response chains to GET_CHANNEL_USERS.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == android.app.Activity.RESULT_OK) {
            if (requestCode == Helper.REQUEST_GALLERY) {
                handleGalleryResult(data);
            } else if (requestCode == Helper.REQUEST_CAMERA) {
                handleCameraResult(data);
            } else if (requestCode == 1001) {
                if (Helper.isNetworkAvailable(context)) {
                    try {

                        Helper.showLoader = false;
                        postNetworkRequest(505, ApiEndpoints.urlGetUsers, "GET_USERS", RequestParams.stringParam("UserId", String.valueOf(PreferenceHelper.getUserId(context))), RequestParams.stringParam("Keyword", ""), RequestParams.stringParam("Offset", "1"),
                                RequestParams.stringParam("Count", "1"), RequestParams.stringParam("SortBy", ""), RequestParams.stringParam("SortOrder", "0"), RequestParams.stringParam("Org_Id", PreferenceHelper.getOrganizationId(context)));
                    } catch (Exception e) {
                        Helper.logException(e);
                    }

                } else {
                    notifySimple(getString(R.string.msg_please_check_your_connection));
                }
            }
        }
    }

    /**
     * Registers this fragment as the host's selectionListener. The host is cast to
     * DashboardActivity, so any other host throws ClassCastException here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((DashboardActivity) context).selectionListener = this;
    }

    /**
     * Handles the main floating button, which only toggles the menu, and the two menu rows. Search
     * opens MediaSearchActivity. Create needs the create-channel right and a connection, then
     * loads users with the shared loader shown, and the 501 response opens the create dialog. The
     * menu is collapsed whichever branch runs.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.fabMain:
                toggleFabMenu();
                break;
            case R.id.layoutSearch:
                Intent intent = new Intent(activity, MediaSearchActivity.class);
                startActivity(intent);
                toggleFabMenu();
                break;
            case R.id.layoutCreateChannel:

                if (prefManager.canCreateChannel()) {
                    if (Helper.isNetworkAvailable(context)) {
                        try {
                            Helper.showLoader = true;
                            postNetworkRequest(501, ApiEndpoints.urlGetUsers, "GET_USERS", RequestParams.stringParam("UserId", String.valueOf(PreferenceHelper.getUserId(context))), RequestParams.stringParam("Keyword", ""), RequestParams.stringParam("Offset", "1"),
                                    RequestParams.stringParam("Count", "1"), RequestParams.stringParam("SortBy", ""), RequestParams.stringParam("SortOrder", "0"), RequestParams.stringParam("Org_Id", PreferenceHelper.getOrganizationId(context)));
                        } catch (Exception e) {
                            Helper.logException(e);
                        }

                    } else {
                        notifySimple(getString(R.string.msg_please_check_your_connection));
                    }
                } else {
                    Helper.showNoPermissionMessage(context);
                }
                toggleFabMenu();
                break;

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateGridLayout(newConfig);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prefManager is created here. toggleFabMenu, refreshChannels, the click handlers and the
        // dialog read it for permission checks.
        setHasOptionsMenu(true);
        prefManager = new PreferenceHelper(context);
        updateUploadStatus(false);

    }

    /**
     * The menu is cleared before inflating so items from an earlier inflation do not pile up.
     * Storing the menu lets refreshChannels tint icons and set visibility.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_channels, menu);
        optionsMenu = menu;
        refreshChannels();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_channels, container, false);
    }

    /**
     * Dispatches responses by request code. 501 and 505 load the organization's users; 501 also
     * stores them locally and opens the create dialog when none is showing. 504 marks the users
     * already on existingChannel, 503 stores the returned channels and channel users, 506 chains
     * into 503 with the selected users, and 507 deletes a channel and its media locally. A
     * positive Status is an error shown through DataHelper.getErrorMessage. optInt returns 0 when
     * Status is absent, so such a body counts as success.
     */
    @Override
    protected void onNetworkResponse(int requestCode, boolean success, String response) {
        super.onNetworkResponse(requestCode, success, response);
        // Request handlers clear Helper.showLoader before posting a request. It is set back to
        // true here, so the next request shows progress unless its caller clears it again.
        Helper.showLoader = true;
        if (requestCode == 501) {
            if (success) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    int status = jsonResponse.optInt("Status");
                    if (status > 0) {
                        notifySimple(DataHelper.getErrorMessage(context, String.valueOf(status), Helper.languageCode));
                    } else {
                        JSONArray payload = jsonResponse.getJSONArray("Payload");
                        // users becomes a new list from Gson, so adapters built earlier do not
                        // show it until updateData is called or a new adapter is attached.
                        users = new Gson().fromJson(payload.toString(), new TypeToken<List<UserProfile>>() {
                        }.getType());
                        for (int i = 0; i < payload.length(); i++) {
                            JSONObject jsonUser = payload.getJSONObject(i);
                            // Only entries with a non-null Id are written to the local user table.
                            // The Gson list above keeps every entry.
                            if (jsonUser.has("Id") && !jsonUser.isNull("Id")) {
                                User user = new User();
                                User.parseJson(jsonUser, user);
                                user.insertIntoDatabase(context);
                            }

                        }
                        // If a dialog is already open, its adapter gets the new list; otherwise
                        // the create dialog opens with the user list.
                        if (channelDialog != null && channelDialog.isShowing()) {
                            if (userListAdapter != null) {
                                userListAdapter.updateData(users);
                            }
                        } else {
                            showChannelDialog(null, true);
                        }
                    }

                } catch (Exception e) {
                    notifySimple(getString(R.string.msg_invalid_response_from_server));
                }
            }
        } else if (requestCode == 504) {
            if (success) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    int status = jsonResponse.optInt("Status");
                    if (status > 0) {
                        notifySimple(DataHelper.getErrorMessage(context, String.valueOf(status), Helper.languageCode));
                    } else {
                        JSONArray payloadJSON = jsonResponse.getJSONArray("Payload");
                        // The channel's current users, matched by id against the full users list
                        // with a linear scan for each user. For example, with users 3, 5 and 8 and
                        // a payload of 5 and 8, users 5 and 8 become selected and originalUserIds
                        // holds 5 and 8 as strings. The select-all state ends false.
                        List<UserProfile> userProfiles = new Gson().fromJson(payloadJSON.toString(), new TypeToken<List<UserProfile>>() {
                        }.getType());
                        for (int i = 0; i < users.size(); i++) {
                            if (containsUserId(userProfiles, users.get(i).getId())) {
                                users.get(i).setSelected(true);
                            }
                        }
                        // The spinner hides once the selections are known.
                        setUserListLoading(false);
                        if (originalUserIds == null) {
                            originalUserIds = new ArrayList<>();
                        }

                        if (users != null && users.size() > 0) {
                            originalUserIds.clear();

                            for (UserProfile userProfile : users) {
                                if (userProfile.isSelected()) {
                                    originalUserIds.add(String.valueOf(userProfile.getId()));
                                }
                            }
                            // A new adapter is attached so the list redraws with the flags just
                            // set. userRecyclerView comes from the dialog opened before this
                            // request was posted.
                            userListAdapter = new ChannelUserListAdapter(activity, users, this);
                            userRecyclerView.setAdapter(userListAdapter);
                        }
                        if (userListAdapter != null) {

                            userListAdapter.notifyDataSetChanged();

                        } else if (userRecyclerView != null) {
                            userListAdapter = new ChannelUserListAdapter(activity, users, this);
                            userRecyclerView.setAdapter(userListAdapter);
                        }

                        // The checkbox shows whether every user is selected. flagSelectButton
                        // follows it, so the next select-all press does the opposite.
                        if (users != null && !users.isEmpty()) {
                            boolean isAllSelected = true;
                            for (UserProfile userProfile : users) {
                                if (!userProfile.isSelected()) {
                                    isAllSelected = false;
                                    break;
                                }
                            }
                            selectAllCheckBox.setChecked(isAllSelected);
                            flagSelectButton = isAllSelected;
                        }


                    }
                } catch (Exception e) {
                    notifySimple(getString(R.string.msg_invalid_response_from_server));
                }
            }
        } else if (requestCode == 505) {
            if (success) {
                try {

                    JSONObject jsonResponse = new JSONObject(response);
                    int status = jsonResponse.optInt("Status");
                    if (status > 0) {
                        notifySimple(DataHelper.getErrorMessage(context, String.valueOf(status), Helper.languageCode));
                    } else {
                        JSONArray payload = jsonResponse.getJSONArray("Payload");
                        // On success users is replaced. The follow-up below runs whenever the body
                        // parsed, because it sits outside the Status check.
                        users = new Gson().fromJson(payload.toString(), new TypeToken<List<UserProfile>>() {
                        }.getType());
                    }
                    // With a channel set, as from onAssignUsersClick or after adding a user while
                    // editing, the channel's users are fetched next, again without the shared
                    // loader. With no channel set, an open dialog's list is refreshed instead.
                    if (existingChannel != null) {
                        Helper.showLoader = false;
                        postNetworkRequest(504, ApiEndpoints.urlGetChannelUsers, "GET_CHANNEL_USERS", RequestParams.stringParam("UserId", String.valueOf(PreferenceHelper.getUserId(context))),
                                RequestParams.stringParam("ChannelId", String.valueOf(existingChannel.id)), RequestParams.stringParam("Org_Id", PreferenceHelper.getOrganizationId(context)));
                    } else if (userListAdapter != null) {
                        userListAdapter.updateData(users);
                    }
                } catch (Exception e) {
                    notifySimple(getString(R.string.msg_invalid_response_from_server));
                }
            }
        } else if (requestCode == 503) {

            // Like 506 and 507, 503 parses without checking success, and an unparsable body shows
            // the invalid-response message. The finally block hides the save progress dialog
            // whatever happens, which also ends the wait begun by 506.
            try {
                JSONObject jsonResponse = new JSONObject(response);
                int status = jsonResponse.optInt("Status");

                if (status > 0) {
                    notifySimple(DataHelper.getErrorMessage(context, String.valueOf(status), Helper.languageCode));

                } else {


                    JSONObject channelPayload = jsonResponse.getJSONObject("Payload");
                    ArrayList<Channel> channels = new ArrayList<>();
                    // Returned channels and channel-user links are written to the local database
                    // before refreshChannels reads the list back from it.
                    Channel.parseChannels(channelPayload.optJSONArray("Channels"), channels);
                    for (Channel channel : channels) {
                        channel.insertIntoDatabase(context);
                    }


                    JSONArray channelUsersJSON = channelPayload.optJSONArray("ChannelUsers");

                    ArrayList<ChannelUser> channelUsers = new ArrayList<ChannelUser>();
                    ChannelUser.parseChannelUsers(channelUsersJSON, channelUsers);
                    for (ChannelUser channelUser : channelUsers) {
                        channelUser.insertIntoDatabase(context);
                    }

                    refreshChannels();

                    if (channelDialog.isShowing() && channelDialog != null) {
                        channelDialog.dismiss();
                    }

                }


            } catch (Exception e) {
                notifySimple(getString(R.string.msg_invalid_response_from_server));

            } finally {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } else if (requestCode == 506) {

            // A successful 506 sends the selected users to ADD_CHANNEL_USERS for existingChannel,
            // or with an empty channel id when none is set. The progress dialog stays up during
            // that call and the 503 handler hides it. An error Status, a lost connection or an
            // exception hides it here instead.
            try {
                JSONObject jsonResponse = new JSONObject(response);
                int status = jsonResponse.optInt("Status");

                if (status > 0) {
                    notifySimple(DataHelper.getErrorMessage(context, String.valueOf(status), Helper.languageCode));

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                } else {

                    if (Helper.isNetworkAvailable(context)) {
                        // Only users with the selection flag go into the array, each as an object
                        // holding just its Id.
                        JSONArray userJSONArray = new JSONArray();
                        if (users != null && users.size() > 0) {
                            for (int i = 0; i < users.size(); i++) {
                                if (users.get(i).isSelected()) {
                                    JSONObject userJSON = new JSONObject();
                                    userJSON.put("Id", users.get(i).getId());
                                    userJSONArray.put(userJSON);
                                }
                            }
                        }

                        Helper.showLoader = false;
                        postNetworkRequest(503, ApiEndpoints.urlAddChannelUsers, "ADD_CHANNEL_USERS", RequestParams.stringParam("UserId", String.valueOf(PreferenceHelper.getUserId(context))), RequestParams.stringParam("ChannelId", existingChannel != null ? String.valueOf(existingChannel.id) : ""),
                                RequestParams.arrayParam("Users", userJSONArray), RequestParams.stringParam("Org_Id", PreferenceHelper.getOrganizationId(context)), RequestParams.stringParam("DeviceId", PreferenceHelper.getDeviceId(context)));

                    } else {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }


            } catch (Exception e) {
                Helper.logException(e);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } else if (requestCode == 507) {
            // When a successful 507 Payload has an Id, that channel's media rows are deleted
            // first, then the channel row, and then the list reloads. A Payload without Id changes
            // nothing.
            try {

                JSONObject jsonResponse = new JSONObject(response);
                int status = jsonResponse.optInt("Status");
                if (status > 0) {
                    notifySimple(DataHelper.getErrorMessage(context, String.valueOf(status), Helper.languageCode));

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                } else {

                    JSONObject payLoadJSON = jsonResponse.getJSONObject("Payload");
                    if (payLoadJSON.has("Id")) {
                        Channel channel = new Channel();
                        channel.id = payLoadJSON.optInt("Id");
                        ArrayList<Media> medias = new ArrayList<Media>();
                        DataHelper.getChannelMedia(context, channel.id, medias);
                        for (int i = 0; i < medias.size(); i++) {
                            medias.get(i).deleteFromDatabase(context);
                        }

                        channel.deleteFromDatabase(context);
                        refreshChannels();

                    }
                }

            } catch (Exception e) {
                Helper.logException(e);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                notifySimple(getString(R.string.msg_please_try_again_later));
            }
        }
    }

    /**
     * Code 123 reopens the camera-or-gallery chooser without reading grantResults. The camera path
     * checks permissions again before it launches.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 123: {
                openCameraOrGallery(activity);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Restores the action-bar title and the checked drawer item, then redraws the upload sheet and
     * reloads channels, so changes made on other screens show on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (activity.getSupportActionBar() != null)
            activity.getSupportActionBar().setTitle(R.string.label_channels);

        if (activity instanceof DashboardActivity) {
            ((DashboardActivity) activity).navigationView.getMenu().findItem(R.id.menuChannels).setCheckable(true).setChecked(true);
        }

        updateUploadStatus(false);
        refreshChannels();
    }

    /**
     * Registers the upload receiver, which onStop undoes. A stored flag can ask for the floating
     * menu to open once; it is cleared right away so later starts do not open it again.
     */
    @Override
    public void onStart() {
        super.onStart();
        registerUploadReceiver();

        if (PreferenceHelper.isShowFabMenu(context)) {
            toggleFabMenu();
            PreferenceHelper.setShowFabMenu(context, false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiverUploadMedia);
    }

    /**
     * Redraws the list through adapterChannels, which initializeComponents must have created by
     * now.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapterChannels.notifyDataSetChanged();
    }

    /**
     * Launches the camera into a new image file when Helper.checkAndRequestPermissions returns
     * true and a camera app exists. The file path is kept in path for handleCameraResult. If the
     * file cannot be created, nothing is launched.
     */
    private void openCamera() {
        if (Helper.checkAndRequestPermissions(activity)) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = Helper.createImageFile();
                    path = photoFile.getAbsolutePath();
                } catch (IOException ex) {
                    Helper.logException(ex);
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // Up to Lollipop a file URI is passed; later versions pass a FileProvider
                    // content URI, because newer Android versions reject file URIs shared with
                    // other apps. The authority is the package name plus .provider and must match
                    // the provider declared in the manifest.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    } else {
                        Uri photoUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", photoFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    }


                    startActivityForResult(takePictureIntent, Helper.REQUEST_CAMERA);
                }
            }

        }
    }

    private void openGallery() {
        try {
            // Opens a picker over external-storage images, limited to local content. The result
            // returns as REQUEST_GALLERY, and a failure to start the picker is only logged.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(intent, Helper.REQUEST_GALLERY);
        } catch (Exception e) {
            Helper.logException(e);
        }

    }

    private void registerUploadReceiver() {
        // Both actions go to one receiver on the app-local broadcast manager. onStop unregisters
        // it, so each onStart registers it anew.
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(context);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("message_upload_media_service");
        intentFilter.addAction("message_upload_media_progress_update");
        mgr.registerReceiver(broadcastReceiverUploadMedia, intentFilter);
    }

    /**
     * Brings the screen in line with the database and the selection state. It refreshes the
     * drawer, hides the keyboard, tints the menu icons with the accent color, sets badge counts
     * and item visibility, and then reloads arraylistChannels and notifies the list's adapter. It
     * can run before the menu exists, in which case the menu steps are skipped.
     */
    public void refreshChannels() {

        if (activity instanceof DashboardActivity) {
            ((DashboardActivity) activity).refreshNavigationDrawer();
        }

        activity.hideKeyboard();

        if (optionsMenu != null && optionsMenu.findItem(R.id.action_view_infected_files) != null) {

            MenuItem menuItem = optionsMenu.findItem(R.id.action_view_infected_files);
            Drawable action = context.getResources().getDrawable(android.R.drawable.ic_dialog_alert);
            // setTint needs Lollipop, so older versions get the same accent through a SRC_ATOP
            // color filter. The icons below repeat this pattern.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                action.setTint(Color.parseColor(PreferenceHelper.getAccentColor(context)));
            } else {
                action.setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(context)), PorterDuff.Mode.SRC_ATOP);
            }

            // The infected-files badge adds the stored count to the in-memory infectedFileList
            // size.
            menuItem.setIcon(Helper.buildCounterDrawable(context, DataHelper.getInfectedDownloadCount(context) + ShowGalleryItemListActivity.infectedFileList.size(), action));
        }

        if (optionsMenu != null && optionsMenu.findItem(R.id.action_notifications) != null) {

            MenuItem menuItem = optionsMenu.findItem(R.id.action_notifications);
            Drawable action = context.getResources().getDrawable(R.drawable.ic_notify);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                action.setTint(Color.parseColor(PreferenceHelper.getAccentColor(context)));
            } else {
                action.setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(context)), PorterDuff.Mode.SRC_ATOP);
            }

            // The notifications badge shows DataHelper's unread count.
            menuItem.setIcon(Helper.buildCounterDrawable(context, DataHelper.getUnreadNotificationCount(context), action));
        }

        if (optionsMenu != null && optionsMenu.findItem(R.id.action_search) != null) {

            MenuItem menuItem = optionsMenu.findItem(R.id.action_search);
            Drawable action = context.getResources().getDrawable(R.drawable.ic_search);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                action.setTint(Color.parseColor(PreferenceHelper.getAccentColor(context)));
            } else {
                action.setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(context)), PorterDuff.Mode.SRC_ATOP);
            }
            menuItem.setIcon(action);
        }

        if (optionsMenu != null && optionsMenu.findItem(R.id.action_sync) != null) {

            MenuItem menuItem = optionsMenu.findItem(R.id.action_sync);
            Drawable action = context.getResources().getDrawable(R.drawable.ic_synchronize_blue);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                action.setTint(Color.parseColor(PreferenceHelper.getAccentColor(context)));
            } else {
                action.setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(context)), PorterDuff.Mode.SRC_ATOP);
            }

            // The sync icon carries the pending-sync count as its badge. The search, delete, edit
            // and share icons get no badge.
            menuItem.setIcon(Helper.buildCounterDrawable(context, DataHelper.getPendingSyncCount(context), action));
        }
        if (optionsMenu != null && optionsMenu.findItem(R.id.action_delete_channel) != null) {

            MenuItem menuItem = optionsMenu.findItem(R.id.action_delete_channel);
            Drawable action = context.getResources().getDrawable(R.drawable.ic_delete_svg);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                action.setTint(Color.parseColor(PreferenceHelper.getAccentColor(context)));
            } else {
                action.setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(context)), PorterDuff.Mode.SRC_ATOP);
            }
            menuItem.setIcon(action);
        }
        if (optionsMenu != null && optionsMenu.findItem(R.id.action_edit_channel) != null) {

            MenuItem menuItem = optionsMenu.findItem(R.id.action_edit_channel);
            Drawable action = context.getResources().getDrawable(R.drawable.ic_edit_svg);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                action.setTint(Color.parseColor(PreferenceHelper.getAccentColor(context)));
            } else {
                action.setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(context)), PorterDuff.Mode.SRC_ATOP);
            }
            menuItem.setIcon(action);
        }
        if (optionsMenu != null && optionsMenu.findItem(R.id.action_share_multiple) != null) {

            MenuItem menuItem = optionsMenu.findItem(R.id.action_share_multiple);
            Drawable action = context.getResources().getDrawable(R.drawable.ic_share_orange_actionbar);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                action.setTint(Color.parseColor(PreferenceHelper.getAccentColor(context)));
            } else {
                action.setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(context)), PorterDuff.Mode.SRC_ATOP);
            }
            menuItem.setIcon(action);
        }

        if (optionsMenu != null) {
            // In multi-select, delete and edit show only when exactly one channel is picked and
            // the user holds the matching right. Share shows for any selection, while
            // notifications, sync and infected files are hidden, so with two channels picked only
            // share remains of these items. Outside multi-select the reverse holds, and infected
            // files shows only when the stored count is above zero or the in-memory list is
            // non-empty.
            if (multiSelectMode) {

                if (selectedChannelIds.size() == 1) {
                    if (optionsMenu.findItem(R.id.action_delete_channel) != null) {

                        if (prefManager.canDeleteChannel()) {
                            optionsMenu.findItem(R.id.action_delete_channel).setVisible(true);
                        } else {
                            optionsMenu.findItem(R.id.action_delete_channel).setVisible(false);
                        }
                    }

                    if (optionsMenu.findItem(R.id.action_edit_channel) != null) {
                        if (prefManager.canEditChannel()) {
                            optionsMenu.findItem(R.id.action_edit_channel).setVisible(true);
                        } else {
                            optionsMenu.findItem(R.id.action_edit_channel).setVisible(false);
                        }
                    }
                } else {

                    if (optionsMenu.findItem(R.id.action_delete_channel) != null) {
                        optionsMenu.findItem(R.id.action_delete_channel).setVisible(false);
                    }

                    if (optionsMenu.findItem(R.id.action_edit_channel) != null) {
                        optionsMenu.findItem(R.id.action_edit_channel).setVisible(false);
                    }
                }

                if (optionsMenu.findItem(R.id.action_share_multiple) != null) {
                    optionsMenu.findItem(R.id.action_share_multiple).setVisible(true);
                }

                if (optionsMenu.findItem(R.id.action_notifications) != null) {
                    optionsMenu.findItem(R.id.action_notifications).setVisible(false);
                }

                if (optionsMenu.findItem(R.id.action_sync) != null) {
                    optionsMenu.findItem(R.id.action_sync).setVisible(false);
                }

                if (optionsMenu.findItem(R.id.action_view_infected_files) != null) {
                    optionsMenu.findItem(R.id.action_view_infected_files).setVisible(false);
                }

            } else {
                if (optionsMenu.findItem(R.id.action_delete_channel) != null) {
                    optionsMenu.findItem(R.id.action_delete_channel).setVisible(false);
                }

                if (optionsMenu.findItem(R.id.action_edit_channel) != null) {
                    optionsMenu.findItem(R.id.action_edit_channel).setVisible(false);
                }

                if (optionsMenu.findItem(R.id.action_share_multiple) != null) {
                    optionsMenu.findItem(R.id.action_share_multiple).setVisible(false);
                }

                if (optionsMenu.findItem(R.id.action_notifications) != null) {
                    optionsMenu.findItem(R.id.action_notifications).setVisible(true);
                }
                if (optionsMenu.findItem(R.id.action_sync) != null) {
                    optionsMenu.findItem(R.id.action_sync).setVisible(true);
                }
                if (optionsMenu.findItem(R.id.action_view_infected_files) != null) {
                    if (DataHelper.getInfectedDownloadCount(context) > 0 || !ShowGalleryItemListActivity.infectedFileList.isEmpty()) {
                        optionsMenu.findItem(R.id.action_view_infected_files).setVisible(true);
                    } else {
                        optionsMenu.findItem(R.id.action_view_infected_files).setVisible(false);
                    }
                }
            }
        }

        // The list is cleared in place, or created when still null, and refilled from the
        // database. A ParseException from DataHelper is only logged.
        if (arraylistChannels != null) {
            arraylistChannels.clear();
        } else {
            arraylistChannels = new ArrayList<Channel>();
        }


        try {
            DataHelper.getChannels(context, arraylistChannels);
        } catch (ParseException e) {
            Helper.logException(e);
        }

        adapterChannels = new ChannelsAdapter(activity, arraylistChannels);
        // Notifies whichever adapter the list view holds, once the view and its adapter exist.
        if (recyclerViewChannels != null && recyclerViewChannels.getAdapter() != null)
            recyclerViewChannels.getAdapter().notifyDataSetChanged();
    }

    /**
     * Resolves the picked image to a file path through the DATA column. A path that exists locally
     * is compressed into a new image file and shown at once. An http path is first decoded from
     * the content URI into a local JPEG. Any path not found locally is then polled until the file
     * appears. Failures are only logged.
     */
    private void handleGalleryResult(Intent data) {
        Uri uri = data.getData();
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        try {
            Cursor cursor = getActivity().getContentResolver().query(uri, filePathColumn, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String picturePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                    // The cursor is closed as soon as the path has been read.
                    cursor.close();
                    File file = Helper.createImageFile();
                    final File pickedFile = new File(picturePath);
                    final String absolutePath = file.getAbsolutePath();
                    String filePath;
                    if (pickedFile.exists()) {
                        path = picturePath;
                        // path starts as the picked file and moves to the compressed copy only
                        // when Helper.compressImage reports success, so a failed compression still
                        // uploads the original.
                        if (Helper.compressImage(picturePath, absolutePath, false)) {
                            path = absolutePath;
                        }

                        // selectedImagePath is what the save button uploads. The dialog must be
                        // open here, since backgroundImage is one of its views.
                        selectedImagePath = path;
                        Bitmap bitmap = BitmapFactory.decodeFile(new File(path).getAbsolutePath());
                        backgroundImage.setImageBitmap(bitmap);

                    } else {

                        if (picturePath.startsWith("http")) {
                            Bitmap mBitmap = BitmapFactory.decodeStream(Helper.openInputStream(getActivity(), uri));
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            // The remote image is re-encoded as JPEG at quality 100 into a new
                            // local file. If writing fails, filePath keeps the http string and the
                            // check below waits on that path.
                            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                            byte[] byteArray = bos.toByteArray();
                            FileOutputStream fos = null;
                            try {
                                File tempFile = Helper.createImageFile();
                                fos = new FileOutputStream(tempFile.getAbsolutePath());
                                fos.write(byteArray);
                                filePath = tempFile.getAbsolutePath();
                            } catch (Exception e) {
                                filePath = picturePath;
                            } finally {
                                if (fos != null) {
                                    fos.close();
                                }
                            }
                            picturePath = filePath;
                        }
                        // A final copy so the runnable below can read it.
                        final String imagePath = picturePath;
                        // Retries until the picked file is available locally
                        Runnable runnable = new Runnable() {
                            // Checks again every 100 ms while the fragment is added.
                            public void run() {
                                if (new File(imagePath).exists()) {
                                    path = imagePath;
                                    if (Helper.compressImage(imagePath, absolutePath, false)) {
                                        path = absolutePath;
                                    }
                                    selectedImagePath = path;
                                    // The preview decodes imagePath, while selectedImagePath may
                                    // name the compressed copy.
                                    Bitmap bitmap = BitmapFactory.decodeFile(new File(imagePath).getAbsolutePath());
                                    backgroundImage.setImageBitmap(bitmap);
                                } else if (isAdded()) {
                                     new Handler().postDelayed(this, 100);
                                }
                            }
                        };

                         // The first check runs 100 ms after the pick. Each retry reposts itself
                         // only while isAdded() is true, so the loop stops once the fragment is
                         // removed.
                         new Handler().postDelayed(runnable, 100);

                    }

                }
            }
        } catch (Exception e) {
            Helper.logException(e);
        }
    }

    /**
     * Portrait gives 4 columns on tablets and 2 on phones; landscape gives 5 on tablets and 2 on
     * phones. A new GridLayoutManager is set on every call.
     */
    public void updateGridLayout(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (Helper.isTablet(activity)) {
                recyclerViewChannels.setLayoutManager(new GridLayoutManager(context, 4));
            } else {
                recyclerViewChannels.setLayoutManager(new GridLayoutManager(context, 2));
            }
        } else {
            if (Helper.isTablet(activity)) {
                recyclerViewChannels.setLayoutManager(new GridLayoutManager(context, 5));
            } else {
                recyclerViewChannels.setLayoutManager(new GridLayoutManager(context, 2));
            }
        }
    }

    /**
     * Shows the shared upload queue in the dashboard's bottom sheet and does nothing under any
     * other host. updateChild true redraws only the first queued item, passing it as the payload;
     * false redraws the whole list. With the queue empty or null, the sheet hides, or shows its
     * message if expanded, and the stored count and currentUploadIndex reset. The floating button
     * and ad margins then move to clear the sheet.
     */
    public void updateUploadStatus(boolean updateChild) {
        if (activity instanceof DashboardActivity) {
            boolean uploading = false;
            if (ShowGalleryItemListActivity.selectedMediaFromGalleryModels != null && !ShowGalleryItemListActivity.selectedMediaFromGalleryModels.isEmpty()) {
                // The scan stops at the first running item, and items before it get progress 0.
                // For a queue of idle, running, idle, the first is reset, the loop breaks at the
                // second, and the third is left as it is.
                for (SelectedMediaFromGalleryModel currentMedia : ShowGalleryItemListActivity.selectedMediaFromGalleryModels) {
                    if (currentMedia.isUploadingRunning()) {
                        uploading = true;
                        break;
                    } else {
                        currentMedia.setProgress(0);
                    }
                }
                // The retry icon shows only when items are queued but none is running.
                if (((DashboardActivity) activity).retryUploadImage != null) {
                    if (!uploading) {
                        ((DashboardActivity) activity).retryUploadImage.setVisibility(View.VISIBLE);
                    } else {
                        ((DashboardActivity) activity).retryUploadImage.setVisibility(View.GONE);
                    }
                }
                // The header shows currentUploadIndex over the stored upload count, for example
                // "<uploading> 3/7 <files>" while uploading with index 3 and count 7. When nothing
                // is running the index shows as 0, giving "0/7".
                if (((DashboardActivity) activity).uploadMediaCountHeader != null) {
                    ((DashboardActivity) activity).uploadMediaCountHeader.setText(getString(R.string.label_uploading) + " " + (uploading ? ShowGalleryItemListActivity.currentUploadIndex : 0) + "/" + String.valueOf(PreferenceHelper.getUploadMediaCount(context)) + " " + getString(R.string.label_files));
                }
                if (((DashboardActivity) activity).bottomSheetUploadMedia != null) {
                    ((DashboardActivity) activity).bottomSheetUploadMedia.setVisibility(View.VISIBLE);
                    ((DashboardActivity) activity).uploadMessage.setVisibility(View.GONE);

                    // updateChild reads the first queue entry, which exists here because the queue
                    // was checked non-empty above.
                    if (updateChild) {
                        ((DashboardActivity) activity).uploadMediaList.getAdapter().notifyItemChanged(0, ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(0));
                    } else {
                        ((DashboardActivity) activity).uploadMediaList.getAdapter().notifyDataSetChanged();
                    }
                }
            } else {
                if (((DashboardActivity) activity).bottomSheetUploadMedia != null) {

                    // An expanded sheet stays open and swaps its list for the message; a collapsed
                    // one is hidden completely.
                    if (((DashboardActivity) activity).bottomSheetBehavior != null && ((DashboardActivity) activity).bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                        ((DashboardActivity) activity).uploadMessage.setVisibility(View.VISIBLE);
                        ((DashboardActivity) activity).uploadMediaList.setVisibility(View.GONE);
                    } else {
                        ((DashboardActivity) activity).bottomSheetUploadMedia.setVisibility(View.GONE);
                    }
                }
                if (((DashboardActivity) activity).uploadMediaCountHeader != null) {
                    ((DashboardActivity) activity).uploadMediaCountHeader.setText(getString(R.string.label_upload));
                }
                if (((DashboardActivity) activity).retryUploadImage != null) {

                    ((DashboardActivity) activity).retryUploadImage.setVisibility(View.GONE);
                }
                // With nothing queued, the stored upload count resets and the index restarts at 1
                // for the next batch.
                PreferenceHelper.resetUploadCount(context);
                ShowGalleryItemListActivity.currentUploadIndex = 1;
            }

            if (fabMain != null) {
                // The list takes the remaining height with weight 1. While the sheet is visible,
                // the ad gets a bottom margin equal to the sheet height and the floating button a
                // bottom margin of sixty_five_dp. Otherwise the button has fab_margin on all four
                // sides.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) fabMain.getLayoutParams();
                LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
                LinearLayout.LayoutParams newLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (((DashboardActivity) activity).bottomSheetUploadMedia.getVisibility() == View.VISIBLE) {
                    newLayoutParams.setMargins(0, 0, 0, Helper.getBottomSheetHeight(context));
                    layoutParams.setMargins((int) getResources().getDimension(R.dimen.fab_margin), (int) getResources().getDimension(R.dimen.fab_margin), (int) getResources().getDimension(R.dimen.fab_margin), (int) getResources().getDimension(R.dimen.sixty_five_dp));
                } else {
                    layoutParams.setMargins((int) getResources().getDimension(R.dimen.fab_margin), (int) getResources().getDimension(R.dimen.fab_margin),
                            (int) getResources().getDimension(R.dimen.fab_margin), (int) getResources().getDimension(R.dimen.fab_margin));
                }
                recyclerViewChannels.setLayoutParams(listParams);
                adView.setLayoutParams(newLayoutParams);
                fabMain.setLayoutParams(layoutParams);
            }
        }
    }

    public void toggleFabMenu() {
        // Closing animates both rows out and hides them when fab_close ends; the listener is set
        // on the shared animation at each close. Opening always shows search, shows create only
        // with the create-channel right, and shows both labels.
        if (isFabOpen) {
            fabMain.startAnimation(rotate_backward);
            layoutSearch.startAnimation(fab_close);
            layoutCreateChannel.startAnimation(fab_close);


            fab_close.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    layoutSearch.setVisibility(View.GONE);
                    layoutCreateChannel.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // The flag flips at once, before the close animation ends, so a quick second call
            // starts the open animation.
            isFabOpen = false;
        } else {
            fabMain.startAnimation(rotate_forward);
            layoutSearch.startAnimation(fab_open);
            layoutSearch.setVisibility(View.VISIBLE);
            fabSearch.setVisibility(View.VISIBLE);
            if (prefManager.canCreateChannel()) {
                layoutCreateChannel.startAnimation(fab_open);
                layoutCreateChannel.setVisibility(View.VISIBLE);
                fabAddChannel.setVisibility(View.VISIBLE);
            } else {
                layoutCreateChannel.setVisibility(View.GONE);
                fabAddChannel.setVisibility(View.GONE);
            }

            txt_search_floting_label.setVisibility(View.VISIBLE);
            flotingAddchannelLable.setVisibility(View.VISIBLE);
            isFabOpen = true;
        }
    }

    public void setUserListLoading(boolean value) {
        // The flag is stored even when the dialog's progress bar does not exist yet, so
        // showChannelDialog can apply it later.
        isGetChannelUserListLoading = value;
        if (userListProgress != null) {
            if (value) {
                userListProgress.setVisibility(View.VISIBLE);
            } else {
                userListProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called from the user list adapter after a selection changes. It rechecks whether every user
     * is selected and sets the select-all button text, the checkbox and the flag to match. With no
     * users, or before any dialog has set the button, it does nothing.
     */
    @Override
    public void onUserSelected(int position) {
        if (users != null && users.size() > 0 && selectAllButton != null) {
            boolean isAllSelected = true;
            for (int i = 0; i < users.size(); i++) {
                if (!users.get(i).isSelected()) {
                    isAllSelected = false;
                    break;
                }
            }
            if (isAllSelected) {
                flagSelectButton = true;
                selectAllButton.setText(getString(R.string.clear_selection));
                selectAllCheckBox.setChecked(true);
            } else {
                flagSelectButton = false;
                selectAllButton.setText(getString(R.string.select_all));
                selectAllCheckBox.setChecked(false);
            }
        } else {
            return;
        }
    }

    /**
     * Builds and shows the channel dialog; channel null means create, otherwise edit. In create
     * with the list, the image picker and users show; in edit without it, only name and image
     * show. The other two cases show just the user list, titled share-with for an existing
     * channel. An expired plan shows only a message.
     */
    public void showChannelDialog(final Channel channel, boolean isShowUserList) {
        if (PreferenceHelper.isPlanExpired(context)) {
            Helper.showMessageDialog(context, getString(R.string.title_subscription_has_expired));
        } else {
            // existingChannel becomes null in create mode, so a later 505 response refreshes the
            // open list instead of chaining to 504.
            existingChannel = channel;
            // Clears state from an earlier dialog: originalUserIds is emptied, select-all starts
            // unpressed, and a leftover image file is deleted below.
            originalUserIds = new ArrayList<>();
            flagSelectButton = false;
            channelDialog = new Dialog(getActivity());
            channelDialog.setContentView(R.layout.activity_create_channel);

            LinearLayout parentLayout = (LinearLayout) channelDialog.findViewById(R.id.parentLayout);
            RelativeLayout header = (RelativeLayout) channelDialog.findViewById(R.id.create_channel_header);
            LinearLayout chooseImageLayout = (LinearLayout) channelDialog.findViewById(R.id.layoutChannelDetails);
            LinearLayout userListLayout = (LinearLayout) channelDialog.findViewById(R.id.layoutUserList);

            activity.hideKeyboard();

            channelDialog.setCancelable(false);
            channelDialog.setCanceledOnTouchOutside(false);

            Helper.deleteFile(selectedImagePath);
            selectedImagePath = "";

            saveText = (TextView) channelDialog.findViewById(R.id.txt_save);
            cancelText = (TextView) channelDialog.findViewById(R.id.txt_cancel);
            dialogTitle = (TextView) channelDialog.findViewById(R.id.txt_create_channel);
            String title = getString(R.string.create_channel);
            dialogTitle.setText(title);
            if (header != null) {
                header.setBackgroundColor(Color.parseColor(PreferenceHelper.getThemeColor(context)));
            }

            chooseButton = (Button) channelDialog.findViewById(R.id.btn_choose);
            selectAllButton = (Button) channelDialog.findViewById(R.id.btn_select_all);
            userListProgress = (ProgressBar) channelDialog.findViewById(R.id.progressUserList);
            Helper.setProgressBarColor(context, userListProgress, Color.parseColor(PreferenceHelper.getAccentColor(context)));
            userListDivider = channelDialog.findViewById(R.id.view_user_list_divider);
            selectAllCheckBox = (AppCompatCheckBox) channelDialog.findViewById(R.id.chkbox_select_all);
            Helper.applyCheckBoxTheme(context, selectAllCheckBox);
            userSearchEdit = (EditText) channelDialog.findViewById(R.id.edt_search_user_name);
            addUserImage = (ImageView) channelDialog.findViewById(R.id.img_add_user);
            addUserImage.setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(context)), android.graphics.PorterDuff.Mode.SRC_ATOP);
            shareViaLinkImage = (ImageView) channelDialog.findViewById(R.id.img_share_via_link);
            shareViaLinkImage.setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(context)), android.graphics.PorterDuff.Mode.SRC_ATOP);
            // Adding users needs the create-user right. Sharing by link needs an existing channel,
            // because it reads channel.id.
            if (prefManager.canCreateUser()) {
                addUserImage.setVisibility(View.VISIBLE);
            } else {
                addUserImage.setVisibility(View.GONE);
            }
            if (channel != null) {
                shareViaLinkImage.setVisibility(View.VISIBLE);
            } else {
                shareViaLinkImage.setVisibility(View.GONE);
            }
            if (isGetChannelUserListLoading) {
                userListProgress.setVisibility(View.VISIBLE);
            } else {
                userListProgress.setVisibility(View.GONE);
            }


            userRecyclerView = (RecyclerView) channelDialog.findViewById(R.id.recycler_view_user);
            // A new manager for each dialog, because a LayoutManager can be attached to only one
            // RecyclerView and each dialog has a new list view.
            listManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            userRecyclerView.setLayoutManager(listManager);
            backgroundImage = (ImageView) channelDialog.findViewById(R.id.image_background);

            channelNameEdit = (EditText) channelDialog.findViewById(R.id.edittext_channel);
            channelNameLayout = (TextInputLayout) channelDialog.findViewById(R.id.textInputChannel);
            channelNameLayout.setHint(getString(R.string.hint_channel_name) + " *");

            dialogTitle.setTextColor(Color.parseColor(PreferenceHelper.getAccentColor(context)));
            cancelText.setTextColor(Color.parseColor(PreferenceHelper.getAccentColor(context)));
            saveText.setTextColor(Color.parseColor(PreferenceHelper.getAccentColor(context)));
            chooseButton.setBackgroundColor(Color.parseColor(PreferenceHelper.getAccentColor(context)));
            selectAllButton.setBackgroundColor(Color.parseColor(PreferenceHelper.getAccentColor(context)));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cancelText.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(PreferenceHelper.getAccentColor(context))));
                saveText.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(PreferenceHelper.getAccentColor(context))));
            }


            Helper.applyThemeToViews(parentLayout);
            Helper.setupKeyboardHiding(activity, parentLayout, parentLayout);

            // The chooser opens only when Helper.checkAndRequestPermissions returns true.
            chooseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Helper.hideKeyboard(chooseButton);
                    if (Helper.checkAndRequestPermissions(activity)) {
                        openCameraOrGallery(activity);
                    }

                }
            });

            // Toggles on flagSelectButton. When set, it clears every user's flag and relabels the
            // button select all; otherwise it selects every user and relabels it clear selection.
            // A new adapter is attached either way so the rows redraw.
            selectAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (flagSelectButton) {

                        selectAllButton.setText(getString(R.string.select_all));
                        flagSelectButton = false;

                        if (users.size() > 0) {
                            for (int i = 0; i < users.size(); i++) {
                                UserProfile userProfile = users.get(i);
                                userProfile.setSelected(false);
                                users.set(i, userProfile);
                            }

                            userListAdapter = new ChannelUserListAdapter(activity, users, ChannelsFragment.this);

                            userRecyclerView.setAdapter(userListAdapter);
                        }
                    } else {
                        selectAllButton.setText(getString(R.string.clear_selection));
                        flagSelectButton = true;

                        if (users.size() > 0) {

                            for (int i = 0; i < users.size(); i++) {
                                UserProfile userProfile = users.get(i);
                                userProfile.setSelected(true);
                                users.set(i, userProfile);
                            }

                            userListAdapter = new ChannelUserListAdapter(activity, users, ChannelsFragment.this);

                            userRecyclerView.setAdapter(userListAdapter);
                        }
                    }
                }
            });

            // Runs the same toggle as the select-all button, so both controls share
            // flagSelectButton. The checkbox's own checked state comes from the click itself.
            selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (flagSelectButton) {

                        selectAllButton.setText(getString(R.string.select_all));
                        flagSelectButton = false;

                        if (users.size() > 0) {
                            for (int i = 0; i < users.size(); i++) {
                                UserProfile userProfile = users.get(i);
                                userProfile.setSelected(false);
                                users.set(i, userProfile);
                            }

                            userListAdapter = new ChannelUserListAdapter(activity, users, ChannelsFragment.this);

                            userRecyclerView.setAdapter(userListAdapter);
                        }
                    } else {
                        selectAllButton.setText(getString(R.string.clear_selection));
                        flagSelectButton = true;

                        if (users.size() > 0) {

                            for (int i = 0; i < users.size(); i++) {
                                UserProfile userProfile = users.get(i);
                                userProfile.setSelected(true);
                                users.set(i, userProfile);
                            }

                            userListAdapter = new ChannelUserListAdapter(activity, users, ChannelsFragment.this);

                            userRecyclerView.setAdapter(userListAdapter);
                        }
                    }
                }
            });

            userSearchEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                // Typed text narrows the shown rows by name, and clearing the field shows the full
                // users list again. Filtering does not change users itself.
                public void afterTextChanged(Editable s) {
                    if (!TextUtils.isEmpty(s)) {
                        filterUsers(users, s.toString());
                    } else {
                        if (userListAdapter != null)
                            userListAdapter.updateData(users);
                    }
                }
            });

            // Opens CreateUserActivity for result 1001. On success, onActivityResult reloads the
            // user list.
            addUserImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Helper.isNetworkAvailable(context)) {
                        Intent addUserIntent = new Intent(context, CreateUserActivity.class);
                        startActivityForResult(addUserIntent, 1001);
                    } else {
                        notifySimple(getString(R.string.msg_please_check_your_connection));
                    }
                }
            });

            // Shares this one channel through the dashboard, passing a JSON array with a single
            // object that holds its Id.
            shareViaLinkImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Helper.isNetworkAvailable(context)) {
                        try {
                            JSONArray selectedChannels = new JSONArray();
                            selectedChannels.put(new JSONObject().put("Id", channel.id));
                            ((DashboardActivity) activity).shareChannels(selectedChannels);
                        } catch (Exception e) {
                            Helper.logException(e);
                        }
                    } else {
                        notifySimple(getString(R.string.msg_please_check_your_connection));
                    }
                }
            });

            // Cancel removes the picked image file before closing the dialog.
            cancelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Helper.deleteFile(selectedImagePath);
                    channelDialog.cancel();
                }
            });

            // Validates the name, chooses the image file, builds the create or update request and
            // sends it as a multipart upload. An empty trimmed name only shows a message, and with
            // no connection the connection message shows.
            saveText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Helper.hideKeyboard(saveText);
                    if (Helper.isNetworkAvailable(context)) {

                        channelName = channelNameEdit.getText().toString().trim();

                        if (TextUtils.isEmpty(channelName)) {
                            notifySimple(getString(R.string.msg_please_enter_channel_name));
                        } else {
                            // true only when both the write and the read storage permissions are
                            // held.
                            boolean isMobileUploadEnable = false;
                            if (Helper.hasWriteStoragePermission(context)) {
                                if (Helper.hasReadStoragePermission(context)) {
                                    isMobileUploadEnable = true;
                                }
                            }

                            // When creating a channel with the user list shown and storage not
                            // both writable and readable, no request is sent. Only
                            // Helper.checkAndRequestPermissions runs.
                            if (channel == null && isShowUserList && !isMobileUploadEnable) {
                                Helper.checkAndRequestPermissions(activity);
                            } else {

                                try {
                                    File uploadChannelFile = null;
                                    // A picked image always wins. A new channel without one uses
                                    // the default image from a fixed folder under external
                                    // storage, or a copy saved from the app's default drawable. An
                                    // existing channel without a picked image sends no file part.
                                    if (!TextUtils.isEmpty(selectedImagePath)) {
                                        uploadChannelFile = new File(selectedImagePath);
                                    } else {
                                        if (channel == null) {
                                            // New channels without a picked image use the default channel image
                                            uploadChannelFile = new File(Environment.getExternalStorageDirectory() + File.separator + "Acme Files" + File.separator + "Channel_Default.png");
                                            if (!uploadChannelFile.exists()) {
                                                uploadChannelFile = Helper.saveDrawableToFile(context, R.drawable.icon_default, "Channel_Default.png");
                                            }
                                            // Default files above 500 * 1000 = 500,000 bytes go
                                            // through Helper.compressImage with the same path as
                                            // source and target; on success the File is rebuilt
                                            // from that path.
                                            if (uploadChannelFile.length() > 500 * 1000) {
                                                String temp = uploadChannelFile.getAbsolutePath();
                                                if (Helper.compressImage(uploadChannelFile.getAbsolutePath(), temp, true)) {
                                                    uploadChannelFile = new File(temp);
                                                }
                                            }
                                        }
                                    }

                                    ApiClientFactory apiClientFactory = new ApiClientFactory(activity);

                                    // A modal loader with no title and a transparent window. The
                                    // response, failure and exception paths below dismiss it.
                                    progressDialog = new LoadingDialog(context);
                                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                    progressDialog.setCanceledOnTouchOutside(false);
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();

                                    JSONObject channelRequest = new JSONObject();
                                    JSONObject channelPayload = new JSONObject();
                                    // The Action field selects create or update. Updates also
                                    // carry ChannelId and UsersToRemove, the original users no
                                    // longer selected. For example, originals 5 and 8 with 8 and 9
                                    // selected give UsersToRemove with Id 5 and UsersToAssign with
                                    // Ids 8 and 9.
                                    if (channel == null) {
                                        channelRequest.put("Action", "CREATE_CHANNEL_NEW");
                                    } else {
                                        channelRequest.put("Action", "UPDATE_CHANNEL_NEW");
                                        channelPayload.put("ChannelId", channel.id);
                                        ArrayList<UserProfile> selectedUserProfiles = new ArrayList<>();
                                        if (users != null && users.size() > 0) {
                                            for (int i = 0; i < users.size(); i++) {
                                                if (users.get(i).isSelected()) {
                                                    selectedUserProfiles.add(users.get(i));
                                                }
                                            }
                                        }

                                        JSONArray userToRemoveArray = new JSONArray();
                                        if (originalUserIds != null && originalUserIds.size() > 0) {
                                            for (int i = 0; i < originalUserIds.size(); i++) {
                                                // originalUserIds holds strings made from int ids,
                                                // so parseInt turns each back for the comparison.
                                                // The removal entry keeps the string form as its Id.
                                                if (!containsUserId(selectedUserProfiles, Integer.parseInt(originalUserIds.get(i)))) {
                                                    JSONObject jsonUserToRemoved = new JSONObject();
                                                    jsonUserToRemoved.put("Id", originalUserIds.get(i));
                                                    userToRemoveArray.put(jsonUserToRemoved);
                                                }
                                            }
                                        }
                                        channelPayload.put("UsersToRemove", userToRemoveArray);
                                    }

                                    channelPayload.put("Name", channelName);
                                    channelPayload.put("UserId", String.valueOf(PreferenceHelper.getUserId(context)));
                                    channelPayload.put("Org_Id", PreferenceHelper.getOrganizationId(context));
                                    // UsersToAssign lists every currently selected user, for
                                    // create and update alike.
                                    JSONArray usersJSONArray = new JSONArray();
                                    if (users != null && users.size() > 0) {
                                        for (int i = 0; i < users.size(); i++) {
                                            if (users.get(i).isSelected()) {
                                                JSONObject userJSON = new JSONObject();
                                                userJSON.put("Id", users.get(i).getId());
                                                usersJSONArray.put(userJSON);
                                            }
                                        }
                                    }

                                    channelPayload.put("UsersToAssign", usersJSONArray);
                                    channelPayload.put("DeviceId", PreferenceHelper.getDeviceId(context));
                                    channelRequest.put("Payload", channelPayload);

                                    Call<String> jsonResponse;
                                    // The image is sent as a form part named file, carrying the
                                    // file's own name. Without a file, null is passed as the part.
                                    if (uploadChannelFile != null) {
                                        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), uploadChannelFile);
                                        MultipartBody.Part body = MultipartBody.Part.createFormData("file", uploadChannelFile.getName(), requestFile);
                                        jsonResponse = apiClientFactory.createService().uploadChannel(channelRequest.toString(), body);
                                    } else {
                                        jsonResponse = apiClientFactory.createService().uploadChannel(channelRequest.toString(), null);
                                    }

                                    jsonResponse.enqueue(new Callback<String>() {
                                        @Override
                                        public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                                            // This callback runs outside onNetworkResponse, so
                                            // Helper.showLoader is set back to true here as well.
                                            Helper.showLoader = true;
                                            Helper.logMessage(response.body());
                                            try {
                                                JSONObject jsonResponse = new JSONObject(response.body());
                                                int status = jsonResponse.optInt("Status");

                                                if (status > 0) {
                                                    notifySimple(DataHelper.getErrorMessage(context, String.valueOf(status), Helper.languageCode));
                                                    if (progressDialog != null && progressDialog.isShowing()) {
                                                        progressDialog.dismiss();
                                                    }
                                                } else {
                                                    // A successful save stores the returned channels and
                                                    // channel users the same way the 503 handler does.
                                                    // It then reloads the list, deletes the local image
                                                    // and closes both dialogs.
                                                    JSONObject channelPayload = jsonResponse.getJSONObject("Payload");
                                                    ArrayList<Channel> channels = new ArrayList<>();
                                                    Channel.parseChannels(channelPayload.optJSONArray("Channels"), channels);
                                                    for (Channel channel : channels) {
                                                        channel.insertIntoDatabase(context);
                                                    }
                                                    JSONArray channelUsersJSON = channelPayload.optJSONArray("ChannelUsers");
                                                    ArrayList<ChannelUser> channelUsers = new ArrayList<ChannelUser>();
                                                    ChannelUser.parseChannelUsers(channelUsersJSON, channelUsers);
                                                    for (ChannelUser channelUser : channelUsers) {
                                                        channelUser.insertIntoDatabase(context);
                                                    }
                                                    refreshChannels();
                                                    Helper.deleteFile(selectedImagePath);
                                                    if (channelDialog.isShowing() && channelDialog != null) {
                                                        channelDialog.dismiss();
                                                    }
                                                    if (progressDialog != null && progressDialog.isShowing()) {
                                                        progressDialog.dismiss();
                                                    }
                                                }

                                            } catch (Exception e) {
                                                notifySimple(getString(R.string.msg_invalid_response_from_server));
                                                if (progressDialog != null && progressDialog.isShowing()) {
                                                    progressDialog.dismiss();
                                                }
                                                Helper.logException(e);
                                            }
                                        }

                                        // Transport failures show the invalid-response message and
                                        // hide the loader, while the channel dialog stays open for
                                        // another try.
                                        @Override
                                        public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                                            notifySimple(getString(R.string.msg_invalid_response_from_server));
                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    // Errors while building the request, such as JSON or file
                                    // errors, are logged and shown, and the loader is hidden.
                                    Helper.logException(e);
                                    notifySimple(getString(R.string.msg_invalid_response_from_server));
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                }
                            }
                        }
                    } else {
                        notifySimple(getString(R.string.msg_please_check_your_connection));
                    }
                }
            });

            // Edit mode fills in the name and loads the current image with Glide, first with no
            // caching options and, on failure, again with full disk caching. Only the second load
            // saves the bitmap to a local file, which becomes selectedImagePath and is uploaded on
            // save. If both loads fail, the default icon shows.
            if (channel != null) {

                dialogTitle.setText(getString(R.string.label_channel_edit));
                channelNameEdit.setText(channel.name);
                String channelImagePath = channel.imageUrl;

                if (channelImagePath != null) {

                    Uri uri = Uri.parse(channelImagePath);
                    Glide.with(activity).asBitmap().load(uri)
                            .apply(new RequestOptions().dontAnimate()
                                    .placeholder(R.drawable.icon_default))
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onLoadFailed(Drawable errorDrawable) {
                                    super.onLoadFailed(errorDrawable);
                                    final Uri uri = Uri.parse(channel.imageUrl);
                                    Glide.with(activity).asBitmap().load(uri)
                                            .apply(new RequestOptions().error(R.drawable.icon_default).placeholder(R.drawable.icon_default).diskCacheStrategy(DiskCacheStrategy.ALL))
                                            .into(new SimpleTarget<Bitmap>() {
                                                @Override
                                                public void onLoadFailed(Drawable errorDrawable) {
                                                    super.onLoadFailed(errorDrawable);
                                                    backgroundImage.setImageResource(R.drawable.icon_default);
                                                    backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                                }

                                                @Override
                                                public void onResourceReady(@NonNull final Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                                    backgroundImage.setImageBitmap(resource);
                                                    backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

                                                    try {
                                                        // The file name is the channel name plus the
                                                        // extension MimeTypeMap reads from the URL's file
                                                        // name. If Helper.getFileNameFromUrl yields
                                                        // cover.png for a channel named Trips, the file is
                                                        // Trips.png.
                                                        String fileName = channel.name + "." + MimeTypeMap.getFileExtensionFromUrl(Helper.getFileNameFromUrl(channel.imageUrl));
                                                        selectedImagePath = Helper.saveBitmapToFile(context, resource, fileName).getAbsolutePath();
                                                    } catch (Exception e) {
                                                        Helper.logException(e);
                                                    }
                                                }
                                            });


                                }

                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    backgroundImage.setImageBitmap(resource);
                                    backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                }
                            });
                }
            } else {
                // In create mode, a user list loaded earlier shows at once; otherwise it fills
                // when the 501 or 505 response arrives.
                if (users != null && users.size() > 0) {
                    userListAdapter = new ChannelUserListAdapter(activity, users, this);
                    userRecyclerView.setAdapter(userListAdapter);
                }
            }

            if (channel == null && isShowUserList) {
                chooseImageLayout.setVisibility(View.VISIBLE);
                userListLayout.setVisibility(View.VISIBLE);
                userListDivider.setVisibility(View.VISIBLE);
            } else if (channel != null && !isShowUserList) {
                chooseImageLayout.setVisibility(View.VISIBLE);
                userListLayout.setVisibility(View.GONE);
            } else {
                chooseImageLayout.setVisibility(View.GONE);
                userListLayout.setVisibility(View.VISIBLE);
                if (channel != null) {
                    dialogTitle.setText(getString(R.string.label_share_with));
                }
            }

            // Without the assign right the user rows stay hidden, though the rest of the list
            // section may still show.
            if (prefManager.canAssignUsers()) {
                userRecyclerView.setVisibility(View.VISIBLE);
            } else {
                userRecyclerView.setVisibility(View.GONE);
            }

            channelDialog.show();
        }
    }

    /**
     * Matches each user's name as a case-insensitive substring. The matches replace the adapter's
     * rows while users keeps every entry, and an empty keyword restores the full list.
     */
    private void filterUsers(List<UserProfile> userProfiles, String keyword) {
        ArrayList<UserProfile> filterredList = new ArrayList<UserProfile>();
        if (!TextUtils.isEmpty(keyword)) {
            filterredList.clear();
            for (UserProfile user : userProfiles) {
                if (user.getName().toLowerCase().contains(keyword.toLowerCase())) {
                    filterredList.add(user);
                }
            }
            if (userListAdapter != null)
                userListAdapter.updateData(filterredList);
        } else {
            if (userListAdapter != null)
                userListAdapter.updateData(userProfiles);
        }

    }

    /**
     * Offers camera or gallery in a list with a cancel button. The choice is matched by its label,
     * stored in Helper.imageSource, and then starts openCamera or openGallery. The results arrive
     * in onActivityResult.
     */
    private void openCameraOrGallery(final Activity activity) {
        final CharSequence[] options = {
                getString(R.string.camera),
                getString(R.string.gallery)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setNegativeButton(getString(R.string.cancel_captial), null);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals(getString(R.string.camera))) {
                    Helper.imageSource = getString(R.string.camera);
                    openCamera();
                } else if (options[item].equals(getString(R.string.gallery))) {
                    Helper.imageSource = getString(R.string.gallery);
                    openGallery();
                } else if (options[item].equals(getString(R.string.cancel_captial))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Compresses the capture at path into a new image file. On success path moves to the copy and
     * the original capture is deleted; otherwise the original is kept. The result becomes
     * selectedImagePath and the dialog preview. Only IOException is caught here.
     */
    private void handleCameraResult(Intent data) {
        try {
            File file = Helper.createImageFile();
            File cameraFile = new File(path);
            String absolutePath = file.getAbsolutePath();
            if (Helper.compressImage(path, absolutePath, true)) {
                path = absolutePath;
                cameraFile.delete();
            }

            selectedImagePath = path;

            Bitmap bitmap = BitmapFactory.decodeFile(new File(path).getAbsolutePath());
            backgroundImage.setImageBitmap(bitmap);


        } catch (IOException e) {
            Helper.logException(e);
        }
    }

    /**
     * Linear search by id that returns false for an empty list.
     */
    public boolean containsUserId(List<UserProfile> list, int userId) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId() == userId) {
                return true;
            }
        }
        return false;
    }
}
