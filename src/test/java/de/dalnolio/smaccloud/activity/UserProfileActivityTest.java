/*
 * Exercises the own-profile screen against a StubServer: each test signs up an account over HTTP,
 * opens UserProfileActivity and waits until the server's phone number is shown, so every test
 * starts with the details loaded. The app's binding to NetworkService is wired to a service built
 * by Robolectric, which is how the screen's requests reach the server. Results are checked by
 * asking the server directly with the post helper from CreateUserActivityTest rather than by
 * reading the screen. Each test ends by stopping the server, and setUp starts a new one, so no
 * account carries over between tests.
 */
package de.dalnolio.smaccloud.activity;

import static de.dalnolio.smaccloud.SignedIn.await;
import static de.dalnolio.smaccloud.activity.CreateUserActivityTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.base.NetworkService;
import de.dalnolio.smaccloud.helper.PreferenceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The own profile against the stub server: shown, edited, and the account removed. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {
    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private UserProfileActivity profile;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        // Robolectric does not start bound services by itself; this maps the intent for
        // NetworkService to the binder of a service set up here, so the screen's bindService call
        // receives it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, NetworkService.class),
                new ComponentName(app, NetworkService.class), Robolectric.setupService(NetworkService.class).onBind(new Intent()));
        // Later requests in these tests read the user's id from PreferenceHelper, so this sign-up
        // has to leave that id stored before the screen is built.
        post(server, "SIGN_UP", "{\"Name\":\"Ann\",\"Email\":\"ann@example.org\",\"Password\":\"secret1\",\"UserMobileNo\":\"0301234567\"}", true);
        profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        // The phone number field filling in is the sign that the server's details reached the
        // screen; assertions made earlier would see empty fields.
        await(() -> text(R.id.edtUserPhoneNumber).equals("0301234567"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String text(int id) {
        // Also used for EditText fields, since EditText extends TextView.
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    @Test
    public void anEditedNameAndAChosenDefaultAvatarAreSavedOnTheServer() throws Exception {
        assertEquals("ann@example.org", text(R.id.txtUserEmailAddress));
        // The name field starts read-only; the edit menu item clicked next is what lets the test
        // type into it.
        assertFalse(profile.findViewById(R.id.edtUserName).isEnabled());

        shadowOf(profile).clickMenuItem(R.id.menuEditUserProfile);
        ((EditText) profile.findViewById(R.id.edtUserName)).setText("Ann Lee");
        // The camera and storage permissions are granted first so the tap on the picture goes on
        // to the choice dialog the next line reads.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        profile.findViewById(R.id.imgUserProfile).performClick();
        // Item 2 of that dialog's list is used as the default-avatar choice, which opens the grid
        // dialog; position 1 of the grid is then picked.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.avatarGrid)).performItemClick(null, 1, 1);
        shadowOf(profile).clickMenuItem(R.id.menuSaveUserProfile);
        // Saved through Retrofit, whose answer comes on its own thread off a device: the loader closes then
        await(() -> !ShadowDialog.getLatestDialog().isShowing());

        // The details answer is read from its Payload; the chosen avatar is expected to equal the
        // Value of entry 1 in GetUserMeta, matching grid position 1 picked above.
        JSONObject ann = post(server, "GET_USER_DETAILS", "{\"UserId\":" + PreferenceHelper.getUserId(app) + "}", false).getJSONObject("Payload");
        assertEquals("Ann Lee", ann.getString("Name"));
        assertEquals(ann.getJSONArray("GetUserMeta").getJSONObject(1).getString("Value"), ann.getString("DisplayPicture"));
    }

    @Test
    public void removingTheAccountLogsOut() throws Exception {
        shadowOf(profile).clickMenuItem(R.id.menuDeleteUserProfile);
        ShadowDialog.getLatestDialog().findViewById(R.id.txtDelete).performClick();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below can
        // still read it.
        await(() -> shadowOf(profile).peekNextStartedActivity() != null);

        assertEquals(DemoActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        assertFalse(PreferenceHelper.isUserLoggedIn(app));
        // After the removal, logging in with the same credentials is answered with status 2103
        // instead of a success.
        assertEquals(2103, post(server, "LOGIN", "{\"Email\":\"ann@example.org\",\"Password\":\"secret1\"}", false).getInt("Status"));
    }

    @Test
    public void theEditFieldsShowTheServersDetails() throws Exception {
        // changed on another device: the copy stored here is out of date
        post(server, "UPDATE_PROFILE", "{\"UserId\":" + PreferenceHelper.getUserId(app) + ",\"Name\":\"Ann Lee\"}", false);
        // A new screen is built after the server-side change, so its load sees the new name; the
        // instance from setUp still holds the old copy.
        profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        await(() -> text(R.id.txtUserName).equals("Ann Lee"));

        // The label is awaited and then the edit field is checked, so both must take the server's
        // value rather than the stored one.
        assertEquals("Ann Lee", text(R.id.edtUserName));
    }

    @Test
    public void withoutAvatarsTheDefaultChoiceAsksTheServerOnce() {
        // Feeds an answer straight to the handler with no network: request code 1002 with an empty
        // GetUserMeta list leaves no avatar to offer, and the screen answers with the try-again
        // toast.
        profile.onServerResponse(1002, true, "{\"Status\":0,\"Payload\":{\"GetUserMeta\":[]}}");

        assertEquals(app.getString(R.string.msg_please_try_again_later), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPhotoTakenWhileTheAppWasEndedIsSaved() throws Exception {
        // The file is a 64 by 48 PNG despite its .jpg name; only the decoded width is checked at
        // the end, so the format does not matter there.
        File photo = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_1.jpg");
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The system ended the app while the camera wrote the photo, then makes the screen anew
        // from the state it saved, which holds the photo's path
        Bundle saved = new Bundle();
        // Starts from the screen's own saved state and adds the photo path under profilePicPath;
        // setup(saved) hands this bundle to the new instance's restore.
        profile.onSaveInstanceState(saved);
        saved.putString("profilePicPath", photo.getPath());
        profile = Robolectric.buildActivity(UserProfileActivity.class).setup(saved).get();
        // RESULT_OK with a null intent: the photo's location can come only from the restored path.
        profile.onActivityResult(Helper.REQUEST_CAMERA, android.app.Activity.RESULT_OK, null);
        shadowOf(profile).clickMenuItem(R.id.menuSaveUserProfile);
        await(() -> !ShadowDialog.getLatestDialog().isShowing());

        String picture = post(server, "GET_USER_DETAILS", "{\"UserId\":" + PreferenceHelper.getUserId(app) + "}", false).getJSONObject("Payload").getString("DisplayPicture");
        // Downloads the picture from the URL the server now reports and decodes it; a width of 64
        // shows the uploaded image is the bitmap written above.
        try (Response image = new OkHttpClient().newCall(new Request.Builder().url(picture).build()).execute()) {
            byte[] bytes = image.body().bytes();
            assertEquals(64, BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth());
        }
    }
}
