/*
 * Drives the dashboard's channel screen end to end under Robolectric against a StubServer started
 * fresh for each test. Each test seeds users or channels straight to the server through post, logs
 * in through the real login screen, and then acts on the laid-out channel list, its dialogs and
 * the fragment's options menu. Results are checked in the UI and also by asking the server again,
 * so both the client's request and the stored state are covered. Static selection and upload-queue
 * state on ChannelsFragment and ShowGalleryItemListActivity is reset around every test because it
 * outlives a single test in the same process.
 */
package de.dalnolio.smaccloud.fragment;

import static de.dalnolio.smaccloud.SignedIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.activity.DashboardActivity;
import de.dalnolio.smaccloud.activity.LoginActivity;
import de.dalnolio.smaccloud.activity.ShowGalleryItemListActivity;
import de.dalnolio.smaccloud.base.NetworkService;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.model.SelectedMediaFromGalleryModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubstore.PlayStore;

/** The channel screen of the dashboard against the stub server: create, assign, share, edit, delete, rights, upload sheet. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsFragmentTest {
    /**
     * Package-visible so CryptoChannelsFragmentTest, which composes this class, can reach it and
     * backdate trials on it.
     */
    StubServer server;
    private Application app;
    /**
     * Server id of the user signed up in setUp; every seeded request sends it as UserId so the
     * request acts as that user.
     */
    int ann;

    /**
     * Also CryptoChannelsFragmentTest's: a stub server, NetworkService and the store's billing
     * stand-in for the screens, and Ann, who administers her organisation.
     */
    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Maps the NetworkService intent to the binder of a service instance that Robolectric
        // really created, so screens that bind the service get a working connection instead of
        // none.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, NetworkService.class),
                new ComponentName(app, NetworkService.class), Robolectric.setupService(NetworkService.class).onBind(new Intent()));
        // Installs the store used for billing on this application; the crypto tests read a
        // subscription price through it.
        PlayStore.install(app);
        // Selection state is static and survives from a previous test, so it is cleared before any
        // fragment reads it; a leftover multi-select mode would change what a long press does.
        ChannelsFragment.selectedChannelIds.clear();
        ChannelsFragment.multiSelectMode = false;
        // Signs up over HTTP rather than the UI and keeps Payload.Id from the reply for all later
        // seeding.
        ann = post("User", "SIGN_UP", "{\"Name\":\"Ann\",\"Email\":\"ann@example.org\",\"Password\":\"secret1\"}").getJSONObject("Payload").getInt("Id");
    }

    @After
    public void tearDown() {
        // Both lists are static and the upload-sheet test fills them; clearing them keeps a later
        // dashboard from showing a stale upload sheet or infected-files action.
        ShowGalleryItemListActivity.selectedMediaFromGalleryModels.clear();
        ShowGalleryItemListActivity.infectedFileList.clear();
        server.stop();
    }

    /** Test setup straight to the server, as Ann (the stub takes the payload's UserId without a token). */
    JSONObject post(String path, String action, String payload) throws Exception {
        // Builds one multipart form field named Request holding {"Action":...,"Payload":...}; the
        // payload is spliced in as raw text, so callers must pass valid JSON such as an object
        // literal.
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("Request", "{\"Action\":\"" + action + "\",\"Payload\":" + payload + "}").build();
        // The response is closed by try-with-resources; the whole body is parsed as one JSON
        // object, so an empty or non-JSON reply throws and fails the test.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(server.baseUrl() + path).post(body).build()).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /**
     * Creates a channel owned by the setup user, with members as a JSON array such as [] or
     * [{"Id":7}], and returns the Id of the first entry in the reply's Channels list.
     */
    private int channel(String name, String members) throws Exception {
        return post("Channel", "CREATE_CHANNEL_NEW", "{\"Name\":\"" + name + "\",\"UserId\":" + ann + ",\"UsersToAssign\":" + members + "}")
                .getJSONObject("Payload").getJSONArray("Channels").getJSONObject(0).getInt("Id");
    }

    /** Logs in on the login screen and opens the dashboard it starts, once its sync has listed the channels. */
    DashboardActivity login(String email, int channels) throws Exception {
        // setup() takes the activity through create, start and resume so its views exist before
        // the fields are filled.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.input_email)).setText(email);
        ((EditText) login.findViewById(R.id.input_password)).setText("secret1");
        // Login runs in the background, so the test waits until the login screen asks to start
        // another activity and then builds the dashboard from exactly that intent.
        login.findViewById(R.id.btn_login).performClick();
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        // The item count reaching the expected number marks the end of the first sync; a wrong
        // expected count makes this wait never succeed.
        await(() -> list(dashboard).getAdapter().getItemCount() == channels);
        return dashboard;
    }

    /** The channel list laid out on a phone-sized screen. */
    static RecyclerView list(DashboardActivity dashboard) {
        // Robolectric does not lay views out by itself, so the list is measured and laid out by
        // hand on every call; a 480 by 4000 pixel area binds all of the few rows a test creates,
        // which lets getChildAt reach them.
        RecyclerView list = dashboard.findViewById(R.id.listChannels);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /**
     * Child index equals adapter position here only because list() has laid out every row from the
     * top.
     */
    private static String name(DashboardActivity dashboard, int position) {
        return ((TextView) list(dashboard).getChildAt(position).findViewById(R.id.labelName)).getText().toString();
    }

    /**
     * Reads the menu the fragment in layoutFrame keeps, so item visibility can be checked without
     * opening the overflow.
     */
    private static Menu menu(DashboardActivity dashboard) {
        return ((ChannelsFragment) dashboard.getSupportFragmentManager().findFragmentById(R.id.layoutFrame)).optionsMenu;
    }

    /**
     * Requiring viewId inside the newest showing dialog keeps a previous dialog, or one still
     * being built, from being returned.
     */
    static Dialog awaitDialog(int viewId) throws Exception {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Sharing starts a chooser, and the text being shared sits in the Intent it wraps as
     * EXTRA_INTENT.
     */
    private String sharedText(DashboardActivity dashboard) throws Exception {
        await(() -> shadowOf(dashboard).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(dashboard).getNextStartedActivity();
        return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void aChannelMadeInTheDialogWithACameraPictureShowsInTheList() throws Exception {
        DashboardActivity dashboard = login("ann@example.org", 0);
        // Granting CAMERA and registering an activity that answers ACTION_IMAGE_CAPTURE in the
        // default category lets the app's camera option resolve.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ComponentName camera = new ComponentName("camera", "Camera");
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capturing);

        dashboard.findViewById(R.id.layoutCreateChannel).performClick();
        Dialog dialog = awaitDialog(R.id.edittext_channel);
        ((EditText) dialog.findViewById(R.id.edittext_channel)).setText("Plans");
        // The choose button opens a list of picture sources; clicking item 0 is expected to start
        // the capture intent read next.
        dialog.findViewById(R.id.btn_choose).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent capture = shadowOf(dashboard).getNextStartedActivity();
        // The camera writes its picture to the file it was given
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a 64 by 48 PNG into the external Pictures folder under the file name from
        // EXTRA_OUTPUT, so the app finds a real image when it handles the result.
        try (OutputStream out = new FileOutputStream(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()))) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers RESULT_OK for the capture intent as a camera would on return, with no data
        // since the picture is in the file.
        shadowOf(dashboard).receiveResult(capture, android.app.Activity.RESULT_OK, null);
        dialog.findViewById(R.id.txt_save).performClick();
        await(() -> !dialog.isShowing());

        assertEquals(1, list(dashboard).getAdapter().getItemCount());
        assertEquals("Plans", name(dashboard, 0));
        // Reads the channel back through SYNC_DATA and downloads its ImageUrl; a decoded width of
        // 64 shows the uploaded image is the one written above.
        JSONObject stored = post("User", "SYNC_DATA", "{\"UserId\":" + ann + "}").getJSONObject("Payload").getJSONArray("Channels").getJSONObject(0);
        try (Response image = new OkHttpClient().newCall(new Request.Builder().url(stored.getString("ImageUrl")).build()).execute()) {
            byte[] bytes = image.body().bytes();
            assertEquals(64, BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth());
        }
    }

    @Test
    public void assigningAUserToAChannelAndSharingItsLink() throws Exception {
        // Creating this user as the setup user places him in her organisation, so he is offered in
        // the assign dialog.
        post("User", "CREATE_USER", "{\"UserId\":" + ann + ",\"Name\":\"Bob\",\"Email\":\"bob@example.org\",\"Password\":\"secret1\"}");
        int team = channel("Team", "[]");
        DashboardActivity dashboard = login("ann@example.org", 1);

        list(dashboard).getChildAt(0).findViewById(R.id.layoutAssignUsers).performClick();
        Dialog dialog = awaitDialog(R.id.recycler_view_user);
        // The user list loads asynchronously; its progress view turning GONE marks the end of
        // loading.
        await(() -> dialog.findViewById(R.id.progressUserList).getVisibility() == View.GONE);
        RecyclerView users = dialog.findViewById(R.id.recycler_view_user);
        // Laid out by hand for the same reason as the channel list, so its rows can be clicked.
        users.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        users.layout(0, 0, 480, 800);
        assertEquals(2, users.getAdapter().getItemCount());
        // Sorted by name: Ann (shown as "You") and Bob
        users.getChildAt(1).findViewById(R.id.checkbox_user_item).performClick();
        dialog.findViewById(R.id.txt_save).performClick();
        await(() -> !dialog.isShowing());

        // Membership is read back from the server to show the save was stored, not only shown;
        // index 1 relies on the server returning members in the same name order.
        JSONArray members = post("Channel", "GET_CHANNEL_USERS", "{\"UserId\":" + ann + ",\"ChannelId\":" + team + "}").getJSONArray("Payload");
        assertEquals(2, members.length());
        assertEquals("Bob", members.getJSONObject(1).getString("Name"));

        // Share button of the same dialog; the link must begin with the server's base URL followed
        // by sharechannel/.
        dialog.findViewById(R.id.img_share_via_link).performClick();
        assertTrue(sharedText(dashboard).startsWith(server.baseUrl() + "sharechannel/"));
    }

    @Test
    public void theToolbarEditsAndDeletesTheChannelPickedByALongPress() throws Exception {
        int team = channel("Team", "[]");
        DashboardActivity dashboard = login("ann@example.org", 1);

        // A long press selects the row and shows the per-channel toolbar actions for a user with
        // channel rights.
        list(dashboard).getChildAt(0).performLongClick();
        assertTrue(menu(dashboard).findItem(R.id.action_edit_channel).isVisible());
        assertTrue(menu(dashboard).findItem(R.id.action_share_multiple).isVisible());
        shadowOf(dashboard).clickMenuItem(R.id.action_edit_channel);
        Dialog dialog = awaitDialog(R.id.edittext_channel);
        assertEquals("Team", ((EditText) dialog.findViewById(R.id.edittext_channel)).getText().toString());
        ((EditText) dialog.findViewById(R.id.edittext_channel)).setText("Crew");
        dialog.findViewById(R.id.txt_save).performClick();
        await(() -> !dialog.isShowing());
        assertEquals("Crew", name(dashboard, 0));
        // Saving the edit ends multi-select, so the long press below starts a fresh selection.
        assertFalse(ChannelsFragment.multiSelectMode);

        list(dashboard).getChildAt(0).performLongClick();
        assertTrue(menu(dashboard).findItem(R.id.action_delete_channel).isVisible());
        shadowOf(dashboard).clickMenuItem(R.id.action_delete_channel);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row goes away only after the server confirms the delete, hence the wait.
        await(() -> list(dashboard).getAdapter().getItemCount() == 0);

        assertEquals(0, list(dashboard).getAdapter().getItemCount());
        // The deleted channel's member lookup now answers with status 21131 instead of a payload.
        assertEquals(21131, post("Channel", "GET_CHANNEL_USERS", "{\"UserId\":" + ann + ",\"ChannelId\":" + team + "}").getInt("Status"));
    }

    @Test
    public void aMemberWithoutChannelRightsMayOnlyOpenAndShare() throws Exception {
        // Bob is created as a plain member and assigned at channel creation, and then logs in
        // himself.
        int bob = post("User", "CREATE_USER", "{\"UserId\":" + ann + ",\"Name\":\"Bob\",\"Email\":\"bob@example.org\",\"Password\":\"secret1\"}").getJSONObject("Payload").getInt("Id");
        channel("Team", "[{\"Id\":" + bob + "}]");
        DashboardActivity dashboard = login("bob@example.org", 1);

        // The main button opens the search and create actions; create stays hidden for a user
        // without channel rights.
        dashboard.findViewById(R.id.fabMain).performClick();
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.layoutSearch).getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.layoutCreateChannel).getVisibility());
        View row = list(dashboard).getChildAt(0);
        assertEquals(View.GONE, row.findViewById(R.id.layoutAssignUsers).getVisibility());
        row.performClick();
        // A tap opens the channel, passing the Channel as the parcelable extra extra_channel.
        assertEquals("Team", shadowOf(dashboard).getNextStartedActivity().<Channel>getParcelableExtra("extra_channel").name);
        row.performLongClick();
        assertFalse(menu(dashboard).findItem(R.id.action_edit_channel).isVisible());
        assertFalse(menu(dashboard).findItem(R.id.action_delete_channel).isVisible());

        // Sharing remains available from the toolbar even though edit and delete are hidden.
        shadowOf(dashboard).clickMenuItem(R.id.action_share_multiple);
        assertTrue(sharedText(dashboard).startsWith(server.baseUrl() + "sharechannel/"));
    }

    @Test
    public void aChannelRemovedElsewhereShowsTheServersAnswerAndGoesWithTheNextSync() throws Exception {
        int team = channel("Team", "[]");
        DashboardActivity dashboard = login("ann@example.org", 1);
        // Deletes the channel on the server after the dashboard synced, so the list still shows a
        // stale row.
        post("Channel", "DELETE_CHANNEL", "{\"UserId\":" + ann + ",\"ChannelId\":" + team + "}");

        list(dashboard).getChildAt(0).performLongClick();
        shadowOf(dashboard).clickMenuItem(R.id.action_delete_channel);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The client's delete is refused and the toast carries the server's answer; the stale row
        // stays until the next sync.
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("This item was removed. Please sync.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list(dashboard).getAdapter().getItemCount());

        // A manual sync rereads the channels and drops the one removed on the server.
        shadowOf(dashboard).clickMenuItem(R.id.action_sync);
        await(() -> list(dashboard).getAdapter().getItemCount() == 0);
        assertEquals(0, list(dashboard).getAdapter().getItemCount());
    }

    @Test
    public void theUploadSheetAndTheCorruptedFilesActionFollowTheUploadQueue() throws Exception {
        // Seeds one waiting upload and one infected entry in the static lists before login, and
        // stores 2 as the expected upload count, so the dashboard starts with an upload in
        // progress.
        SelectedMediaFromGalleryModel waiting = new SelectedMediaFromGalleryModel();
        waiting.setMediaName("notes.txt");
        waiting.setMediaBitmapPath(new File(app.getFilesDir(), "notes.txt").getPath());
        ShowGalleryItemListActivity.selectedMediaFromGalleryModels.add(waiting);
        ShowGalleryItemListActivity.infectedFileList.add(new SelectedMediaFromGalleryModel());
        PreferenceHelper.setUploadMediaCount(app, 2);
        DashboardActivity dashboard = login("ann@example.org", 0);

        // Nothing runs: the sheet offers a retry
        assertEquals(View.VISIBLE, dashboard.bottomSheetUploadMedia.getVisibility());
        // The header reads done over total, here 0 of the stored count 2.
        assertEquals("Uploading 0/2 files", dashboard.uploadMediaCountHeader.getText().toString());
        assertEquals(View.VISIBLE, dashboard.retryUploadImage.getVisibility());
        assertTrue(menu(dashboard).findItem(R.id.action_view_infected_files).isVisible());

        // Emptying the queue and sending the upload service's local broadcast imitates a finished
        // upload; idling the main looper delivers the broadcast.
        ShowGalleryItemListActivity.selectedMediaFromGalleryModels.clear();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("message_upload_media_service"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, dashboard.bottomSheetUploadMedia.getVisibility());
        assertEquals("Upload", dashboard.uploadMediaCountHeader.getText().toString());
        // Finishing also resets the stored upload count to 0.
        assertEquals(0, PreferenceHelper.getUploadMediaCount(app));
    }
}
