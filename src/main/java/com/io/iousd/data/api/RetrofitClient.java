/*
 * Builds one Retrofit instance per base URL on first use and hands out ApiService proxies from it.
 * Each getter compares the cached instance's base URL with what base yields right now and rebuilds
 * on a difference, so setting iousd.server while the app runs redirects later calls. The three
 * getters differ only in the cached field, the default URL and the path added to an override
 * server.
 */
package com.io.iousd.data.api;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** Lazily built Retrofit clients for API access */
public class RetrofitClient {

    private static final String BASE_URL_MAIN = "https://main-api.example/files/";
    private static final String BASE_URL_GOLD = "https://api.gold-api.com/";
    private static final String BASE_URL_CHART = "https://charts.example/api/";

    /**
     * The URL as given, or, when the system property iousd.server names a server (a base URL
     * ending in a slash, such as the stand-in's), that server plus path. Read on every call.
     */
    public static String base(String url, String path) {
        // If the property is set to S, the result is S followed by path, so base(BASE_URL_MAIN,
        // "files/") gives S plus "files/"; a missing or empty property returns url unchanged.
        String server = System.getProperty("iousd.server");
        return server == null || server.isEmpty() ? url : server + path;
    }

    /**
     * Each field is null until its getter first runs and is replaced whenever the base URL
     * changes.
     */
    private static Retrofit mainRetrofit;
    private static Retrofit goldRetrofit;
    private static Retrofit chartRetrofit;

    /**
     * Each call makes a new OkHttpClient, so every rebuilt Retrofit gets its own connection pool;
     * BASIC logging records request and response lines, and all three timeouts are 60 seconds.
     */
    private static OkHttpClient createClient() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        return new OkHttpClient.Builder()
            .addInterceptor(logging)
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();
    }

    public static ApiService getMainApi() {
        // Rebuild when nothing is cached yet or when base now yields a different URL; otherwise
        // the earlier instance is reused.
        if (mainRetrofit == null || !mainRetrofit.baseUrl().toString().equals(base(BASE_URL_MAIN, "files/"))) {
            mainRetrofit = new Retrofit.Builder()
                .baseUrl(base(BASE_URL_MAIN, "files/"))
                .client(createClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        }
        // create returns a fresh proxy on each call; the Retrofit instance, not the proxy, is what
        // stays cached.
        return mainRetrofit.create(ApiService.class);
    }

    public static ApiService getGoldApi() {
        // An empty path means an override server is used as given, with no folder added.
        if (goldRetrofit == null || !goldRetrofit.baseUrl().toString().equals(base(BASE_URL_GOLD, ""))) {
            goldRetrofit = new Retrofit.Builder()
                .baseUrl(base(BASE_URL_GOLD, ""))
                .client(createClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        }
        return goldRetrofit.create(ApiService.class);
    }

    public static ApiService getChartApi() {
        // Override servers get "api/" appended, matching the trailing folder of the default chart
        // URL.
        if (chartRetrofit == null || !chartRetrofit.baseUrl().toString().equals(base(BASE_URL_CHART, "api/"))) {
            chartRetrofit = new Retrofit.Builder()
                .baseUrl(base(BASE_URL_CHART, "api/"))
                .client(createClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        }
        return chartRetrofit.create(ApiService.class);
    }
}
