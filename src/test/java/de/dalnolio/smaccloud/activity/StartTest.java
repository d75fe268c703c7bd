/*
 * Exercises the start of the app against one StubServer shared by all tests of the class: the
 * launcher screen, the language popup, sign-up and login, the dashboard's channel sync, token
 * refresh and logout. The server keeps every account made, so each test signs up with its own
 * address. submit fills a form and waits for either a started screen or a toast, and
 * fromAnotherDevice changes the user's server state behind the app's back. A NetworkService
 * binding is registered before every test, since the screens bind it.
 */
package de.dalnolio.smaccloud.activity;

import static de.dalnolio.smaccloud.SignedIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.base.NetworkService;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.service.SMACCloudApplication;

import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The start: launcher, entry screen, sign-up and login against the stub server, logout. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Static so one server serves the whole class; it starts before the first test and stops after
     * the last.
     */
    private static StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Screens get NetworkService when they bind it, as on a device. */
    @Before
    public void bindNetworkService() {
        // The binder is registered for the component, not one Intent, so any bind to
        // NetworkService gets it.
        IBinder binder = Robolectric.setupService(NetworkService.class).onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetworkService.class), binder);
    }

    /** Fills the form, sends it and returns the screen the answer opened, or null. */
    private static Intent submit(android.app.Activity screen, int button, String... fields) throws Exception {
        // Fields come in pairs, a view id as a String and then the text to put in that field.
        for (int i = 0; i < fields.length; i += 2) {
            ((EditText) screen.findViewById(Integer.parseInt(fields[i]))).setText(fields[i + 1]);
        }
        screen.findViewById(button).performClick();
        // A request either opens a screen or shows a toast, so waiting for either covers success
        // and failure.
        await(() -> shadowOf(screen).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        // Pops the started intent, or returns null when the answer was only a toast.
        return shadowOf(screen).getNextStartedActivity();
    }

    /**
     * Turns a view id into the String form that submit parses back.
     */
    private static String id(int id) {
        return String.valueOf(id);
    }

    private Intent signUp(String email) throws Exception {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        return submit(signUp, R.id.btn_sign_up, id(R.id.input_name), "Ann", id(R.id.input_email), email,
                id(R.id.input_password), "secret1", id(R.id.input_confirm_password), "secret1");
    }

    private Intent login(String email, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        return submit(login, R.id.btn_login, id(R.id.input_email), email, id(R.id.input_password), password);
    }

    /** A request of the signed-in user from another device (the stub takes the payload's UserId without a token). */
    private void fromAnotherDevice(String path, String action, String fields) throws Exception {
        // The body wraps an Action and a Payload, with the UserId stored on this device appended
        // to the given fields.
        String request = "{\"Action\":\"" + action + "\",\"Payload\":{" + fields + ",\"UserId\":\"" + PreferenceHelper.getUserId(app) + "\"}}";
        // Sent as the multipart form field "Request"; the response is closed unread, since only
        // its effect on the server matters.
        new OkHttpClient().newCall(new Request.Builder().url(server.baseUrl() + path)
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("Request", request).build()).build()).execute().close();
    }

    /** Opens the dashboard and returns the stored channels once its sync has stored the one named. */
    private ArrayList<Channel> syncedChannels(String name) throws Exception {
        ArrayList<Channel> channels = new ArrayList<>();
        // Building the dashboard starts its sync.
        Robolectric.buildActivity(DashboardActivity.class).setup();
        await(() -> {
            try {
                DataHelper.getChannels(app, channels);
            } catch (Exception e) {
                // Checked exceptions cannot leave the lambda, so they are wrapped in an unchecked
                // one.
                throw new IllegalStateException(e);
            }
            // Polls until a channel with the given name is among those stored.
            return channels.stream().anyMatch(channel -> channel.name.equals(name));
        });
        return channels;
    }

    @Test
    public void aFreshStartShowsTheEntryScreen() throws Exception {
        // The test runs with the app's own Application class.
        assertTrue(app instanceof SMACCloudApplication);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        // The launcher activity is looked up in the manifest, so the test follows whichever screen
        // is declared there.
        Class<? extends android.app.Activity> screen = Class.forName(launcher.activityInfo.name).asSubclass(android.app.Activity.class);

        android.app.Activity splash = Robolectric.buildActivity(screen, main).setup().get();

        // The launcher screen opens the entry screen and closes itself.
        assertEquals(DemoActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void pickingGermanInTheLanguagePopupSwitchesTheEntryScreensTexts() {
        ActivityController<DemoActivity> controller = Robolectric.buildActivity(DemoActivity.class).setup();
        assertEquals("Log in", ((TextView) controller.get().findViewById(R.id.btn_login)).getText().toString());

        controller.get().findViewById(R.id.language_english).performClick();
        ListView languages = ShadowDialog.getLatestDialog().findViewById(R.id.listLanguage);
        // Position 1 in the language list is German, as the stored "de" confirms.
        languages.performItemClick(null, 1, 1);
        // The switch is posted to the main thread, so it is run before the texts are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("de", PreferenceHelper.getLanguage(app));
        assertEquals("Anmelden", ((TextView) controller.get().findViewById(R.id.btn_login)).getText().toString());
        // The app's language lives on in statics for the tests that follow.
        Helper.setLocale(app, "en");
    }

    @Test
    public void loginOpensTheDashboardAndStoresTheSession() throws Exception {
        assertEquals(DashboardActivity.class.getName(), signUp("ann@example.org").getComponent().getClassName());
        int userId = PreferenceHelper.getUserId(app);
        // The session is cleared so the login below has to restore it from the server.
        new PreferenceHelper(app).clearSession();

        Intent dashboard = login("ann@example.org", "secret1");

        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        assertEquals(userId, PreferenceHelper.getUserId(app));
        // A login stores an access token, an organisation id and an encryption key, none of them
        // empty.
        assertFalse(PreferenceHelper.getAccessToken(app).isEmpty());
        assertFalse(PreferenceHelper.getOrganizationId(app).isEmpty());
        assertFalse(PreferenceHelper.getEncryptionKey(app).isEmpty());
        // The sign-up made an administrator
        assertTrue(new PreferenceHelper(app).canManageUsers());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() throws Exception {
        signUp("bob@example.org");
        new PreferenceHelper(app).clearSession();
        // A toast from an earlier test would end submit's wait at once, so toasts are reset first.
        ShadowToast.reset();

        // A refused login starts no screen, so submit returns null.
        assertNull(login("bob@example.org", "wrong-password"));

        assertEquals("Wrong password.", ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceHelper.isUserLoggedIn(app));
    }

    @Test
    public void theDashboardFetchesTheChannelsTheServerHasForTheUser() throws Exception {
        signUp("dan@example.org");
        // The channel is made on the server only, so only a sync can bring it to this device.
        fromAnotherDevice("Channel", "CREATE_CHANNEL_NEW", "\"Name\":\"Team\"");

        ArrayList<Channel> channels = syncedChannels("Team");

        // A single channel is stored, the one the server made.
        assertEquals(1, channels.size());
        assertEquals("Team", channels.get(0).name);
    }

    @Test
    public void logoutReturnsToTheEntryScreen() throws Exception {
        signUp("cid@example.org");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();

        // Logout is triggered through the drawer's menu item, as a tap on it would.
        dashboard.navigationView.getMenu().performIdentifierAction(R.id.menuLogout, 0);
        await(() -> shadowOf(dashboard).peekNextStartedActivity() != null);

        assertEquals(DemoActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        assertFalse(PreferenceHelper.isUserLoggedIn(app));
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheSyncIsSentAgainWithTheNewOne() throws Exception {
        // The server reads this property when it issues a token, so the sign-up's token lasts one
        // second; it is cleared in finally so later sign-ups get the normal lifetime.
        System.setProperty("stubserver.tokenSeconds", "1");
        try {
            signUp("eve@example.org");
        } finally {
            System.clearProperty("stubserver.tokenSeconds");
        }
        String expired = PreferenceHelper.getAccessToken(app);
        fromAnotherDevice("Channel", "CREATE_CHANNEL_NEW", "\"Name\":\"Vault\"");
        // Waiting 1100 ms, longer than the token's one second, ensures the sync starts with an
        // expired token.
        Thread.sleep(1100);

        ArrayList<Channel> channels = syncedChannels("Vault");

        assertTrue(channels.stream().anyMatch(channel -> channel.name.equals("Vault")));
        // The sync succeeded and a token other than the expired one is now stored.
        assertNotEquals(expired, PreferenceHelper.getAccessToken(app));
    }

    @Test
    public void aLogoutOnAnotherDeviceSendsTheNextRequestBackToTheEntryScreen() throws Exception {
        signUp("fay@example.org");
        // The user is logged out on the server, while this device still holds its session.
        fromAnotherDevice("User", "LOGOUT", "\"Org_Id\":\"" + PreferenceHelper.getOrganizationId(app) + "\"");

        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        await(() -> shadowOf(dashboard).peekNextStartedActivity() != null);

        assertEquals(DemoActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        assertFalse(PreferenceHelper.isUserLoggedIn(app));
        // The local session is cleared as well, leaving the stored user id at -1.
        assertEquals(-1, PreferenceHelper.getUserId(app));
    }
}
