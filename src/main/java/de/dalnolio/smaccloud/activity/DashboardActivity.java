package de.dalnolio.smaccloud.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.adapter.AnnouncementAdapter;
import de.dalnolio.smaccloud.adapter.UploadMediaRecyclerAdapter;
import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.base.RequestParams;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.fragment.ChannelsFragment;
import de.dalnolio.smaccloud.fragment.CryptoChannelsFragment;
import de.dalnolio.smaccloud.fragment.MediaFragment;
import de.dalnolio.smaccloud.fragment.RecentActivitiesFragment;
import de.dalnolio.smaccloud.fragment.SocialMediaBackupFragment;
import de.dalnolio.smaccloud.fragment.UserManagementFragment;
import de.dalnolio.smaccloud.helper.ApiEndpoints;
import de.dalnolio.smaccloud.helper.ItemSpacingDecoration;
import de.dalnolio.smaccloud.helper.MarkerInterface;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.Announcement;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.model.ChannelUser;
import de.dalnolio.smaccloud.model.User;
import de.dalnolio.smaccloud.service.UploadService;
import de.dalnolio.smaccloud.widgets.WrapContentLinearLayoutManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The logged-in user's home. The drawer shows the channels, crypto channels, recent items,
 * social-media backup and user management in the frame layoutFrame, and opens the other screens
 * and logout. The channel screens leave their toolbar actions (notifications, search, sync,
 * corrupted files, edit, delete and share channels) and the upload sheet to this host; the user
 * screen leaves it adding a user. Opening it syncs the channels with the server (SYNC_DATA).
 */
public class DashboardActivity extends Activity {
    private static final int REQUEST_SYNC = 601;
    private static final int REQUEST_SHARE_CHANNELS = 602;
    private static final int REQUEST_LOGOUT = 603;
    private static final int REQUEST_DELETE_CHANNEL = 604;

    /** The channel screen shown last; its selection is what the channel actions work on. */
    public MarkerInterface selectionListener;
    public NavigationView navigationView;
    public NotificationPopup notificationPopup;
    // The upload sheet, driven by the channel screens
    public View bottomSheetUploadMedia, uploadMessage, retryUploadImage;
    public TextView uploadMediaCountHeader;
    public RecyclerView uploadMediaList;
    public BottomSheetBehavior<View> bottomSheetBehavior;
    private View bottomSheetHeader, sheetBackButton;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private boolean synced;

    /** The popup under the notifications action: the unread announcements. */
    public static class NotificationPopup {
        private final PopupWindow popup;

        NotificationPopup(PopupWindow popup) {
            this.popup = popup;
        }

        public PopupWindow getPopup() {
            return popup;
        }

        public void dismiss() {
            popup.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        Helper.setupActivity(this);

        if (savedInstanceState == null) {
            showScreen(R.id.menuChannels);
        }
        // A reminder notification opened the app: its text is shown once more here.
        Intent intent = getIntent();
        if (intent.getBooleanExtra("local_notification_upload_file", false)) {
            new AlertDialog.Builder(this).setTitle(intent.getStringExtra("notification_title"))
                    .setMessage(intent.getStringExtra("notification_message")).setPositiveButton(R.string.ok, null).show();
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        drawerLayout = findViewById(R.id.drawerLayout);
        navigationView = findViewById(R.id.navigationView);
        bottomSheetUploadMedia = findViewById(R.id.layoutBottomSheetUploadMedia);
        bottomSheetHeader = findViewById(R.id.layoutBottomSheetHeaderView);
        sheetBackButton = findViewById(R.id.btnBack);
        uploadMediaCountHeader = findViewById(R.id.txtUploadMediaCountHeader);
        retryUploadImage = findViewById(R.id.imgRetryUpload);
        uploadMessage = findViewById(R.id.txtUploadMessage);
        uploadMediaList = findViewById(R.id.recyclerUploadMediaList);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.label_open_menu, R.string.label_close_menu);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetUploadMedia);
        uploadMediaList.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        uploadMediaList.addItemDecoration(new ItemSpacingDecoration(this, R.dimen.padding_gridview_item));
        uploadMediaList.setAdapter(new UploadMediaRecyclerAdapter(ShowGalleryItemListActivity.selectedMediaFromGalleryModels, this));
        applyThemeColors();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                drawerLayout.closeDrawer(GravityCompat.START);
                return showScreen(item.getItemId());
            }
        });

        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Collapsed with nothing left to upload, the sheet goes away.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED && ShowGalleryItemListActivity.selectedMediaFromGalleryModels.isEmpty()) {
                    bottomSheetUploadMedia.setVisibility(View.GONE);
                }
                sheetBackButton.setVisibility(newState == BottomSheetBehavior.STATE_EXPANDED ? View.VISIBLE : View.GONE);
                if (newState == BottomSheetBehavior.STATE_EXPANDED && !ShowGalleryItemListActivity.selectedMediaFromGalleryModels.isEmpty()) {
                    uploadMediaList.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
        bottomSheetHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });
        sheetBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });
        retryUploadImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Helper.isNetworkAvailable(context)) {
                    startService(new Intent(context, UploadService.class));
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("message_upload_media_service"));
                } else {
                    showMessage(getString(R.string.msg_please_check_your_connection));
                }
            }
        });
    }

    @Override
    protected void loadInitialData() {
        super.loadInitialData();
        if (!synced) {
            synced = true;
            sync();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyThemeColors();
        refreshNavigationDrawer();
    }

    @Override
    public void applyThemeColors() {
        super.applyThemeColors();
        int themeColor = Color.parseColor(PreferenceHelper.getThemeColor(this));
        int accentColor = Color.parseColor(PreferenceHelper.getAccentColor(this));
        drawerToggle.getDrawerArrowDrawable().setColor(accentColor);
        bottomSheetHeader.setBackgroundColor(themeColor);
        uploadMediaCountHeader.setTextColor(accentColor);
        ((TextView) sheetBackButton).setTextColor(accentColor);
        ((TextView) uploadMessage).setTextColor(themeColor);
        navigationView.getHeaderView(0).setBackgroundColor(themeColor);
    }

    /** The logged-in user in the drawer's header, and user management only for those who manage users. */
    public void refreshNavigationDrawer() {
        User user = new User();
        user.id = PreferenceHelper.getUserId(this);
        DataHelper.loadUser(this, user);
        View header = navigationView.getHeaderView(0);
        ((TextView) header.findViewById(R.id.txtDrawerUserName)).setText(user.name);
        ((TextView) header.findViewById(R.id.txtDrawerUserEmail)).setText(user.email);
        navigationView.getMenu().findItem(R.id.menuUserManagement).setVisible(new PreferenceHelper(this).canManageUsers());
    }

    /**
     * A drawer item: the five screens of the frame replace each other there (true, so the item
     * stays checked); the others open on top; logout logs out.
     */
    private boolean showScreen(int itemId) {
        Fragment fragment = null;
        Class<?> screen = null;
        switch (itemId) {
            case R.id.menuChannels:
                fragment = new ChannelsFragment();
                break;
            case R.id.menuCryptoChannels:
                fragment = new CryptoChannelsFragment();
                break;
            case R.id.menuActivities:
                fragment = new RecentActivitiesFragment();
                break;
            case R.id.menuSocialMediaBackup:
                fragment = new SocialMediaBackupFragment();
                break;
            case R.id.menuUserManagement:
                fragment = new UserManagementFragment();
                break;
            case R.id.menuProfile:
                screen = UserProfileActivity.class;
                break;
            case R.id.menuStorage:
                screen = StorageActivity.class;
                break;
            case R.id.menuPlans:
                screen = UpgradePlanActivity.class;
                break;
            case R.id.menuDefaultCc:
                screen = CcAddressChipLayoutActivity.class;
                break;
            case R.id.menuDefaultBcc:
                screen = BccAddressChipLayoutActivity.class;
                break;
            case R.id.menuAboutUs:
                screen = AboutUsActivity.class;
                break;
            case R.id.menuTerms:
                screen = TermsActivity.class;
                break;
            case R.id.menuLogout:
                logout();
                break;
        }
        if (fragment != null) {
            addFragment(R.id.layoutFrame, fragment, false);
        } else if (screen != null) {
            startActivity(new Intent(this, screen));
        }
        return fragment != null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_notifications:
                showNotifications();
                return true;
            case R.id.action_search:
                startActivity(new Intent(this, MediaSearchActivity.class));
                return true;
            case R.id.action_sync:
                sync();
                return true;
            case R.id.action_view_infected_files:
                startActivity(new Intent(this, InfectedFileListActivity.class));
                return true;
            case R.id.action_share_multiple:
                JSONArray channels = new JSONArray();
                try {
                    for (int id : selectedChannelIds()) {
                        channels.put(new JSONObject().put("Id", id));
                    }
                } catch (Exception e) {
                    Helper.logException(e);
                }
                shareChannels(channels);
                return true;
            case R.id.action_edit_channel:
                editChannel();
                return true;
            case R.id.action_delete_channel:
                new AlertDialog.Builder(this).setTitle(R.string.label_delete_channel).setMessage(R.string.msg_delete_channel)
                        .setNegativeButton(R.string.no, null)
                        .setPositiveButton(R.string.yes, (dialog, which) -> sendRequest(REQUEST_DELETE_CHANNEL, ApiEndpoints.urlAddChannelUsers, "DELETE_CHANNEL",
                                RequestParams.stringParam("ChannelId", String.valueOf(selectedChannelIds().get(0))),
                                RequestParams.stringParam("UserId", String.valueOf(PreferenceHelper.getUserId(this))),
                                RequestParams.stringParam("Org_Id", PreferenceHelper.getOrganizationId(this)),
                                RequestParams.stringParam("DeviceId", PreferenceHelper.getDeviceId(this))))
                        .show();
                return true;
            case R.id.action_add_user:
                startActivity(new Intent(this, CreateUserActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else if (!selectedChannelIds().isEmpty()) {
            clearChannelSelection();
        } else {
            super.onBackPressed();
        }
    }

    /** The ids selected on the channel screen shown last. */
    private ArrayList<Integer> selectedChannelIds() {
        return selectionListener instanceof CryptoChannelsFragment ? CryptoChannelsFragment.selectedChannelIds : ChannelsFragment.selectedChannelIds;
    }

    private void clearChannelSelection() {
        ChannelsFragment.selectedChannelIds.clear();
        ChannelsFragment.multiSelectMode = false;
        CryptoChannelsFragment.selectedChannelIds.clear();
        CryptoChannelsFragment.multiSelectMode = false;
        refreshChannels();
    }

    /** The selected channel's name and image, in the channel screen's own dialog. */
    private void editChannel() {
        Channel channel = new Channel();
        channel.id = selectedChannelIds().get(0);
        try {
            DataHelper.loadChannel(this, channel);
        } catch (Exception e) {
            Helper.logException(e);
        }
        MarkerInterface channelScreen = selectionListener;
        clearChannelSelection();
        if (channelScreen instanceof CryptoChannelsFragment) {
            ((CryptoChannelsFragment) channelScreen).showChannelDialog(channel, false);
        } else if (channelScreen instanceof ChannelsFragment) {
            ((ChannelsFragment) channelScreen).showChannelDialog(channel, false);
        }
    }

    /** Asks the server for a link to the channels ([{"Id":..}]) and offers it to the apps that share text. */
    public void shareChannels(JSONArray channels) {
        sendRequest(REQUEST_SHARE_CHANNELS, ApiEndpoints.CHANNEL_SHARE, "CREATE_CHANNEL_SHARE", RequestParams.arrayParam("Channels", channels),
                RequestParams.stringParam("UserId", String.valueOf(PreferenceHelper.getUserId(this))),
                RequestParams.stringParam("Org_Id", PreferenceHelper.getOrganizationId(this)));
    }

    /** Everything of the user's channels the server has, fetched quietly: it replaces what this device holds. */
    private void sync() {
        Helper.showLoader = false;
        sendRequest(REQUEST_SYNC, ApiEndpoints.USER_API, "SYNC_DATA", RequestParams.stringParam("UserId", String.valueOf(PreferenceHelper.getUserId(this))),
                RequestParams.stringParam("Org_Id", PreferenceHelper.getOrganizationId(this)),
                RequestParams.stringParam("DeviceId", PreferenceHelper.getDeviceId(this)));
        Helper.showLoader = true;
    }

    /** Tells the server, then logs out here whatever it answers (Helper.logout opens the entry screen). */
    private void logout() {
        if (Helper.isNetworkAvailable(this)) {
            sendRequest(REQUEST_LOGOUT, ApiEndpoints.USER_API, "LOGOUT", RequestParams.stringParam("UserId", String.valueOf(PreferenceHelper.getUserId(this))),
                    RequestParams.stringParam("DeviceId", PreferenceHelper.getDeviceId(this)));
        } else {
            Helper.logout(this, new PreferenceHelper(this));
        }
    }

    private void showNotifications() {
        ArrayList<Announcement> announcements = new ArrayList<>();
        Cursor cursor = DataHelper.query(this, "SELECT Id, Type, AssociatedId, UserId, Value FROM Announcement WHERE IsRead = 0 ORDER BY Id DESC");
        try {
            while (cursor.moveToNext()) {
                Announcement announcement = new Announcement();
                announcement.id = cursor.getInt(0);
                announcement.type = cursor.getString(1);
                announcement.associatedId = cursor.getInt(2);
                announcement.userId = cursor.getInt(3);
                announcement.value = cursor.getString(4);
                announcements.add(announcement);
            }
        } finally {
            cursor.close();
        }
        if (announcements.isEmpty()) {
            showMessage(getString(R.string.msg_no_notifications));
            return;
        }
        ListView list = new ListView(this);
        list.setAdapter(new AnnouncementAdapter(this, announcements));
        PopupWindow popup = new PopupWindow(list, Helper.getScreenWidth(this) * 3 / 4, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        View anchor = findViewById(R.id.action_notifications);
        popup.showAsDropDown(anchor != null ? anchor : toolbar);
        notificationPopup = new NotificationPopup(popup);
    }

    @Override
    protected void onServerResponse(int requestCode, boolean ok, String response) {
        super.onServerResponse(requestCode, ok, response);
        Helper.showLoader = true;
        if (requestCode == REQUEST_LOGOUT) {
            Helper.logout(this, new PreferenceHelper(this));
            return;
        }
        if (!ok) {
            showMessage(getString(R.string.msg_cannot_complete_request));
            return;
        }
        try {
            JSONObject answer = new JSONObject(response);
            if (answer.optInt("Status") > 0) {
                showMessage(LoginActivity.errorText(this, answer));
                return;
            }
            JSONObject payload = answer.getJSONObject("Payload");
            if (requestCode == REQUEST_SYNC) {
                applySync(payload);
                refreshChannels();
                refreshNavigationDrawer();
            } else if (requestCode == REQUEST_SHARE_CHANNELS) {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, payload.getString("Url"));
                startActivity(Intent.createChooser(send, getString(R.string.label_share_with)));
            } else if (requestCode == REQUEST_DELETE_CHANNEL) {
                // The channel goes with its media.
                Channel channel = new Channel();
                channel.id = payload.getInt("Id");
                channel.deleteFromDatabase(this);
                clearChannelSelection();
            }
        } catch (Exception e) {
            Helper.logException(e);
            showMessage(getString(R.string.msg_invalid_response_from_server));
        }
    }

    /**
     * Stores a whole SYNC_DATA answer: SyncType 3 deletes, any other stores. Being whole, its
     * channels replace the stored ones: a stored channel it no longer names goes, with its media.
     */
    private void applySync(JSONObject payload) throws Exception {
        JSONArray users = payload.optJSONArray("Users");
        for (int i = 0; users != null && i < users.length(); i++) {
            User user = new User();
            User.parseJson(users.getJSONObject(i), user);
            if (user.syncType == 3) user.deleteFromDatabase(this);
            else user.insertIntoDatabase(this);
        }
        ArrayList<Channel> channels = new ArrayList<>();
        Channel.parseChannels(payload.optJSONArray("Channels"), channels);
        ArrayList<Integer> answered = new ArrayList<>();
        for (Channel channel : channels) {
            if (channel.syncType != 3) answered.add(channel.id);
        }
        ArrayList<Channel> stored = new ArrayList<>();
        DataHelper.getChannels(this, stored);
        for (Channel channel : stored) {
            if (!answered.contains(channel.id)) channel.deleteFromDatabase(this);
        }
        for (Channel channel : channels) {
            if (channel.syncType != 3) channel.insertIntoDatabase(this);
        }
        ArrayList<ChannelUser> channelUsers = new ArrayList<>();
        ChannelUser.parseChannelUsers(payload.optJSONArray("ChannelUsers"), channelUsers);
        for (ChannelUser channelUser : channelUsers) {
            channelUser.insertIntoDatabase(this);
        }
        MediaFragment.applyChanges(this, payload);
        PreferenceHelper.setTotalSpaceUsed(this, payload.optLong("TotalSpaceUsed"));
    }
}
