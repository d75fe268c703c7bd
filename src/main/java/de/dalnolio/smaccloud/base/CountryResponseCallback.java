/*
 * Retrofit callback that reads the country field from a JSON answer and passes it to the
 * StringCallback. An empty body or a body without country calls nothing, and bad JSON is logged
 * and reported.
 */
package de.dalnolio.smaccloud.base;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

final class CountryResponseCallback implements Callback<String> {
    final Helper.StringCallback stringCallback;

    CountryResponseCallback(Helper.StringCallback stringCallback) {
        this.stringCallback = stringCallback;
    }

    @Override
    public void onResponse(Call<String> call, Response<String> response) {
        try {
            if (!(response == null || response.body() == null || response.body()
                    .isEmpty())) {
                JSONObject jsonObject = new JSONObject(response.body());
                if (jsonObject.has("country")) {
                    this.stringCallback.onResult(jsonObject.optString("country"));
                }
            }
        } catch (Exception e) {
            Helper.handleException(e);
        }
    }

    /**
     * A failed call is dropped silently; the StringCallback is not called.
     */
    @Override
    public void onFailure(Call<String> call, Throwable th) {
    }
}
