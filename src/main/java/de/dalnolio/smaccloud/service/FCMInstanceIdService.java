/*
 * Sends the push token to the server. It is a plain object built with a Context, not an Android
 * service. refreshToken asks Firebase for the current instance id asynchronously and passes the
 * token to sendToken, which posts UPDATE_DEVICE_TOKEN with the user, organization and device ids
 * taken from PreferenceHelper. FCMMessagingService calls sendToken directly when Firebase issues a
 * new token. The server's answer is only logged.
 */
package de.dalnolio.smaccloud.service;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.helper.ApiClientFactory;
import de.dalnolio.smaccloud.helper.PreferenceHelper;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Hands the device's push token to the server (UPDATE_DEVICE_TOKEN), so that the logged-in user's
 * pushes reach this device.
 */
public class FCMInstanceIdService {
    private Context context;

    public FCMInstanceIdService(Context context) {
        this.context = context;
    }

    /** Fetches the current push token and sends it; does nothing while nobody is logged in. */
    public void refreshToken() {
        // The login check sits here only. sendToken does not repeat it.
        if (!PreferenceHelper.isUserLoggedIn(context))
            return;
        try {
            // Only a success listener is added, so a failed id lookup sends nothing and is not
            // logged.
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult result) {
                    sendToken(result.getToken());
                }
            });
        } catch (Exception e) {
            // Firebase is not set up (no google-services values)
            Helper.logException(e);
        }
    }

    void sendToken(String token) {
        HashMap<String, String> payload = new HashMap<>();
        // The user id goes as text, so user 42 is sent as "42", like all the other values of the
        // map.
        payload.put("UserId", String.valueOf(PreferenceHelper.getUserId(context)));
        payload.put("Org_Id", PreferenceHelper.getOrganizationId(context));
        payload.put("DeviceId", PreferenceHelper.getDeviceId(context));
        payload.put("DeviceToken", token);
        payload.put("DeviceType", "Android");
        String request = Helper.createRequestJSON("UPDATE_DEVICE_TOKEN", payload).toString();
        // enqueue returns at once and the answer arrives later on Retrofit's callback. Either
        // outcome is only logged, and the token is not sent again on failure.
        new ApiClientFactory(context).createService().postUserRequest(request).enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                Helper.logMessage("UPDATE_DEVICE_TOKEN: " + response.body());
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                Helper.logException(t);
            }
        });
    }
}
