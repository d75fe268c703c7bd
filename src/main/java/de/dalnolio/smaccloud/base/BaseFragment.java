/*
 * Gives fragments the same set-up hooks and request path as the screens. The host Activity is kept
 * on attach, initializeComponents and bindEvents run from onViewCreated, and postNetworkRequest
 * hands requests to the host's executeRequest. That way fragment requests share the host's loader
 * and its queue until NetworkService connects.
 */
package de.dalnolio.smaccloud.base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import de.dalnolio.smaccloud.service.FCMMessagingService;

/**
 * Base of the fragments shown in a base Activity. context and activity are set on attach.
 * Once the view exists (it is already in the activity's layout then), initializeComponents and
 * then bindEvents run. Requests go through the host activity and answer in onNetworkResponse.
 */
public class BaseFragment extends Fragment {
    protected Context context;
    protected Activity activity;
    /** The listener this fragment put in FCMMessagingService.refreshListener; released at destroy. */
    protected FCMMessagingService.RefreshListener refreshListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The host must be this package's Activity; any other host makes this cast throw.
        this.activity = (Activity) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initializeComponents();
        bindEvents();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared listener only if it is still this fragment's.
        if (FCMMessagingService.refreshListener == refreshListener) FCMMessagingService.refreshListener = null;
    }

    protected void initializeComponents() {
    }

    protected void bindEvents() {
    }

    protected <T extends View> T findViewById(int id) {
        // Returns null, instead of throwing, before the view exists and after it is destroyed.
        return getView() == null ? null : getView().<T>findViewById(id);
    }

    protected void postNetworkRequest(int requestCode, String url, String action, RequestParams... params) {
        // The answer passes through the host's loader counting first.
        activity.executeRequest(requestCode, url, action, new NetworkService.ResponseCallback() {
            @Override
            public void onResult(int code, boolean success, String response) {
                // A fragment that has left its activity no longer shows anything.
                if (isAdded()) onNetworkResponse(code, success, response);
            }
        }, params);
    }

    /** The answer to postNetworkRequest: success is true for HTTP 200 with a body. */
    protected void onNetworkResponse(int requestCode, boolean success, String response) {
    }

    protected void notifySimple(String message) {
        activity.showMessage(message);
    }

    protected void navigateToFragment(int containerId, Fragment fragment, boolean addToBackStack) {
        // The transaction runs in the host's fragment manager and replaces whatever the container
        // holds.
        activity.addFragment(containerId, fragment, addToBackStack);
    }
}
