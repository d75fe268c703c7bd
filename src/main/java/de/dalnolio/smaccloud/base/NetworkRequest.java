/*
 * Builds one HTTP call from the values the setters store, runs it with the shared OkHttp client in
 * doInBackground, and copies status code, headers and body into a NetworkResponse that
 * onPostExecute gives to the listener. All setters must run before execute(), because
 * doInBackground reads the fields on the worker thread. Any exception while building or sending
 * the call, such as a missing URL, ends in a logged message and a null result.
 */
package de.dalnolio.smaccloud.base;

import android.content.Context;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * Sends one request on a worker thread and hands the NetworkResponse to the listener on the main
 * thread. The body is multipart: one form part per parameter, in list order, so the "Request" part
 * NetworkService puts first stays first. A request without parameters goes with an empty body.
 * When no answer arrives (no connection, timeout) the listener gets null.
 * An instance runs once, like every AsyncTask.
 */
public class NetworkRequest extends AsyncTask<Void, Void, NetworkResponse> {
    /**
     * One client for every instance, so all requests share its connection pool and default
     * timeouts.
     */
    private static final OkHttpClient client = new OkHttpClient();

    ArrayList<RequestParams> parameters;
    ArrayList<BasicNameValuePair> headers;
    ResponseListener requestListener;
    /**
     * Passed as given to Request.Builder.method together with a body that is never null, so a
     * method OkHttp forbids a body for, like GET, throws there and the listener gets null.
     */
    String requestMethod = "POST";
    String requestUrl;
    // Callers set only "body_multipart", "type_normal" and "mode_none"; the request reads none of them.
    private String bodyType;
    private String requestType;
    private String progressMode;

    public interface ResponseListener {
        void onResponse(NetworkResponse response) throws JSONException, UnsupportedEncodingException;
    }

    public NetworkRequest(Context context) {
    }

    public void setBodyType(String bodyType) {
        this.bodyType = bodyType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public void setProgressMode(String progressMode) {
        this.progressMode = progressMode;
    }

    public void setRequestListener(ResponseListener requestListener) {
        this.requestListener = requestListener;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public void setHeaders(ArrayList<BasicNameValuePair> headers) {
        this.headers = headers;
    }

    public void setParameters(ArrayList<RequestParams> parameters) {
        this.parameters = parameters;
    }

    @Override
    protected NetworkResponse doInBackground(Void... voids) {
        try {
            RequestBody body;
            if (parameters == null || parameters.isEmpty()) {
                // Null media type: the body carries no Content-Type and zero bytes.
                body = RequestBody.create(null, new byte[0]);
            } else {
                MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
                for (RequestParams parameter : parameters) {
                    // Only getValue() is sent; a parameter without a string value, such as one
                    // from arrayParam, becomes an empty part, because addFormDataPart does not
                    // take null.
                    multipart.addFormDataPart(parameter.getKey(), parameter.getValue() == null ? "" : parameter.getValue());
                }
                body = multipart.build();
            }
            Request.Builder request = new Request.Builder().url(requestUrl).method(requestMethod, body);
            if (headers != null) {
                for (BasicNameValuePair header : headers) {
                    request.addHeader(header.getName(), header.getValue());
                }
            }
            // try-with-resources closes the response; the body is read fully inside it, before
            // closing.
            try (Response response = client.newCall(request.build()).execute()) {
                NetworkResponse networkResponse = new NetworkResponse();
                networkResponse.setStatusCode(response.code());
                HashMap<String, String> responseHeaders = new HashMap<>();
                for (String name : response.headers().names()) {
                    // header(name) keeps the last value, so a header sent several times ends up as
                    // one entry.
                    responseHeaders.put(name, response.header(name));
                }
                networkResponse.setHeaders(responseHeaders);
                byte[] raw = response.body() != null ? response.body().bytes() : new byte[0];
                networkResponse.setRawResponse(raw);
                // Decoded as UTF-8 whatever charset the response declares; the raw bytes stay
                // available for other decodings.
                networkResponse.setResponse(new String(raw, StandardCharsets.UTF_8));
                return networkResponse;
            }
        } catch (Exception e) {
            Helper.logMessage(e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(NetworkResponse response) {
        // Without a listener the result is dropped.
        if (requestListener == null) return;
        try {
            requestListener.onResponse(response);
        } catch (Exception e) {
            // Listener failures are logged and swallowed, so they never reach the main thread's
            // looper.
            Helper.logMessage(e.getMessage());
        }
    }
}
