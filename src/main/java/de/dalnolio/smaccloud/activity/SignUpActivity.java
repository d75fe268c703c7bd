/*
 * Checks the sign-up form field by field in a fixed order and marks only the first error found, on
 * its field. A complete form is sent as SIGN_UP along with the device id, and the answer, handled
 * like a login answer, decides whether the dashboard opens.
 */
package de.dalnolio.smaccloud.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.base.RequestParams;
import de.dalnolio.smaccloud.helper.ApiEndpoints;
import de.dalnolio.smaccloud.helper.PreferenceHelper;

/**
 * Creates an organisation with its first user, an administrator (SIGN_UP). The answer is the
 * same as the login's, so the new user is logged in and the dashboard opens.
 */
public class SignUpActivity extends Activity implements View.OnClickListener {
    /**
     * Tells the sign-up answer apart in onServerResponse.
     */
    private static final int REQUEST_SIGN_UP = 101;

    EditText nameInput, companyInput, emailInput, passwordInput, confirmPasswordInput;
    Button signUpButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        Helper.setupActivity(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.txt_create_account);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        nameInput = findViewById(R.id.input_name);
        companyInput = findViewById(R.id.input_company);
        emailInput = findViewById(R.id.input_email);
        passwordInput = findViewById(R.id.input_password);
        confirmPasswordInput = findViewById(R.id.input_confirm_password);
        signUpButton = findViewById(R.id.btn_sign_up);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        signUpButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Name, company and e-mail are trimmed, but the password is checked and sent exactly as
        // typed.
        String name = nameInput.getText().toString().trim();
        String company = companyInput.getText().toString().trim();
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (name.isEmpty()) {
            nameInput.setError(getString(R.string.name_validation));
        } else if (email.isEmpty()) {
            emailInput.setError(getString(R.string.emailId_validation));
        } else if (!Helper.isValidEmail(email)) {
            emailInput.setError(getString(R.string.invalid_email));
        } else if (password.length() < 6) {
            passwordInput.setError(getString(R.string.password_length_message));
        } else if (!password.equals(confirmPasswordInput.getText().toString())) {
            confirmPasswordInput.setError(getString(R.string.password_mismatch_validation_message));
        } else {
            Helper.hideKeyboard(v);
            // If the company field is left empty, the person's name is sent as the company name.
            sendRequest(REQUEST_SIGN_UP, ApiEndpoints.USER_API, "SIGN_UP", RequestParams.stringParam("Name", name),
                    RequestParams.stringParam("companyName", company.isEmpty() ? name : company), RequestParams.stringParam("Email", email),
                    RequestParams.stringParam("Password", password), RequestParams.stringParam("DeviceId", PreferenceHelper.getDeviceId(this)));
        }
    }

    @Override
    protected void onServerResponse(int requestCode, boolean ok, String response) {
        super.onServerResponse(requestCode, ok, response);
        Helper.showLoader = true;
        if (requestCode == REQUEST_SIGN_UP) {
            // Both success and failure go to openDashboard, which gets the ok flag and the raw
            // answer to decide.
            LoginActivity.openDashboard(this, ok, response);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
