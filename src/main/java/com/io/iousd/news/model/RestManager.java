package com.io.iousd.news.model;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** Builds the news-server client, one per base URL, shared by every RestManager. */
public class RestManager {

    private static final Map<String, NewsApi> SERVICES = new HashMap<>();

    /**
     * The base URL must end with a slash. Responses go through a small HTTP cache in the app's
     * cache dir, which honours the server's cache headers.
     */
    public NewsApi getNewsService(Context context, String baseUrl) {
        synchronized (SERVICES) {
            NewsApi api = SERVICES.get(baseUrl);
            if (api != null) return api;
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
            OkHttpClient client = new OkHttpClient.Builder()
                    .cache(new Cache(new File(context.getApplicationContext().getCacheDir(), "news_http"),
                            2L * 1024 * 1024))
                    .addInterceptor(logging)
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            api = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(NewsApi.class);
            SERVICES.put(baseUrl, api);
            return api;
        }
    }
}
