/*
 * Application class that sets up AppConfig when the process starts and lazily builds the one API
 * client the app shares.
 */
package com.telnerix.ess.zongtrack;

import androidx.multidex.MultiDexApplication;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.telnerix.ess.zongtrack.n.ApiClient;
import com.telnerix.ess.zongtrack.n.ApiService;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.concurrent.TimeUnit;

public class RetrofitApp extends MultiDexApplication {

    /**
     * Null until the first getApiClient call builds the client; later calls return that same
     * instance.
     */
    private static ApiClient apiClient = null;

    public static ApiClient getApiClient() {
        if (apiClient == null) {
            final OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();
            okHttpBuilder.connectTimeout(1L, TimeUnit.MINUTES);
            okHttpBuilder.readTimeout(1L, TimeUnit.MINUTES);
            okHttpBuilder.writeTimeout(1L, TimeUnit.MINUTES);
            OkHttpClient okHttpClient = okHttpBuilder.build();

            final Retrofit.Builder retroBuilder = new Retrofit.Builder();
            retroBuilder.addConverterFactory(GsonConverterFactory.create(RetrofitApp.buildGson()));
            // A system property named api.base.url overrides the default; Retrofit rejects a base
            // URL that does not end in a slash.
            retroBuilder.baseUrl(System.getProperty("api.base.url", "https://api.example/application/mobile-services/v2/services/"));
            retroBuilder.client(okHttpClient);
            Retrofit retrofit = retroBuilder.build();

            apiClient = new ApiClient(retrofit.create(ApiService.class));
        }
        return apiClient;
    }

    public static Gson buildGson() {
        final GsonBuilder builder = new GsonBuilder();
        // Null fields are written as JSON null instead of being dropped, and lenient parsing
        // accepts loosely formed JSON replies.
        builder.serializeNulls();
        builder.setLenient();
        return builder.create();
    }

    @Override public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before the app's activities, services and receivers are
        // created, so AppConfig is ready for them.
        AppConfig.init(this);
    }
}
