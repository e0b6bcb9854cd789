package com.io.iousd.news.model;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * News-server endpoints, relative to the base URL given to RestManager.
 * Paths: GET get_weather.php · GET get_weather_full.php?city=&lat=&lon= · POST send_msg.php
 * (form: name, details, links, source, action).
 */
public interface NewsApi {

    @GET("get_weather.php")
    Call<ContentModel> get_weather();

    /** Either a city key or lat/lon (2 decimals); Retrofit leaves null parameters out. */
    @GET("get_weather_full.php")
    Call<WeatherFull> get_weather_full(@Query("city") String city, @Query("lat") String lat,
                                       @Query("lon") String lon);

    /** A message to the editors; links is a JSON array as text, source tags the sending screen. */
    @FormUrlEncoded
    @POST("send_msg.php")
    Call<ResponseBody> send_msg(@Field("name") String name, @Field("details") String details,
                                @Field("links") String linksJson, @Field("source") String source,
                                @Field("action") String action);
}
