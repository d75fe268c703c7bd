/*
 * Collects a new user's name, email, optional mobile number, role and optional password, or edits
 * an existing user passed in as JSON, and drives the server calls that save the user and their
 * rights. onCreate fills the role spinner and, when the intent carries EXISTING_USER, switches to
 * edit mode by locking the email and hiding the password inputs. A click on the create button
 * checks the form and starts a chain of numbered requests whose replies arrive in
 * onServerResponse. Create mode sends 101 and then 102, edit mode sends 103, 104 and then 102, and
 * a successful 102 closes the screen with RESULT_OK. isEditMode, existingUser, emailId and the
 * spinner's text are shared state that each step of these chains reads.
 */
package de.dalnolio.smaccloud.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.adapter.AutoCompleteContactNameEmailAdapter;
import de.dalnolio.smaccloud.adapter.AutoCompleteContactPhoneNumberAdapter;
import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.base.RequestParams;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.helper.ApiEndpoints;
import de.dalnolio.smaccloud.helper.GetPhoneContactsAsync;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.ContactDetails;
import de.dalnolio.smaccloud.model.User;
import de.dalnolio.smaccloud.service.FCMMessagingService;
import de.dalnolio.smaccloud.service.SMACCloudApplication;
import de.dalnolio.smaccloud.widgets.LoadingDialog;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives clicks from both the contact picker icon and the create button through onClick, which
 * tells them apart by view id.
 */
public class CreateUserActivity extends Activity implements View.OnClickListener {

    private GetPhoneContactsAsync.PhoneContactsListener contactDataCompleteListener;
    /**
     * Wrappers around the input fields. onCreate adds a trailing asterisk to their hints, and the
     * visibility of textInputMobileNO decides whether the mobile number is checked at all.
     */
    private TextInputLayout textInputName, textInputEmailId, textInputMobileNO, textInputPassword, textInputCPassword;

    /**
     * Set to true in onCreate only when the intent carries EXISTING_USER. It selects the update
     * path in onClick, the toolbar title in applyTheme, and whether picking a name suggestion also
     * fills the email.
     */
    boolean isEditMode=false;


    private AutoCompleteTextView textUserName, textEmailId, textMobileNo;
    private EditText textPassword, textCPassword;

    private ImageView imgPhoneDiary;

    private AppCompatCheckBox checkBoxSetPassword;

    /**
     * User decoded from the EXISTING_USER extra. In edit mode its email and id are sent instead of
     * the form values, and its roleId is overwritten from the reply to request 103.
     */
    User existingUser;

    private LinearLayout layoutPasswordAndCPassword;
    private MaterialBetterSpinner spinnerUserRole;

    // Rights ids granted by each role
    String adminRights = "[1,2,3,4,19,20,21,22,30,31,32,33,34,35,36,41,44,45,46,47,48]";
    /**
     * The first 16 ids of the admin list, without the last five.
     */
    String standardRights = "[1,2,3,4,19,20,21,22,30,31,32,33,34,35,36,41]";
    /**
     * Three ids, all of which also appear in the other two lists.
     */
    String viewerRights = "[2,31,41]";
    /**
     * Maps each role label, exactly as the spinner shows it, to that role's rights as JSON text.
     * The requests in onServerResponse look up the spinner's current text here, so that text must
     * equal one of the three labels for a rights list to be found.
     */
    LinkedHashMap<String, String> roleRightsMap;

    /**
     * Trimmed form values that onClick copies on each press of the create button. emailId is read
     * again when the reply to request 101 arrives, so it still has to hold the submitted address
     * at that point.
     */
    String userName ="", emailId="", password="", mobileNo="", userRole="", confirmPassword="";

    private Button btnCreateUser;
    private LoadingDialog progressDialog;

    /**
     * Ticking the set-password box hides the password pair, and unticking it shows the pair again.
     * While the box is ticked, onClick skips the password checks and request 101 carries no
     * Password field.
     */
    @Override
    protected void initListeners() {
        super.initListeners();

        checkBoxSetPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked){
                    layoutPasswordAndCPassword.setVisibility(View.GONE);
                }
                else {
                    layoutPasswordAndCPassword.setVisibility(View.VISIBLE);
                }
            }
        });

        // Both clickable views share this activity as their listener.
        imgPhoneDiary.setOnClickListener(this);

        btnCreateUser.setOnClickListener(this);

    }

    /**
     * Binds every view field. The last step attaches the contact suggestions, which needs the
     * three auto-complete fields already bound.
     */
    @Override
    protected void initViews() {
        super.initViews();
        parentLayout = findViewById(R.id.parentLayout);
        textInputName = findViewById(R.id.textInputName);
        textInputEmailId = findViewById(R.id.textInputEmailId);
        textInputMobileNO = findViewById(R.id.textInputMobileNO);
        textInputPassword = findViewById(R.id.textInputPassword);
        textInputCPassword = findViewById(R.id.textInputCPassword);

        textUserName = findViewById(R.id.textUserName);
        // A threshold of 1 starts suggestions after the first typed character instead of the
        // widget's default of two.
        textUserName.setThreshold(1);

        textEmailId = findViewById(R.id.textEmailId);
        textEmailId.setThreshold(1);

        textMobileNo = findViewById(R.id.textMobileNo);
        textMobileNo.setThreshold(1);

        textPassword = findViewById(R.id.textPassword);
        textCPassword = findViewById(R.id.textCPassword);

        imgPhoneDiary = findViewById(R.id.imgPhoneDiary);

        checkBoxSetPassword = findViewById(R.id.checkBoxSetPassword);

        layoutPasswordAndCPassword = findViewById(R.id.layoutPasswordAndCPassword);
        spinnerUserRole = findViewById(R.id.spinnerUserRole);
        btnCreateUser = findViewById(R.id.btnCreateUser);

        setupContactSuggestions();
    }

    /**
     * Paints the toolbar, back arrow, picker icon, checkbox and button from the theme and accent
     * colour strings stored in preferences. It runs from onCreate, from onResume and from the push
     * refresh listener, so a colour change also reaches a screen that is already open.
     * Color.parseColor throws on a string it cannot parse.
     */
    public void applyTheme() {
        initToolbar();
        if (getSupportActionBar() != null) {
            // onCreate calls applyTheme before isEditMode is set, so the first pass shows the
            // create title. onResume runs after onCreate and calls applyTheme again, and that
            // second pass shows the edit title when an existing user was passed in.
            getSupportActionBar().setTitle(isEditMode ? getString(R.string.label_edit_user): getString(R.string.label_create_user));
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(PreferenceHelper.getThemeColor(context))));

            Drawable upArrow = getResources().getDrawable(R.drawable.ic_back_material_vector);
            // SRC_ATOP keeps the arrow's shape and replaces only its colour with the accent
            // colour.
            upArrow.setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(context)), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
            toolbar.setTitleTextColor(Color.parseColor(PreferenceHelper.getAccentColor(context)));

        }

        imgPhoneDiary.setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(context)));

        Helper.applyCheckBoxTheme(context, checkBoxSetPassword);

        // Background tint lists exist only from Lollipop on, so older versions get a flat
        // background colour instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            btnCreateUser.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(PreferenceHelper.getAccentColor(context))));
        } else {
            btnCreateUser.setBackgroundColor(Color.parseColor(PreferenceHelper.getAccentColor(context)));
        }

        Helper.applyThemeToViews(parentLayout);
    }

    /**
     * Does nothing when the dialog was never created or is already hidden, so every failure branch
     * of the request chains can call it without checking first.
     */
    public void hideProgressDialog()
    {
        if(progressDialog!=null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }

    /**
     * Returns without attaching adapters when the contacts permission is missing;
     * onRequestPermissionsResult calls it again after a grant. Adapters are attached only when the
     * application's shared contact list has entries, so an empty or null list leaves plain text
     * fields.
     */
    public void setupContactSuggestions() {
        if(!Helper.hasContactsPermission(context)){
            return;
        }

        if (SMACCloudApplication.getInstance().contactList != null && !SMACCloudApplication.getInstance().contactList.isEmpty()) {
            textUserName.setAdapter(new AutoCompleteContactNameEmailAdapter(CreateUserActivity.this, SMACCloudApplication.getInstance().contactList, false));

            textUserName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Rows without a tag are ignored, because the row tag is the only link from
                    // the clicked view back to its ContactDetails.
                    if (view == null || view.getTag() == null) {
                        return;
                    }
                    final ContactDetails selContact = (ContactDetails) view.getTag();
                    if (selContact != null) {
                        textUserName.setText(selContact.getName());
                        // In edit mode the email field is locked to the stored address, so picking
                        // a name replaces only the name.
                        if(!isEditMode)
                        {
                            textEmailId.setText(selContact.getEmail());
                        }
                        // Moves the caret after the inserted name so typing continues at the end.
                        textUserName.setSelection(textUserName.getText().length());
                    }
                }
            });
        }

        if (SMACCloudApplication.getInstance().contactList != null && !SMACCloudApplication.getInstance().contactList.isEmpty()) {
            // The third argument true builds the email variant of the adapter, while the name
            // field above uses false.
            textEmailId.setAdapter(new AutoCompleteContactNameEmailAdapter(CreateUserActivity.this, SMACCloudApplication.getInstance().contactList, true));

            textEmailId.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    if (view == null || view.getTag() == null) {
                        return;
                    }
                    final ContactDetails selContact = (ContactDetails) view.getTag();
                    if (selContact != null) {
                        textUserName.setText(selContact.getName());
                        textEmailId.setText(selContact.getEmail());
                        textEmailId.setSelection(textEmailId.getText().length());
                    }
                }
            });
            // The phone adapter is attached inside the same non-empty check, so it exists only
            // when the email adapter does.
            textMobileNo.setAdapter(new AutoCompleteContactPhoneNumberAdapter(CreateUserActivity.this, SMACCloudApplication.getInstance().contactList));
        }
    }

    /**
     * Creates the dialog once and reuses it afterwards. It cannot be closed by the back key or by
     * an outside touch, so only hideProgressDialog closes it. A call while the dialog is already
     * showing does nothing.
     */
    public void showProgressDialog()
    {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(context);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The transparent window background leaves only the dialog's own content visible.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        if(!progressDialog.isShowing())
            progressDialog.show();
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        // 1001 is the request code that onClick passes when it opens the contact picker, so only
        // that result is handled here.
        if (reqCode == 1001) {
            if (resCode == RESULT_OK) {
                try {
                    Uri uri = data.getData();
                    // This first query only confirms that the picked row exists. The fields are
                    // cleared only in that case, so a failed or empty pick keeps the earlier
                    // input.
                    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        textUserName.setText("");
                        textEmailId.setText("");

                        // The mobile number is cleared but not refilled, because only the display
                        // name and the email address are read from the picked row.
                        textMobileNo.setText("");

                        // Name and address come from separate one-column queries on the same URI.
                        // Each cursor is closed as soon as its value has been read.
                        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
                        Cursor unameCursor = getContentResolver().query(uri, projection, null, null, null);
                        if (unameCursor != null && unameCursor.moveToFirst()) {
                            textUserName.setText(unameCursor.getString(unameCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
                        }
                        if (unameCursor != null) {
                            unameCursor.close();
                        }

                        // DATA1 of an email row holds the address itself.
                        String[] emailProjection = new String[]{ContactsContract.CommonDataKinds.Email.DATA1};
                        Cursor emailCursor = getContentResolver().query(uri, emailProjection, null, null, null);
                        if (emailCursor != null && emailCursor.moveToFirst()) {
                            textEmailId.setText(emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1)));
                        }
                        if (emailCursor != null) {
                            emailCursor.close();
                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Exception ex) {
                    // Any exception while reading the contact is only logged. Fields cleared
                    // before the failure stay empty.
                    Helper.logException(ex);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgPhoneDiary:
                if (Helper.hasContactsPermission(context)) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    // Restricting the pick to email content makes the returned URI point at an
                    // email data row, which onActivityResult reads for the name and the address.
                    intent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
                    startActivityForResult(intent, 1001);
                } else {
                    // Without the permission the picker is not opened on this tap; only the
                    // permission request is made.
                    Helper.requestContactsPermission(CreateUserActivity.this);
                }
                break;

            case R.id.btnCreateUser:
            {
                // Every value is trimmed, so input made only of spaces counts as empty.
                userName = textUserName.getText().toString().trim();
                emailId = textEmailId.getText().toString().trim();
                password = textPassword.getText().toString().trim();
                mobileNo = textMobileNo.getText().toString().trim();
                confirmPassword = textCPassword.getText().toString().trim();
                userRole = spinnerUserRole.getText().toString().trim();

                // In create mode the checks run in order and only the first failing one shows a
                // snackbar; nothing is sent until all of them pass.
                if(!isEditMode){
                    if(userName.isEmpty()){
                        Snackbar.make(parentLayout, getString(R.string.name_validation), Snackbar.LENGTH_LONG).show();
                    }
                    else if (emailId.isEmpty()) {
                        Snackbar.make(parentLayout, getString(R.string.emailId_validation), Snackbar.LENGTH_LONG).show();
                    }
                    else if (!Patterns.EMAIL_ADDRESS.matcher(emailId).matches()) {
                        Snackbar.make(parentLayout, getString(R.string.invalid_email), Snackbar.LENGTH_LONG).show();
                    }
                    else if (textInputMobileNO.getVisibility() == View.VISIBLE && !mobileNo.isEmpty() && (!Patterns.PHONE.matcher(mobileNo).matches() || mobileNo.length() < 10 || mobileNo.length() > 20)) {
                        Snackbar.make(parentLayout, getString(R.string.invalidMobileNo_validation), Snackbar.LENGTH_LONG).show();
                    }
                    else if (TextUtils.isEmpty(spinnerUserRole.getText())) {
                        Snackbar.make(parentLayout, getString(R.string.message_please_assign_role), Snackbar.LENGTH_LONG).show();
                    }
                    else {

                        // With the box ticked no password is needed. Otherwise the trimmed
                        // password must have at least 6 characters and equal the confirmation, so
                        // "abc12" gets the length message, and "abc123" against "abc124" gets the
                        // mismatch message.
                        boolean isValidPassword = false;

                        if (checkBoxSetPassword.isChecked()) {
                            isValidPassword = true;
                        } else if (!TextUtils.isEmpty(password) && password.length() >= 6) {
                            if (password.equals(confirmPassword)) {
                                isValidPassword = true;
                            } else {
                                Snackbar.make(parentLayout, getString(R.string.password_mismatch_validation_message), Snackbar.LENGTH_LONG).show();
                            }
                        } else {
                            Snackbar.make(parentLayout, getString(R.string.password_length_message), Snackbar.LENGTH_LONG).show();
                        }

                        if (isValidPassword) {

                            if (Helper.isNetworkAvailable(context)) {
                                try {
                                    // The user sets the password later, so none is sent
                                    if (checkBoxSetPassword.isChecked()) {
                                        // The reply is handled under request code 101 in
                                        // onServerResponse, which then assigns the role.
                                        sendRequest(101, ApiEndpoints.BASE_URL, "CREATE_USER",
                                                RequestParams.stringParam("Name", userName),
                                                RequestParams.stringParam("Email", emailId),
                                                RequestParams.stringParam("Designation", userRole),
                                                RequestParams.stringParam("UserMobileNo", mobileNo),
                                                RequestParams.stringParam("UserId", String.valueOf(PreferenceHelper.getUserId(context))),
                                                RequestParams.stringParam("Org_Id", String.valueOf(PreferenceHelper.getOrganizationId(context))));
                                    } else {
                                        sendRequest(101, ApiEndpoints.BASE_URL, "CREATE_USER",
                                                RequestParams.stringParam("Name", userName),
                                                RequestParams.stringParam("Email", emailId),
                                                RequestParams.stringParam("Designation", userRole),
                                                RequestParams.stringParam("UserMobileNo", mobileNo),
                                                RequestParams.stringParam("Password", password),
                                                RequestParams.stringParam("UserId", String.valueOf(PreferenceHelper.getUserId(context))),
                                                RequestParams.stringParam("Org_Id", String.valueOf(PreferenceHelper.getOrganizationId(context))));
                                    }
                                } catch (Exception ex) {
                                    Helper.logException(ex);
                                }
                            } else {
                                showMessage(getString(R.string.msg_please_check_your_connection));
                            }
                        }
                    }
                }
                else{
                    // Edit mode checks only the name and the mobile number, because the email is
                    // locked and the password inputs are hidden.
                    if(userName.isEmpty()){
                        Snackbar.make(parentLayout, getString(R.string.name_validation), Snackbar.LENGTH_LONG).show();
                    }
                    else if (textInputMobileNO.getVisibility() == View.VISIBLE && !mobileNo.isEmpty() && (!Patterns.PHONE.matcher(mobileNo).matches() || mobileNo.length() < 10 || mobileNo.length() > 20)) {
                        Snackbar.make(parentLayout, getString(R.string.invalidMobileNo_validation), Snackbar.LENGTH_LONG).show();
                    }
                    else{
                        if (Helper.isNetworkAvailable(context))
                        {
                            try {
                                showProgressDialog();
                                // Helper.showLoader is cleared before each request here and set back
                                // to true at the end of onServerResponse and in onPause.
                                Helper.showLoader = false;
                                // Email and Id come from existingUser rather than from the form.
                                // The reply is handled under request code 103.
                                sendRequest(103, ApiEndpoints.BASE_URL, "UPDATE_USER",
                                        RequestParams.stringParam("Name", userName),
                                        RequestParams.stringParam("Email", existingUser.email),
                                        RequestParams.stringParam("Designation", userRole),
                                        RequestParams.stringParam("UserMobileNo", mobileNo),
                                        RequestParams.stringParam("Id", String.valueOf(existingUser.id)),
                                        RequestParams.stringParam("UserId", String.valueOf(PreferenceHelper.getUserId(context))),
                                        RequestParams.stringParam("Org_Id", String.valueOf(PreferenceHelper.getOrganizationId(context))));
                            }
                            catch(Exception ex)
                            {
                                Helper.logException(ex);
                            }
                        }
                        else
                        {
                            showMessage(getString(R.string.msg_please_check_your_connection));
                        }

                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_user);

        // The view fields are used from here on, so they must already be bound when this call
        // returns.
        Helper.setupActivity(this);

        // The keys are the same localized labels that the spinner shows, so the spinner's text can
        // be looked up directly.
        roleRightsMap = new LinkedHashMap<>();
        roleRightsMap.put(getString(R.string.text_user_role_admin), adminRights);
        roleRightsMap.put(getString(R.string.text_user_role_standard), standardRights);
        roleRightsMap.put(getString(R.string.text_user_role_view), viewerRights);


        final String[] rightsOptions = {getString(R.string.text_user_role_admin),
                getString(R.string.text_user_role_standard),
                getString(R.string.text_user_role_view)};

        // Icons are matched to labels by index, so this array and rightsOptions must have the same
        // length and order.
        final Integer[] imageArray = {R.drawable.ic_role_admin_48, R.drawable.ic_role_standard_48, R.drawable.ic_role_viewer_48};
        spinnerUserRole.setAdapter(new UserRolesSpinnerAdapter(context, R.layout.simple_image_with_text_item_single, rightsOptions, imageArray));


        // The asterisk marks required fields. The mobile number gets none because its check only
        // runs on a non-empty value.
        textInputName.setHint(getString(R.string.name)+" *");
        textInputEmailId.setHint(getString(R.string.hint_email)+" *");

        textInputPassword.setHint(getString(R.string.hint_password)+" *");
        textInputCPassword.setHint(getString(R.string.hint_confirm_password)+" *");
        spinnerUserRole.setHint(getString(R.string.label_assign_role)+" *");

        // A new user starts on the viewer role, the one with the fewest rights.
        spinnerUserRole.setText(getString(R.string.text_user_role_view));

        Helper.setupKeyboardHiding(this, parentLayout, parentLayout);

        applyTheme();

        // The listener is stored both in the service's static field and in this activity's field,
        // so the messaging service can call back and repaint this screen.
        FCMMessagingService.refreshListener = refreshListener = new FCMMessagingService.RefreshListener() {
            @Override
            public void onRefresh() {
                applyTheme();
            }
        };


        if(getIntent()!=null && getIntent().hasExtra("EXISTING_USER")){

            // isEditMode is set even when decoding yields null; the form is filled only for a
            // non-null user.
            existingUser = new Gson().fromJson(getIntent().getStringExtra("EXISTING_USER"), User.class);

            isEditMode=true;

            if(existingUser!=null){
                textUserName.setText(existingUser.name);
                imgPhoneDiary.setVisibility(View.GONE);
                textEmailId.setText(existingUser.email);
                textEmailId.setEnabled(false);
                // The literal text "null" counts as a missing number as well. Only a real number
                // is shown and makes the mobile field visible; otherwise the field keeps its
                // visibility from the layout.
                if(existingUser.mobileNumber!=null &&
                !TextUtils.isEmpty(existingUser.mobileNumber)&&!String.valueOf(existingUser.mobileNumber).equals("null")) {
                    textMobileNo.setText(String.valueOf(existingUser.mobileNumber));
                    textInputMobileNO.setVisibility(View.VISIBLE);
                }

                checkBoxSetPassword.setVisibility(View.GONE);

                layoutPasswordAndCPassword.setVisibility(View.GONE);

                // Shows the stored role name. The rights lookup for request 102 later reads this
                // same text.
                spinnerUserRole.setText(existingUser.roleName);
            }

        }
        else{
            existingUser = null;
            isEditMode=false;
        }

    }

    /**
     * Shows each role as an icon next to its label, both in the closed spinner and in the
     * drop-down list. Text and icon are taken from two parallel arrays at the same position.
     */
    public class UserRolesSpinnerAdapter extends ArrayAdapter<String> {

        private Context ctx;
        private String[] contentArray;
        private Integer[] imageArray;

        public UserRolesSpinnerAdapter(Context context, int resource, String[] objects, Integer[] images) {
            super(context, resource, R.id.txtTitle, objects);
            ctx = context;
            contentArray = objects;
            imageArray = images;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        /**
         * Inflates a new row on each call without using convertView. The position indexes both
         * contentArray and imageArray, so it must be within both arrays.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.simple_image_with_text_item_single, parent, false);
            TextView main_text = rowView.findViewById(R.id.txtTitle);
            main_text.setText(contentArray[position]);
            ImageView left_icon = rowView.findViewById(R.id.imgTitle);
            left_icon.setImageResource(imageArray[position]);
            return rowView;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the back key, and returning true consumes the
            // event.
            case android.R.id.home: {
                onBackPressed();
            }
            return true;

            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Helper.showLoader = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 125) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                GetPhoneContactsAsync contactsAsync = new GetPhoneContactsAsync(this, false, true, new GetPhoneContactsAsync.PhoneContactsListener() {
                    @Override
                    public void onPhoneContactsLoaded(boolean success) {
                        if (success) {
                            setupContactSuggestions();
                        }
                    }
                });
                contactsAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repaints on each return to the screen, which also picks up colour changes made while the
        // screen was in the background.
        applyTheme();
    }

    @Override
    protected void onServerResponse(int requestCode, boolean isSuccess, String responseData) {
        super.onServerResponse(requestCode, isSuccess, responseData);

        if(requestCode==101){
            if (isSuccess) {
                try {
                    JSONObject jsonObject = new JSONObject(responseData);
                    int statusCode = jsonObject.optInt("Status");
                    if (statusCode > 0) {
                        // Looks up the localized text for the numeric status in the current
                        // language; the branches below handle a null or empty result.
                        String errorMsg = DataHelper.getErrorMessage(context, String.valueOf(statusCode), Helper.languageCode);

                        // 2121: usage limit exceeded
                        if (statusCode == 2121) {
                            try {
                                if (errorMsg == null || errorMsg.isEmpty()) {
                                    errorMsg = getString(R.string.description_usage_limit_exceeded);
                                }
                                Helper.showMessageDialog(context, errorMsg);
                            } catch (Exception ex) {
                                Helper.logException(ex);
                            }
                        } else if (errorMsg == null || errorMsg.isEmpty()) {
                            // When no localized text exists, the server's own Message is shown if
                            // it is present and not null; otherwise nothing is shown.
                            if (jsonObject.has("Message") && !jsonObject.isNull("Message")) {
                                showMessage(jsonObject.optString("Message"));
                            }
                        } else {
                            showMessage(errorMsg);
                        }
                    } else {
                        // Without a Payload containing Id nothing further is sent and the screen
                        // stays open.
                        if (jsonObject.has("Payload")) {

                            JSONObject payloadObject = jsonObject.getJSONObject("Payload");

                            if (payloadObject.has("Id")) {

                                String userId = payloadObject.optString("Id");
                                String roleId = payloadObject.optString("RoleId");

                                if (Helper.isNetworkAvailable(context)) {
                                    // Assign the selected role to the new user and send the invitation mail
                                    try {
                                        // The rights array is built from the spinner's current
                                        // role through roleRightsMap. LetUserSetPass repeats the
                                        // checkbox state that decided whether request 101 carried
                                        // a password.
                                        sendRequest(102, ApiEndpoints.BASE_URL, "ASSIGN_ROLL_AND_SENT_MAIL",
                                                RequestParams.stringParam("UserId", userId),
                                                RequestParams.stringParam("Email", emailId),
                                                RequestParams.arrayParam("UserRights", new JSONArray(roleRightsMap.get(spinnerUserRole.getText().toString()))),
                                                RequestParams.stringParam("Org_Id", String.valueOf(PreferenceHelper.getOrganizationId(context))),
                                                RequestParams.stringParam("RoleId", roleId),
                                                RequestParams.stringParam("FlagtoSentmail", String.valueOf(true)),
                                                RequestParams.stringParam("LetUserSetPass", String.valueOf(checkBoxSetPassword.isChecked())),
                                                RequestParams.stringParam("SenderId", String.valueOf(PreferenceHelper.getUserId(context))));
                                    } catch (Exception ex) {
                                        Helper.logException(ex);
                                    }

                                } else {
                                    showMessage(getString(R.string.msg_please_check_your_connection));
                                }
                            }
                        }
                    }
                } catch (JSONException ex) {
                    showMessage(getString(R.string.msg_invalid_response_from_server));
                }

            } else {
                showMessage(getString(R.string.msg_cannot_complete_request));
            }
        }
        else if(requestCode==102){
            // The dialog is hidden before the reply is read. Success sets RESULT_OK and closes the
            // screen; a Status above zero shows the translated error and keeps the screen open.
            hideProgressDialog();
            if (isSuccess) {
                try {
                    JSONObject jsonObject = new JSONObject(responseData);
                    int statusCode = jsonObject.optInt("Status");
                    if (statusCode > 0) {
                        showMessage(DataHelper.getErrorMessage(context, String.valueOf(statusCode), Helper.languageCode));
                    } else {
                        setResult(RESULT_OK);
                        finish();
                    }
                } catch (Exception ex) {
                    Helper.logException(ex);
                }

            }
        }
        else if(requestCode==103){
            if (isSuccess) {
                try {
                    JSONObject jsonObject = new JSONObject(responseData);
                    int statusCode = jsonObject.optInt("Status");
                    if (statusCode > 0) {
                        hideProgressDialog();
                        showMessage(DataHelper.getErrorMessage(context, String.valueOf(statusCode), Helper.languageCode));
                    } else {
                        if (jsonObject.has("Payload")) {

                            JSONObject payloadObject = jsonObject.getJSONObject("Payload");

                            if (payloadObject.has("Id")) {

                                String userId = payloadObject.optString("Id");
                                String roleId = payloadObject.optString("RoleId");

                                // The RoleId from the reply replaces the stored value and is sent
                                // with both of the following requests.
                                existingUser.roleId = Integer.parseInt(roleId);

                                if (Helper.isNetworkAvailable(context)) {
                                    // Revoke all rights first; the selected role is assigned afterwards
                                    try {
                                        showProgressDialog();
                                        Helper.showLoader = false;
                                        sendRequest(104, ApiEndpoints.BASE_URL, "REVOKE_ROLL_AND_SENT_MAIL",
                                                RequestParams.stringParam("UserId", userId),
                                                RequestParams.stringParam("Email", existingUser.email),
                                                RequestParams.arrayParam("UserRights", new JSONArray("[1,2,3,4,19,20,21,22,30,31,32,33,34,35,36,41,44,45,46,47,48]")),
                                                RequestParams.stringParam("Org_Id", String.valueOf(PreferenceHelper.getOrganizationId(context))),
                                                RequestParams.stringParam("RoleId", String.valueOf(existingUser.roleId)));

                                    } catch (Exception ex) {
                                        hideProgressDialog();
                                        Helper.logException(ex);
                                    }

                                } else {
                                    hideProgressDialog();
                                    showMessage(getString(R.string.msg_please_check_your_connection));
                                }
                            }
                        }
                    }
                } catch (JSONException ex) {
                    hideProgressDialog();
                    showMessage(getString(R.string.msg_invalid_response_from_server));
                }

            } else {
                hideProgressDialog();
                showMessage(getString(R.string.msg_cannot_complete_request));
            }
        }
        else if(requestCode==104){
            if (isSuccess) {
                try {
                    JSONObject jsonObject = new JSONObject(responseData);
                    int statusCode = jsonObject.optInt("Status");
                    if (statusCode > 0) {
                        hideProgressDialog();
                        showMessage(DataHelper.getErrorMessage(context, String.valueOf(statusCode), Helper.languageCode));
                    } else {
                        // Only the presence of Payload is checked here; its contents are not read.
                        if (jsonObject.has("Payload")) {

                                if (Helper.isNetworkAvailable(context)) {

                                    try {
                                        showProgressDialog();
                                        Helper.showLoader = false;
                                        // Assigns the newly chosen role to the existing user's id
                                        // with FlagtoSentmail false. The 102 branch above then
                                        // closes the screen on success.
                                        sendRequest(102, ApiEndpoints.BASE_URL, "ASSIGN_ROLL_AND_SENT_MAIL",
                                                RequestParams.stringParam("UserId", String.valueOf(existingUser.id)),
                                                RequestParams.stringParam("Email", existingUser.email),
                                                RequestParams.arrayParam("UserRights", new JSONArray(roleRightsMap.get(spinnerUserRole.getText().toString()))),
                                                RequestParams.stringParam("Org_Id", String.valueOf(PreferenceHelper.getOrganizationId(context))),
                                                RequestParams.stringParam("RoleId", String.valueOf(existingUser.roleId)),
                                                RequestParams.stringParam("FlagtoSentmail", String.valueOf(false)),
                                                RequestParams.stringParam("SenderId", String.valueOf(PreferenceHelper.getUserId(context))));

                                    } catch (Exception ex) {
                                        hideProgressDialog();
                                        Helper.logException(ex);
                                    }

                                } else {
                                    hideProgressDialog();
                                    showMessage(getString(R.string.msg_please_check_your_connection));
                                }
                        }
                    }
                } catch (JSONException ex) {
                    hideProgressDialog();
                    showMessage(getString(R.string.msg_invalid_response_from_server));
                }

            } else {
                hideProgressDialog();
                showMessage(getString(R.string.msg_cannot_complete_request));
            }
        }

        // Runs after every branch, including the branches that have just sent the next request of
        // a chain.
        Helper.showLoader=true;
    }
}
