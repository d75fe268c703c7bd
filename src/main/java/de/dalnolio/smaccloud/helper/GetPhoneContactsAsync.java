/*
 * Loads device contacts through Helper.getPhoneContacts on a background thread, optionally behind
 * a non-cancelable loading dialog. onPreExecute shows the dialog and doInBackground returns the
 * list. onPostExecute, on the main thread, replaces the shared contactList, then tells the
 * listener and closes the dialog. The listener receives only a completion flag, so it has to read
 * the list from the application instance.
 */
package de.dalnolio.smaccloud.helper;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.Window;

import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.model.ContactDetails;
import de.dalnolio.smaccloud.service.SMACCloudApplication;
import de.dalnolio.smaccloud.widgets.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads phone contacts in the background, stores them in the application-wide contactList and then
 * notifies the listener.
 */
public class GetPhoneContactsAsync extends AsyncTask<Object, Object, Object> {

    Activity activity;
    List<ContactDetails> contactDetailsList;
    PhoneContactsListener contactDataCompleteListener;
    LoadingDialog progressDialog;
    /**
     * emailOnly is passed straight to Helper.getPhoneContacts. showProgress decides whether the
     * dialog is created at all.
     */
    boolean showProgress = true, emailOnly;

    public interface PhoneContactsListener {
        void onPhoneContactsLoaded(boolean isCompleted);
    }
    public GetPhoneContactsAsync(Activity activity, boolean emailOnly, boolean showProgress, PhoneContactsListener contactDataCompleteListener) {
        super();
        this.activity = activity;
        this.contactDetailsList = new ArrayList<>();
        this.contactDataCompleteListener = contactDataCompleteListener;
        this.emailOnly = emailOnly;
        this.showProgress = showProgress;
        if (this.showProgress) {
            progressDialog = new LoadingDialog(activity);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (progressDialog.getWindow() != null) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
    }
    @Override
    protected Object doInBackground(Object... objects) {
        return Helper.getPhoneContacts(activity, emailOnly);
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        // The cast is unchecked, and the previous application-wide list is replaced rather than
        // merged.
        SMACCloudApplication.getInstance().contactList = (List) result;
        if(contactDataCompleteListener != null){
            // The flag is always true here because this path has no failure branch.
            contactDataCompleteListener.onPhoneContactsLoaded(true);
        }
        if (!activity.isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (showProgress) {
            // progressDialog exists only when showProgress was true in the constructor, so this
            // check keeps the call away from a null dialog.
            progressDialog.show();
        }
    }
}
