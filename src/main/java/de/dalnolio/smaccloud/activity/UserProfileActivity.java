/*
 * Shows the signed-in user's profile and lets them edit it, change the picture and delete the
 * account. The screen first fills from the locally stored user, then sends a GET_USER_DETAILS
 * request (code 1001); updateUserFromJson merges the answer into the local record, and
 * populateUserFields redraws from that record. Saving posts an UPDATE_PROFILE request through
 * Retrofit, and it is multipart when a local picture path is set. The picture can come from the
 * camera, the gallery or a server avatar list fetched under code 1002. The fields path,
 * jsonUserSelectedAvatar, isDetailChanged and isFirstTime carry state between these callbacks,
 * dialogs and network answers.
 */
package de.dalnolio.smaccloud.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.hbb20.CountryCodePicker;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.base.RequestParams;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.helper.ApiClientFactory;
import de.dalnolio.smaccloud.helper.ApiEndpoints;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.User;
import de.dalnolio.smaccloud.service.FCMMessagingService;
import de.dalnolio.smaccloud.service.SMACCloudApplication;
import de.dalnolio.smaccloud.widgets.LoadingDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserProfileActivity extends Activity {
    private ImageView imgUserProfile;
    private TextView txtUserName, txtUserEmailAddress;
    private EditText edtUserName, edtUserEmailAddress, edtUserPhoneNumber, edtUserAddress, edtUserCompanyName, edtUserRole,edtOrganizationName;
    private LinearLayout layoutOrganization, layoutPrivate;
    private PreferenceHelper prefManager;
    /**
     * Absolute path of a local picture waiting to be uploaded; null or empty means there is none.
     * The camera and gallery flows set it, and choosing an avatar or a successful save resets it
     * to "". saveProfile sends a multipart upload only when it is non-empty.
     */
    private String path;
    private LoadingDialog progressDialog;
    private MenuInflater inflater;
    private Menu mMenu;
    /**
     * isFirstTime stays true until the first details answer has filled the edit fields or Edit is
     * tapped. wantToGoBack makes a successful save end with leaving the screen. isDetailChanged is
     * what onBackPressed checks before asking whether to save.
     */
    private boolean isFirstTime = true, wantToGoBack = false, isDetailChanged = false;
    /**
     * Held in a field because the click listener compares the clicked entry's text against the
     * string resources. The array has two or three entries depending on the network.
     */
    private CharSequence[] mediaSelectionItems;
    private AlertDialog userAvatarListDialog;
    /**
     * The GetUserMeta array from the last details payload. AvatarAdapter reads its length and
     * entries directly, so the grid is built only when the array is non-empty.
     */
    private JSONArray jsonUserAvatarList;
    /**
     * The avatar object chosen in the grid. Its "Value" is both the image URL shown and the
     * AvatarUrl that is saved. The camera result and the gallery's existing-file branch set it
     * back to null.
     */
    private JSONObject jsonUserSelectedAvatar;

    private AlertDialog deleteMyAccountAlertDialog;

    private CountryCodePicker countryCodePicker;
    private String countryName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A camera result may reach a screen made anew, so the capture's path comes back first.
        if (savedInstanceState != null) {
            path = savedInstanceState.getString("profilePicPath");
        }
        // Helper.setupActivity and the keyboard-hiding setup both run after setContentView,
        // because they are given views from this layout.
        setContentView(R.layout.activity_user_profile);
        Helper.setupActivity(this);
        Helper.setupKeyboardHiding(this, findViewById(R.id.parentLayout), findViewById(R.id.parentLayout));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the toolbar re-reads the theme colour from PreferenceHelper
        // each time the screen returns.
        setupToolbar();
    }

    @Override
    protected void initViews() {
        super.initViews();
        prefManager = new PreferenceHelper(this);
        imgUserProfile = (ImageView) findViewById(R.id.imgUserProfile);
        txtUserName = (TextView) findViewById(R.id.txtUserName);
        txtUserEmailAddress = (TextView) findViewById(R.id.txtUserEmailAddress);
        layoutPrivate = (LinearLayout) findViewById(R.id.layoutPrivate);
        layoutOrganization = (LinearLayout) findViewById(R.id.layoutOrganization);
        edtOrganizationName = (EditText) findViewById(R.id.edtOrganizationName);
        edtUserName = (EditText) findViewById(R.id.edtUserName);
        edtUserEmailAddress = (EditText) findViewById(R.id.edtUserEmailAddress);
        edtUserPhoneNumber = (EditText) findViewById(R.id.edtUserPhoneNumber);
        edtUserAddress = (EditText) findViewById(R.id.edtUserAddress);
        edtUserCompanyName = (EditText) findViewById(R.id.edtUserCompanyName);
        edtUserRole = (EditText) findViewById(R.id.edtUserRole);
        countryCodePicker = (CountryCodePicker) findViewById(R.id.countryCodePicker);
        // Lets the picker preselect a country by detection. saveProfile later sends the English
        // name of whatever country is selected.
        countryCodePicker.setAutoDetectedCountry(true);
        setupToolbar();
        // The listener is stored both in the static field on FCMMessagingService and in the
        // inherited field. When a push triggers onRefresh, only the toolbar is rebuilt.
        FCMMessagingService.refreshListener = refreshListener = new FCMMessagingService.RefreshListener() {
            @Override
            public void onRefresh() {
                setupToolbar();
            }
        };
        // Before any server answer, the fields are locked and filled from the locally stored user,
        // so cached data shows while the request started in loadInitialData is still on its way.
        if (isFirstTime) {
            disableEditing();
            populateUserFields();
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        // The picture is disabled until Edit is tapped, so this listener only fires in edit mode.
        // If permissions are still missing, Helper asks for them, and onRequestPermissionsResult
        // opens the dialog once they are granted.
        imgUserProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Helper.checkAndRequestPermissions(UserProfileActivity.this)) {
                    showMediaSourceDialog();
                }
            }
        });
        // One watcher is shared by all six fields. setText calls also fire onTextChanged, which is
        // why populateUserFields clears isDetailChanged after filling the fields.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                isDetailChanged = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        edtUserName.addTextChangedListener(textWatcher);
        edtUserEmailAddress.addTextChangedListener(textWatcher);
        edtUserPhoneNumber.addTextChangedListener(textWatcher);
        edtUserAddress.addTextChangedListener(textWatcher);
        edtUserCompanyName.addTextChangedListener(textWatcher);
        edtUserRole.addTextChangedListener(textWatcher);
    }

    @Override
    protected void loadInitialData() {
        super.loadInitialData();
        // The details request is sent until its answer has filled the edit fields or editing has
        // begun. Once the flag is cleared, later populateUserFields calls refresh only the
        // header, picture and organization section and leave the edit fields as typed.
        if (isFirstTime) {
            fetchUserDetails();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the picture path, which onCreate reads back so a camera result can find its file,
        // along with the flags and the chosen avatar.
        outState.putString("profilePicPath", path);
        outState.putBoolean("isFirstTime", isFirstTime);
        outState.putBoolean("wantToGoBack", wantToGoBack);
        outState.putBoolean("isDetailChanged", isDetailChanged);
        // The avatar is stored as JSON text, or as an empty string when no avatar is chosen.
        outState.putString("selectedAvatar", (jsonUserSelectedAvatar != null) ? jsonUserSelectedAvatar.toString() : "");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that no child consumes hide the soft keyboard using the focused view's window
        // token. Any exception from the lookup is logged, and the touch is still reported as
        // consumed.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Find the currently focused view, so we can grab the correct window token from it.
        try {
            View view = getCurrentFocus();
            if (view.getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
            Helper.logException(e);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 123 is handled here. The media dialog reopens only when both camera
        // and write-storage permission are now held; otherwise nothing visible happens.
        if (requestCode == 123) {
            if (Helper.isCameraPermissionGranted(context) && Helper.hasWriteStoragePermission(context)) {
                showMediaSourceDialog();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored, so a cancelled pick leaves the shown picture
        // unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == Helper.REQUEST_CAMERA) {
                handleCameraResult(data);
            } else if (requestCode == Helper.REQUEST_GALLERY) {
                handleGalleryResult(data);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.inflater = getMenuInflater();
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_activity_user_profile, menu);
        // The edit, save and delete icons are each wrapped and tinted with the theme colour parsed
        // from preferences.
        Drawable drawable = menu.findItem(R.id.menuEditUserProfile).getIcon();
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable, Color.parseColor(PreferenceHelper.getThemeColor(context)));
        drawable = menu.findItem(R.id.menuSaveUserProfile).getIcon();
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable, Color.parseColor(PreferenceHelper.getThemeColor(context)));
        drawable = menu.findItem(R.id.menuDeleteUserProfile).getIcon();
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable, Color.parseColor(PreferenceHelper.getThemeColor(context)));
        // Kept so that the Edit and Save handlers, and the save callback, can swap which of the
        // two icons is visible.
        mMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            // Clearing isFirstTime here stops any later populateUserFields call from overwriting
            // text the user is typing. The Edit icon is then replaced by Save.
            case R.id.menuEditUserProfile:
                enableEditing();
                isFirstTime = false;
                if (mMenu != null && mMenu.findItem(R.id.menuEditUserProfile) != null && mMenu.findItem(R.id.menuSaveUserProfile) != null) {
                    mMenu.findItem(R.id.menuEditUserProfile).setVisible(false);
                    mMenu.findItem(R.id.menuSaveUserProfile).setVisible(true);
                }
                return true;
            case R.id.menuSaveUserProfile:
                saveProfile();
                return true;
            case R.id.menuDeleteUserProfile:
                // The delete reasons are always read from the local list under the fixed "en-en"
                // key.
                ArrayList<String> deleteReasons = DataHelper.getLocalizedList(context, "en-en", Helper.TYPE_DELETE_REASON);

                AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(context);
                View dialogLayout = View.inflate(context, R.layout.dialog_delete_my_account, null);
                TextView txtCancel = (TextView) dialogLayout.findViewById(R.id.txtCancel);
                TextView txeTitleDeleteAccount = (TextView) dialogLayout.findViewById(R.id.txeTitleDeleteAccount);
                TextView txtDelete = (TextView) dialogLayout.findViewById(R.id.txtDelete);
                MaterialBetterSpinner spinnerDeleteReason = (MaterialBetterSpinner) dialogLayout.findViewById(R.id.spinnerDeleteReason);
                EditText edtSpecificReason = (EditText) dialogLayout.findViewById(R.id.edtSpecificReason);

                txtCancel.setTextColor(Color.parseColor(PreferenceHelper.getThemeColor(context)));
                txeTitleDeleteAccount.setTextColor(Color.parseColor(PreferenceHelper.getThemeColor(context)));
                txtDelete.setTextColor(Color.parseColor(PreferenceHelper.getThemeColor(context)));

                spinnerDeleteReason.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, deleteReasons));

                txtDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Helper.isNetworkAvailable(context)) {
                            // Sends REMOVE_MY_ACCOUNT with the chosen reason and the optional
                            // text, both trimmed. The dialog stays open, and the answer arrives in
                            // onServerResponse under code 1003.
                            sendRequest(1003, ApiEndpoints.USER_API, "REMOVE_MY_ACCOUNT", RequestParams.stringParam("UserId", String.valueOf(PreferenceHelper.getUserId(context))), RequestParams.stringParam("Org_Id", String.valueOf(PreferenceHelper.getOrganizationId(context))), RequestParams.stringParam("Singlereasion", spinnerDeleteReason.getText().toString().trim()), RequestParams.stringParam("OptionalReason", edtSpecificReason.getText().toString().trim()), RequestParams.stringParam("DeviceId", PreferenceHelper.getDeviceId(context)));
                        } else {
                            showMessage(getString(R.string.msg_please_check_your_connection));
                        }

                    }
                });

                txtCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (deleteMyAccountAlertDialog != null && deleteMyAccountAlertDialog.isShowing()) {
                            deleteMyAccountAlertDialog.dismiss();
                        }
                    }
                });

                alertdialogbuilder.setView(dialogLayout);
                deleteMyAccountAlertDialog = alertdialogbuilder.create();
                // Neither an outside touch nor the back key closes this dialog; only the Cancel
                // text dismisses it.
                deleteMyAccountAlertDialog.setCanceledOnTouchOutside(false);
                deleteMyAccountAlertDialog.setCancelable(false);
                deleteMyAccountAlertDialog.show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // With unsaved changes, Yes sets wantToGoBack and saves. The save callback clears
        // isDetailChanged and calls this method again, so the second pass exits. If the save
        // fails, the flag stays set and the user stays on the screen. Cancel clears the flag and
        // re-enters, which goes straight to super.
        if (isDetailChanged) {
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(R.string.title_save_profile_change);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            wantToGoBack = true;
                            saveProfile();
                            dialog.dismiss();
                        }
                    });

            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            isDetailChanged = false;
                            onBackPressed();
                        }
                    });
            alertDialog.show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The email and role fields are left alone here and in enableEditing, so they keep the enabled
     * state they have in the layout.
     */
    public void disableEditing() {
        imgUserProfile.setEnabled(false);
        edtUserName.setEnabled(false);
        edtUserPhoneNumber.setEnabled(false);
        edtUserAddress.setEnabled(false);
        edtUserCompanyName.setEnabled(false);
    }

    public void enableEditing() {
        imgUserProfile.setEnabled(true);
        edtUserName.setEnabled(true);
        edtUserPhoneNumber.setEnabled(true);
        edtUserAddress.setEnabled(true);
        edtUserCompanyName.setEnabled(true);
    }

    /**
     * Rebuilds the screen from the locally stored user that matches the saved user id. The picture
     * source is chosen in order: a pending local file first, then the chosen avatar URL, then the
     * stored displayPicture. The name-initial drawable is used as both placeholder and error
     * image.
     */
    private void populateUserFields() {
        User user = new User();
        user.id = PreferenceHelper.getUserId(context);
        try {
            DataHelper.loadUser(context, user);
            if (path != null && !path.isEmpty()) {
                File img_file = new File(path);
                Bitmap bitmap = BitmapFactory.decodeFile(img_file.getAbsolutePath());
                imgUserProfile.setImageBitmap(bitmap);
            } else if (jsonUserSelectedAvatar != null && !jsonUserSelectedAvatar.toString().isEmpty()) {
                Glide.with(context)
                        .load(jsonUserSelectedAvatar.optString("Value"))
                        .apply(new RequestOptions()
                                .dontAnimate()
                                .placeholder(Helper.getNameInitialDrawable(user.name))
                                .error(Helper.getNameInitialDrawable(user.name)))
                        .into(imgUserProfile);
            } else {
                Glide.with(context)
                        .load(user.displayPicture)
                        .apply(new RequestOptions()
                                .dontAnimate()
                                .placeholder(Helper.getNameInitialDrawable(user.name))
                                .error(Helper.getNameInitialDrawable(user.name)))
                        .into(imgUserProfile);
            }
            txtUserName.setText(user.name);
            txtUserEmailAddress.setText(user.email);

            // The organization section shows only for a non-empty name that does not contain
            // "private@", checked case-insensitively. For example, "Private@home" shows the
            // private section instead.
            if (user.organization != null && !user.organization.isEmpty() && !user.organization.toLowerCase().contains("private@")) {
                layoutOrganization.setVisibility(View.VISIBLE);
                layoutPrivate.setVisibility(View.GONE);
                edtOrganizationName.setText(user.organization);
            } else {
                layoutPrivate.setVisibility(View.VISIBLE);
                layoutOrganization.setVisibility(View.GONE);
                edtOrganizationName.setText(user.organization);
            }

            // The edit fields are refilled only while isFirstTime is true, so after editing has
            // begun a redraw leaves the typed text in place.
            if (isFirstTime) {
                edtUserName.setText(user.name);
                edtUserEmailAddress.setText(user.email);
                // The literal text "undefined" in any letter case is treated like a missing
                // number, and the field is cleared.
                if (user.mobileNumber != null && !user.mobileNumber.equalsIgnoreCase("undefined")) {
                    edtUserPhoneNumber.setText(user.mobileNumber);
                } else {
                    edtUserPhoneNumber.setText("");
                }

                edtUserAddress.setText(user.address);
                edtUserCompanyName.setText(user.companyName);
                edtUserRole.setText(user.designation);
            }
        } catch (Exception e) {
            Helper.logException(e);
        }
        // Reset last, after the setText calls above have fired the watcher and set the flag to
        // true.
        isDetailChanged = false;
    }

    public void openCamera() {
        // The capture path is stored before the camera starts, so that it can be saved in the
        // instance state and survive the activity being recreated while the camera is open.
        if (Helper.checkAndRequestPermissions(this)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (intent.resolveActivity(getPackageManager()) != null) {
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
                    // Up to Lollipop, a plain file URI is handed to the camera. Newer versions get
                    // a FileProvider URI under the authority package name plus ".provider".
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    } else {
                        Uri photoURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", photoFile);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    }
                    startActivityForResult(intent, Helper.REQUEST_CAMERA);
                }
            }
        }
    }

    public void openGallery() {
        try {
            Intent galleryIntent = new Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            );
            // Picks from the external image collection and asks for local content only. Any
            // exception while launching the picker is logged.
            galleryIntent.setType("image/*");
            galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(galleryIntent, Helper.REQUEST_GALLERY);
        } catch (Exception e) {
            Helper.logException(e);
        }
    }

    public void fetchUserDetails() {
        if (Helper.isNetworkAvailable(context)) {
            // The answer is handled in onServerResponse under code 1001, which fills the fields
            // and clears isFirstTime.
            sendRequest(1001, ApiEndpoints.USER_API, "GET_USER_DETAILS", RequestParams.stringParam("UserId", String.valueOf(PreferenceHelper.getUserId(context))),RequestParams.stringParam("Org_Id", PreferenceHelper.getOrganizationId(context)));
        } else {
            showMessage(getString(R.string.msg_please_check_your_connection));
        }
    }

    public void showMediaSourceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNegativeButton(getString(R.string.cancel_captial), null);
        // The Default entry, which shows server avatars, is offered only while the device is
        // online, because the avatar list may still need to be fetched.
        if (Helper.isNetworkAvailable(context)) {
            mediaSelectionItems = new CharSequence[]{
                    getString(R.string.camera),
                    getString(R.string.gallery),
                    getString(R.string.label_default)
            };
        } else {
            mediaSelectionItems = new CharSequence[]{
                    getString(R.string.camera),
                    getString(R.string.gallery)
            };
        }
        builder.setItems(mediaSelectionItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Entries are matched by their text rather than their index, because the list
                // holds two or three entries depending on the network.
                if (mediaSelectionItems[which].equals(getString(R.string.camera))) {
                    openCamera();
                } else if (mediaSelectionItems[which].equals(getString(R.string.gallery))) {
                    openGallery();
                } else if (mediaSelectionItems[which].equals(getString(R.string.label_default))) {
                    if (Helper.isNetworkAvailable(context)) {
                        showAvatarPicker();
                    } else {
                        showMessage(getString(R.string.msg_please_check_your_connection));
                    }
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showAvatarPicker() {
        // The avatar list is cached from a previous GetUserMeta. When it is missing or empty,
        // details are fetched under request code 1002, and its handler calls this method again
        // when the answer holds avatars.
        if (jsonUserAvatarList != null && jsonUserAvatarList.length() > 0) {
            AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(this);
            View dialogLayout = View.inflate(context, R.layout.avatar_grid_view_list, null);
            GridView gridView = (GridView) dialogLayout.findViewById(R.id.avatarGrid);
            gridView.setAdapter(new AvatarAdapter(context));
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                                    try {
                                                        jsonUserSelectedAvatar = jsonUserAvatarList.getJSONObject(i);
                                                        Glide.with(context)
                                                                .load(jsonUserSelectedAvatar.optString("Value"))
                                                                .into(imgUserProfile);
                                                        isDetailChanged = true;
                                                        path = "";
                                                    } catch (JSONException e) {
                                                        Helper.logException(e);
                                                    }
                                                    if (userAvatarListDialog != null && userAvatarListDialog.isShowing()) {
                                                        userAvatarListDialog.dismiss();
                                                    }
                                                }
                                            }
            );
            alertdialogbuilder.setView(dialogLayout);
            alertdialogbuilder.setNegativeButton(getString(R.string.cancel), null);
            userAvatarListDialog = alertdialogbuilder.create();
            userAvatarListDialog.show();
        } else {
            if (Helper.isNetworkAvailable(context)) {
                sendRequest(1002, ApiEndpoints.USER_API, "GET_USER_DETAILS", RequestParams.stringParam("UserId", String.valueOf(PreferenceHelper.getUserId(context))),RequestParams.stringParam("Org_Id", PreferenceHelper.getOrganizationId(context)));
            } else {
                showMessage(getString(R.string.msg_please_check_your_connection));
            }
        }
    }

    public void saveProfile() {
        if (Helper.isNetworkAvailable(context)) {
            File file = null;
            // The file is attached only when a local picture is pending; an avatar choice leaves
            // path empty and is sent as a URL instead.
            if (path != null && !path.isEmpty()) {
                file = new File(path);
            }
            ApiClientFactory apiClientFactory = new ApiClientFactory(this);
            try {
                // A non-cancelable loading dialog blocks input until the callback or the catch
                // block dismisses it.
                progressDialog = new LoadingDialog(context);
                progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.show();

                Call<String> call;
                JSONObject jsonRequest = new JSONObject();
                JSONObject jsonPayload = new JSONObject();

                // The body has the shape {"Action":"UPDATE_PROFILE","Payload":{...}} and is passed
                // to the service as a single JSON string.
                jsonRequest.put("Action", "UPDATE_PROFILE");

                jsonPayload.put("UserId", String.valueOf(PreferenceHelper.getUserId(context)));
                jsonPayload.put("Org_Id", PreferenceHelper.getOrganizationId(context));
                jsonPayload.put("Name", edtUserName.getText().toString());
                jsonPayload.put("Address", edtUserAddress.getText().toString());
                jsonPayload.put("UserMobileNo", edtUserPhoneNumber.getText().toString());
                jsonPayload.put("companyName", edtUserCompanyName.getText().toString());
                jsonPayload.put("Country",countryCodePicker.getSelectedCountryEnglishName());

                // AvatarUrl is added only when an avatar is chosen and its Value is not JSON null.
                if (jsonUserSelectedAvatar != null && !jsonUserSelectedAvatar.isNull("Value")) {
                    jsonPayload.put("AvatarUrl", jsonUserSelectedAvatar.optString("Value"));
                }

                jsonRequest.put("Payload", jsonPayload);
                // With a pending picture, the file goes as multipart form part "file" together
                // with the JSON string; without one, a plain post is sent.
                if (file != null) {
                    RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                    MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
                    call = apiClientFactory.createService().uploadUserImage(jsonRequest.toString(), body);
                } else {
                    call = apiClientFactory.createService().postUserRequest(jsonRequest.toString());
                }
                call.enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response.body());
                            int statusCode = jsonResponse.optInt("Status");
                            // A positive Status means an error. The text shown comes from the
                            // local table keyed by the status code, not from the server's message.
                            // For example, Status 5 with a Message shows the localized text stored
                            // for "5".
                            if (statusCode > 0) {
                                if (jsonResponse.has("Message") && !jsonResponse.isNull("Message") && !jsonResponse.optString("Message").equalsIgnoreCase("null")) {
                                    showMessage(DataHelper.getLocalizedText(context, String.valueOf(statusCode), Helper.TYPE_STATUS_MESSAGE));
                                } else {
                                    showMessage(getString(R.string.msg_please_try_again_later));
                                }
                            } else {
                                // Success with a Payload clears the pending picture, the chosen
                                // avatar and the change flag. It stores and redraws the user,
                                // locks the fields, shows Edit again, and leaves the screen if the
                                // save started from the back dialog. A success without a Payload
                                // changes nothing except closing the loading dialog.
                                if (jsonResponse.has("Payload")) {
                                    isDetailChanged = false;
                                    path = "";
                                    jsonUserSelectedAvatar = null;
                                    JSONObject jsonPayload = jsonResponse.getJSONObject("Payload");
                                    updateUserFromJson(jsonPayload);
                                    populateUserFields();
                                    disableEditing();
                                    if (mMenu != null && mMenu.findItem(R.id.menuEditUserProfile) != null && mMenu.findItem(R.id.menuSaveUserProfile) != null) {
                                        mMenu.findItem(R.id.menuEditUserProfile).setVisible(true);
                                        mMenu.findItem(R.id.menuSaveUserProfile).setVisible(false);
                                    }
                                    if (wantToGoBack) {
                                        onBackPressed();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            showMessage(getString(R.string.msg_invalid_response_from_server));
                            Helper.logException(e);
                        } finally {
                            // Placed in finally so that the loading dialog closes after a success,
                            // a server error and a parse failure alike.
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        showMessage(getString(R.string.msg_invalid_response_from_server));
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
            } catch (Exception e) {
                Helper.logException(e);
                showMessage(getString(R.string.msg_invalid_response_from_server));
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } else {
            showMessage(getString(R.string.msg_please_check_your_connection));
        }
    }

    private void handleGalleryResult(Intent data) {
        // Looks up the DATA column for the chosen URI to get a file-system path to the image.
        Uri selectedImage = data.getData();
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        try {
            Cursor cursor = this.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String picturePath = cursor.getString(columnIndex);
            cursor.close();
            File destination = Helper.createImageFile();
            File source = new File(picturePath);
            final String appPath = destination.getAbsolutePath();
            // For a file that exists, path becomes the compressed copy in the app's image file
            // when compressImage succeeds; otherwise it stays the original path.
            if (source.exists()) {
                path = picturePath;
                if (Helper.compressImage(picturePath, appPath, false)) {
                    path = appPath;
                }
                Glide.with(context).load(path).into(imgUserProfile);
                isDetailChanged = true;
                jsonUserSelectedAvatar = null;
            } else {
                FileOutputStream fos = null;
                // A path starting with "http" is downloaded through the content URI, re-encoded as
                // JPEG at quality 100 and written to a new app image file. If writing fails,
                // picturePath keeps the original value.
                if (picturePath.startsWith("http")) {
                    InputStream inputStream = Helper.openInputStream(UserProfileActivity.this, selectedImage);
                    Bitmap bm = BitmapFactory.decodeStream(inputStream);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    try {
                        File destination1 = Helper.createImageFile();
                        fos = new FileOutputStream(destination1.getAbsolutePath());
                        fos.write(byteArray);
                        picturePath = destination1.getAbsolutePath();
                    } catch (Exception e) {
                        // keep the original path if the local copy fails
                    } finally {
                        if (fos != null) {
                            fos.close();
                        }
                    }
                }
                final String localPath = picturePath;
                // Wait until the picked file is present, then show it
                final Runnable imageUpdater = new Runnable() {
                    @Override
                    public void run() {
                        if (new File(localPath).exists()) {
                            path = localPath;
                            if (Helper.compressImage(localPath, appPath, false)) {
                                path = appPath;
                            }
                            Glide.with(context).load(path).into(imgUserProfile);
                        } else {
                            new Handler().postDelayed(this, 100);
                        }
                    }
                };
                new Handler().postDelayed(imageUpdater, 100);
            }
        } catch (Exception e) {
            Helper.logException(e);
        }
    }

    private void handleCameraResult(Intent data) {
        try {
            // The captured file at path is compressed into a new app file. On success, path
            // switches to that copy and the original capture is deleted; on failure, the original
            // path is kept. The returned intent is not used, because the camera wrote straight to
            // the EXTRA_OUTPUT file.
            File destination = Helper.createImageFile();
            File source = new File(path);
            final String appPath = destination.getAbsolutePath();
            if (Helper.compressImage(path, appPath, true)) {
                path = appPath;
                source.delete();
            }
            Glide.with(context).load(path).into(imgUserProfile);
            isDetailChanged = true;
            jsonUserSelectedAvatar = null;
        } catch (IOException e) {
            Helper.logException(e);
        }
    }

    @Override
    protected void onServerResponse(int requestCode, boolean success, String response) {
        super.onServerResponse(requestCode, success, response);
        if (requestCode == 1001) {
            if (success) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    int statusCode = jsonResponse.optInt("Status");
                    if (statusCode > 0) {
                        if (jsonResponse.has("Message") && !jsonResponse.isNull("Message") && !jsonResponse.optString("Message").equalsIgnoreCase("null")) {
                            showMessage(DataHelper.getLocalizedText(context, String.valueOf(statusCode), Helper.TYPE_STATUS_MESSAGE));
                        } else {
                            showMessage(getString(R.string.msg_please_try_again_later));
                        }
                    } else {
                        if (jsonResponse.has("Payload")) {
                            JSONObject jsonPayload = jsonResponse.getJSONObject("Payload");
                            updateUserFromJson(jsonPayload);
                            populateUserFields();
                            // populateUserFields has just run while isFirstTime was still true, so
                            // the edit fields hold the server values; clearing the flag afterwards
                            // protects them from later redraws.
                            isFirstTime = false;
                        }
                    }
                } catch (Exception e) {
                    showMessage(getString(R.string.msg_invalid_response_from_server));
                }
            } else {
                showMessage(getString(R.string.msg_please_try_again_later));
            }
        } else if (requestCode == 1002) {
            if (success) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    int statusCode = jsonResponse.optInt("Status");
                    if (statusCode > 0) {
                        if (jsonResponse.has("Message") && !jsonResponse.isNull("Message") && !jsonResponse.optString("Message").equalsIgnoreCase("null")) {
                            showMessage(DataHelper.getLocalizedText(context, String.valueOf(statusCode), Helper.TYPE_STATUS_MESSAGE));
                        } else {
                            showMessage(getString(R.string.msg_please_try_again_later));
                        }
                    } else {
                        if (jsonResponse.has("Payload")) {
                            JSONObject jsonPayload = jsonResponse.getJSONObject("Payload");
                            // Stores the user and replaces the avatar list when the payload has
                            // GetUserMeta. The picker is then shown again from the new list.
                            updateUserFromJson(jsonPayload);
                            // Without avatars the picker would ask again at once, without end.
                            if (jsonUserAvatarList != null && jsonUserAvatarList.length() > 0) {
                                showAvatarPicker();
                            } else {
                                showMessage(getString(R.string.msg_please_try_again_later));
                            }
                        }
                    }
                } catch (Exception e) {
                    showMessage(getString(R.string.msg_invalid_response_from_server));
                }
            } else {
                showMessage(getString(R.string.msg_please_try_again_later));
            }
        } else if (requestCode == 1003) {
            if (success) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    int statusCode = jsonResponse.optInt("Status");
                    if (statusCode > 0) {
                        if (jsonResponse.has("Message") && !jsonResponse.isNull("Message") && !jsonResponse.optString("Message").equalsIgnoreCase("null")) {
                            showMessage(DataHelper.getLocalizedText(context, String.valueOf(statusCode), Helper.TYPE_STATUS_MESSAGE));
                        } else {
                            showMessage(getString(R.string.msg_please_try_again_later));
                        }
                    } else {
                        // The account is treated as removed only when a Payload is present. The
                        // user is then logged out locally and signed out of Google.
                        if (jsonResponse.has("Payload")) {
                            jsonResponse.getJSONObject("Payload");

                            Helper.logout(UserProfileActivity.this, prefManager);

                            Helper.signOutGoogle(SMACCloudApplication.getGoogleApiClient());

                        }
                    }
                } catch (Exception e) {
                    showMessage(getString(R.string.msg_invalid_response_from_server));
                }
            } else {
                showMessage(getString(R.string.msg_please_try_again_later));
            }
        } else {
            // The base handler has already run for every code; this message covers any code this
            // screen does not handle.
            showMessage(getString(R.string.msg_cannot_complete_request));
        }
    }

    /**
     * Merges the payload into the locally stored user that matches "Id". Only keys that are
     * present and not null overwrite the stored values, and the result is written back with
     * insertIntoDatabase. For example, {"Id":7,"Name":"N"} changes only the name and keeps the
     * stored email. Without "Id", only the avatar list is updated.
     */
    private void updateUserFromJson(JSONObject jsonPayload) {
        try {
            if (jsonPayload.has("Id")) {
                User user = new User();
                user.id = jsonPayload.optInt("Id");
                DataHelper.loadUser(context, user);
                if (jsonPayload.has("Name") && !jsonPayload.isNull("Name")) {
                    user.name = jsonPayload.optString("Name");
                }
                if (jsonPayload.has("Email") && !jsonPayload.isNull("Email")) {
                    user.email = jsonPayload.optString("Email");
                }
                if (jsonPayload.has("UserMobileNo") && !jsonPayload.isNull("UserMobileNo")) {
                    user.mobileNumber = jsonPayload.optString("UserMobileNo");
                }
                if (jsonPayload.has("Address") && !jsonPayload.isNull("Address")) {
                    user.address = jsonPayload.optString("Address");
                }
                if (jsonPayload.has("companyName") && !jsonPayload.isNull("companyName")) {
                    user.companyName = jsonPayload.optString("companyName");
                }
                if (jsonPayload.has("Designation") && !jsonPayload.isNull("Designation")) {
                    user.designation = jsonPayload.optString("Designation");
                }
                if (jsonPayload.has("DisplayPicture") && !jsonPayload.isNull("DisplayPicture")) {
                    user.displayPicture = jsonPayload.optString("DisplayPicture");
                }
                user.insertIntoDatabase(context);
            }
            // The avatar list is replaced only when GetUserMeta is present and not null; otherwise
            // the previous list is kept.
            if (jsonPayload.has("GetUserMeta") && !jsonPayload.isNull("GetUserMeta")) {
                jsonUserAvatarList = jsonPayload.getJSONArray("GetUserMeta");
            }
        } catch (Exception e) {
            Helper.logException(e);
        }
    }

    public void setupToolbar() {
        initToolbar();
        if (getSupportActionBar() != null) {
            // The bar has an empty title and a transparent background, and the back arrow is
            // tinted with the theme colour using SRC_ATOP.
            getSupportActionBar().setTitle("");
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            Drawable drawable = getResources().getDrawable(R.drawable.ic_back_material_vector);
            drawable.setColorFilter(Color.parseColor(PreferenceHelper.getThemeColor(context)), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(drawable);
            toolbar.setTitleTextColor(Color.parseColor(PreferenceHelper.getThemeColor(context)));
        }
        Helper.setupActivity(activity);
    }

    /**
     * Supplies the avatar grid straight from jsonUserAvatarList. getItem returns null and
     * getItemId returns 0, so the click handler indexes the JSON array by position itself.
     */
    public class AvatarAdapter extends BaseAdapter {
        private Context mContext;

        public AvatarAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return jsonUserAvatarList.length();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        // create a new ImageView for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = null;
            if (convertView == null) {
                imageView = new ImageView(mContext);
                // New cells are 100 by 100 px on small screens and 250 by 250 px otherwise. Above
                // KitKat they use FrameLayout parameters, so the next block can centre them; older
                // versions use GridView parameters.
                imageView.setLayoutParams(Helper.isSmallScreen(UserProfileActivity.this.context) ? ((Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) ? new FrameLayout.LayoutParams(100, 100) : new GridView.LayoutParams(100, 100)) : ((Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) ? new FrameLayout.LayoutParams(250, 250) : new GridView.LayoutParams(250, 250)));
                imageView.setPadding(10, 10, 10, 10);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                    layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                    imageView.setLayoutParams(layoutParams);
                }
            } else {
                // A recycled cell is reused as it is, and only its image is reloaded below.
                imageView = (ImageView) convertView;
            }
            try {
                JSONObject jsonAvatar = jsonUserAvatarList.getJSONObject(position);
                // Entries without a non-null Value start no image load.
                if (jsonAvatar.has("Value") && !jsonAvatar.isNull("Value")) {
                    Glide.with(mContext)
                            .load(jsonAvatar.optString("Value"))
                            .apply(new RequestOptions()
                                    .dontAnimate())
                            .into(imageView);
                }
            } catch (Exception e) {
                Helper.logException(e);
            }
            return imageView;
        }
    }
}
