/*
 * Shows the user's encrypted channels in a grid, hides them behind a crypto subscription check,
 * and hosts one dialog that creates a channel, edits its name and image, or picks which
 * organization users share it. Lifecycle calls load channels through DataHelper, run the crypto
 * check in onStart and call refreshView, which retints the menu and reloads the grid. Server calls
 * go out through postNetworkRequest with numeric request codes and return through
 * onNetworkResponse, which branches on those codes and often chains the next request; a channel
 * save goes through a separate multipart upload call instead. channelUsers, originalUserIds,
 * existingChannel, path and selectedImagePath are shared by the dialog, the image pickers and
 * those responses, so the dialog must be open before its user-list replies arrive. Upload progress
 * is read from static state in ShowGalleryItemListActivity and shown in DashboardActivity's bottom
 * sheet.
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
import android.util.TypedValue;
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
import androidx.core.widget.ImageViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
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
import de.dalnolio.smaccloud.activity.UpgradeSubscriptionPlanActivity;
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
import de.dalnolio.smaccloud.widgets.SquareImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment that handles its own clicks for the floating menu and the free-trial buttons, and
 * listens for row selection in ChannelUserListAdapter; onAttach registers it as the host
 * activity's selectionListener. Most view fields below stay null until initializeComponents or
 * showChannelDialog fills them, which is why many methods guard them.
 */
public class CryptoChannelsFragment extends BaseFragment implements MarkerInterface, View.OnClickListener, ChannelUserListAdapter.UserSelectListener {

    /**
     * Ids of the channels picked in multi-select mode. Because it is static, every instance shares
     * it and it outlives view recreation. Long press and tap add ids, tap removes them, and
     * refreshView reads its size to decide which action-bar items show.
     */
    public static ArrayList<Integer> selectedChannelIds = new ArrayList<>();

    /**
     * True while at least one channel is selected. Tap handling turns it off when the last id is
     * removed, and refreshView uses it to switch between the selection menu and the normal menu.
     */
    public static boolean multiSelectMode = false;

    /**
     * Starts true, so the first onStart always asks the server. checkCryptoEnabled clears it as
     * soon as the request is posted. After that, onStart only checks again while the cached crypto
     * flag is false.
     */
    public static boolean isCryptoCheckPending = true;

    //controls
    private RecyclerView recyclerViewChannels;
    /**
     * initializeComponents creates listManager, and showChannelDialog replaces it with the manager
     * for the dialog's user list. The channel grid gets its own GridLayoutManager from
     * updateLayoutManager.
     */
    private RecyclerView.LayoutManager gridManager, listManager;
    private ChannelsAdapter adapterChannels;
    private FrameLayout frameLayoutChannelList;

    private FloatingActionButton fabMain, fabSearch, fabAddChannel;
    private LinearLayout layoutSearch, layoutCreateChannel;
    /**
     * Loaded once in initializeComponents and reused on every toggle. Both menu rows share
     * fab_close, so its end listener hides both of them.
     */
    private Animation fab_open, fab_close, rotate_forward, rotate_backward;

    /**
     * Panel offering the trial or a purchase. It is shown in place of frameLayoutChannelList
     * whenever crypto is not enabled.
     */
    private LinearLayout parentLayoutFreeTrialCrypto;
    private LinearLayout layoutFeaturesList;
    /**
     * Gets the monthly subscription price once billing finishes initializing; until then it keeps
     * its layout text.
     */
    private TextView txtCryptoStartingPrice;
    private Button buttonBuy;
    private Button buttonFreeTrial;
    private TextView textTrialDays;

    /**
     * Action-bar menu stored by onCreateOptionsMenu. While it is null, refreshView leaves the menu
     * items alone.
     */
    public Menu menu;

    /**
     * Backing list for the channel grid. refreshView clears and refills this same list object from
     * DataHelper instead of replacing it.
     */
    private ArrayList<Channel> arraylistChannels;
    View userListDivider;
    /**
     * All organization users as loaded by GET_USERS, each with a selected flag. The dialog, the
     * select-all controls, the search filter and the save payload all read these same objects, so
     * a selection made in a filtered view stays on the object in the full list.
     */
    List<UserProfile> channelUsers = new ArrayList<>();
    Button selectAllButton;
    /**
     * Trimmed channel name read from the dialog when saving; an empty value stops the save.
     */
    String channelName = "";
    /**
     * Image chosen in the dialog. The file is deleted when a new dialog opens, when the dialog is
     * cancelled and after a successful save. For an existing channel it may also be set to a file
     * saved from the downloaded channel image.
     */
    String selectedImagePath = "";
    /**
     * Ids, stored as strings, of the users already assigned to the edited channel, taken from the
     * GET_CHANNEL_USERS reply. Saving compares them with the current selection to build
     * UsersToRemove.
     */
    ArrayList<String> originalUserIds;

    private AdView adView;

    /*
    User list properties
     */

    RecyclerView userRecyclerView;

    /**
     * Modal spinner shown while a channel save runs. Every reply path of the save call, and of
     * requests 503, 506 and 507, dismisses it.
     */
    private LoadingDialog progressDialog;

    /*
    *Properties for creating channel dialog will be started from here.
     */
    Dialog channelDialog;

    //Dialog specific controls
    ImageView channelImage;
    /**
     * Views of the current channel dialog. showChannelDialog rebinds all of them each time it
     * builds a dialog, so they always refer to the most recent one.
     */
    TextView dialogTitle;
    EditText channelNameEdit;
    TextInputLayout channelNameLayout;
    TextView cancelText;
    TextView saveText;
    Button chooseButton;
    ProgressBar userListProgress;
    ChannelUserListAdapter userListAdapter;
    AppCompatCheckBox selectAllCheckBox;
    EditText userSearchEdit;
    ImageView addUserImage;
    ImageView shareLinkImage;
    //Dialog specific controls

    /*
    Dialog specific properties
     */
    private boolean isGetChannelUserListLoading = false;
    /**
     * Handed to ChannelsAdapter and to MediaActivity as extra_view; it starts as true.
     */
    private boolean isGrid = true;
    /**
     * Tracks whether select-all is in its "clear" state. The select-all button and checkbox flip
     * it. onUserSelected and the GET_CHANNEL_USERS reply set it to whether every user is selected.
     */
    private boolean flagSelectButton = false;
    /**
     * Working image path. openCamera stores the file it asks the camera to fill.
     * handleCameraResult and handleGalleryResult read it and move it to the compressed copy when
     * compression succeeds.
     */
    private String path = "";
    //Dialog specific properties

    private Channel existingChannel;

    /**
     * Whether the floating menu is open. Any touch on the list or on an item closes it through
     * toggleFabMenu.
     */
    private Boolean isFabOpen = false;

    private TextView txt_search_floting_label;
    private TextView flotingAddchannelLable;
    /**
     * Created and initialized in initializeComponents, released in onDestroy.
     */
    private BillingProcessor billingProcessor;
    private PreferenceHelper prefManager;
    private String selectedUrl;
    private Dialog freeTrialCryptoDialog;

    /**
     * Receives local broadcasts; onStart registers it and onStop removes it. A finished upload
     * refreshes the whole upload sheet and the channel grid, while a progress update redraws only
     * the first upload row.
     */
    private BroadcastReceiver broadcastReceiverUploadMedia = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the two actions in registerUploadReceiver's filter reach this receiver.
            if (intent.getAction().equals("message_upload_media_service")) {
                updateUploadProgress(false);
                if (recyclerViewChannels != null && recyclerViewChannels.getAdapter() != null) {
                    recyclerViewChannels.getAdapter().notifyDataSetChanged();
                }
            } else if (intent.getAction().equals("message_upload_media_progress_update")) {
                updateUploadProgress(true);
            }
        }
    };

    /**
     * Attaches listeners to views created in initializeComponents. adapterChannels,
     * frameLayoutChannelList, recyclerViewChannels and the two buy buttons must already exist when
     * this runs.
     */
    @Override
    protected void bindEvents() {
        super.bindEvents();

        ChannelsAdapter.ClickListener clickListener = new ChannelsAdapter.ClickListener() {
            // Tap on a channel. Any open floating menu is closed first. In multi-select mode the
            // tap toggles the channel's id in the selection; otherwise it opens MediaActivity for
            // that channel.
            @Override
            public void onItemClick(final int position, View v) {

                if (CryptoChannelsFragment.this.isFabOpen) {
                    CryptoChannelsFragment.this.toggleFabMenu();
                }

                if (CryptoChannelsFragment.multiSelectMode) {
                    if (selectedChannelIds.contains(CryptoChannelsFragment.this.arraylistChannels.get(position).id)) {
                        // indexOf turns the id into a list position, so remove(int) deletes by
                        // position instead of treating the id as an index.
                        selectedChannelIds.remove(selectedChannelIds.indexOf(CryptoChannelsFragment.this.arraylistChannels.get(position).id));
                    } else {
                        selectedChannelIds.add(CryptoChannelsFragment.this.arraylistChannels.get(position).id);
                        // The flip animation is posted 100 ms later because refreshView below runs
                        // first and rebinds the rows. The delayed lookup then finds the new view
                        // holder at that position and flips its imgMultiSelect badge. A row that
                        // is off screen has no holder and is skipped.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (recyclerViewChannels.findViewHolderForLayoutPosition(position) != null && recyclerViewChannels.findViewHolderForLayoutPosition(position).itemView != null) {
                                        AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(context,
                                                R.animator.flip);
                                        set.setTarget(recyclerViewChannels.findViewHolderForLayoutPosition(position).itemView.findViewById(R.id.imgMultiSelect));
                                        set.start();
                                    }
                                } catch (Exception e) {
                                    Helper.logException(e);
                                }
                            }
                        }, 100);
                    }
                    // Deselecting the last channel leaves multi-select mode, so refreshView
                    // restores the normal menu. Example: with ids [4], a tap on channel 4 leaves
                    // [] and sets multiSelectMode to false.
                    if (selectedChannelIds.isEmpty()) {
                        multiSelectMode = false;
                    }
                    refreshView();
                } else {
                    Channel channel = CryptoChannelsFragment.this.arraylistChannels.get(position);
                    // Outside multi-select, the channel itself is passed as extra_channel,
                    // together with the current grid flag and -1 as extra_parent.
                    Intent intent = new Intent(getActivity(), MediaActivity.class);
                    intent.putExtra("extra_channel", channel);
                    intent.putExtra("extra_view", isGrid);
                    intent.putExtra("extra_parent", -1);
                    startActivity(intent);
                }
            }

            // Only closes the floating menu and shows a short notice.
            @Override
            public void onDetailClick(int position, View v) {

                if (CryptoChannelsFragment.this.isFabOpen) {
                    CryptoChannelsFragment.this.toggleFabMenu();
                }

                notifySimple("item detail view");
            }

            // The checks run in order: an expired plan stops everything, then edit permission is
            // required. Without assign permission the dialog opens showing only the name and
            // image. With it, the dialog opens on the user list and the channel's members are
            // fetched.
            @Override
            public void onAssignUsersClick(int position, View v) {

                Helper.hideKeyboard(v);

                if (PreferenceHelper.isPlanExpired(context)) {
                    Helper.showMessageDialog(context, getString(R.string.title_subscription_has_expired));
                    return;
                }

                if (prefManager.canEditChannel()) {

                    // Set here so that the GET_USERS (505) reply knows to follow up with
                    // GET_CHANNEL_USERS for this channel.
                    existingChannel = arraylistChannels.get(position);
                    if (prefManager.canAssignUsers()) {
                        //Load the full user list first when it is still empty.

                        if (channelUsers.isEmpty()) {
                            // With no users cached, GET_USERS (505) first loads the full list, and
                            // its reply then posts GET_CHANNEL_USERS (504) to mark the members.
                            if (Helper.isNetworkAvailable(context)) {
                                try {
                                    // The loading flag is set before the dialog is built, because
                                    // showChannelDialog reads it to decide whether its new
                                    // progress bar starts visible.
                                    setUserListLoading(true);
                                    CryptoChannelsFragment.this.showChannelDialog(CryptoChannelsFragment.this.existingChannel,true);
                                    // showLoader is cleared just before posting; onNetworkResponse
                                    // sets it back to true at its start.
                                    Helper.showLoader = false;
                                    CryptoChannelsFragment.this.postNetworkRequest(505, ApiEndpoints.urlGetUsers, "GET_USERS", RequestParams.stringParam("UserId", String.valueOf(PreferenceHelper.getUserId(context))), RequestParams.stringParam("Keyword", ""), RequestParams.stringParam("Offset", "1"), RequestParams.stringParam("Count", "1"), RequestParams.stringParam("SortBy", ""), RequestParams.stringParam("SortOrder", "0"), RequestParams.stringParam("Org_Id", PreferenceHelper.getOrganizationId(context)));
                                } catch (Exception e) {
                                    Helper.logException(e);
                                }
                            } else {
                                notifySimple(getString(R.string.msg_please_check_your_connection));
                            }
                        } else {
                            //User list is already loaded, only the channel users are fetched
                            if (Helper.isNetworkAvailable(context)) {
                                try {
                                    // Flags left from a previous channel are cleared first,
                                    // because the 504 reply only sets members to selected and
                                    // never clears anyone.
                                    for (int i = 0; i < channelUsers.size(); i++) {
                                        channelUsers.get(i).setSelected(false);
                                    }
                                    setUserListLoading(true);
                                    CryptoChannelsFragment.this.showChannelDialog(CryptoChannelsFragment.this.existingChannel,true);
                                    Helper.showLoader = false;
                                    CryptoChannelsFragment.this.postNetworkRequest(504, ApiEndpoints.urlGetChannelUsers, "GET_CHANNEL_USERS", RequestParams.stringParam("UserId", String.valueOf(PreferenceHelper.getUserId(context))), RequestParams.stringParam("ChannelId", String.valueOf(CryptoChannelsFragment.this.existingChannel.id)), RequestParams.stringParam("Org_Id", PreferenceHelper.getOrganizationId(context)));
                                } catch (Exception e) {
                                    Helper.logException(e);
                                }
                            } else {
                                notifySimple(getString(R.string.msg_please_check_your_connection));
                            }
                        }
                    } else {
                        // Without assign permission the dialog shows only existingChannel's name
                        // and image.
                        CryptoChannelsFragment.this.showChannelDialog(CryptoChannelsFragment.this.existingChannel, false);
                    }
                } else {
                    Helper.showNoPermissionMessage(CryptoChannelsFragment.this.context);
                }
            }
        };
        adapterChannels.setClickListener(clickListener);

        // A long press starts multi-select with that channel as the only entry. Long presses made
        // while already in multi-select are ignored.
        adapterChannels.setLongClickListener(new ChannelsAdapter.LongClickListener() {
            @Override
            public void onItemLongClick(final int position, View v) {
                if (!CryptoChannelsFragment.multiSelectMode) {
                    Channel channel = CryptoChannelsFragment.this.arraylistChannels.get(position);
                    CryptoChannelsFragment.selectedChannelIds.add(channel.id);
                    multiSelectMode = true;
                    CryptoChannelsFragment.this.refreshView();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (recyclerViewChannels.findViewHolderForLayoutPosition(position) != null && recyclerViewChannels.findViewHolderForLayoutPosition(position).itemView != null) {
                                    AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(context,
                                            R.animator.flip);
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

        // Both touch listeners return false, so scrolling and item clicks still go ahead; their
        // only effect is to close an open floating menu.
        frameLayoutChannelList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {

                if (CryptoChannelsFragment.this.isFabOpen) {
                    CryptoChannelsFragment.this.toggleFabMenu();
                }

                return false;
            }
        });

        recyclerViewChannels.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {

                if (CryptoChannelsFragment.this.isFabOpen) {
                    CryptoChannelsFragment.this.toggleFabMenu();
                }

                return false;
            }
        });

        buttonBuy.setOnClickListener(this);
        buttonFreeTrial.setOnClickListener(this);

    }

    /**
     * Finds views, applies theme colors, loads the channel list and starts billing. At the end it
     * points the static Activity.refreshCallback at this fragment's refreshView, replacing any
     * callback set before.
     */
    @Override
    @SuppressLint("ResourceType")
    protected void initializeComponents() {
        super.initializeComponents();

        // Asks FCMInstanceIdService to refresh the push token every time the views are set up.
        FCMInstanceIdService fcmInstanceIdService=new FCMInstanceIdService(context);
        fcmInstanceIdService.refreshToken();

        frameLayoutChannelList = (FrameLayout) findViewById(R.id.frameLayoutChannelList);
        listManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerViewChannels = (RecyclerView) findViewById(R.id.listChannels);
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

        //ads
        adView = (AdView) findViewById(R.id.adView);
        // Ads load only when Helper.shouldShowAds allows it; otherwise the ad view is set to GONE
        // and takes no space.
        if (Helper.shouldShowAds(context)) {
            adView.loadAd(SMACCloudApplication.adRequest);
        } else {
            adView.setVisibility(View.GONE);
        }
        //Setting colors
        fabMain.setColorFilter(Color.parseColor(PreferenceHelper.getThemeColor(activity)));
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so these
        // lines rely on PreferenceHelper holding valid color strings such as "#RRGGBB". The accent
        // color fills the buttons and the theme color tints their icons.
        fabMain.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(PreferenceHelper.getAccentColor(context))));
        fabSearch.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(PreferenceHelper.getAccentColor(context))));
        fabAddChannel.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(PreferenceHelper.getAccentColor(context))));
        ImageViewCompat.setImageTintList(fabSearch, ColorStateList.valueOf(Color.parseColor(PreferenceHelper.getThemeColor(context))));
        ImageViewCompat.setImageTintList(fabAddChannel, ColorStateList.valueOf(Color.parseColor(PreferenceHelper.getThemeColor(context))));

        fabMain.setOnClickListener(this);
        layoutSearch.setOnClickListener(this);
        layoutCreateChannel.setOnClickListener(this);

        // Sets the grid column count for the current orientation before the adapter is attached.
        updateLayoutManager(getResources().getConfiguration());

        // A fresh list is assigned and then filled by DataHelper.getChannels. A ParseException is
        // only logged, and the list stays as DataHelper left it.
        if (!(arraylistChannels = new ArrayList<>()).isEmpty()) {
            arraylistChannels.clear();
        }

        try {
            DataHelper.getChannels(context, arraylistChannels);
        } catch (ParseException e) {
            Helper.logException(e);
        }

        adapterChannels = new ChannelsAdapter(activity, arraylistChannels);
        adapterChannels.setGrid(CryptoChannelsFragment.this.isGrid);
        recyclerViewChannels.setAdapter(adapterChannels);

        //Free Trial Crypto Views
        parentLayoutFreeTrialCrypto = (LinearLayout) findViewById(R.id.parentLayoutFreeTrialCrypto);
        layoutFeaturesList = (LinearLayout) findViewById(R.id.layoutFeaturesList);
        txtCryptoStartingPrice = (TextView) findViewById(R.id.txtCryptoStartingPrice);
        buttonBuy = (Button) findViewById(R.id.buttonBuy);
        buttonFreeTrial = (Button) findViewById(R.id.buttonFreeTrial);
        textTrialDays = (TextView) findViewById(R.id.textTrialDays);
        // label_try_for_days is a format string filled in with Helper.trialDays.
        textTrialDays.setText(getString(R.string.label_try_for_days, Helper.trialDays));
        //Populate features
        String[] features = new String[]{
                getString(R.string.crypto_feature_line1),
                getString(R.string.crypto_feature_line2),
                getString(R.string.crypto_feature_line3),
                getString(R.string.crypto_feature_line4),
                getString(R.string.crypto_feature_line5),
                getString(R.string.crypto_feature_line6),
                getString(R.string.crypto_feature_line7),
        };

        // One row per entry in features, seven in all, so the loop bound has to change if features
        // changes. Each row is a TextView with a check icon on its left, a 3dp top margin and a
        // 5dp gap between icon and text.
        for (int i = 0; i < 7; i++) {

            TextView textView = new TextView(context);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            param.setMargins(0, (int) Helper.convertDimension(getResources().getDimension(R.dimen.padding_3dp)), 0, 0);
            textView.setLayoutParams(param);

            textView.setCompoundDrawablePadding((int) Helper.convertDimension(getResources().getDimension(R.dimen.padding_5dp)));
            textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_download_done), null, null, null);
            textView.setText(features[i]);
            textView.setTextColor(getResources().getColor(R.color.black_color));
            // COMPLEX_UNIT_PX is used because getDimension already returns pixels; passing the
            // value as sp would scale it a second time.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.title_very_small));
            layoutFeaturesList.addView(textView);
        }

        // Of the handler callbacks, only onBillingInitialized() does anything. It writes the monthly
        // crypto SKU's priceText value followed by " / " and label_month into the price label.
        billingProcessor = BillingProcessor.newBillingProcessor(context, "YOUR_LICENSE_KEY", new BillingProcessor.IBillingHandler() {
            @Override
            public void onPurchaseHistoryRestored() {
            }

            @Override
            public void onBillingError(int errorCode, @Nullable Throwable error) {

            }

            @Override
            public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {

            }

            @Override
            public void onBillingInitialized() {
                if (billingProcessor != null) {
                    if (billingProcessor.isInitialized()) {
                        // Only the monthly crypto subscription's listing is looked up; a null
                        // result leaves the label unchanged.
                        SkuDetails skuDetails = billingProcessor.getSubscriptionListingDetails("smaccloud.plan1.crypto.monthly");
                        if (skuDetails != null) {
                            txtCryptoStartingPrice.setText(skuDetails.priceText + " / " + context.getString(R.string.label_month));
                        }
                    }
                }
            }
        });

        // initialize starts the connection, and onBillingInitialized fires later, so the price
        // label fills in asynchronously.
        billingProcessor.initialize();

        // Static hook that lets other code ask this fragment to refresh. It keeps a reference to
        // this fragment until something replaces it.
        Activity.refreshCallback = new Activity.ActivityCallback() {
            @Override
            public void onRefresh() {
                refreshView();
            }
        };
    }

    /**
     * Only RESULT_OK is handled, so a cancelled camera or gallery leaves path and the dialog image
     * as they were. Request 1001 comes from the dialog's add-user button. After a user is created,
     * GET_USERS (505) reloads the full list, and its reply updates the open dialog or, for an
     * edited channel, marks its members again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == android.app.Activity.RESULT_OK) {
            if (requestCode == Helper.REQUEST_GALLERY) {
                //gallery selection
                handleGalleryResult(data);
            } else if (requestCode == Helper.REQUEST_CAMERA) {
                //camera result
                handleCameraResult(data);
            } else if (requestCode == 1001) {
                if (Helper.isNetworkAvailable(context)) {
                    try {
                        Helper.showLoader = false;
                        postNetworkRequest(505, ApiEndpoints.urlGetUsers, "GET_USERS", RequestParams.stringParam("UserId", String.valueOf(PreferenceHelper.getUserId(context))), RequestParams.stringParam("Keyword", ""), RequestParams.stringParam("Offset", "1"), RequestParams.stringParam("Count", "1"), RequestParams.stringParam("SortBy", ""), RequestParams.stringParam("SortOrder", "0"), RequestParams.stringParam("Org_Id", PreferenceHelper.getOrganizationId(context)));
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
     * The host must be a DashboardActivity; for any other activity the cast throws
     * ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((DashboardActivity) context).selectionListener = this;
    }

    /**
     * Handles the free-trial panel buttons and the floating menu. Each branch reached from an open
     * menu row ends with toggleFabMenu, so the menu closes behind the action.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.buttonBuy:
                openUpgradeScreen();
                break;

            // Starting the free trial posts ENABLE_CRYPTO (512) with the current user as
            // Crypto_Enable_By_User; the reply decides which layout to show.
            case R.id.buttonFreeTrial:
                if (Helper.isNetworkAvailable(context)) {
                    postNetworkRequest(512, ApiEndpoints.CRYPTO, "ENABLE_CRYPTO", RequestParams.stringParam("Crypto_Enable_By_User", String.valueOf(PreferenceHelper.getUserId(context))), RequestParams.stringParam("Org_Id", PreferenceHelper.getOrganizationId(context)));
                } else {
                    notifySimple(getString(R.string.msg_please_check_your_connection));
                }
                break;

            case R.id.fabMain:

                //open close floting menu
                toggleFabMenu();
                break;

            // The search row can only be tapped while the menu is open, so the toggle after it
            // closes the menu.
            case R.id.layoutSearch:
                Intent intent = new Intent(activity, MediaSearchActivity.class);
                startActivity(intent);
                toggleFabMenu();
                break;

            case R.id.layoutCreateChannel:
                // Creating a channel needs create permission and an unexpired crypto subscription.
                // This request only loads users (501); the reply to it opens the create dialog
                // once the list has arrived.
                if (prefManager.canCreateChannel()) {
                    if (!PreferenceHelper.isCryptoExpired(context)) {

                        if (Helper.isNetworkAvailable(context)) {
                            try {
                                CryptoChannelsFragment.this.postNetworkRequest(501, ApiEndpoints.urlGetUsers, "GET_USERS", RequestParams.stringParam("UserId", String.valueOf(PreferenceHelper.getUserId(context))), RequestParams.stringParam("Keyword", ""), RequestParams.stringParam("Offset", "1"), RequestParams.stringParam("Count", "1"), RequestParams.stringParam("SortBy", ""), RequestParams.stringParam("SortOrder", "0"), RequestParams.stringParam("Org_Id", PreferenceHelper.getOrganizationId(context)));

                            } catch (Exception e) {
                                Helper.logException(e);
                            }
                        } else {
                            notifySimple(getString(R.string.msg_please_check_your_connection));
                        }
                    } else {
                        Helper.showMessageDialog(context, getString(R.string.title_subscription_has_expired));
                    }
                } else {
                    Helper.showNoPermissionMessage(context);
                }
                // The menu closes whether or not the checks above passed.
                toggleFabMenu();
                break;

            default:
                break;
        }
    }

    /**
     * Recomputes the grid column count when the orientation changes without the fragment being
     * recreated.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayoutManager(newConfig);
    }

    /**
     * Turns on the options menu so onCreateOptionsMenu runs, creates the PreferenceHelper used for
     * permission checks, and brings the upload sheet in line with any uploads still running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        prefManager = new PreferenceHelper(context);
        updateUploadProgress(false);
    }

    /**
     * Storing the inflated menu lets refreshView tint, count and show or hide its items later.
     * refreshView is called right away so the menu already matches the multi-select state.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //clears existing menu and inflates new menu

        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_channels, menu);
        this.menu = menu;
        refreshView();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_channels, container, false);
    }

    /**
     * Releases the billing connection before the base class tears down; the null check covers a
     * fragment destroyed before initializeComponents ran.
     */
    @Override
    public void onDestroy() {
        if (billingProcessor != null) {
            billingProcessor.release();
        }

        super.onDestroy();
    }

    /**
     * Branches on the request code used when posting. 511 and 512 store crypto and plan flags and
     * choose between the list, the trial panel and the trial dialogs. 501, 505 and 504 build the
     * dialog's user list. 506 leads to 503, which stores returned channels, and 507 removes a
     * channel locally. A Status above zero is shown as a localized error and ends that branch.
     */
    @Override
    protected void onNetworkResponse(int requestCode, boolean success, String result) {
        super.onNetworkResponse(requestCode, success, result);

        // Reset here because it was cleared before each posted request, so later requests show the
        // loader again unless they clear it themselves.
        Helper.showLoader = true;
        if (requestCode == 511) {
            if (success) {
                try {
                    JSONObject jsonObject = new JSONObject(result);

                    // optInt returns 0 when Status is missing, which counts as success.
                    int status = jsonObject.optInt("Status");

                    if (status > 0) {
                        notifySimple(DataHelper.getErrorMessage(context, String.valueOf(status), Helper.languageCode));
                    } else if (jsonObject.has("Payload")) {
                        JSONObject json = jsonObject.getJSONObject("Payload");

                        // Each preference is written only when its key is present, so a partial
                        // payload keeps the cached values for the missing keys. Key names are
                        // matched exactly as the server sends them.
                        if (json.has("Asscociated_Plan"))
                            PreferenceHelper.setAssociatedPlan(context, json.optString("Asscociated_Plan"));

                        if (json.has("IsEnableCrypto"))
                            PreferenceHelper.setCryptoEnabled(context, json.optBoolean("IsEnableCrypto"));

                        if (json.has("CtrptoEnableFrom"))
                            PreferenceHelper.setCryptoEnableFrom(context, json.optString("CtrptoEnableFrom"));

                        if (json.has("CtrptoExpireDate"))
                            PreferenceHelper.setCryptoExpireDate(context, json.optString("CtrptoExpireDate"));

                        // The else belongs to the isNull test: a key present with a JSON null
                        // stores null, while a missing key leaves the stored date alone.
                        if (json.has("LastCtrptoDate"))
                            if (!json.isNull("LastCtrptoDate"))
                                PreferenceHelper.setLastCryptoDate(context, json.optString("LastCtrptoDate"));
                            else
                                PreferenceHelper.setLastCryptoDate(context, null);

                        if (json.has("PlanExpireOrNot"))
                            PreferenceHelper.setPlanExpired(context, json.optBoolean("PlanExpireOrNot"));

                        if (json.has("CryptoExpireOrNot"))
                            PreferenceHelper.setCryptoExpired(context, json.optBoolean("CryptoExpireOrNot"));

                        if (json.has("CryptoLastDateExpireOrNot"))
                            PreferenceHelper.setCryptoLastDateExpired(context, json.optBoolean("CryptoLastDateExpireOrNot"));

                        // Filesize is read as a string and parsed, so a non-numeric value throws
                        // NumberFormatException. The catch below then shows the invalid-response
                        // message, but the preferences written before it stay written.
                        if (json.has("Filesize"))
                            PreferenceHelper.setFileSize(context, Long.parseLong(json.optString("Filesize")));

                        if (json.has("TotalFilesize"))
                            PreferenceHelper.setTotalFileSize(context, json.optLong("TotalFilesize"));

                        if (json.has("TotalSpaceUsed") && !json.isNull("TotalSpaceUsed"))
                            PreferenceHelper.setTotalSpaceUsed(context, json.optLong("TotalSpaceUsed"));

                        // Chooses the layout from the new flags. With crypto off, the trial panel
                        // shows. On a plan whose name contains "free", an expired crypto period
                        // opens the trial dialog, in its final form if the last date has also
                        // passed; otherwise the list shows. On other plans, expiry past the last
                        // date shows the list plus an expired message, earlier expiry opens the
                        // trial dialog, and no expiry shows the list.
                        if (PreferenceHelper.isCryptoEnabled(context)) {
                            if (PreferenceHelper.getAssociatedPlan(context).contains("free")) {
                                if (PreferenceHelper.isCryptoExpired(context)) {
                                    if (PreferenceHelper.isCryptoLastDateExpired(context)) {
                                        showTrialExpiredDialog(true);
                                    } else {
                                        showTrialExpiredDialog(false);
                                    }
                                } else {
                                    updateLayoutVisibility();
                                }
                            } else {
                                if (PreferenceHelper.isCryptoExpired(context)) {
                                   if (PreferenceHelper.isCryptoLastDateExpired(context)) {
                                       updateLayoutVisibility();
                                       Helper.showMessageDialog(context, getString(R.string.title_subscription_has_expired));
                                    } else {
                                       showTrialExpiredDialog(false);
                                   }
                                } else {
                                    showFreeTrialPanel(false);
                                    updateLayoutVisibility();
                                }
                            }
                        } else {
                            showFreeTrialPanel(true);
                        }
                    }
                } catch (Exception e) {
                    notifySimple(getString(R.string.msg_invalid_response_from_server));
                }
            }
        } else if (requestCode == 512) {

            // Reply to ENABLE_CRYPTO. Its payload is stored like the 511 reply, except that
            // LastCtrptoDate is not read here.
            if (success) {
                try {
                    JSONObject jsonObject = new JSONObject(result);

                    int status = jsonObject.optInt("Status");

                    if (status > 0) {
                        // Status 2108 is not shown as an error. It sets the crypto flag locally,
                        // so the decision below goes on as if crypto were enabled.
                        if (status == 2108) {
                            PreferenceHelper.setCryptoEnabled(context, true);
                        } else {
                            notifySimple(DataHelper.getErrorMessage(context, String.valueOf(status), Helper.languageCode));
                        }
                    } else if (jsonObject.has("Payload")) {
                        JSONObject json = jsonObject.getJSONObject("Payload");

                        if (json.has("Asscociated_Plan"))
                            PreferenceHelper.setAssociatedPlan(context, json.optString("Asscociated_Plan"));

                        if (json.has("IsEnableCrypto"))
                            PreferenceHelper.setCryptoEnabled(context, json.optBoolean("IsEnableCrypto"));

                        if (json.has("CtrptoEnableFrom"))
                            PreferenceHelper.setCryptoEnableFrom(context, json.optString("CtrptoEnableFrom"));

                        if (json.has("CtrptoExpireDate"))
                            PreferenceHelper.setCryptoExpireDate(context, json.optString("CtrptoExpireDate"));

                        if (json.has("PlanExpireOrNot"))
                            PreferenceHelper.setPlanExpired(context, json.optBoolean("PlanExpireOrNot"));

                        if (json.has("CryptoExpireOrNot"))
                            PreferenceHelper.setCryptoExpired(context, json.optBoolean("CryptoExpireOrNot"));

                        if (json.has("CryptoLastDateExpireOrNot"))
                            PreferenceHelper.setCryptoLastDateExpired(context, json.optBoolean("CryptoLastDateExpireOrNot"));

                        if (json.has("Filesize"))
                            PreferenceHelper.setFileSize(context, Long.parseLong(json.optString("Filesize")));

                        if (json.has("TotalFilesize"))
                            PreferenceHelper.setTotalFileSize(context, json.optLong("TotalFilesize"));

                        if (json.has("TotalSpaceUsed") && !json.isNull("TotalSpaceUsed"))
                            PreferenceHelper.setTotalSpaceUsed(context, json.optLong("TotalSpaceUsed"));
                    }

                    // Unlike the 511 branch, this decision runs for every reply that parses,
                    // including other error statuses, using whatever flags are cached at that
                    // point.
                    if (PreferenceHelper.isCryptoEnabled(context)) {
                        if (PreferenceHelper.getAssociatedPlan(context).contains("free")) {
                            if (PreferenceHelper.isCryptoExpired(context)) {
                                if (PreferenceHelper.isCryptoLastDateExpired(context)) {
                                    showTrialExpiredDialog(true);
                                } else {
                                    showTrialExpiredDialog(false);
                                }
                            } else {
                                updateLayoutVisibility();
                            }
                        } else {
                            if (PreferenceHelper.isCryptoExpired(context)) {
                               if (PreferenceHelper.isCryptoLastDateExpired(context)) {
                                   updateLayoutVisibility();
                                   Helper.showMessageDialog(context, getString(R.string.title_subscription_has_expired));
                                } else {
                                   showTrialExpiredDialog(false);
                               }
                            } else {
                                showFreeTrialPanel(false);
                                updateLayoutVisibility();
                            }
                        }
                    } else {
                        showFreeTrialPanel(true);
                    }

                } catch (Exception e) {
                    notifySimple(getString(R.string.msg_invalid_response_from_server));
                }
            }

        } else if (requestCode == 501) {
            // Reply to the GET_USERS sent from the create-channel menu row. The list replaces
            // channelUsers, and each entry with a non-null Id is also stored as a User in the
            // local database. If a dialog is already showing, its adapter gets the new list;
            // otherwise the create dialog opens.
            if (success) {
                try {

                    JSONObject jsonObject = new JSONObject(result);

                    int status = jsonObject.optInt("Status");

                    if (status > 0) {
                        notifySimple(DataHelper.getErrorMessage(context, String.valueOf(status), Helper.languageCode));
                    } else {
                        JSONArray jsonArrayPayload = jsonObject.getJSONArray("Payload");
                        //Parsing json response here
                        Gson gson = new Gson();
                        Type type = new TypeToken<List<UserProfile>>() {
                        }.getType();
                        // Gson builds new UserProfile objects, so the earlier objects and their
                        // selected flags are dropped.
                        channelUsers = gson.fromJson(jsonArrayPayload.toString(), type);

                        User user;
                        for (int i = 0; i < jsonArrayPayload.length(); i++) {
                            JSONObject userObj = jsonArrayPayload.getJSONObject(i);
                            // Entries with no Id, or a JSON null Id, are not stored in the
                            // database but remain in channelUsers.
                            if (userObj.has("Id") && !userObj.isNull("Id")) {
                                user = new User();
                                User.parseJson(userObj, user);
                                user.insertIntoDatabase(context);
                            }
                        }

                        if (channelDialog != null && channelDialog.isShowing()) {
                            if (userListAdapter != null) {
                                userListAdapter.updateData(channelUsers);
                            }
                        } else {
                            // A null channel with the user list is the create mode, in which the
                            // name, the image and the users all show.
                            CryptoChannelsFragment.this.showChannelDialog(null,true);
                        }
                    }
                } catch (Exception e) {
                    notifySimple(getString(R.string.msg_invalid_response_from_server));
                }
            }
        } else if (requestCode == 504) {
            // Reply to GET_CHANNEL_USERS. Members are matched to channelUsers by id and marked
            // selected, the marked ids become originalUserIds, the list is rebound, and the
            // select-all box is ticked only when everyone is a member. Example: users 1, 2 and 3
            // with members 1 and 3 give originalUserIds ["1","3"] and an unticked box.
            if (success) {
                try {
                    JSONObject jsonObject = new JSONObject(result);

                    int status = jsonObject.optInt("Status");

                    if (status > 0) {
                        notifySimple(DataHelper.getErrorMessage(context, String.valueOf(status), Helper.languageCode));
                    } else {
                        JSONArray selectedUserArray = jsonObject.getJSONArray("Payload");
                        List<UserProfile> channelMembers;

                        Gson gson = new Gson();
                        Type type = new TypeToken<List<UserProfile>>() {
                        }.getType();
                        channelMembers = gson.fromJson(selectedUserArray.toString(), type);

                        // containsUserId scans channelMembers once for each user, so the cost is
                        // users times members. Members not present in channelUsers are ignored.
                        for (int i = 0; i < channelUsers.size(); i++) {
                            if (CryptoChannelsFragment.this.containsUserId(channelMembers, channelUsers.get(i).getId())) {
                                channelUsers.get(i).setSelected(true);
                            }
                        }

                        setUserListLoading(false);
                        // showChannelDialog has already replaced originalUserIds with a new list,
                        // so this null branch only applies when a reply arrives without a dialog.
                        if (originalUserIds == null) {
                            originalUserIds = new ArrayList<>();
                        }

                        if (channelUsers != null && channelUsers.size() > 0) {
                            originalUserIds.clear();

                            for (UserProfile user : channelUsers) {
                                if (user.isSelected()) {
                                    originalUserIds.add(String.valueOf(user.getId()));
                                }
                            }

                            // A new adapter is attached over channelUsers so the restored flags
                            // show; the notify below then redraws it.
                            userListAdapter = new ChannelUserListAdapter(activity, channelUsers, this);
                            userRecyclerView.setAdapter(userListAdapter);
                        }
                        if (userListAdapter != null) {
                            userListAdapter.notifyDataSetChanged();
                        } else {
                            if (userRecyclerView != null) {
                                userListAdapter = new ChannelUserListAdapter(activity, channelUsers, this);
                                userRecyclerView.setAdapter(userListAdapter);
                            }
                        }

                        if (channelUsers != null && !channelUsers.isEmpty()) {
                            boolean isAllSelected = true;
                            for (UserProfile channelUser : channelUsers) {
                                if (!channelUser.isSelected()) {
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
            // GET_USERS sent before GET_CHANNEL_USERS. It replaces channelUsers on success and
            // then chains 504 for an edited channel, even after an error status, which keeps the
            // old list. Without an edited channel, the open dialog's adapter gets the new list.
            if (success) {
                try {

                    JSONObject jsonObject = new JSONObject(result);

                    int status = jsonObject.optInt("Status");

                    if (status > 0) {
                        notifySimple(DataHelper.getErrorMessage(context, String.valueOf(status), Helper.languageCode));
                    } else {
                        JSONArray jsonArrayPayload = jsonObject.getJSONArray("Payload");
                        //Parsing json response here
                        Gson gson = new Gson();
                        Type type = new TypeToken<List<UserProfile>>() {
                        }.getType();
                        channelUsers = gson.fromJson(jsonArrayPayload.toString(), type);
                    }
                    // showChannelDialog sets existingChannel to the channel it is given, so it is
                    // null for creation and set for an assign-users tap, and that decides which
                    // follow-up runs here.
                    if (existingChannel != null) {
                        Helper.showLoader = false;

                        CryptoChannelsFragment.this.postNetworkRequest(504, ApiEndpoints.urlGetChannelUsers, "GET_CHANNEL_USERS", RequestParams.stringParam("UserId", String.valueOf(PreferenceHelper.getUserId(context))), RequestParams.stringParam("ChannelId", String.valueOf(existingChannel.id)), RequestParams.stringParam("Org_Id", PreferenceHelper.getOrganizationId(context)));
                    } else if (userListAdapter != null) {
                        userListAdapter.updateData(channelUsers);
                    }

                } catch (Exception e) {
                    notifySimple(getString(R.string.msg_invalid_response_from_server));
                }
            }
        } else if (requestCode == 503) {
            // Reply to ADD_CHANNEL_USERS. Returned channels and channel-user links are written to
            // the local database, the grid is refreshed and the dialog closes. The finally block
            // dismisses the spinner on every path, parse failures included.
            try {
                JSONObject jsonObject = new JSONObject(result);
                int status = jsonObject.optInt("Status");

                if (status > 0) {
                    notifySimple(DataHelper.getErrorMessage(context, String.valueOf(status), Helper.languageCode));
                    if (progressDialog != null)
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();

                } else {
                    ArrayList<Channel> arrayListChannels = new ArrayList<>();
                    ArrayList<ChannelUser> arrayListChannelUsers = new ArrayList<>();
                    JSONObject payload = jsonObject.getJSONObject("Payload");

                    JSONArray channelArray = payload.optJSONArray("Channels");
                    Channel.parseChannels(channelArray, arrayListChannels);

                    for (Channel channel : arrayListChannels) {
                        channel.insertIntoDatabase(context);
                    }

                    JSONArray channelUserArray = payload.optJSONArray("ChannelUsers");
                    ChannelUser.parseChannelUsers(channelUserArray, arrayListChannelUsers);

                    for (ChannelUser channelUser : arrayListChannelUsers) {
                        channelUser.insertIntoDatabase(context);
                    }
                    refreshView();

                    if (channelDialog.isShowing() && channelDialog != null) {
                        channelDialog.dismiss();
                    }
                }
            } catch (Exception e) {
                notifySimple(getString(R.string.msg_invalid_response_from_server));
            } finally {
                if (progressDialog != null)
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
            }
        } else if (requestCode == 506) {

            // On success, the current selection is sent as ADD_CHANNEL_USERS (503), with an empty
            // ChannelId when no channel is being edited. Only selected users go into Users, so an
            // empty selection sends an empty array. Failures in this branch are only logged, not
            // shown.
            try {
                JSONObject jsonObject = new JSONObject(result);
                int status = jsonObject.optInt("Status");

                if (status > 0) {
                    notifySimple(DataHelper.getErrorMessage(context, String.valueOf(status), Helper.languageCode));
                    if (progressDialog != null)
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();

                } else {
                    if (Helper.isNetworkAvailable(context)) {
                        JSONArray requestArray = new JSONArray();

                        if (channelUsers != null && channelUsers.size() > 0) {
                            for (int i = 0; i < channelUsers.size(); i++) {
                                if (channelUsers.get(i).isSelected()) {
                                    JSONObject object = new JSONObject();
                                    object.put("Id", channelUsers.get(i).getId());
                                    requestArray.put(object);
                                }
                            }
                        }

                        Helper.showLoader = false;
                        // The spinner stays up through this chained request, and the 503 branch
                        // dismisses it.
                        postNetworkRequest(503, ApiEndpoints.urlAddChannelUsers, "ADD_CHANNEL_USERS", RequestParams.stringParam("UserId", String.valueOf(PreferenceHelper.getUserId(context))), RequestParams.stringParam("ChannelId", existingChannel != null ? String.valueOf(existingChannel.id) : ""), RequestParams.arrayParam("Users", requestArray), RequestParams.stringParam("Org_Id", PreferenceHelper.getOrganizationId(context)), RequestParams.stringParam("DeviceId", PreferenceHelper.getDeviceId(context)));
                    } else {
                        if (progressDialog != null)
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                    }
                }
            } catch (Exception e) {
                Helper.logException(e);
            }

        } else if (requestCode == 507) {
            // A payload Id names a channel removed on the server. Its media rows are deleted from
            // the local database before the channel row itself, and then the grid refreshes. A
            // payload without Id changes nothing.
            try {
                JSONObject jsonObject = new JSONObject(result);
                int status = jsonObject.optInt("Status");

                if (status > 0) {
                    notifySimple(DataHelper.getErrorMessage(context, String.valueOf(status), Helper.languageCode));
                    if (progressDialog != null)
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();

                } else {

                    JSONObject payload = jsonObject.getJSONObject("Payload");
                    if (payload.has("Id")) {
                        Channel deletedChannel = new Channel();
                        deletedChannel.id = payload.optInt("Id");

                        ArrayList<Media> allmedia = new ArrayList<>();
                        DataHelper.getChannelMedia(context, deletedChannel.id, allmedia);

                        for (int k = 0; k < allmedia.size(); k++) {
                            allmedia.get(k).deleteFromDatabase(context);
                        }

                        deletedChannel.deleteFromDatabase(context);

                        refreshView();
                    }
                }
            } catch (Exception e) {
                Helper.logException(e);
            }
        }

    }

    /**
     * Request code 123 opens the camera-or-gallery chooser after the permission prompt; any other
     * code is ignored here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 123) {
            showImageSourceDialog(activity);
        }
    }

    /**
     * Sets the action-bar title and, when hosted by DashboardActivity, checks this entry in the
     * drawer. It then updates the upload sheet, the menu and the grid, so changes made in other
     * screens show on return.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (CryptoChannelsFragment.this.activity.getSupportActionBar() != null) {
            CryptoChannelsFragment.this.activity.getSupportActionBar().setTitle(R.string.label_crypto);
        }

        if (CryptoChannelsFragment.this.activity instanceof DashboardActivity) {
            ((DashboardActivity) CryptoChannelsFragment.this.activity).navigationView.getMenu().findItem(R.id.menuCryptoChannels).setCheckable(true).setChecked(true);
        }

        updateUploadProgress(false);

        refreshView();
    }

    /**
     * Registers the upload receiver, which onStop removes. updateLayoutVisibility runs at once
     * from the cached flag, so the right layout shows while a crypto check may still be running.
     */
    @Override
    public void onStart() {
        super.onStart();

        registerUploadReceiver();

        if (isCryptoCheckPending || !PreferenceHelper.isCryptoEnabled(context)) {
            checkCryptoEnabled();
        }

        updateLayoutVisibility();

    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes the registration made in onStart; both calls reach the same process-wide
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiverUploadMedia);
    }

    /**
     * Redraws the adapter created in initializeComponents once the view exists.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapterChannels.notifyDataSetChanged();
    }

    /**
     * true shows the trial panel in place of the channel list, and false does the reverse. The
     * null checks let it run before the views are found. It then calls refreshView, which also
     * reloads the channels.
     */
    private void showFreeTrialPanel(boolean status) {

        if (status) {

            if (parentLayoutFreeTrialCrypto != null) {
                parentLayoutFreeTrialCrypto.setVisibility(View.VISIBLE);
            }

            if (frameLayoutChannelList != null) {
                frameLayoutChannelList.setVisibility(View.GONE);
            }

        } else {

            if (parentLayoutFreeTrialCrypto != null) {
                parentLayoutFreeTrialCrypto.setVisibility(View.GONE);
            }

            if (frameLayoutChannelList != null) {
                frameLayoutChannelList.setVisibility(View.VISIBLE);
            }
        }

        refreshView();
    }

    /**
     * Builds a new full-screen dialog on each call. When isExpired is true, the message and
     * Continue are hidden and only Buy Now remains. Otherwise the message includes the remaining
     * trial days from Helper.getRemainingTrialDays. Continue shows the list or the panel according
     * to the crypto flag.
     */
    private void showTrialExpiredDialog(boolean isExpired) {

        final Dialog dialog = new Dialog(context, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
        View view = View.inflate(context, R.layout.dialog_free_trial_expired, null);
        dialog.setContentView(view);

        SquareImageView imgAlert = (SquareImageView) view.findViewById(R.id.imgAlert);
        imgAlert.setColorFilter(Color.WHITE);

        TextView txtMessage = (TextView) view.findViewById(R.id.txtMessage);
        TextView btnContinue = (TextView) view.findViewById(R.id.btnContinue);
        TextView btnBuyNow = (TextView) view.findViewById(R.id.btnBuyNow);

        if (isExpired) {
            txtMessage.setText(getString(R.string.title_subscription_has_expired));
            txtMessage.setVisibility(View.GONE);
            btnContinue.setVisibility(View.GONE);
        } else {
            txtMessage.setText(getString(R.string.message_subscription_has_expired, Helper.getRemainingTrialDays(context)));
        }

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateLayoutVisibility();
                dialog.dismiss();
            }
        });

        btnBuyNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                openUpgradeScreen();
            }
        });

        dialog.show();
    }

    /**
     * Runs only when Helper.checkAndRequestPermissions reports the permissions as granted and some
     * app handles ACTION_IMAGE_CAPTURE. The target file's path is stored in path before launch,
     * because handleCameraResult reads the photo from there and not from the result intent.
     */
    private void openCamera() {
        if (Helper.checkAndRequestPermissions(activity)) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                // Create the File where the photo should go

                File photoFile = null;
                try {
                    photoFile = Helper.createImageFile();
                    path = photoFile.getAbsolutePath();
                } catch (IOException ex) {
                    Helper.logException(ex);
                }

                if (photoFile != null) {
                    // Up to API 21 a file Uri is passed directly. Newer versions go through
                    // FileProvider with the package name plus ".provider" as authority, because
                    // Android rejects file Uris shared with other apps from API 24 on.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(photoFile));
                    } else {
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", photoFile));
                    }

                    startActivityForResult(takePictureIntent, Helper.REQUEST_CAMERA);
                }
            }
        }
    }

    /**
     * When online, it posts CHECK_CRYPTO_ENABLED (511) and clears isCryptoCheckPending straight
     * away, before the reply arrives. When offline, it applies the same decision as the 511 reply
     * to the cached flags.
     */
    private void checkCryptoEnabled() {

        if (Helper.isNetworkAvailable(context)) {
            CryptoChannelsFragment.this.postNetworkRequest(511, ApiEndpoints.CRYPTO, "CHECK_CRYPTO_ENABLED", RequestParams.stringParam("Org_Id", PreferenceHelper.getOrganizationId(context)));
            isCryptoCheckPending = false;
        } else {
            if (PreferenceHelper.isCryptoEnabled(context)) {
                if (PreferenceHelper.getAssociatedPlan(context).contains("free")) {
                    if (PreferenceHelper.isCryptoExpired(context)) {
                        if (PreferenceHelper.isCryptoLastDateExpired(context)) {
                            showTrialExpiredDialog(true);
                        } else {
                            showTrialExpiredDialog(false);
                        }
                    } else {
                        updateLayoutVisibility();
                    }
                } else {
                    if (PreferenceHelper.isCryptoExpired(context)) {
                        if (PreferenceHelper.isCryptoLastDateExpired(context)) {
                           updateLayoutVisibility();
                           Helper.showMessageDialog(context, getString(R.string.title_subscription_has_expired));
                        } else {
                           showTrialExpiredDialog(false);
                       }
                    } else {
                        showFreeTrialPanel(false);
                        updateLayoutVisibility();
                    }
                }
            } else {
                showFreeTrialPanel(true);
            }
        }
    }

    /**
     * Picks one image from external media, limited to content stored on the device; if no picker
     * is available, the exception is caught and logged.
     */
    private void openGallery() {

        try {
            Intent intentGallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intentGallery.setType("image/*");
            intentGallery.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

            startActivityForResult(intentGallery, Helper.REQUEST_GALLERY);
        } catch (Exception e) {
            Helper.logException(e);
        }
    }

    /**
     * Listens only for the two upload actions, through the process-local broadcast manager.
     */
    private void registerUploadReceiver() {
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("message_upload_media_service");
        intentFilter.addAction("message_upload_media_progress_update");
        bm.registerReceiver(broadcastReceiverUploadMedia, intentFilter);
    }

    /**
     * Opens the subscription upgrade screen; both Buy buttons and the trial dialog's Buy Now go
     * through here.
     */
    public void openUpgradeScreen() {
        Intent intent = new Intent(context, UpgradeSubscriptionPlanActivity.class);
        startActivity(intent);
    }

    /**
     * Turns the picked image into a file path through the MediaStore DATA column. A file that
     * exists is compressed into a new cache file and shown. A path that does not exist yet is,
     * when it starts with "http", downloaded through the content resolver and written as a JPEG. A
     * delayed check then waits for the file before compressing and showing it.
     */
    private void handleGalleryResult(Intent data) {
        Uri selectedImage = data.getData();
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {

            cursor = CryptoChannelsFragment.this.getActivity().getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String mediaPath = cursor.getString(columnIndex);
                cursor.close();

                File selectedCacheFile = Helper.createImageFile();

                final File selectedImageFile = new File(mediaPath);
                final String copiedFilePath = selectedCacheFile.getAbsolutePath();

                if (selectedImageFile.exists()) {
                    path = mediaPath;
                    // compressImage writes to copiedFilePath. If it fails, path keeps the original
                    // file, so selectedImagePath can point at either one. Example: a readable
                    // local photo that compresses successfully ends with path set to the new cache
                    // file.
                    if (Helper.compressImage(mediaPath, copiedFilePath, false)) {
                        path = copiedFilePath;
                    }

                    selectedImagePath = path;
                    Bitmap bitmap = BitmapFactory
                            .decodeFile(new File(path).getAbsolutePath());
                    channelImage.setImageBitmap(bitmap);
                } else {

                    if (mediaPath.startsWith("http")) {
                        InputStream inputStream;
                        inputStream = Helper.openInputStream(getActivity(), selectedImage);
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // Re-encoding at quality 100 makes the saved copy a JPEG whatever the
                        // source format was.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        byte[] bytes = stream.toByteArray();
                        FileOutputStream outputStream = null;
                        try {
                            File savedFile = Helper.createImageFile();
                            outputStream = new FileOutputStream(savedFile.getAbsolutePath());
                            outputStream.write(bytes);
                            mediaPath = savedFile.getAbsolutePath();
                        } catch (Exception ignore) {
                        } finally {
                            // The stream is closed in finally. A write failure is swallowed, and
                            // mediaPath keeps its http value, which the polling below then waits
                            // on.
                            if (outputStream != null) {
                                outputStream.close();
                            }
                        }
                    }

                    final String finalMediaPath = mediaPath;
                    // Waits until the file exists before showing it
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // When the check fails, the same runnable is posted again 100 ms
                            // later. path, selectedImagePath and the preview change only once the
                            // file exists.
                            if (new File(finalMediaPath).exists()) {
                                path = finalMediaPath;
                                if (Helper.compressImage(finalMediaPath, copiedFilePath, false)) {
                                    path = copiedFilePath;
                                }

                                selectedImagePath = path;
                                // The preview decodes finalMediaPath, while selectedImagePath may
                                // hold the compressed copy.
                                Bitmap bitmap = BitmapFactory.decodeFile(new File(finalMediaPath).getAbsolutePath());
                                channelImage.setImageBitmap(bitmap);
                            } else {
                                new Handler().postDelayed(this, 100);
                            }
                        }
                    };
                    new Handler().postDelayed(runnable, 100);
                }
            }
        } catch (Exception e) {
            Helper.logException(e);
        }
    }

    /**
     * Main refresh. It redraws the drawer, hides the keyboard, retints the menu icons with the
     * accent color, sets their counters and visibility for the current mode, and reloads the
     * channels. It is called from many places, network replies included, so every menu step checks
     * that menu and the item exist.
     */
    public void refreshView() {

        if (CryptoChannelsFragment.this.activity instanceof DashboardActivity) {
            ((DashboardActivity) CryptoChannelsFragment.this.activity).refreshNavigationDrawer();
        }

        CryptoChannelsFragment.this.activity.hideKeyboard();

        if (menu != null && menu.findItem(R.id.action_view_infected_files) != null) {
            MenuItem infectedFilesItem = menu.findItem(R.id.action_view_infected_files);
            Drawable drawable = this.context.getResources().getDrawable(android.R.drawable.ic_dialog_alert);
            // setTint is available from API 21; older devices get the same accent color through a
            // SRC_ATOP color filter. The same pattern repeats for each item below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable.setTint(Color.parseColor(PreferenceHelper.getAccentColor(this.context)));
            } else {
                drawable.setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(this.context)), PorterDuff.Mode.SRC_ATOP);
            }
            // The badge adds the infected downloads stored in the database to the static in-memory
            // infected list. Example: 2 stored plus 1 in memory shows 3.
            infectedFilesItem.setIcon(Helper.buildCounterDrawable(this.context, DataHelper.getInfectedDownloadCount(this.context) + ShowGalleryItemListActivity.infectedFileList.size(), drawable));
        }

        if (menu != null && menu.findItem(R.id.action_notifications) != null) {
            MenuItem notificationMenuItem = menu.findItem(R.id.action_notifications);
            Drawable drawable = this.context.getResources().getDrawable(R.drawable.ic_notify);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable.setTint(Color.parseColor(PreferenceHelper.getAccentColor(this.context)));
            } else {
                drawable.setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(this.context)), PorterDuff.Mode.SRC_ATOP);
            }
            notificationMenuItem.setIcon(Helper.buildCounterDrawable(this.context, DataHelper.getUnreadNotificationCount(this.context), drawable));
        }

        if (menu != null && menu.findItem(R.id.action_search) != null) {
            MenuItem searchItem = menu.findItem(R.id.action_search);
            Drawable drawable = this.context.getResources().getDrawable(R.drawable.ic_search);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable.setTint(Color.parseColor(PreferenceHelper.getAccentColor(this.context)));
            } else {
                drawable.setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(this.context)), PorterDuff.Mode.SRC_ATOP);
            }
            searchItem.setIcon(drawable);
        }

        if (menu != null && menu.findItem(R.id.action_sync) != null) {
            MenuItem syncItem = menu.findItem(R.id.action_sync);
            Drawable drawable = this.context.getResources().getDrawable(R.drawable.ic_synchronize_blue);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable.setTint(Color.parseColor(PreferenceHelper.getAccentColor(this.context)));
            } else {
                drawable.setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(this.context)), PorterDuff.Mode.SRC_ATOP);
            }

            syncItem.setIcon(Helper.buildCounterDrawable(this.context, DataHelper.getPendingSyncCount(this.context), drawable));
        }

        if (CryptoChannelsFragment.this.menu != null && CryptoChannelsFragment.this.menu.findItem(R.id.action_delete_channel) != null) {

            MenuItem deleteItem = CryptoChannelsFragment.this.menu.findItem(R.id.action_delete_channel);
            Drawable drawable = CryptoChannelsFragment.this.context.getResources().getDrawable(R.drawable.ic_delete_svg);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable.setTint(Color.parseColor(PreferenceHelper.getAccentColor(CryptoChannelsFragment.this.context)));
            } else {
                drawable.setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(CryptoChannelsFragment.this.context)), PorterDuff.Mode.SRC_ATOP);
            }
            deleteItem.setIcon(drawable);
        }
        if (CryptoChannelsFragment.this.menu != null && CryptoChannelsFragment.this.menu.findItem(R.id.action_edit_channel) != null) {

            MenuItem editItem = CryptoChannelsFragment.this.menu.findItem(R.id.action_edit_channel);
            Drawable drawable = CryptoChannelsFragment.this.context.getResources().getDrawable(R.drawable.ic_edit_svg);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable.setTint(Color.parseColor(PreferenceHelper.getAccentColor(CryptoChannelsFragment.this.context)));
            } else {
                drawable.setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(CryptoChannelsFragment.this.context)), PorterDuff.Mode.SRC_ATOP);
            }
            editItem.setIcon(drawable);
        }


        if (CryptoChannelsFragment.this.menu != null && CryptoChannelsFragment.this.menu.findItem(R.id.action_share_multiple) != null) {

            MenuItem shareItem = CryptoChannelsFragment.this.menu.findItem(R.id.action_share_multiple);
            Drawable drawable = CryptoChannelsFragment.this.context.getResources().getDrawable(R.drawable.ic_share_orange_actionbar);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable.setTint(Color.parseColor(PreferenceHelper.getAccentColor(CryptoChannelsFragment.this.context)));
            } else {
                drawable.setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(CryptoChannelsFragment.this.context)), PorterDuff.Mode.SRC_ATOP);
            }
            shareItem.setIcon(drawable);
        }


        if (CryptoChannelsFragment.this.menu != null) {
            if (CryptoChannelsFragment.multiSelectMode) {

                // Delete and edit work on exactly one channel, so they show only when one channel
                // is selected and the matching permission is held. With two or more selected, both
                // hide while share stays visible.
                if (CryptoChannelsFragment.selectedChannelIds.size() == 1) {
                    if (CryptoChannelsFragment.this.menu.findItem(R.id.action_delete_channel) != null) {
                        if (prefManager.canDeleteChannel()) {
                            CryptoChannelsFragment.this.menu.findItem(R.id.action_delete_channel).setVisible(true);
                        } else
                            CryptoChannelsFragment.this.menu.findItem(R.id.action_delete_channel).setVisible(false);
                    }
                    if (prefManager.canEditChannel()) {
                        if (CryptoChannelsFragment.this.menu.findItem(R.id.action_edit_channel) != null)
                            CryptoChannelsFragment.this.menu.findItem(R.id.action_edit_channel).setVisible(true);
                        else
                            CryptoChannelsFragment.this.menu.findItem(R.id.action_edit_channel).setVisible(false);
                    }
                } else {
                    if (CryptoChannelsFragment.this.menu.findItem(R.id.action_delete_channel) != null)
                        CryptoChannelsFragment.this.menu.findItem(R.id.action_delete_channel).setVisible(false);
                    if (CryptoChannelsFragment.this.menu.findItem(R.id.action_edit_channel) != null)
                        CryptoChannelsFragment.this.menu.findItem(R.id.action_edit_channel).setVisible(false);
                }

                if (CryptoChannelsFragment.this.menu.findItem(R.id.action_share_multiple) != null)
                    CryptoChannelsFragment.this.menu.findItem(R.id.action_share_multiple).setVisible(true);

                // While selecting, the notifications, sync and infected-files items are hidden so
                // the bar holds only selection actions.
                if (CryptoChannelsFragment.this.menu.findItem(R.id.action_notifications) != null)
                    CryptoChannelsFragment.this.menu.findItem(R.id.action_notifications).setVisible(false);

                if (CryptoChannelsFragment.this.menu.findItem(R.id.action_sync) != null)
                    CryptoChannelsFragment.this.menu.findItem(R.id.action_sync).setVisible(false);

                if (CryptoChannelsFragment.this.menu.findItem(R.id.action_view_infected_files) != null) {
                    CryptoChannelsFragment.this.menu.findItem(R.id.action_view_infected_files).setVisible(false);
                }
            } else {
                if (CryptoChannelsFragment.this.menu.findItem(R.id.action_delete_channel) != null)
                    CryptoChannelsFragment.this.menu.findItem(R.id.action_delete_channel).setVisible(false);
                if (CryptoChannelsFragment.this.menu.findItem(R.id.action_edit_channel) != null)
                    CryptoChannelsFragment.this.menu.findItem(R.id.action_edit_channel).setVisible(false);
                if (CryptoChannelsFragment.this.menu.findItem(R.id.action_share_multiple) != null)
                    CryptoChannelsFragment.this.menu.findItem(R.id.action_share_multiple).setVisible(false);
                if (CryptoChannelsFragment.this.menu.findItem(R.id.action_notifications) != null)
                    CryptoChannelsFragment.this.menu.findItem(R.id.action_notifications).setVisible(true);
                if (CryptoChannelsFragment.this.menu.findItem(R.id.action_sync) != null)
                    CryptoChannelsFragment.this.menu.findItem(R.id.action_sync).setVisible(true);
                // Outside multi-select, the infected-files item shows only when the database count
                // is above zero or the in-memory list has entries.
                if (CryptoChannelsFragment.this.menu.findItem(R.id.action_view_infected_files) != null) {
                    if (DataHelper.getInfectedDownloadCount(CryptoChannelsFragment.this.context) <= 0 && ShowGalleryItemListActivity.infectedFileList.isEmpty()) {
                        CryptoChannelsFragment.this.menu.findItem(R.id.action_view_infected_files).setVisible(false);
                    } else {
                        CryptoChannelsFragment.this.menu.findItem(R.id.action_view_infected_files).setVisible(true);
                    }
                }
            }
        }

        // Cleared and refilled in place, so an adapter built over this list object sees the new
        // rows.
        if (CryptoChannelsFragment.this.arraylistChannels != null)
            CryptoChannelsFragment.this.arraylistChannels.clear();
        else
            CryptoChannelsFragment.this.arraylistChannels = new ArrayList<>();

        try {
            DataHelper.getChannels(CryptoChannelsFragment.this.context, arraylistChannels);
        } catch (ParseException e) {
            Helper.logException(e);
        }


        // adapterChannels is rebuilt over the same list; the recycler keeps the adapter already
        // attached to it, and only that adapter is notified below.
        adapterChannels = new ChannelsAdapter(CryptoChannelsFragment.this.activity, arraylistChannels);


        if (recyclerViewChannels != null) {
            if (recyclerViewChannels.getAdapter() != null) {
                recyclerViewChannels.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows the channel list when the cached crypto flag is on and the trial panel when it is off.
     * Unlike showFreeTrialPanel, it does not refresh anything.
     */
    public void updateLayoutVisibility() {
        if (PreferenceHelper.isCryptoEnabled(context)) {

            if (frameLayoutChannelList != null) {
                frameLayoutChannelList.setVisibility(View.VISIBLE);
            }

            if (parentLayoutFreeTrialCrypto != null) {
                parentLayoutFreeTrialCrypto.setVisibility(View.GONE);
            }

        } else {

            if (frameLayoutChannelList != null) {
                frameLayoutChannelList.setVisibility(View.GONE);
            }

            if (parentLayoutFreeTrialCrypto != null) {
                parentLayoutFreeTrialCrypto.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Chooses the column count from orientation and device type: a tablet gets 4 in portrait and 5
     * in landscape, a phone gets 2 either way. Each call sets a new GridLayoutManager.
     */
    public void updateLayoutManager(Configuration newConfig) {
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
     * Copies the shared upload queue into DashboardActivity's bottom sheet, then moves the
     * floating button and the ad so the sheet does not cover them. Does nothing when hosted by
     * another activity.
     */
    public void updateUploadProgress(boolean isProgressUpdate) {

        if (CryptoChannelsFragment.this.activity instanceof DashboardActivity) {

            boolean isUploading = false;

            if (ShowGalleryItemListActivity.selectedMediaFromGalleryModels != null && !ShowGalleryItemListActivity.selectedMediaFromGalleryModels.isEmpty()) {

                // Stops at the first running upload. Entries before it have their progress reset
                // to 0, and entries after it are left as they are. Example: [idle, running, idle]
                // resets only the first.
                for (SelectedMediaFromGalleryModel media : ShowGalleryItemListActivity.selectedMediaFromGalleryModels) {
                    if (media.isUploadingRunning()) {
                        isUploading = true;
                        break;
                    } else {
                        media.setProgress(0);
                    }
                }

                // The retry icon shows when the queue has entries but none is running.
                if (((DashboardActivity) CryptoChannelsFragment.this.activity).retryUploadImage != null) {
                    if (!isUploading) {
                        ((DashboardActivity) CryptoChannelsFragment.this.activity).retryUploadImage.setVisibility(View.VISIBLE);
                    } else {
                        ((DashboardActivity) CryptoChannelsFragment.this.activity).retryUploadImage.setVisibility(View.GONE);
                    }
                }

                // The header is label_uploading, then the current index (or "0" when idle), "/",
                // the stored upload count, then label_files. Example: index 3 of 10 gives "… 3/10
                // …".
                if (((DashboardActivity) CryptoChannelsFragment.this.activity).uploadMediaCountHeader != null) {
                    ((DashboardActivity) CryptoChannelsFragment.this.activity).uploadMediaCountHeader.setText(new StringBuilder()
                            .append(getString(R.string.label_uploading)).append(" ")
                            .append(isUploading ? ShowGalleryItemListActivity.currentUploadIndex : "0")
                            .append("/").append(PreferenceHelper.getUploadMediaCount(context)).append(" ")
                            .append(getString(R.string.label_files)).toString());
                }

                // A non-empty queue always shows the sheet and hides its message view.
                if (((DashboardActivity) CryptoChannelsFragment.this.activity).bottomSheetUploadMedia != null) {
                    ((DashboardActivity) CryptoChannelsFragment.this.activity).bottomSheetUploadMedia.setVisibility(View.VISIBLE);
                    ((DashboardActivity) CryptoChannelsFragment.this.activity).uploadMessage.setVisibility(View.GONE);

                    // A progress tick redraws only row 0, passing that row's model as the change
                    // payload; any other change redraws the whole list.
                    if (isProgressUpdate) {
                        ((DashboardActivity) CryptoChannelsFragment.this.activity).uploadMediaList.getAdapter().notifyItemChanged(0, ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(0));
                    } else {
                        ((DashboardActivity) CryptoChannelsFragment.this.activity).uploadMediaList.getAdapter().notifyDataSetChanged();
                    }

                }

            } else {

                if (((DashboardActivity) CryptoChannelsFragment.this.activity).bottomSheetUploadMedia != null) {

                    // With the queue empty, an expanded sheet switches to its message view, while
                    // a collapsed sheet is hidden.
                    if (((DashboardActivity) CryptoChannelsFragment.this.activity).bottomSheetBehavior != null && ((DashboardActivity) CryptoChannelsFragment.this.activity).bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                        ((DashboardActivity) CryptoChannelsFragment.this.activity).uploadMessage.setVisibility(View.VISIBLE);
                        ((DashboardActivity) CryptoChannelsFragment.this.activity).uploadMediaList.setVisibility(View.GONE);
                    } else
                        ((DashboardActivity) CryptoChannelsFragment.this.activity).bottomSheetUploadMedia.setVisibility(View.GONE);
                }

                if (((DashboardActivity) CryptoChannelsFragment.this.activity).uploadMediaCountHeader != null) {
                    ((DashboardActivity) CryptoChannelsFragment.this.activity).uploadMediaCountHeader.setText(getString(R.string.label_upload));
                }

                if (((DashboardActivity) CryptoChannelsFragment.this.activity).retryUploadImage != null) {
                    ((DashboardActivity) CryptoChannelsFragment.this.activity).retryUploadImage.setVisibility(View.GONE);
                }

                // Counters reset for the next batch: the stored upload count is cleared and the
                // displayed index starts again at 1.
                PreferenceHelper.resetUploadCount(context);

                ShowGalleryItemListActivity.currentUploadIndex = 1;

            }

            LinearLayout.LayoutParams fabParameteres = null;
            // fabMain's layout params are cast to LinearLayout.LayoutParams, so its parent must be
            // a LinearLayout. While the sheet is visible, the ad gets a bottom margin equal to the
            // sheet height and the button's bottom margin grows to sixty_five_dp; otherwise all
            // button margins are fab_margin. The recycler gets height 0 and weight 1, so it fills
            // the space left over.
            if (fabMain != null) {
                fabParameteres = (LinearLayout.LayoutParams) fabMain.getLayoutParams();
                LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
                LinearLayout.LayoutParams layoutParamForAd = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                if (((DashboardActivity) CryptoChannelsFragment.this.activity).bottomSheetUploadMedia.getVisibility() == View.VISIBLE) {
                    layoutParamForAd.setMargins(0, 0, 0, Helper.getBottomSheetHeight(context));
                    fabParameteres.setMargins((int) getResources().getDimension(R.dimen.fab_margin), (int) getResources().getDimension(R.dimen.fab_margin), (int) getResources().getDimension(R.dimen.fab_margin), (int) (getResources().getDimension(R.dimen.sixty_five_dp)));
                } else {
                    fabParameteres.setMargins((int) getResources().getDimension(R.dimen.fab_margin), (int) getResources().getDimension(R.dimen.fab_margin), (int) getResources().getDimension(R.dimen.fab_margin), (int) getResources().getDimension(R.dimen.fab_margin));
                }

                recyclerViewChannels.setLayoutParams(layoutParam);
                adView.setLayoutParams(layoutParamForAd);
                fabMain.setLayoutParams(fabParameteres);
            }
        }
    }

    /**
     * Closing rotates the main button back and fades both rows out, hiding them when fab_close
     * ends. Opening rotates it forward and shows the search row, and shows the create row only
     * with create permission. Each call flips isFabOpen.
     */
    public void toggleFabMenu() {

        if (isFabOpen) {
            fabMain.startAnimation(rotate_backward);
            layoutSearch.startAnimation(fab_close);
            layoutCreateChannel.startAnimation(fab_close);

            // startAnimation only schedules the animation, so this listener is in place before the
            // animation ends.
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

    /**
     * Stores the flag for dialogs built later and updates the current dialog's progress bar, if
     * one exists.
     */
    public void setUserListLoading(boolean userLoading) {
        isGetChannelUserListLoading = userLoading;
        if (userListProgress != null)
            if (userLoading) {
                userListProgress.setVisibility(View.VISIBLE);
            } else {
                userListProgress.setVisibility(View.GONE);
            }
    }


    /**
     * Called by ChannelUserListAdapter after a row's selection changes. It checks every user
     * again: when all are selected, the button shows clear_selection and the box is ticked;
     * otherwise both go back to select_all. It needs the dialog's controls, hence the
     * selectAllButton check.
     */
    @Override
    public void onUserSelected(int position) {
        if (channelUsers != null && channelUsers.size() > 0 && selectAllButton != null) {

            boolean isAllSelected = true;
            for (int i = 0; i < channelUsers.size(); i++) {
                if (!channelUsers.get(i).isSelected()) {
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
        }
    }

    /**
     * Builds a new dialog on every call and rebinds every dialog field to it; when the plan has
     * expired it returns without a dialog. channel chooses create (null) or edit, and
     * isShowUserList, together with the mode rules near the end, decides which sections show.
     */
    public void showChannelDialog(final Channel channel, boolean isShowUserList) {
        if (PreferenceHelper.isPlanExpired(context)) {
            Helper.showMessageDialog(context, getString(R.string.title_subscription_has_expired));
            return;
        }

        // existingChannel and originalUserIds are reset here, so callers open the dialog before
        // posting GET_CHANNEL_USERS. A reply that arrived first would have its originalUserIds
        // replaced by this empty list.
        existingChannel = channel;
        originalUserIds = new ArrayList<>();
        flagSelectButton = false;

        channelDialog = new Dialog(getActivity());
        channelDialog.setContentView(R.layout.activity_create_channel);

        LinearLayout parentLayout = (LinearLayout) channelDialog.findViewById(R.id.parentLayout);
        RelativeLayout headerLayout = (RelativeLayout) channelDialog.findViewById(R.id.create_channel_header);
        LinearLayout channelDetailsLayout = (LinearLayout) channelDialog.findViewById(R.id.layoutChannelDetails);
        LinearLayout userListLayout = (LinearLayout) channelDialog.findViewById(R.id.layoutUserList);

        activity.hideKeyboard();

        // Back and outside touches cannot close the dialog; cancel and save are the only ways out,
        // and both clean up the temporary image.
        channelDialog.setCancelable(false);
        channelDialog.setCanceledOnTouchOutside(false);

        // Deletes the image file left by a previous dialog before the path is cleared.
        Helper.deleteFile(CryptoChannelsFragment.this.selectedImagePath);
        CryptoChannelsFragment.this.selectedImagePath = "";
        saveText = (TextView) channelDialog.findViewById(R.id.txt_save);
        cancelText = (TextView) channelDialog.findViewById(R.id.txt_cancel);
        dialogTitle = (TextView) channelDialog.findViewById(R.id.txt_create_channel);
        String titleText = getString(R.string.create_channel);
        dialogTitle.setText(titleText);

        if (headerLayout != null)
            headerLayout.setBackgroundColor(Color.parseColor(PreferenceHelper.getThemeColor(context)));

        chooseButton = (Button) channelDialog.findViewById(R.id.btn_choose);
        selectAllButton = (Button) channelDialog.findViewById(R.id.btn_select_all);
        userListProgress = (ProgressBar) channelDialog.findViewById(R.id.progressUserList);
        Helper.setProgressBarColor(context, userListProgress, Color.parseColor(PreferenceHelper.getAccentColor(context)));
        userListDivider = channelDialog.findViewById(R.id.view_user_list_divider);
        selectAllCheckBox = (AppCompatCheckBox) channelDialog.findViewById(R.id.chkbox_select_all);
        Helper.applyCheckBoxTheme(context, selectAllCheckBox);
        userSearchEdit = (EditText) channelDialog.findViewById(R.id.edt_search_user_name);
        addUserImage = (ImageView) channelDialog.findViewById(R.id.img_add_user);
        addUserImage.setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(context)), PorterDuff.Mode.SRC_ATOP);
        shareLinkImage = (ImageView) channelDialog.findViewById(R.id.img_share_via_link);
        shareLinkImage.setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(context)), PorterDuff.Mode.SRC_ATOP);

        if (prefManager.canCreateUser())
            addUserImage.setVisibility(View.VISIBLE);
        else
            addUserImage.setVisibility(View.GONE);


        // Sharing by link needs an existing channel id, so the icon shows only when a channel is
        // given.
        if (channel != null) {
            shareLinkImage.setVisibility(View.VISIBLE);
        } else {
            shareLinkImage.setVisibility(View.GONE);
        }

        // Reads the flag set by setUserListLoading, because callers mark loading before this
        // progress bar exists.
        if (isGetChannelUserListLoading)
            userListProgress.setVisibility(View.VISIBLE);
        else
            userListProgress.setVisibility(View.GONE);

        userRecyclerView = (RecyclerView) channelDialog.findViewById(R.id.recycler_view_user);
        // The user list uses a vertical LinearLayoutManager, stored in the shared listManager
        // field.
        listManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        userRecyclerView.setLayoutManager(listManager);

        channelImage = (ImageView) channelDialog.findViewById(R.id.image_background);
        channelNameEdit = (EditText) channelDialog.findViewById(R.id.edittext_channel);
        channelNameLayout = (TextInputLayout) channelDialog.findViewById(R.id.textInputChannel);
        channelNameLayout.setHint(getString(R.string.hint_channel_name) + " *");

        dialogTitle.setTextColor(Color.parseColor(PreferenceHelper.getAccentColor(context)));
        cancelText.setTextColor(Color.parseColor(PreferenceHelper.getAccentColor(context)));
        saveText.setTextColor(Color.parseColor(PreferenceHelper.getAccentColor(context)));
        chooseButton.setBackgroundColor(Color.parseColor(PreferenceHelper.getAccentColor(context)));
        selectAllButton.setBackgroundColor(Color.parseColor(PreferenceHelper.getAccentColor(context)));
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cancelText.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(PreferenceHelper.getAccentColor(context))));
            saveText.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(PreferenceHelper.getAccentColor(context))));
        }

        Helper.applyThemeToViews(parentLayout);
        Helper.setupKeyboardHiding(activity, parentLayout, parentLayout);

        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.hideKeyboard(chooseButton);
                if (Helper.checkAndRequestPermissions(activity)) {
                    showImageSourceDialog(activity);
                }
            }
        });

        // The select-all button and checkbox toggle the same way. flagSelectButton decides whether
        // every user is selected or cleared, the button text flips between clear_selection and
        // select_all, and a new adapter is attached over channelUsers. With no users, only the
        // text and the flag change.
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!flagSelectButton) {
                    selectAllButton.setText(getString(R.string.clear_selection));
                    flagSelectButton = true;

                    if (channelUsers.size() > 0) {
                        for (int i = 0; i < channelUsers.size(); i++) {
                            UserProfile userProfile = channelUsers.get(i);
                            userProfile.setSelected(true);
                            channelUsers.set(i, userProfile);
                        }

                        userListAdapter = new ChannelUserListAdapter(activity, channelUsers, CryptoChannelsFragment.this);
                        userRecyclerView.setAdapter(userListAdapter);
                    }
                } else {
                    selectAllButton.setText(getString(R.string.select_all));
                    flagSelectButton = false;
                    if (channelUsers.size() > 0) {
                        for (int i = 0; i < channelUsers.size(); i++) {
                            UserProfile userProfile = channelUsers.get(i);
                            userProfile.setSelected(false);
                            channelUsers.set(i, userProfile);
                        }

                        userListAdapter = new ChannelUserListAdapter(activity, channelUsers, CryptoChannelsFragment.this);
                        userRecyclerView.setAdapter(userListAdapter);
                    }
                }
            }
        });

        selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!flagSelectButton) {
                    selectAllButton.setText(getString(R.string.clear_selection));
                    flagSelectButton = true;

                    if (channelUsers.size() > 0) {
                        for (int i = 0; i < channelUsers.size(); i++) {
                            UserProfile userProfile = channelUsers.get(i);
                            userProfile.setSelected(true);
                            channelUsers.set(i, userProfile);
                        }

                        userListAdapter = new ChannelUserListAdapter(activity, channelUsers, CryptoChannelsFragment.this);
                        userRecyclerView.setAdapter(userListAdapter);
                    }
                } else {
                    selectAllButton.setText(getString(R.string.select_all));
                    flagSelectButton = false;
                    if (channelUsers.size() > 0) {
                        for (int i = 0; i < channelUsers.size(); i++) {
                            UserProfile userProfile = channelUsers.get(i);
                            userProfile.setSelected(false);
                            channelUsers.set(i, userProfile);
                        }

                        userListAdapter = new ChannelUserListAdapter(activity, channelUsers, CryptoChannelsFragment.this);
                        userRecyclerView.setAdapter(userListAdapter);
                    }
                }
            }
        });

        userSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty search box brings back the full channelUsers list; any text filters it
                // by name.
                if (TextUtils.isEmpty(editable)) {
                    if (userListAdapter != null) {
                        userListAdapter.updateData(channelUsers);
                    }
                } else {
                    filterUsers(channelUsers, editable.toString());
                }
            }
        });

        addUserImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Helper.isNetworkAvailable(context)) {
                    // onActivityResult handles request 1001 and reloads the user list so the new
                    // user appears.
                    startActivityForResult(new Intent(context, CreateUserActivity.class), 1001);
                } else {
                    notifySimple(getString(R.string.msg_please_check_your_connection));
                }
            }
        });

        shareLinkImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Helper.isNetworkAvailable(context)) {
                    try {
                        JSONArray jsonArray = new JSONArray();
                        // Shares only this channel, as a one-element array of {Id}; the cast
                        // assumes a DashboardActivity host.
                        jsonArray.put(new JSONObject().put("Id", channel.id));

                        ((DashboardActivity) activity).shareChannels(jsonArray);
                    } catch (Exception e) {
                        Helper.logException(e);
                    }
                } else {
                    notifySimple(getString(R.string.msg_please_check_your_connection));
                }
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen image file is removed before cancelling so it is not left on disk.
                Helper.deleteFile(CryptoChannelsFragment.this.selectedImagePath);
                channelDialog.cancel();
            }
        });

        // Save builds one JSON request and an optional image part and sends them through the
        // multipart upload service, keeping the spinner up until the reply. When offline or with
        // an empty name, it only shows a message.
        saveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helper.hideKeyboard(saveText);

                if (Helper.isNetworkAvailable(context)) {
                    channelName = channelNameEdit.getText().toString().trim();

                    if (TextUtils.isEmpty(channelName)) {
                        notifySimple(getString(R.string.msg_please_enter_channel_name));
                    } else {
                        boolean hasStoragePermission = false;
                        if (Helper.hasWriteStoragePermission(context) && Helper.hasReadStoragePermission(context)) {
                            hasStoragePermission = true;
                        }

                        // Only creating a channel with the user list needs storage permission
                        // here, since that path may write the default image to external storage.
                        // The save stops after the prompt, and the user taps save again once
                        // permission is granted.
                        if (isShowUserList && channel == null && !hasStoragePermission) {
                            Helper.checkAndRequestPermissions(activity);
                            return;
                        }

                        try {
                            File selectedFile = null;

                            // A picked file is used first. A new channel without one uses the
                            // default image from external storage, writing it from the
                            // icon_default drawable when it is missing. An edited channel without
                            // a new file sends no file part.
                            if (!TextUtils.isEmpty(selectedImagePath)) {
                                selectedFile = new File(selectedImagePath);
                            } else if (channel == null) {

                                File defaultChannelImage = new File(Environment.getExternalStorageDirectory() + File.separator + "Smac Cloud" + File.separator + "Channel_Default.png");

                                if (!defaultChannelImage.exists()) {
                                    defaultChannelImage = Helper.saveDrawableToFile(context, R.drawable.icon_default, "Channel_Default.png");
                                }

                                selectedFile = defaultChannelImage;

                                // Files over 500000 bytes are compressed in place, since source
                                // and destination are the same path. If compression fails, the
                                // original file is sent.
                                if (selectedFile.length() > 500000) {
                                    String destinationFile = selectedFile.getAbsolutePath();
                                    if (Helper.compressImage(selectedFile.getAbsolutePath(), destinationFile, true)) {
                                        selectedFile = new File(destinationFile);
                                    }
                                }
                            }

                            ApiClientFactory factory = new ApiClientFactory(activity);
                            retrofit2.Call<String> call = null;

                            progressDialog = new LoadingDialog(context);
                            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.setCancelable(false);
                            progressDialog.show();

                            JSONObject jsonObject = new JSONObject();
                            JSONObject parameter = new JSONObject();
                            // Create and update use one endpoint and differ only in Action; an
                            // update also carries ChannelId and the users to remove.
                            if (channel == null) {
                                jsonObject.put("Action", "CREATE_CHANNEL_NEW");
                            } else {
                                jsonObject.put("Action", "UPDATE_CHANNEL_NEW");
                                parameter.put("ChannelId", channel.id);

                                List<UserProfile> selectedUserList = new ArrayList<>();
                                if (channelUsers != null && channelUsers.size() > 0) {
                                    for (int i = 0; i < channelUsers.size(); i++) {
                                        if (channelUsers.get(i).isSelected()) {
                                            selectedUserList.add(channelUsers.get(i));
                                        }
                                    }
                                }

                                JSONArray requestArray = new JSONArray();

                                // Users that were assigned before but are no longer selected
                                if (originalUserIds != null && originalUserIds.size() > 0) {
                                    // UsersToRemove lists originally assigned ids that are no
                                    // longer selected. Example: originalUserIds ["1","3"] with
                                    // users 3 and 4 selected puts only {Id:"1"} here, as a string
                                    // because the originals are stored as strings.
                                    for (int i = 0; i < originalUserIds.size(); i++) {
                                        if (!CryptoChannelsFragment.this.containsUserId(selectedUserList, Integer.parseInt(originalUserIds.get(i)))) {
                                            JSONObject object = new JSONObject();
                                            object.put("Id", originalUserIds.get(i));
                                            requestArray.put(object);
                                        }
                                    }
                                }
                                parameter.put("UsersToRemove", requestArray);
                            }

                            parameter.put("Name", channelName);
                            parameter.put("UserId", String.valueOf(PreferenceHelper.getUserId(context)));
                            parameter.put("Org_Id", PreferenceHelper.getOrganizationId(context));
                            parameter.put("IsCipher","1");

                            // UsersToAssign carries every selected user, not only newly added
                            // ones; in the example above it holds {Id:3} and {Id:4}.
                            JSONArray usersToAssignArray = new JSONArray();
                            if (channelUsers != null && channelUsers.size() > 0) {
                                for (int i = 0; i < channelUsers.size(); i++) {
                                    if (channelUsers.get(i).isSelected()) {
                                        JSONObject idObj = new JSONObject();
                                        idObj.put("Id", channelUsers.get(i).getId());
                                        usersToAssignArray.put(idObj);
                                    }
                                }
                            }
                            parameter.put("UsersToAssign", usersToAssignArray);
                            parameter.put("DeviceId", PreferenceHelper.getDeviceId(context));

                            jsonObject.put("Payload", parameter);

                            if (selectedFile != null) {
                                // The image goes in a part named "file", sent with content type
                                // multipart/form-data and the file's own name.
                                RequestBody reqFile = RequestBody.create(MediaType.parse("multipart/form-data"), selectedFile);
                                MultipartBody.Part body = MultipartBody.Part.createFormData("file", selectedFile.getName(), reqFile);
                                call = factory.createService().uploadChannel(jsonObject.toString(), body);
                            } else {
                                call = factory.createService().uploadChannel(jsonObject.toString(), null);
                            }

                            call.enqueue(new retrofit2.Callback<String>() {
                                @Override
                                public void onResponse(@NonNull retrofit2.Call<String> call, @NonNull retrofit2.Response<String> response) {
                                    // showLoader is restored here because this reply does not pass
                                    // through onNetworkResponse.
                                    Helper.showLoader = true;
                                    Helper.logMessage(response.body());
                                    try {
                                        // A null or malformed body throws here and lands in the
                                        // catch, which reports an invalid response and dismisses
                                        // the spinner.
                                        JSONObject jsonObject = new JSONObject(response.body());

                                        int status = jsonObject.optInt("Status");

                                        if (status > 0) {
                                            notifySimple(DataHelper.getErrorMessage(context, String.valueOf(status), Helper.languageCode));
                                            if (progressDialog != null)
                                                if (progressDialog.isShowing())
                                                    progressDialog.dismiss();

                                        } else {

                                            // On success, the payload's channels and channel-user
                                            // links go into the local database as in the 503
                                            // reply. The temporary image is then deleted and both
                                            // dialogs close.
                                            JSONObject payload = jsonObject.getJSONObject("Payload");

                                            ArrayList<Channel> arrayListChannels = new ArrayList<>();
                                            ArrayList<ChannelUser> arrayListChannelUsers = new ArrayList<>();


                                            JSONArray channelArray = payload.optJSONArray("Channels");
                                            Channel.parseChannels(channelArray, arrayListChannels);

                                            for (Channel channel : arrayListChannels) {
                                                channel.insertIntoDatabase(context);
                                            }

                                            JSONArray channelUserArray = payload.optJSONArray("ChannelUsers");
                                            ChannelUser.parseChannelUsers(channelUserArray, arrayListChannelUsers);

                                            for (ChannelUser channelUser : arrayListChannelUsers) {
                                                channelUser.insertIntoDatabase(context);
                                            }
                                            refreshView();

                                            Helper.deleteFile(selectedImagePath);

                                            if (channelDialog.isShowing() && channelDialog != null) {
                                                channelDialog.dismiss();
                                            }

                                            if (progressDialog != null)
                                                if (progressDialog.isShowing())
                                                    progressDialog.dismiss();

                                        }
                                    } catch (Exception e) {
                                        notifySimple(getString(R.string.msg_invalid_response_from_server));
                                        if (progressDialog != null)
                                            if (progressDialog.isShowing())
                                                progressDialog.dismiss();
                                    }
                                }

                                // Transport failures show the same invalid-response message and
                                // only dismiss the spinner; the channel dialog stays open, so save
                                // can be tapped again.
                                @Override
                                public void onFailure(retrofit2.Call<String> call, Throwable t) {
                                    notifySimple(getString(R.string.msg_invalid_response_from_server));
                                    if (progressDialog != null)
                                        if (progressDialog.isShowing())
                                            progressDialog.dismiss();
                                }
                            });
                        } catch (Exception e) {
                            Helper.logException(e);
                            notifySimple(getString(R.string.msg_invalid_response_from_server));
                            if (progressDialog != null)
                                if (progressDialog.isShowing())
                                    progressDialog.dismiss();
                        }
                    }
                } else {
                    notifySimple(getString(R.string.msg_please_check_your_connection));
                }
            }
        });

        // When a channel is given, its name is filled in and its image is loaded into the preview.
        if (channel != null) {
            dialogTitle.setText(getString(R.string.label_channel_edit));
            channelNameEdit.setText(channel.name);

            if (channel.imageUrl != null) {
                final Uri imageUri = Uri.parse(channel.imageUrl);

                // The first attempt uses the placeholder and default caching. If it fails, a
                // second load runs with full disk caching and icon_default as the error image.
                // Only a successful second load saves the bitmap to a file and sets
                // selectedImagePath, so save uploads it again; when the first try succeeds,
                // selectedImagePath stays empty.
                Glide.with(activity)
                        .asBitmap()
                        .load(imageUri)
                        .apply(new RequestOptions().dontAnimate().placeholder(R.drawable.icon_default))
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);

                                Glide.with(activity)
                                        .asBitmap()
                                        .load(imageUri)
                                        .apply(new RequestOptions().error(R.drawable.icon_default).placeholder(R.drawable.icon_default).diskCacheStrategy(DiskCacheStrategy.ALL))
                                        .into(new SimpleTarget<Bitmap>() {
                                            @Override
                                            public void onLoadFailed(Drawable errorDrawable) {
                                                super.onLoadFailed(errorDrawable);

                                                channelImage.setImageResource(R.drawable.icon_default);

                                                channelImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                            }

                                            @Override
                                            public void onResourceReady(@NonNull final Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {

                                                channelImage.setImageBitmap(bitmap);

                                                channelImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

                                                try {
                                                    // The saved file is named after the channel, with
                                                    // the extension taken from the file name in the
                                                    // image URL. Example: channel "Docs" with
                                                    // "cover.png" gives "Docs.png".
                                                    String fileExtension = MimeTypeMap.getFileExtensionFromUrl(Helper.getFileNameFromUrl(channel.imageUrl));
                                                    String fileName = channel.name + "." + fileExtension;
                                                    File imageFile = Helper.saveBitmapToFile(context, bitmap, fileName);

                                                    selectedImagePath = imageFile.getAbsolutePath();
                                                } catch (Exception e) {
                                                    Helper.logException(e);
                                                }
                                            }
                                        });

                            }

                            @Override
                            public void onResourceReady(@NonNull final Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {

                                channelImage.setImageBitmap(bitmap);

                                channelImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            }
                        });

            }
        } else {
            // In create mode, users already loaded are shown at once; otherwise the list fills
            // when the 501 reply arrives.
            if (channelUsers != null && channelUsers.size() > 0) {
                userListAdapter = new ChannelUserListAdapter(activity, channelUsers, this);
                userRecyclerView.setAdapter(userListAdapter);
            }
        }

        // Dialog modes. No channel with isShowUserList shows name and users (create). A channel
        // without isShowUserList shows only the name and image (edit). A channel with
        // isShowUserList shows only the user list, titled "share with". No channel without
        // isShowUserList also shows only the list.
        if (channel == null && isShowUserList) {
            channelDetailsLayout.setVisibility(View.VISIBLE);
            userListLayout.setVisibility(View.VISIBLE);
            userListDivider.setVisibility(View.VISIBLE);
        } else {
            if (channel != null && !isShowUserList) {
                channelDetailsLayout.setVisibility(View.VISIBLE);
                userListLayout.setVisibility(View.GONE);
            } else {
                channelDetailsLayout.setVisibility(View.GONE);
                userListLayout.setVisibility(View.VISIBLE);

                if (channel != null) {
                    dialogTitle.setText(getString(R.string.label_share_with));
                }
            }
        }

        // Without assign permission the user list stays hidden in every mode.
        if (prefManager.canAssignUsers()) {
            userRecyclerView.setVisibility(View.VISIBLE);
        } else {
            userRecyclerView.setVisibility(View.GONE);
        }

        channelDialog.show();
    }

    /**
     * Keeps the users whose name contains the keyword, ignoring case. The adapter gets the
     * matching entries, which are the same objects as in channelUsers, so toggling one in a
     * filtered view changes the full list. Example: keyword "AB" keeps "abc" and "xaby". An empty
     * keyword brings back the full list.
     */
    private void filterUsers(List<UserProfile> userProfiles, String keyword) {

        ArrayList<UserProfile> filterList = new ArrayList<>();

        if (!TextUtils.isEmpty(keyword)) {
            filterList.clear();
            for (UserProfile user : userProfiles) {
                if (user.getName().toLowerCase().contains(keyword.toLowerCase())) {
                    filterList.add(user);
                }
            }

            if (userListAdapter != null) {
                userListAdapter.updateData(filterList);
            }
        } else {
            if (userListAdapter != null) {
                userListAdapter.updateData(userProfiles);
            }
        }
    }


    /**
     * Offers camera and gallery and matches the choice by its displayed string. Helper.imageSource
     * records the chosen source before the picker opens. Cancel is the dialog's negative button.
     */
    private void showImageSourceDialog(final Activity activity) {

        final CharSequence options[] = new CharSequence[]{getString(R.string.camera), getString(R.string.gallery)};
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
     * Reads the photo from path, where openCamera asked the camera to write it; the result intent
     * is not read. The photo is compressed into a new file. On success the raw camera file is
     * deleted and path moves to the copy; otherwise the original stays selected.
     */
    private void handleCameraResult(Intent data) {
        try {
            final File destinationFile = Helper.createImageFile();
            final File cameraFile = new File(path);

            String copiedFile = destinationFile.getAbsolutePath();
            if (Helper.compressImage(path, copiedFile, true)) {
                path = copiedFile;
                cameraFile.delete();
            }

            selectedImagePath = path;
            Bitmap bitmap = BitmapFactory.decodeFile(new File(path).getAbsolutePath());
            channelImage.setImageBitmap(bitmap);
        } catch (IOException e) {
            Helper.logException(e);
        }
    }

    /**
     * Checks each entry's id in turn; an empty list returns false.
     */
    public boolean containsUserId(List<UserProfile> list, int userId) {

        for (int k = 0; k < list.size(); k++) {
            if (list.get(k).getId() == userId) {
                return true;
            }
        }

        return false;
    }


}
