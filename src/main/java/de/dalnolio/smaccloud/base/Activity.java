/*
 * Gives every screen one life cycle and one path to the server. onCreate binds NetworkService.
 * setContentView builds the toolbar and calls initViews and initListeners, and the service
 * connection calls loadInitialData. Requests from sendRequest, getMediaUrl and fragments all pass
 * through executeRequest, which counts them for the shared loader dialog and holds them in
 * waitingRequests until the binder exists. Answers return through ResponseCallback wrappers that
 * lower the loader count before handing the result on. Static fields shared by all screens hold
 * the typeface, the refresh callback and the count of live screens.
 */
package de.dalnolio.smaccloud.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.helper.ApiEndpoints;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.Media;
import de.dalnolio.smaccloud.service.FCMMessagingService;
import de.dalnolio.smaccloud.widgets.LoadingDialog;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Base of every screen. setContentView sets up the toolbar (a Toolbar with id navigationBar, when
 * the layout has one, else the window's action bar), then runs initViews and initListeners. The
 * screen binds NetworkService; once it is connected loadInitialData runs. Requests sent before that
 * wait for the connection.
 * sendRequest answers through onServerResponse; while Helper.showLoader is set a loader shows
 * until the answer arrives.
 */
public class Activity extends AppCompatActivity {
    public static Typeface appTypeface;
    /** Set by the channel list shown last; refreshChannels calls it. */
    public static ActivityCallback refreshCallback;
    /**
     * Static, so every screen shares one count: it goes up in onCreate and down in onDestroy.
     */
    protected static final ActivityCounter activityCounter = new ActivityCounter();
    /** The listener this screen put in FCMMessagingService.refreshListener; released at destroy. */
    protected FCMMessagingService.RefreshListener refreshListener;

    protected Context context;
    protected Activity activity;
    protected Toolbar toolbar;
    protected View parentLayout;
    protected FragmentManager fragmentManager;

    /**
     * Null until the service is connected and again after it disconnects; executeRequest queues
     * requests while it is null.
     */
    private NetworkService.RequestBinder requestBinder;
    /**
     * True only when bindService succeeded, so onDestroy unbinds only a binding that exists.
     */
    private boolean serviceBound;
    /**
     * Requests made before the binder existed; they run in the order they were made when the
     * service connects.
     */
    private final ArrayList<Runnable> waitingRequests = new ArrayList<>();
    /**
     * Made on first use and shared by all of this screen's requests that show the loader.
     */
    private LoadingDialog loadingDialog;
    /**
     * Number of answers still awaited by requests that showed the loader; the dialog shows when it
     * goes from 0 to 1 and hides when it goes from 1 to 0.
     */
    private int loaderRequests;

    public interface ActivityCallback {
        void onRefresh();
    }

    public interface UrlCallback {
        void onUrlReceived(String url);
    }

    public interface LinkCallback {
        void onLinkReceived(String url);
    }

    /** Counts this app's screens that are created and not yet destroyed. */
    public static class ActivityCounter {
        /**
         * Changed only by Activity's onCreate and onDestroy.
         */
        private int count;

        public int getCount() {
            return count;
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only a RequestBinder can carry requests; the queued ones run now, oldest first.
            if (service instanceof NetworkService.RequestBinder) {
                requestBinder = (NetworkService.RequestBinder) service;
                // The queue is copied and emptied before the requests run, so each queued request
                // runs once.
                ArrayList<Runnable> requests = new ArrayList<>(waitingRequests);
                waitingRequests.clear();
                for (Runnable request : requests) request.run();
            }
            // loadInitialData runs on every connect, so a reconnect loads the screen's data again.
            loadInitialData();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // From now on, requests queue until the service connects again.
            requestBinder = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context and activity both point at this screen, for use by subclasses and inner classes.
        context = this;
        activity = this;
        fragmentManager = getSupportFragmentManager();
        activityCounter.count++;
        // BIND_AUTO_CREATE starts the service if needed. The connection is reported later on the
        // main thread, after onCreate and the subclass's setContentView have run.
        serviceBound = bindService(new Intent(this, NetworkService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void setContentView(int layoutResID) {
        // The layout must be in place before initToolbar and initViews look up views, and
        // initListeners may use views that initViews found.
        super.setContentView(layoutResID);
        initToolbar();
        initViews();
        initListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resumed screen stores the current time as the app's last use.
        PreferenceHelper.setLastUsedTime(this, System.currentTimeMillis());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityCounter.count--;
        // Clears the shared listener only if it is still this screen's; a listener set later by
        // another screen stays.
        if (FCMMessagingService.refreshListener == refreshListener) FCMMessagingService.refreshListener = null;
        // A loader left showing would outlive its window once the screen is gone.
        if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
        if (serviceBound) {
            serviceBound = false;
            unbindService(serviceConnection);
        }
    }

    /** Finds the views; runs inside setContentView. */
    protected void initViews() {
    }

    /** Sets the listeners; runs inside setContentView, after initViews. */
    protected void initListeners() {
    }

    /** Loads the screen's data; runs once NetworkService is connected (again after a reconnect). */
    protected void loadInitialData() {
    }

    /** The answer to sendRequest: ok is true for HTTP 200 with a body, which response then holds. */
    protected void onServerResponse(int requestCode, boolean ok, String response) {
    }

    protected void initToolbar() {
        toolbar = findViewById(R.id.navigationBar);
        if (toolbar != null) {
            // The layout's own Toolbar becomes the action bar and shows the back arrow.
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            // Without its own Toolbar the screen uses the window's action bar, which is one.
            toolbar = findViewById(androidx.appcompat.R.id.action_bar);
        }
    }

    /** Re-applies the stored theme colours to the action bar. */
    public void applyThemeColors() {
        if (getSupportActionBar() != null && toolbar != null) {
            // Both colours are parsed from the stored "#RRGGBB" strings. Nothing happens when the
            // screen has no action bar or no toolbar.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(PreferenceHelper.getThemeColor(context))));
            toolbar.setTitleTextColor(Color.parseColor(PreferenceHelper.getAccentColor(context)));
        }
    }

    /** Reloads the channel list shown last. */
    public void refreshChannels() {
        // Nothing happens when no channel list has set a callback.
        if (refreshCallback != null) refreshCallback.onRefresh();
    }

    /** Asks the user to sync, for items that are not on the device yet. */
    public void requestSync(Activity activity) {
        showSyncDialog(activity, activity.getString(R.string.txt_please_sync));
    }

    public void showSyncDialog(Activity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void hideKeyboard() {
        View focus = getCurrentFocus();
        if (focus != null) Helper.hideKeyboard(focus);
    }

    public void addFragment(int containerId, Fragment fragment, boolean addToBackStack) {
        // replace drops any fragment already in the container; with addToBackStack, pressing back
        // restores it.
        FragmentTransaction transaction = fragmentManager.beginTransaction().replace(containerId, fragment);
        if (addToBackStack) transaction.addToBackStack(null);
        transaction.commit();
    }

    public void sendRequest(int requestCode, String url, String action, RequestParams... params) {
        executeRequest(requestCode, url, action, new NetworkService.ResponseCallback() {
            @Override
            public void onResult(int code, boolean ok, String response) {
                // Routes every answer of sendRequest to this screen's onServerResponse, with the
                // code that was given.
                onServerResponse(code, ok, response);
            }
        }, params);
    }

    /**
     * Sends through NetworkService, or keeps the request until the service is connected. Without
     * a network NetworkService only shows a message, so no loader is shown then.
     */
    void executeRequest(final int requestCode, final String url, final String action, final NetworkService.ResponseCallback callback, final RequestParams... params) {
        // Decided once per request and kept, so the answer lowers the count only if this request
        // raised it, even if showLoader changes in between. Example with two loader requests: the
        // count goes 0 to 1 and shows the dialog, then 1 to 2. The first answer brings it back to
        // 1, and the second to 0, which hides the dialog.
        final boolean withLoader = Helper.showLoader && Helper.isNetworkAvailable(this);
        if (withLoader) {
            if (loadingDialog == null) loadingDialog = new LoadingDialog(this);
            if (loaderRequests++ == 0) loadingDialog.show();
        }
        final NetworkService.ResponseCallback receiver = new NetworkService.ResponseCallback() {
            @Override
            public void onResult(int code, boolean ok, String response) {
                // The count is lowered before the caller's callback runs, so a request made inside
                // that callback starts from the right count.
                if (withLoader && --loaderRequests == 0 && loadingDialog.isShowing()) loadingDialog.dismiss();
                callback.onResult(code, ok, response);
            }
        };
        Runnable request = new Runnable() {
            @Override
            public void run() {
                // Reads requestBinder only when it runs, so a queued request uses the binder from
                // the connection.
                requestBinder.execute(Activity.this, requestCode, url, action, receiver, params);
            }
        };
        if (requestBinder != null) request.run();
        else waitingRequests.add(request);
    }

    /**
     * Asks the server for the media's content URL (GET_CHANNEL_MEDIA_CONTENT, or the _CIPHER
     * action, whose Payload holds the URL in TokenCipher). The callback gets null when there is
     * none.
     */
    public void getMediaUrl(Media media, final boolean isCipher, final UrlCallback callback) {
        String action = isCipher ? "GET_CHANNEL_MEDIA_CONTENT_CIPHER" : "GET_CHANNEL_MEDIA_CONTENT";
        // Code 0 never reaches onServerResponse; the answer goes only to this callback.
        executeRequest(0, ApiEndpoints.mediaContentUrl, action, new NetworkService.ResponseCallback() {
            @Override
            public void onResult(int code, boolean ok, String response) {
                String url = null;
                try {
                    if (ok) {
                        JSONObject json = new JSONObject(response);
                        // A positive Status shows the server's Message and leaves url null; a
                        // parse error or a failed request also gives null.
                        if (json.optInt("Status") > 0) showMessage(json.optString("Message"));
                        else if (isCipher) url = json.getJSONObject("Payload").optString("TokenCipher", null);
                        else url = json.optString("Payload", null);
                    }
                } catch (Exception e) {
                    Helper.logException(e);
                }
                // Every answer reaches the caller's callback, with null when no URL was read.
                callback.onUrlReceived(url);
            }
        }, RequestParams.stringParam("MediaId", String.valueOf(media.id)),
                RequestParams.stringParam("UserId", String.valueOf(PreferenceHelper.getUserId(this))),
                RequestParams.stringParam("Org_Id", PreferenceHelper.getOrganizationId(this)));
    }

    /** The download URL of plain media; the callback runs only when there is one. */
    public void getDownloadLink(Media media, final LinkCallback callback) {
        getMediaUrl(media, false, new UrlCallback() {
            @Override
            public void onUrlReceived(String url) {
                // A null or empty URL shows the cannot-complete message, and the callback is not
                // called.
                if (url != null && !url.isEmpty()) callback.onLinkReceived(url);
                else showMessage(getString(R.string.msg_cannot_complete_request));
            }
        });
    }
}
