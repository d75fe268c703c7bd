/*
 * Edits the blind-copy address list stored in the current user's preferences, and shows each
 * stored address twice: as a chip in a ChipsInput and as an editable row in a container. onCreate
 * reads the stored JSON and builds both views. Save merges the chips, the text still in the chip
 * box and the row texts into one list, validates it, writes it back as JSON and closes the screen.
 * Reset only clears the screen. Theme colors are reapplied on create, on resume and whenever the
 * messaging service fires the refresh listener.
 */
package de.dalnolio.smaccloud.activity;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.pchmn.materialchips.ChipsInput;
import com.pchmn.materialchips.views.ChipsInputEditText;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.adapter.AutoCompleteContactNameEmailAdapter;
import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.helper.GetPhoneContactsAsync;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.UserPreference;
import de.dalnolio.smaccloud.model.ChipInputHolder;
import de.dalnolio.smaccloud.service.FCMMessagingService;
import de.dalnolio.smaccloud.service.SMACCloudApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Allows user to enter the bcc email
 */
public class BccAddressChipLayoutActivity extends Activity {
    LinearLayout parentLayout;
     LinearLayout emailContainer;
    /**
     * Holders for the editable address rows, in container order; onCreate fills them index-aligned
     * with the stored list, and Reset cuts them back to one blank row.
     */
    ArrayList<ChipInputHolder> emailRows = new ArrayList<>();
    ChipsInput chipsInput;
    MenuInflater menuInflater;
    /**
     * The chip field's text box, found as the recycler's last child. ViewGroup.getChildAt returns
     * null when there are no children yet, so every use checks for null.
     */
    ChipsInputEditText chipsInputEditText;
    RecyclerView chipsRecycler;
    UserPreference userPreference;

    /**
     * Sets the theme for 'BccAddressChipLayoutActivity'
     */
    public void applyTheme() {
        initToolbar();
        Helper.applyThemeToViews(parentLayout);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.label_bcc));
            // The bar background takes the theme color, while the up arrow and title take the
            // accent color; Color.parseColor throws on an unparseable string, so both preferences
            // must hold valid colors.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(PreferenceHelper.getThemeColor(context))));
            Drawable upArrow = getResources().getDrawable(R.drawable.ic_back_material_vector);
            upArrow.setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(context)), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
            toolbar.setTitleTextColor(Color.parseColor(PreferenceHelper.getAccentColor(context)));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bcc_address_chiplayout);
        parentLayout = (LinearLayout) findViewById(R.id.parentLayout);
        Helper.setupKeyboardHiding(this, parentLayout, parentLayout);
        // The contacts for the address suggestions load once the permission is granted (125).
        Helper.requestContactsPermission(this);
        chipsInput = (ChipsInput) findViewById(R.id.chips_input_email_bcc);
        chipsInput.addChipsListener(new ChipsInput.ChipsListener() {
            @Override
            public void onTextChanged(CharSequence newText) {
                // A trailing space or comma turns the typed address into a chip
                if (newText.toString().endsWith(" ") || newText.toString().endsWith(",")) {
                    String email = String.valueOf(newText.subSequence(0, newText.length() - 1));
                    if (Helper.isValidEmail(email)) {
                        chipsInput.addChip(email, "");
                    }
                }
            }

            @Override
            public void onChipAdded(com.pchmn.materialchips.model.ChipInterface chip, int newSize) {

            }

            @Override
            public void onChipRemoved(com.pchmn.materialchips.model.ChipInterface chip, int newSize) {

            }
        });
        userPreference = new UserPreference();
        userPreference.userId = PreferenceHelper.getUserId(context);
        userPreference.load(context);
        Gson gson = new Gson();
        // Gson maps the JSON array to a list of strings, and a null stored value yields null,
        // which the check treats like an empty list.
        List<String> emailData = gson.fromJson(userPreference.bccEmails, List.class);
        if (emailData != null && !emailData.isEmpty()) {
            for (String address : emailData) {
                chipsInput.addChip(address, "");
            }
        }
        chipsRecycler = (RecyclerView) chipsInput.findViewById(R.id.chips_recycler);
        // If the recycler has not laid out any child yet, getChildAt(-1) gives null and the
        // listener below themes nothing.
        chipsInputEditText = (ChipsInputEditText) chipsRecycler.getChildAt(chipsRecycler.getChildCount() - 1);
        // Each attach of any recycler child re-themes whatever text box the latest lookup stored;
        // Save and Reset refresh that lookup.
        chipsRecycler.addOnChildAttachStateChangeListener(
                new RecyclerView.OnChildAttachStateChangeListener() {
                    @Override
                    public void onChildViewAttachedToWindow(View view) {
                        if (chipsInputEditText != null) {
                            Helper.applyThemeToViews(chipsInputEditText);
                        }
                    }

                    @Override
                    public void onChildViewDetachedFromWindow(View view) {

                    }
                }
        );

        applyTheme();

        // Set both on the service's static field and on the inherited field; the static slot holds
        // one listener, so the last screen created replaces any earlier one.
        FCMMessagingService.refreshListener = refreshListener = new FCMMessagingService.RefreshListener() {
            @Override
            public void onRefresh() {
                applyTheme();
            }
        };

        emailContainer = (LinearLayout) findViewById(R.id.layoutEmailContainer);
        // The loop reads emailRows.get(i) right after each addEmailRow call, so it relies on each
        // call appending exactly one row.
        if (emailData != null && !emailData.isEmpty()) {
            for (int i = 0; i < emailData.size(); i++) {
                Helper.addEmailRow(
                        BccAddressChipLayoutActivity.this,
                        emailRows,
                        emailContainer,
                        null,
                        false,
                        getString(R.string.label_bcc),
                        null);
                emailRows.get(i).emailInput.setText(emailData.get(i));
                emailRows.get(i).addButton.setVisibility(View.GONE);
                emailRows.get(i).removeButton.setVisibility(View.VISIBLE);
            }
            // The loop gave every row a remove button, so this swaps the last row to add. Stored
            // [a, b] gives row a with remove and row b with add.
            if (emailRows.get(emailRows.size() - 1).addButton.getVisibility() == View.GONE) {
                emailRows.get(emailRows.size() - 1).addButton.setVisibility(View.VISIBLE);
                emailRows.get(emailRows.size() - 1).removeButton.setVisibility(View.GONE);
            }
        } else {
            Helper.addEmailRow(
                    BccAddressChipLayoutActivity.this,
                    emailRows,
                    emailContainer,
                    null,
                    false,
                    getString(R.string.label_bcc),
                    null);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This menu resource is shared with the cc screen; both items show text drawables in the
        // accent color.
        menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_activity_email_cc, menu);
        menu.findItem(R.id.action_done).setIcon(Helper.createTextDrawable(context,
                getString(R.string.label_save),
                Color.parseColor(PreferenceHelper.getAccentColor(context))));
        menu.findItem(R.id.action_reset).setIcon(Helper.createTextDrawable(context,
                getString(R.string.label_reset),
                Color.parseColor(PreferenceHelper.getAccentColor(context))));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_done:
                List<String> emails = new ArrayList<>();

                for (com.pchmn.materialchips.model.ChipInterface chip : chipsInput.getSelectedChipList()) {
                    emails.add(chip.getLabel());
                }
                chipsRecycler = (RecyclerView) chipsInput.findViewById(R.id.chips_recycler);
                chipsInputEditText = (ChipsInputEditText) chipsRecycler.getChildAt(chipsRecycler.getChildCount() - 1);
                if (chipsInputEditText != null && chipsInputEditText.getEditableText() != null && !chipsInputEditText.getEditableText().toString().isEmpty()) {
                    emails.add((chipsInputEditText.getEditableText().toString()));
                }
                // The rows show the same stored addresses as the chips, so a row adds only what
                // the chips and the typed text do not already hold.
                if (emailRows != null && !emailRows.isEmpty()) {
                    for (int i = 0; i < emailRows.size(); i++) {
                        if (!TextUtils.isEmpty(emailRows.get(i).emailInput.getText().toString().trim())
                                && !emails.contains(emailRows.get(i).emailInput.getText().toString().trim())) {
                            emails.add(emailRows.get(i).emailInput.getText().toString().trim());
                        }
                    }
                }


                // Invalid input saves nothing and keeps the screen open. Otherwise the preference
                // is reloaded right before bccEmails is replaced, so its other fields are saved as
                // just read.
                if (Helper.areValidEmails(emails)) {
                    userPreference.load(context);
                    userPreference.bccEmails = new Gson().toJson(emails);
                    userPreference.save(context);
                    finish();
                } else {
                    showMessage(getString(R.string.msg_please_check_your_email));
                }
                break;
            case R.id.action_reset:
                // Every chip was added with info "", so removal is keyed on that value. Reset
                // changes only the screen; the stored list stays as it is until Save.
                chipsInput.removeChipByInfo("");
                chipsRecycler = (RecyclerView) chipsInput.findViewById(R.id.chips_recycler);
                chipsInputEditText = (ChipsInputEditText) chipsRecycler.getChildAt(chipsRecycler.getChildCount() - 1);
                if (chipsInputEditText != null) {
                    chipsInputEditText.getEditableText().clear();
                }
                if (emailRows != null) {
                    // Rows are rebuilt as a single blank row, the same state onCreate builds when
                    // nothing is stored.
                    emailContainer.removeAllViews();
                    emailRows.clear();
                    Helper.addEmailRow(
                            BccAddressChipLayoutActivity.this,
                            emailRows,
                            emailContainer,
                            null,
                            false,
                            getString(R.string.label_bcc),
                            null);
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // A denied request or any other code leaves the rows without suggestions.
            case 125: {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    // Contacts load on the shared thread pool. On completion, each row that exists
                    // at that moment gets an autocomplete adapter over the application's contact
                    // list.
                    new GetPhoneContactsAsync(BccAddressChipLayoutActivity.this, true, true, new GetPhoneContactsAsync.PhoneContactsListener() {
                        @Override
                        public void onPhoneContactsLoaded(boolean isCompleted) {
                            if (isCompleted) {
                                if (emailRows != null && !emailRows.isEmpty()) {
                                    for (ChipInputHolder emailHolder : emailRows) {
                                        emailHolder.emailInput.setAdapter(new AutoCompleteContactNameEmailAdapter(BccAddressChipLayoutActivity.this.context, SMACCloudApplication.getInstance().contactList, true));
                                    }
                                }
                            }
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so color changes made while this screen was in the background show
        // up.
        applyTheme();
    }
}
