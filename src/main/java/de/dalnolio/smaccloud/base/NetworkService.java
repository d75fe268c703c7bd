/*
 * Runs an Android service whose binder turns a caller's action code and parameters into one JSON
 * envelope, sends it with NetworkRequest on the thread pool, and reports the outcome through
 * ResponseCallback. Parameters are split into multipart parts and JSON fields. The JSON travels as
 * a single Request part beside the multipart parts, with an Authorization header built from the
 * stored token and user id. The response listener clears the shared pendingRequest field and then
 * branches on the JSON Status: 2113 starts a token refresh followed by a rebuilt retry of the sent
 * request, 2102 logs the user out, and anything else goes back to the caller. Callers bind to the
 * service and call execute with an Activity that can show messages and run code on its UI thread.
 */
package de.dalnolio.smaccloud.base;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.helper.ApiEndpoints;
import de.dalnolio.smaccloud.helper.PreferenceHelper;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class NetworkService extends Service {
    /**
     * Assigned in onCreate only on Android O and later, so it stays null on older versions.
     */
    private static NotificationManager manager;
    private Binder binder;
    /**
     * The request most recently started, or null; its listener sets this back to null as soon as
     * any response arrives, so a later execute call can start a new one.
     */
    public NetworkRequest pendingRequest;
    /**
     * The same name is used when adding the signature header and when the retry searches the sent
     * request's headers for the entry to replace.
     */
    public static String authHeaderName = "Authorization";

    @Override
    public IBinder onBind(Intent intent) {
        // Created on the first bind and returned to every later bind, so all clients share one
        // binder and, through it, the service's pendingRequest field.
        if (binder == null) binder = new RequestBinder();
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Notification channels exist only from Android O, and the channel must be registered
        // before a builder can target its id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("de.dalnolio.smaccloud.networkservce", "Network Service", NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            manager.createNotificationChannel(channel);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "de.dalnolio.smaccloud.networkservce");
            builder.setContentTitle("");
            builder.setContentText("");
            builder.setPriority(NotificationCompat.PRIORITY_LOW);
            Notification notification = builder.build();
            // Promotes the service to the foreground with an empty, low-priority notification and
            // at once leaves the foreground again; passing true to stopForeground removes that
            // notification.
            startForeground(1, notification);
            stopForeground(true);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, without
        // redelivering the intent.
        return START_STICKY;
    }

    /**
     * requestCode is the caller's own code passed back unchanged. passedResponseCheck is true when
     * an HTTP 200 with a body arrived (also when that body is not JSON) or when the refresh answer
     * has a positive Status. message is then the raw body; otherwise it is the status code as
     * text, an empty string when no response arrived, or UNKNOWN when building the request threw.
     */
    public interface ResponseCallback {
        void onResult(int requestCode, boolean passedResponseCheck, String message);
    }

    public class RequestBinder extends Binder {
        /**
         * Builds and starts one request and returns before any answer; the result reaches
         * responseReceiver later, from the request's listener. With no network it shows a message
         * and never calls responseReceiver.
         */
        public void execute(Activity activity, final int requestCode, String requestUrl, String actionCode, final ResponseCallback responseReceiver, RequestParams... parameters) {
            if (Helper.isNetworkAvailable(activity)) {
                if (pendingRequest != null) {
                    try {
                        throw new RuntimeException("Cannot execute concurrent requests");
                    } catch (Exception e) {
                        String message = e.getMessage();
                    }
                }
                try {
                    ArrayList<BasicNameValuePair> headers = new ArrayList<>();
                    ArrayList<RequestParams> otherParameters = new ArrayList<>();
                    ArrayList<RequestParams> multipartParameters = new ArrayList<>();
                    // Parameters of type type_multipart are sent as their own parts; every other
                    // parameter becomes a field of the JSON payload.
                    for (RequestParams parameter : parameters) {
                        if (parameter.getType().equals("type_multipart")) {
                            multipartParameters.add(parameter);
                        } else otherParameters.add(parameter);
                    }
                    JSONObject parameterJson = new JSONObject();
                    for (RequestParams parameter : otherParameters) {
                        if (parameter.getType().equals("JsonObject")) {
                            parameterJson.put(parameter.getKey(), parameter.getJsonObject());
                        } else if (parameter.getType().equals("JsonArray")) {
                            parameterJson.put(parameter.getKey(), parameter.getJsonArray());
                        } else if (parameter.getValue() != null) {
                            // The strings true and false become JSON booleans; any other value
                            // stays a string, so "1" is sent as the string "1", not as a number.
                            switch (parameter.getValue()) {
                                case "true":
                                    parameterJson.put(parameter.getKey(), true);
                                    break;
                                case "false":
                                    parameterJson.put(parameter.getKey(), false);
                                    break;
                                default:
                                    parameterJson.put(parameter.getKey(), parameter.getValue());
                            }
                        } else if (parameter.getKey() != null) {
                            parameterJson.put(parameter.getKey(), "");
                        }
                    }
                    final JSONObject requestJson = new JSONObject();
                    requestJson.put("Action", actionCode);
                    requestJson.put("Payload", parameterJson);
                    Helper.logMessage("Request=> " + requestJson.toString());
                    // The listener reads the request back from a local when the response arrives,
                    // because the field may by then hold a later request.
                    pendingRequest = new NetworkRequest(activity);
                    final NetworkRequest sentRequest = pendingRequest;
                    // The first request, the refresh call and the retry all use the same body type
                    // and request type.
                    pendingRequest.setBodyType("body_multipart");
                    pendingRequest.setRequestType("type_normal");
                    pendingRequest.setRequestListener(new NetworkRequest.ResponseListener() {
                        @Override
                        public void onResponse(final NetworkResponse response) {
                            // The finished request is kept locally so the token refresh can
                            // rebuild it (sentRequest). The field is cleared so a new request can be started.
                            pendingRequest = null;
                            // Only a 200 with a non-empty body is parsed; any other outcome
                            // reports false with the status code, or an empty string when no
                            // response object arrived.
                            if (response != null && response.getStatusCode() == 200 && response.getResponse() != null && !response.getResponse().isEmpty()) {
                                try {
                                    JSONObject responseJson = new JSONObject(response.getResponse());
                                    // Status 2113 does not report to the caller directly; the
                                    // caller hears back either from the refresh answer or from the
                                    // retried request.
                                    if (responseJson.has("Status") && !responseJson.isNull("Status") && responseJson.optInt("Status") == 2113) {
                                        // Fetch a new access token, then resend the original request with it
                                        final NetworkRequest refreshRequest = new NetworkRequest(activity);
                                        refreshRequest.setBodyType("body_multipart");
                                        refreshRequest.setRequestType("type_normal");
                                        refreshRequest.setRequestUrl(ApiEndpoints.refreshTokenUrl);
                                        try {
                                            // The refresh call carries a signature header built
                                            // the same way as the first request's, from the token
                                            // stored at that moment; with no stored user id (-1)
                                            // it is sent without one.
                                            if (PreferenceHelper.getUserId(activity) != -1) {
                                                int userId = PreferenceHelper.getUserId(activity);
                                                String signature = PreferenceHelper.getAccessToken(activity) + String.valueOf(userId).length() + userId + Helper.getSignatureSuffix();
                                                ArrayList<BasicNameValuePair> headers = new ArrayList<>();

                                                if (signature != null && !signature.isEmpty()) {
                                                    headers.add(new BasicNameValuePair(authHeaderName, signature));
                                                    refreshRequest.setHeaders(headers);
                                                }
                                            }
                                        } catch (Exception e) {
                                            Helper.logMessage(e.getMessage());
                                        }
                                        refreshRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        refreshRequest.setRequestListener(new NetworkRequest.ResponseListener() {
                                            @Override
                                            public void onResponse(NetworkResponse response) {
                                                try {
                                                    JSONObject responseJson = new JSONObject(response.getResponse());
                                                    // A positive Status from the refresh call shows its
                                                    // Message and is the caller's answer. Otherwise the
                                                    // AccessToken from the payload is stored before the
                                                    // original request is rebuilt; without one the caller
                                                    // gets false with the status code.
                                                    if (responseJson.optInt("Status") > 0) {
                                                        Toast.makeText(activity, responseJson.optString("Message"), Toast.LENGTH_SHORT).show();
                                                        responseReceiver.onResult(requestCode, true, response.getResponse());
                                                    } else {
                                                        if (responseJson.has("Payload")) {
                                                            JSONObject payloadObject = responseJson.getJSONObject("Payload");
                                                            if (payloadObject.has("AccessToken") && !payloadObject.isNull("AccessToken")) {
                                                                PreferenceHelper.setAccessToken(activity, payloadObject.optString("AccessToken"));
                                                                // The retry is built on the activity's UI thread. It
                                                                // copies parameters, method and URL from the sent
                                                                // request and takes over its listener, so the answer
                                                                // to the retry is handled as a fresh answer to the
                                                                // original call.
                                                                if (sentRequest != null) {
                                                                    activity.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            // Each Authorization entry in the sent request's
                                                                            // headers is replaced by a header from
                                                                            // Helper.getAuthorizationHeader, read after the new
                                                                            // token has been stored; any exception here is
                                                                            // logged and the retry is still sent.
                                                                            if (sentRequest.headers != null && !sentRequest.headers.isEmpty()) {
                                                                                try {
                                                                                    Iterator<BasicNameValuePair> iterator = sentRequest.headers.iterator();
                                                                                    while (iterator.hasNext()) {
                                                                                        BasicNameValuePair param = iterator.next();
                                                                                        if (param.getName().equals(authHeaderName)) {
                                                                                            iterator.remove();
                                                                                            sentRequest.headers.add(Helper.getAuthorizationHeader(activity));
                                                                                        }
                                                                                    }
                                                                                } catch (Exception e) {
                                                                                    Helper.logMessage(e.getMessage());
                                                                                }
                                                                            }
                                                                            // A new NetworkRequest is built for the retry
                                                                            // instead of reusing sentRequest.
                                                                            NetworkRequest networkRequest = new NetworkRequest(activity);
                                                                            networkRequest.setBodyType("body_multipart");
                                                                            networkRequest.setRequestType("type_normal");
                                                                            networkRequest.parameters = sentRequest.parameters;
                                                                            networkRequest.setHeaders(sentRequest.headers);
                                                                            networkRequest.requestListener = sentRequest.requestListener;
                                                                            networkRequest.setRequestMethod(sentRequest.requestMethod);
                                                                            networkRequest.setRequestUrl(sentRequest.requestUrl);
                                                                            networkRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                                        }
                                                                    });
                                                                }
                                                            } else responseReceiver.onResult(requestCode, false, String.valueOf(response.getStatusCode()));
                                                        } else responseReceiver.onResult(requestCode, false, String.valueOf(response.getStatusCode()));
                                                    }
                                                } catch (Exception e) {
                                                    Helper.logMessage(e.getMessage());
                                                    // No refresh answer or one that is not JSON: the
                                                    // caller gets false, as for any failed request.
                                                    responseReceiver.onResult(requestCode, false, response != null ? String.valueOf(response.getStatusCode()) : "");
                                                }
                                            }
                                        });
                                    } else if (responseJson.has("Status") && !responseJson.isNull("Status") && responseJson.optInt("Status") == 2102) {
                                        try {
                                            pendingRequest = null;
                                            Helper.logout(activity, new PreferenceHelper(activity));
                                        } catch (Exception e) {
                                            Helper.logMessage(e.getMessage());
                                            responseReceiver.onResult(requestCode, true, response.getResponse());
                                        }
                                    } else {
                                        // Any other Status, or none at all, hands the raw body to
                                        // the caller as a passed response.
                                        pendingRequest = null;
                                        responseReceiver.onResult(requestCode, true, response.getResponse());
                                    }
                                } catch (Exception e) {
                                    // A 200 body that is not valid JSON shows a retry message but
                                    // still reports true with the raw body, leaving the caller to
                                    // read it.
                                    pendingRequest = null;
                                    activity.showMessage(getString(R.string.try_again_downloading));
                                    responseReceiver.onResult(requestCode, true, response.getResponse());
                                    Helper.logMessage(e.getMessage());
                                }
                            } else {
                                if (response != null) {
                                    responseReceiver.onResult(requestCode, false, String.valueOf(response.getStatusCode()));
                                } else responseReceiver.onResult(requestCode, false, "");
                            }
                        }
                    });
                    // URL, headers and parameters are set after the listener but before execution
                    // starts the request on the shared thread pool.
                    pendingRequest.setRequestUrl(requestUrl);
                    try {
                        if (PreferenceHelper.getUserId(activity) != -1) {
                            // Example: token abc and user id 4711 give abc, then 4 (the digit
                            // count), then 4711, so abc44711 followed by the suffix.
                            int userId = PreferenceHelper.getUserId(activity);
                            // Authorization value: token, length of the user id, user id, suffix
                            String signature = PreferenceHelper.getAccessToken(activity) + String.valueOf(userId).length() + userId + Helper.getSignatureSuffix();

                            if (signature != null && !signature.isEmpty()) {
                                headers.add(new BasicNameValuePair(authHeaderName, signature));
                                pendingRequest.setHeaders(headers);
                            }
                        }
                    } catch (Exception e) {
                        Helper.logMessage(e.getMessage());
                    }
                    // The JSON envelope goes as one string part named Request, ahead of the
                    // multipart parameters in the order they were given.
                    ArrayList<RequestParams> parametersRequest = new ArrayList<>();
                    parametersRequest.add(RequestParams.stringParam("Request", requestJson.toString()));
                    parametersRequest.addAll(multipartParameters);
                    pendingRequest.setParameters(parametersRequest);
                    pendingRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception e) {
                    // Any exception while building or starting the request is logged and reported
                    // as false with UNKNOWN, so the caller still gets exactly one answer on this
                    // path.
                    Helper.logMessage(e.getMessage());
                    responseReceiver.onResult(requestCode, false, "UNKNOWN");
                }
            } else
                activity.showMessage(getString(R.string.msg_please_check_your_connection));
        }
    }
}
