package de.dalnolio.smaccloud.base;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

final class Helper$30 implements Callback<String> {
    final Helper.StringCallback val$stringCallback;

    Helper$30(Helper.StringCallback stringCallback) {
        this.val$stringCallback = stringCallback;
    }

    @Override
    public void onResponse(Call<String> call, Response<String> response) {
        try {
            if (!(response == null || response.body() == null || response.body()
                    .isEmpty())) {
                JSONObject jsonObject = new JSONObject(response.body());
                if (jsonObject.has("country")) {
                    this.val$stringCallback.onResult(jsonObject.optString("country"));
                }
            }
        } catch (Exception e) {
            Helper.handleException(e);
        }
    }

    @Override
    public void onFailure(Call<String> call, Throwable th) {
    }
}
