/*
 * Fetches the signed-in user's Google contacts through the GData Contacts API in the background
 * and hands them to a listener as ContactDetails, one per email address. The constructor sets up
 * the contacts service with the given AuthSub token and, if asked, a non-cancelable transparent
 * loading dialog. onPreExecute shows the dialog, and doInBackground runs queryEntries and
 * dismisses the dialog in its finally block. Results reach the listener from inside queryEntries,
 * not from onPostExecute.
 */
package de.dalnolio.smaccloud.helper;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.Window;

import com.google.android.gms.auth.api.Auth;
import com.google.gdata.client.Query;
import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactFeed;
import com.google.gdata.data.extensions.Email;
import com.google.gdata.util.AuthenticationException;
import com.google.gdata.util.ServiceException;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.model.ContactDetails;
import de.dalnolio.smaccloud.service.SMACCloudApplication;
import de.dalnolio.smaccloud.widgets.LoadingDialog;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class GetGoogleContactsAsync extends AsyncTask<String, Void, Void> {
    private List<ContactDetails> contactDetailsList;
    private ContactsService service;
    private ContactsLoadedListener contactDataCompleteListener;
    private LoadingDialog progressDialog;
    private Activity activity;
    /**
     * Defaults to true, but the constructor always overwrites it. When false, progressDialog stays
     * null and all dialog code is skipped.
     */
    private boolean showProgress = true;

    public GetGoogleContactsAsync(Activity activity, boolean showProgress, String authToken,  ContactsLoadedListener contactDataCompleteListener) {
        this.activity = activity;
        this.showProgress = showProgress;
        this.contactDetailsList = new ArrayList<>();
        this.contactDataCompleteListener = contactDataCompleteListener;
        // The app name string is passed to GData as the application name that identifies this
        // client.
        this.service = new ContactsService(activity.getString(R.string.app_name));
        // The token given to the constructor authorizes every query this service makes.
        service.setAuthSubToken(authToken);
        if (this.showProgress) {
            progressDialog = new LoadingDialog(this.activity);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (progressDialog.getWindow() != null) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
    }

    public interface ContactsLoadedListener {
        void onContactsLoaded(boolean isCompleted, List<ContactDetails> contactsList);
    }

    /**
     * Runs on the background thread, so the listener is called there too. It gets true and the
     * list on success, false on any failure.
     */
    private void queryEntries() throws IOException, ServiceException {
        URL feedUrl = new URL("https://www.google.com/m8/feeds/contacts/default/full");
        Query query = new Query(feedUrl);
        // A maximum of Integer.MAX_VALUE with start index 1 asks for all contacts in a single feed
        // page instead of paging through them.
        query.setMaxResults(Integer.MAX_VALUE);
        query.setStartIndex(1);
        // Deleted contacts are left out of the feed.
        query.setStringCustomParameter("showdeleted", "false");
        query.setStringCustomParameter("requirealldeleted", "false");
        try {
            ContactFeed resultFeed = service.query(query, ContactFeed.class);
            // A contact with no email address adds nothing. A contact with three addresses adds
            // three entries that share its id and name, so ids can repeat in the list.
            for (ContactEntry entry : resultFeed.getEntries()) {
                String contactId = entry.getId();
                // Falls back to an empty name when the entry has no title.
                String name = entry.getTitle() != null ? entry.getTitle().getPlainText() : "";
                // The image field is always empty for Google contacts.
                String image = "";
                if (entry.hasEmailAddresses()) {
                    for (Email email : entry.getEmailAddresses()) {
                        String emailAddress = email.getAddress();
                        contactDetailsList.add(new ContactDetails(contactId, name, image, emailAddress));
                    }
                }
            }
            contactDataCompleteListener.onContactsLoaded(true, contactDetailsList);
        } catch (Exception ex) {
            // The listener learns of the failure first; an authentication failure also triggers
            // the call on the application's Google API client, and every failure is logged.
            contactDataCompleteListener.onContactsLoaded(false, contactDetailsList);
            if (ex instanceof AuthenticationException) {
                Auth.GoogleSignInApi.signOut(SMACCloudApplication.getGoogleApiClient());
            }
            Helper.logException(ex);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is shown only while the activity is not finishing.
        if (activity != null && !activity.isFinishing()) {
            if (showProgress) {
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        }
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            // Any exception that escapes queryEntries is logged here, and the task still returns
            // null.
            queryEntries();
        } catch (Exception e) {
            Helper.logException(e);
        } finally {
            // The finally block dismisses the dialog whether the query succeeded or failed, unless
            // the activity is finishing.
            if (!activity.isFinishing()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
        return null;
    }
}
