/*
 * Maps one fuel-price row from JSON to private fields with a getter and setter for each, so a row
 * can be read from a response or built and edited in code.
 */
package com.io.iousd.data.model;

import com.google.gson.annotations.SerializedName;

public class FuelPrice {
    /**
     * Only id is an int and reads as 0 when absent; every other field is a String and stays null
     * when its key is missing.
     */
    @SerializedName("id")               private int    id;
    /**
     * Java field names differ from the JSON keys (price95 for f_price_95, fuelDate for f_date), so
     * renaming a field leaves the wire format alone but editing an annotation changes it.
     */
    @SerializedName("f_price_95")       private String price95;
    @SerializedName("f_price_98")       private String price98;
    @SerializedName("mazot")            private String mazot;
    @SerializedName("gaz")              private String gaz;
    /**
     * f_date and date are two separate keys with separate fields; neither is derived from the
     * other here.
     */
    @SerializedName("f_date")           private String fuelDate;
    @SerializedName("date")             private String date;
    @SerializedName("show")             private String show;
    @SerializedName("f_indicator_b")    private String indicatorBenzene;
    @SerializedName("f_indicator_m")    private String indicatorMazot;
    @SerializedName("f_indicator_g")    private String indicatorGaz;

    public int    getId()                  { return id; }
    public String getPrice95()             { return price95; }
    public String getPrice98()             { return price98; }
    public String getMazot()               { return mazot; }
    public String getGaz()                 { return gaz; }
    public String getFuelDate()            { return fuelDate; }
    public String getDate()                { return date; }
    public String getShow()                { return show; }
    public String getIndicatorBenzene()    { return indicatorBenzene; }
    public String getIndicatorMazot()      { return indicatorMazot; }
    public String getIndicatorGaz()        { return indicatorGaz; }

    public void setId(int id)                           { this.id = id; }
    public void setPrice95(String price95)              { this.price95 = price95; }
    public void setPrice98(String price98)              { this.price98 = price98; }
    public void setMazot(String mazot)                  { this.mazot = mazot; }
    public void setGaz(String gaz)                      { this.gaz = gaz; }
    public void setFuelDate(String fuelDate)            { this.fuelDate = fuelDate; }
    public void setDate(String date)                    { this.date = date; }
    public void setShow(String show)                    { this.show = show; }
    public void setIndicatorBenzene(String v)           { this.indicatorBenzene = v; }
    public void setIndicatorMazot(String v)             { this.indicatorMazot = v; }
    public void setIndicatorGaz(String v)               { this.indicatorGaz = v; }
}
