package com.io.iousd.news.model;

import com.google.gson.annotations.SerializedName;

/**
 * The official weather bulletin: the general situation, its issue time, and the texts of up to
 * four days (the first one named by dayname; day2..day4 start with their own "Name:").
 */
public class ContentModel {
    @SerializedName("general") private String general;
    @SerializedName("time") private String time;
    @SerializedName("nashra_time") private String nashra_time;
    @SerializedName("dayname") private String dayname;
    @SerializedName("day") private String day;
    @SerializedName("day2") private String day2;
    @SerializedName("day3") private String day3;
    @SerializedName("day4") private String day4;

    public String getGeneral() { return general; }
    public String getTime() { return time; }
    public String getNashra_time() { return nashra_time; }
    public String getDayname() { return dayname; }
    public String getDay() { return day; }
    public String getDay2() { return day2; }
    public String getDay3() { return day3; }
    public String getDay4() { return day4; }
}
