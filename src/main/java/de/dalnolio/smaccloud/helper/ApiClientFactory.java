/*
 * Builds the Retrofit client for the endpoints declared in CloudApiService. It uses an OkHttp
 * client with fixed timeouts, converters for plain strings and JSON, and a callback executor on
 * the main thread. Each call to createService builds a new OkHttp client and a new Retrofit
 * instance. The constructor keeps no state.
 */
package de.dalnolio.smaccloud.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiClientFactory {
    public ApiClientFactory(Context context) {
    }
    public CloudApiService createService() {
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        // client timeouts
        okHttpClientBuilder.connectTimeout(600, TimeUnit.SECONDS);
        // Connection setup may take up to ten minutes, while reads and writes each time out after
        // two minutes.
        okHttpClientBuilder.readTimeout(120, TimeUnit.SECONDS);
        okHttpClientBuilder.writeTimeout(120, TimeUnit.SECONDS);
        OkHttpClient okHttpClient = okHttpClientBuilder.build();
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl(ApiEndpoints.BASE_URL);
        // Retrofit tries converter factories in the order they were added. Scalars comes before
        // Gson, so String values such as the Request parts and the Call<String> answers are
        // handled as raw text rather than as JSON strings.
        retrofitBuilder.addConverterFactory(ScalarsConverterFactory.create());
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create());
        retrofitBuilder.client(okHttpClient);
        // Answers are handed to the callbacks on the main thread, as Retrofit does on Android.
        retrofitBuilder.callbackExecutor(new Handler(Looper.getMainLooper())::post);
        Retrofit retrofit = retrofitBuilder.build();
        return retrofit.create(CloudApiService.class);
    }
}
