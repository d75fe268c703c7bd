/*
 * Drives user management through the dashboard against a stub server that is started fresh for
 * each test, with NetworkService bound. Accounts are made by posting straight to the stub. When
 * logIn is true, LoginActivity.storeSession writes the answer as the signed-in session, so each
 * test picks its user before the dashboard is built. Lists are read by forcing a layout and
 * joining each row's e-mail text. await polls until network answers have reached the screen.
 */
package de.dalnolio.smaccloud.activity;

import static de.dalnolio.smaccloud.SignedIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.base.BaseFragment;
import de.dalnolio.smaccloud.base.NetworkService;
import de.dalnolio.smaccloud.fragment.UserManagementFragment;
import de.dalnolio.smaccloud.model.ContactDetails;
import de.dalnolio.smaccloud.service.SMACCloudApplication;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.MultipartBody;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** User management from the dashboard's drawer against the stub server: create, list, roles. */
@RunWith(RobolectricTestRunner.class)
public class CreateUserActivityTest {
    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<DashboardActivity> controller;

    @Before
    public void setUp() throws Exception {
        // A new stub per test keeps accounts from carrying over into other tests, and tearDown
        // stops it.
        server = StubServer.start();
        // Without this registration, bindService for NetworkService would find no service under
        // Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, NetworkService.class),
                new ComponentName(app, NetworkService.class), Robolectric.setupService(NetworkService.class).onBind(new Intent()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Sends one action to the stub and, when logIn, stores the answer as LoginActivity does. */
    static JSONObject post(StubServer server, String action, String payload, boolean logIn) throws Exception {
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("Request", "{\"Action\":\"" + action + "\",\"Payload\":" + payload + "}").build();
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(server.baseUrl() + "User").post(body).build()).execute()) {
            JSONObject answer = new JSONObject(response.body().string());
            // The session is stored from Payload while the whole answer is returned, so callers
            // read Payload themselves.
            if (logIn) LoginActivity.storeSession(RuntimeEnvironment.getApplication(), answer.getJSONObject("Payload"));
            return answer;
        }
    }

    /** The e-mail column of the listed users, laid out on a phone-sized screen. */
    private static String emails(RecyclerView list) {
        // An exact size of 1080 by 5000 pixels lays out every row as a child. Rows are joined by
        // single spaces and the trailing space is trimmed, e.g. two users give "a b".
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        StringBuilder emails = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            emails.append(((TextView) list.getChildAt(i).findViewById(R.id.txtUserEmailId)).getText()).append(' ');
        }
        return emails.toString().trim();
    }

    /** Opens user management from the dashboard's drawer and waits until the list shows the address. */
    private RecyclerView openUserList(String email) throws Exception {
        controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        // Fires the drawer item as a tap would. The list view exists only once the fragment is
        // shown, so the wait below checks for null first.
        controller.get().navigationView.getMenu().performIdentifierAction(R.id.menuUserManagement, 0);
        await(() -> controller.get().findViewById(R.id.listUsers) != null && emails(controller.get().findViewById(R.id.listUsers)).contains(email));
        return controller.get().findViewById(R.id.listUsers);
    }

    @Test
    public void aUserCreatedFromTheUserListShowsInIt() throws Exception {
        // The session is stored, so the dashboard opens as this user.
        post(server, "SIGN_UP", "{\"Name\":\"Ann\",\"Email\":\"ann@example.org\",\"Password\":\"secret1\"}", true);
        RecyclerView list = openUserList("ann");
        assertEquals("ann@example.org", emails(list));

        // The assertion shows that the add action was handled. The activity it started is built by
        // hand from the recorded intent, because Robolectric does not launch it.
        assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.action_add_user));
        CreateUserActivity create = Robolectric.buildActivity(CreateUserActivity.class, shadowOf(controller.get()).getNextStartedActivity()).setup().get();
        ((TextView) create.findViewById(R.id.textUserName)).setText("Bob");
        ((TextView) create.findViewById(R.id.textEmailId)).setText("bob@example.org");
        ((TextView) create.findViewById(R.id.textPassword)).setText("secret2");
        ((TextView) create.findViewById(R.id.textCPassword)).setText("secret2");
        ((TextView) create.findViewById(R.id.spinnerUserRole)).setText(R.string.text_user_role_standard);
        create.findViewById(R.id.btnCreateUser).performClick();
        // The form finishes only after the server answers, so finishing stands for a successful
        // create.
        await(create::isFinishing);
        assertTrue(create.isFinishing());

        // The list's refresh is relied on to come from this pause and resume cycle, after which
        // the wait looks for the new row.
        controller.pause().resume();
        await(() -> emails(list).contains("bob"));
        assertEquals("ann@example.org bob@example.org", emails(list));
        // Logging in without storing the session reads back the role the server recorded for the
        // new user.
        JSONObject bob = post(server, "LOGIN", "{\"Email\":\"bob@example.org\",\"Password\":\"secret2\"}", false).getJSONObject("Payload");
        assertEquals("Standard", bob.getString("RoleName"));
    }

    @Test
    public void anEditGivesTheUserTheChosenRoleAndADeleteRemovesThem() throws Exception {
        int ann = post(server, "SIGN_UP", "{\"Name\":\"Ann\",\"Email\":\"ann@example.org\",\"Password\":\"secret1\"}", true)
                .getJSONObject("Payload").getInt("Id");
        // The first user creates this account with no rights given, and the edit screen below
        // shows it as Viewer.
        post(server, "CREATE_USER", "{\"UserId\":" + ann + ",\"Name\":\"Vic\",\"Email\":\"vic@example.org\"}", false);
        RecyclerView list = openUserList("vic");
        // A user list that breaks off partway replaces nothing, so each row still edits its own user.
        Method answer = BaseFragment.class.getDeclaredMethod("onNetworkResponse", int.class, boolean.class, String.class);
        answer.setAccessible(true);
        // Only the user-management fragment receives the hand-made answer; other attached
        // fragments are skipped.
        for (Fragment users : controller.get().getSupportFragmentManager().getFragments())
            if (users instanceof UserManagementFragment) answer.invoke(users, 501, true, "{\"Status\":0,\"Payload\":[{\"Id\":" + ann + "},null]}");

        // Row 1 is the created user, listed after the signed-up one.
        list.getChildAt(1).findViewById(R.id.imgEditUser).performClick();
        CreateUserActivity edit = Robolectric.buildActivity(CreateUserActivity.class, shadowOf(controller.get()).getNextStartedActivity()).setup().get();
        assertEquals("Viewer", ((TextView) edit.findViewById(R.id.spinnerUserRole)).getText().toString());
        // The address field is disabled when an existing user is edited.
        assertFalse(edit.findViewById(R.id.textEmailId).isEnabled());
        ((TextView) edit.findViewById(R.id.spinnerUserRole)).setText(R.string.text_user_role_standard);
        edit.findViewById(R.id.btnCreateUser).performClick();
        await(edit::isFinishing);
        controller.pause().resume();
        // The wait covers the role text as well, not only the row, so the assertion reads the
        // reloaded value.
        await(() -> emails(list).contains("vic") && ((TextView) list.getChildAt(1).findViewById(R.id.txtUserRole)).getText().toString().equals("Standard"));
        assertEquals("Standard", ((TextView) list.getChildAt(1).findViewById(R.id.txtUserRole)).getText().toString());

        list.getChildAt(1).findViewById(R.id.imgDeleteUser).performClick();
        // The positive button of the latest dialog confirms the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !emails(list).contains("vic"));
        assertEquals("ann@example.org", emails(list));
    }

    @Test
    public void theLoadedContactsAreSuggestedByNameAndByPhoneNumber() throws Exception {
        // The permission is granted before the activity is created, as the contact suggestions
        // require it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // As GetPhoneContactsAsync leaves them; Max has no phone number
        SMACCloudApplication.getInstance().contactList = new ArrayList<>(Arrays.asList(
                new ContactDetails("1", "Eve", null, "eve@example.org", "+49 30 1234567"), new ContactDetails("2", "Max", null, "max@example.org")));
        CreateUserActivity create = Robolectric.buildActivity(CreateUserActivity.class).setup().get();
        AutoCompleteTextView name = create.findViewById(R.id.textUserName), mobile = create.findViewById(R.id.textMobileNo);

        ((Filterable) name.getAdapter()).getFilter().filter("ma");
        ((Filterable) mobile.getAdapter()).getFilter().filter("1234");
        await(() -> name.getAdapter().getCount() == 1 && mobile.getAdapter().getCount() == 1);

        // "ma" matches only the second contact by name. "1234" matches only the first contact's
        // number, because the second contact has no number.
        assertEquals("Max", ((ContactDetails) name.getAdapter().getItem(0)).getName());
        assertEquals("Eve", ((ContactDetails) mobile.getAdapter().getItem(0)).getName());
    }

    @Test
    public void aViewerCannotManageUsers() throws Exception {
        // The session is not stored here, so the Viewer login below decides who is signed in.
        int ann = post(server, "SIGN_UP", "{\"Name\":\"Ann\",\"Email\":\"ann@example.org\",\"Password\":\"secret1\"}", false)
                .getJSONObject("Payload").getInt("Id");
        // Created without rights: a viewer
        post(server, "CREATE_USER", "{\"UserId\":" + ann + ",\"Name\":\"Vic\",\"Email\":\"vic@example.org\",\"Password\":\"secret3\"}", false);
        // Storing this login's session means the dashboard is built for a Viewer.
        assertEquals("Viewer", post(server, "LOGIN", "{\"Email\":\"vic@example.org\",\"Password\":\"secret3\"}", true)
                .getJSONObject("Payload").getString("RoleName"));

        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();

        // findItem returns null for an item that is absent, so this checks that the item exists
        // but is hidden.
        assertFalse(dashboard.navigationView.getMenu().findItem(R.id.menuUserManagement).isVisible());
    }
}
