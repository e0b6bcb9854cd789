/*
 * Gson-mapped weather response holding a city, current conditions, hourly and daily forecast
 * lists, alert strings and a list of cities, plus success and stale flags and an update time.
 * Numeric fields in the nested types are boxed, so a value missing from the JSON stays null rather
 * than reading as zero. The list accessors shield callers from absent arrays.
 */
package com.io.iousd.news.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** طقس كامل: الحالي + ساعي + يومي + تنبيهات + مدن. */
public class WeatherFull {

    @SerializedName("success") public boolean success;
    @SerializedName("city") public City city;
    @SerializedName("stale") public boolean stale;
    @SerializedName("updated_at") public long updatedAt;
    @SerializedName("current") public Current current;
    @SerializedName("hourly") public List<Hour> hourly;
    @SerializedName("daily") public List<Day> daily;
    @SerializedName("alerts") public List<String> alerts;
    @SerializedName("cities") public List<City> cities;

    /**
     * Each accessor returns a fresh empty list when the field is null, so callers can iterate
     * without a null check. Items added to that empty list are not kept on the object, because the
     * field itself stays null.
     */
    public List<Hour> hourly() { return hourly == null ? new ArrayList<>() : hourly; }
    public List<Day> daily()   { return daily == null ? new ArrayList<>() : daily; }
    public List<String> alerts() { return alerts == null ? new ArrayList<>() : alerts; }
    public List<City> cities() { return cities == null ? new ArrayList<>() : cities; }

    /**
     * Used both for the selected city and for every entry of the cities list. key, ar and en are
     * read as plain strings with no defaults.
     */
    public static class City {
        @SerializedName("key") public String key;
        @SerializedName("ar") public String ar;
        @SerializedName("en") public String en;
    }

    public static class Current {
        @SerializedName("symbol") public String symbol;
        @SerializedName("temp") public Double temp;
        @SerializedName("feels") public Double feels;
        @SerializedName("wind") public Integer wind;
        @SerializedName("gust") public Integer gust;
        @SerializedName("wind_dir") public Integer windDir;
        @SerializedName("humidity") public Integer humidity;
        @SerializedName("dew") public Double dew;
        @SerializedName("uv") public Double uv;
        @SerializedName("clouds") public Integer clouds;
        @SerializedName("pressure") public Integer pressure;
        @SerializedName("fog") public Integer fog;
    }

    /**
     * One hourly slot. time is filled from the short JSON field "t", and rain and pop stay null
     * when the JSON omits them.
     */
    public static class Hour {
        @SerializedName("t") public long time;
        @SerializedName("symbol") public String symbol;
        @SerializedName("temp") public Double temp;
        @SerializedName("rain") public Double rain;
        @SerializedName("pop") public Integer pop;
    }

    public static class Day {
        /**
         * date is kept as the raw JSON string with no parsing, while sunrise and sunset are boxed
         * Longs that stay null when absent.
         */
        @SerializedName("date") public String date;
        @SerializedName("symbol") public String symbol;
        @SerializedName("min") public Double min;
        @SerializedName("max") public Double max;
        @SerializedName("rain") public Double rain;
        @SerializedName("pop") public Integer pop;
        @SerializedName("wind") public Integer wind;
        @SerializedName("sunrise") public Long sunrise;
        @SerializedName("sunset") public Long sunset;
    }
}
