/*
 * Checks the form on the device and only then sends LOGIN with the email, the password and the
 * device id from PreferenceHelper. The base Activity hands the answer to onServerResponse, which
 * passes the LOGIN answer to the static openDashboard. openDashboard turns it into a message or
 * into a stored session through storeSession, then replaces the task with the dashboard. The
 * static helpers take the activity or context as a parameter and keep no state of this screen, so
 * other entry screens can route their answers through them.
 */
package de.dalnolio.smaccloud.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.base.RequestParams;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.helper.ApiEndpoints;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs a user in with email and password (LOGIN). The answer's Payload is the user with the
 * session: it is stored (storeSession) and the dashboard opens in a new task.
 */
public class LoginActivity extends Activity implements View.OnClickListener {
    /**
     * Tags the LOGIN request so onServerResponse can tell its answer from any other answer the
     * base class delivers.
     */
    private static final int REQUEST_LOGIN = 101;

    EditText emailInput, passwordInput;
    Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Helper.setupActivity(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.login);
            // The up arrow enabled here is handled in onOptionsItemSelected, which treats it as
            // back.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * initListeners uses loginButton, which is only set here, so the base class must call
     * initViews before initListeners or the click listener setup fails with a null button.
     */
    @Override
    protected void initViews() {
        super.initViews();
        emailInput = findViewById(R.id.input_email);
        passwordInput = findViewById(R.id.input_password);
        loginButton = findViewById(R.id.btn_login);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        loginButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The email is trimmed but the password is not, so leading or trailing spaces count as
        // part of the password and toward its length.
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        // The checks stop at the first failure, so only one field shows an error at a time: an
        // empty email together with a three-character password marks only the email field.
        if (email.isEmpty()) {
            emailInput.setError(getString(R.string.emailId_validation));
        } else if (!Helper.isValidEmail(email)) {
            emailInput.setError(getString(R.string.invalid_email));
        } else if (password.length() < 6) {
            passwordInput.setError(getString(R.string.password_length_message));
        } else {
            Helper.hideKeyboard(v);
            sendRequest(REQUEST_LOGIN, ApiEndpoints.USER_API, "LOGIN", RequestParams.stringParam("Email", email),
                    RequestParams.stringParam("Password", password), RequestParams.stringParam("DeviceId", PreferenceHelper.getDeviceId(this)));
        }
    }

    @Override
    protected void onServerResponse(int requestCode, boolean ok, String response) {
        super.onServerResponse(requestCode, ok, response);
        Helper.showLoader = true;
        if (requestCode == REQUEST_LOGIN) {
            openDashboard(this, ok, response);
        }
    }

    /**
     * The answer of LOGIN and SIGN_UP: an error shows its message; success stores the session and
     * opens the dashboard in place of the entry screens.
     */
    static void openDashboard(Activity activity, boolean ok, String response) {
        // When the base reports the request as not ok, the body is never parsed and only the
        // general failure message shows.
        if (!ok) {
            activity.showMessage(activity.getString(R.string.msg_cannot_complete_request));
            return;
        }
        try {
            JSONObject answer = new JSONObject(response);
            // optInt gives 0 for a missing Status, so only a positive Status is an error:
            // {"Status":3} shows errorText, while {"Status":0} or no Status at all goes on to the
            // Payload.
            if (answer.optInt("Status") > 0) {
                activity.showMessage(errorText(activity, answer));
                return;
            }
            // A missing Payload makes getJSONObject throw, which lands in the catch below and
            // shows the invalid-response message instead of opening the dashboard.
            storeSession(activity, answer.getJSONObject("Payload"));
            Intent intent = new Intent(activity, DashboardActivity.class);
            // NEW_TASK with CLEAR_TASK empties the task, so back from the dashboard cannot return
            // to the entry screens; finish ends this screen as well.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
        } catch (JSONException e) {
            Helper.logException(e);
            activity.showMessage(activity.getString(R.string.msg_invalid_response_from_server));
        }
    }

    /** The text of an error answer: the stored text of its Status, or else the server's Message. */
    public static String errorText(Context context, JSONObject answer) {
        // The lookup is keyed by the Status as text in the current language, so Status 7 looks up
        // "7"; the server's Message is used only when that lookup returns an empty string.
        String message = DataHelper.getErrorMessage(context, String.valueOf(answer.optInt("Status")), Helper.languageCode);
        // The isNull check keeps a JSON null from reaching optString, which would return it as the
        // text "null".
        if (message.isEmpty() && answer.has("Message") && !answer.isNull("Message")) {
            message = answer.optString("Message");
        }
        return message;
    }

    /**
     * Stores what the rest of the app reads of the logged-in user: the ids and the access token
     * (NetworkService signs every request with them and refreshes the token on 2113), the crypto
     * key, the rights, the organisation's type, logo and colours, the plan (as the plan screens
     * store it) and the user's own row.
     */
    static void storeSession(Context context, JSONObject payload) throws JSONException {
        // optString gives an empty string for a missing key, so a payload without Org_Id,
        // AccessToken or CryptoKey overwrites the stored value with an empty one.
        PreferenceHelper.setOrganizationId(context, payload.optString("Org_Id"));
        PreferenceHelper.setAccessToken(context, payload.optString("AccessToken"));
        PreferenceHelper.setEncryptionKey(context, payload.optString("CryptoKey"));
        JSONArray rights = payload.optJSONArray("UserRights");
        // The rights are stored as JSON array text; a missing array stores "[]", so readers always
        // get an array they can parse.
        PreferenceHelper.setUserRights(context, rights != null ? rights.toString() : "[]");
        PreferenceHelper.setOrgType(context, payload.optString("OrgType"));
        // Unlike the ids above, logo and colours are written only when present and not null, so
        // values from an earlier session stay otherwise.
        if (payload.has("LogoUrl") && !payload.isNull("LogoUrl"))
            PreferenceHelper.setLogoUrl(context, payload.optString("LogoUrl"));
        if (payload.has("ThemeColor") && !payload.isNull("ThemeColor"))
            PreferenceHelper.setThemeColor(context, payload.optString("ThemeColor"));
        if (payload.has("AccentColor") && !payload.isNull("AccentColor"))
            PreferenceHelper.setAccentColor(context, payload.optString("AccentColor"));

        // Without currentPlan none of the plan values are written, so those of an earlier session
        // remain.
        JSONObject plan = payload.optJSONObject("currentPlan");
        if (plan != null) {
            // The keys are read exactly as spelled; changing their spelling here stops these
            // values from being found.
            PreferenceHelper.setAssociatedPlan(context, plan.optString("Asscociated_Plan"));
            PreferenceHelper.setCryptoEnabled(context, plan.optBoolean("IsEnableCrypto"));
            PreferenceHelper.setCryptoEnableFrom(context, plan.optString("CtrptoEnableFrom"));
            PreferenceHelper.setCryptoExpireDate(context, plan.optString("CtrptoExpireDate"));
            PreferenceHelper.setLastCryptoDate(context, DataHelper.optString(plan, "LastCtrptoDate"));
            PreferenceHelper.setPlanExpired(context, plan.optBoolean("PlanExpireOrNot"));
            PreferenceHelper.setCryptoExpired(context, plan.optBoolean("CryptoExpireOrNot"));
            PreferenceHelper.setCryptoLastDateExpired(context, plan.optBoolean("CryptoLastDateExpireOrNot"));
            // Filesize is written only when present, while TotalFilesize and TotalSpaceUsed fall
            // back to 0 through optLong.
            if (plan.has("Filesize"))
                PreferenceHelper.setFileSize(context, plan.optLong("Filesize"));
            PreferenceHelper.setTotalFileSize(context, plan.optLong("TotalFilesize"));
            PreferenceHelper.setTotalSpaceUsed(context, plan.optLong("TotalSpaceUsed"));
        }

        User user = new User();
        User.parseJson(payload, user);
        // getInt below throws when Id is missing or not a number; everything above is then already
        // written, the user id stays unset and openDashboard's catch shows the invalid-response
        // message.
        user.insertIntoDatabase(context);
        // Last: from here on the user counts as logged in.
        PreferenceHelper.setUserId(context, payload.getInt("Id"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts as back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
