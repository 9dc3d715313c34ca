package com.telnerix.ess.zongtrack;

import c.a.c.f_2;
import c.a.c.g_2;

import com.telnerix.ess.zongtrack.n.ApiClient;
import com.telnerix.ess.zongtrack.n.ApiService;

import e.w;

import java.util.concurrent.TimeUnit;

public class RetrofitApp extends b.n.b_2 {

    private static ApiClient apiClient = null;

    /**
     * Builds the client on the first call and keeps it in the static field, so every later call
     * returns that same ApiClient.
     */
    public static ApiClient getApiClient() {
        if (apiClient == null) {
            final w.b_2 okHttpBuilder = new w.b_2();
            okHttpBuilder.a(1L, TimeUnit.MINUTES);
            okHttpBuilder.b(1L, TimeUnit.MINUTES);
            okHttpBuilder.c(1L, TimeUnit.MINUTES);
            w okHttpClient = okHttpBuilder.a();

            final g.m.b_2 retroBuilder = new g.m.b_2();
            retroBuilder.a(g.p.a.a_2.a(RetrofitApp.buildOkHttpClient()));
            retroBuilder.a("https://api.example/application/mobile-services/v2/services/");
            retroBuilder.a(okHttpClient);
            g.m retrofit = retroBuilder.a();

            apiClient = new ApiClient(retrofit.a(ApiService.class));
        }
        return apiClient;
    }

    public static f_2 buildOkHttpClient() {
        final g_2 builder = new g_2();
        builder.b();
        builder.c();
        return builder.a();
    }

    /**
     * AppConfig is initialised with this object as its context once the superclass setup has run.
     */
    @Override public void onCreate() {
        super.onCreate();
        AppConfig.init(this);
    }
}
