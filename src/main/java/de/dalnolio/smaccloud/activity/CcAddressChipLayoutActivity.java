/*
 * Edits the carbon-copy address list stored in the current user's preferences, and shows each
 * stored address both as a chip and as an editable row. onCreate parses the stored JSON into chips
 * and rows. Save gathers chip labels, the chip box's typed text and the row texts, checks them
 * with Helper.areValidEmails, stores them as JSON and finishes. Reset clears chips, typed text and
 * rows without touching storage. Theming runs on create, on resume and on each messaging-service
 * refresh, and granting contacts permission adds contact autocomplete to the rows.
 */
package de.dalnolio.smaccloud.activity;

import android.annotation.SuppressLint;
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
 * Allows user to enter the cc email
 */
public class CcAddressChipLayoutActivity extends Activity {

    LinearLayout parentLayout;
    LinearLayout emailContainer;
    /**
     * One holder per address row in emailContainer; index i matches stored address i right after
     * onCreate.
     */
    ArrayList<ChipInputHolder> emailRows = new ArrayList<>();
    ChipsInput chipsInput;
    MenuInflater menuInflater;
    /**
     * Looked up as the chips recycler's last child, which is null when the recycler has no
     * children yet; Save and Reset look it up again before use.
     */
    ChipsInputEditText chipsInputEditText;
    RecyclerView chipsRecycler;
    UserPreference userPreference;

    /**
     * Sets the theme for 'CcAddressChipLayoutActivity'
     */
    public void applyTheme() {
        initToolbar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.label_cc));
            // Color.parseColor throws on a malformed preference string, so the theme and accent
            // preferences must hold parseable colors.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(PreferenceHelper.getThemeColor(context))));
            Drawable upArrow = getResources().getDrawable(R.drawable.ic_back_material_vector);
            upArrow.setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(context)), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
            toolbar.setTitleTextColor(Color.parseColor(PreferenceHelper.getAccentColor(context)));
        }
        // Unlike the bcc screen, this themes the chip field rather than the whole parent layout,
        // so applyTheme must not run before chipsInput is assigned.
        Helper.applyThemeToViews(chipsInput);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cc_address_chiplayout);
        parentLayout = (LinearLayout) findViewById(R.id.parentLayout);
        Helper.setupKeyboardHiding(this, parentLayout, parentLayout);
        // The contacts for the address suggestions load once the permission is granted (125).
        Helper.requestContactsPermission(this);
        chipsInput = (ChipsInput) findViewById(R.id.chips_input_email_cc);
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
        // A JSON array of strings becomes a list of strings; Gson returns null for a null input,
        // so an unset preference falls to the single-blank-row branch below.
        List<String> emailData = gson.fromJson(userPreference.ccEmails, List.class);
        if (emailData != null && !emailData.isEmpty()) {
            for (String address : emailData) {
                chipsInput.addChip(address, "");
            }
        }
        chipsRecycler = (RecyclerView) chipsInput.findViewById(R.id.chips_recycler);
        // During onCreate the recycler may not be laid out yet, in which case getChildAt(-1)
        // returns null and theming waits for a later lookup.
        chipsInputEditText = (ChipsInputEditText) chipsRecycler.getChildAt(chipsRecycler.getChildCount() - 1);
        // On any child attach, the stored text box is re-themed; while the stored reference is
        // null, nothing happens.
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

        // The service keeps one static listener, so the cc screen created last overwrites whatever
        // screen registered before it.
        FCMMessagingService.refreshListener = refreshListener = new FCMMessagingService.RefreshListener() {
            @Override
            public void onRefresh() {
                applyTheme();
            }
        };

        emailContainer = (LinearLayout) findViewById(R.id.layoutEmailContainer);
        if (emailData != null && !emailData.isEmpty()) {
            // Each pass appends a row and then fills emailRows.get(i), which only lines up while
            // each addEmailRow call adds exactly one holder.
            for (int i = 0; i < emailData.size(); i++) {
                Helper.addEmailRow(
                        CcAddressChipLayoutActivity.this,
                        emailRows,
                        emailContainer,
                        null,
                        false,
                        getString(R.string.label_cc),
                        null);
                emailRows.get(i).emailInput.setText(emailData.get(i));
                emailRows.get(i).addButton.setVisibility(View.GONE);
                emailRows.get(i).removeButton.setVisibility(View.VISIBLE);
            }
            // All rows got remove in the loop; the last one is switched to add, so stored [a, b,
            // c] shows remove on a and b and add on c.
            if (emailRows.get(emailRows.size() - 1).addButton.getVisibility() == View.GONE) {
                emailRows.get(emailRows.size() - 1).addButton.setVisibility(View.VISIBLE);
                emailRows.get(emailRows.size() - 1).removeButton.setVisibility(View.GONE);
            }
        } else {
            Helper.addEmailRow(
                    CcAddressChipLayoutActivity.this,
                    emailRows,
                    emailContainer,
                    null,
                    false,
                    getString(R.string.label_cc),
                    null);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menuInflater = getMenuInflater();
        // The item icons are text drawables built with the accent color rather than image
        // resources.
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
                // The reference from onCreate may be null, so the box is looked up again before
                // its text is read.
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


                // On failure the user sees a message and nothing is written. On success the
                // preference is reloaded just before ccEmails is set, so the save writes the
                // freshly read other fields.
                if (Helper.areValidEmails(emails)) {
                    userPreference.load(context);
                    userPreference.ccEmails = new Gson().toJson(emails);
                    userPreference.save(context);
                    finish();
                } else {
                    showMessage(getString(R.string.msg_please_check_your_email));
                }
                // Break rather than return, so super.onOptionsItemSelected also runs for Save and
                // Reset.
                break;
            case R.id.action_reset:
                // Chips were all added with info "", which is the value removal is keyed on.
                // Nothing is saved here.
                chipsInput.removeChipByInfo("");
                chipsRecycler = (RecyclerView) chipsInput.findViewById(R.id.chips_recycler);
                chipsInputEditText = (ChipsInputEditText) chipsRecycler.getChildAt(chipsRecycler.getChildCount() - 1);
                if (chipsInputEditText != null) {
                    chipsInputEditText.getEditableText().clear();
                    // The cleared box is re-themed at once, which the bcc screen does not do on
                    // Reset.
                    Helper.applyThemeToViews(chipsInputEditText);
                }
                if (emailRows != null) {
                    // Rows go back to one blank row, like the nothing-stored path in onCreate.
                    emailContainer.removeAllViews();
                    emailRows.clear();
                    Helper.addEmailRow(
                            CcAddressChipLayoutActivity.this,
                            emailRows,
                            emailContainer,
                            null,
                            false,
                            getString(R.string.label_cc),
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
            // Only a granted first result starts the contact load; a denial leaves the rows with
            // plain text input.
            case 125: {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    // The load runs on AsyncTask's thread pool; once completed, each existing row
                    // gets an autocomplete adapter over the application-wide contact list.
                    new GetPhoneContactsAsync(CcAddressChipLayoutActivity.this, true, true, new GetPhoneContactsAsync.PhoneContactsListener() {
                        @Override
                        public void onPhoneContactsLoaded(boolean isCompleted) {
                            if (isCompleted) {
                                if (emailRows != null && !emailRows.isEmpty()) {
                                    for (ChipInputHolder emailHolder : emailRows) {
                                        emailHolder.emailInput.setAdapter(new AutoCompleteContactNameEmailAdapter(CcAddressChipLayoutActivity.this.context,
                                                SMACCloudApplication.getInstance().contactList, true));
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
        // Reapplied on each resume so theme and accent changes made elsewhere are shown.
        applyTheme();
    }
}
