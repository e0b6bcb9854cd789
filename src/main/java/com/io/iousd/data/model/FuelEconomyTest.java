package com.io.iousd.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** A fuel-economy test run on one vehicle: the distance between the start and
 *  stop odometer readings together with the liters and cost of the fills in
 *  between, giving km per 20 L, L/100 km and cost per 100 km. */
public class FuelEconomyTest {
    @SerializedName("id") public String id;
    @SerializedName("vehicle_id") public String vehicleId;
    @SerializedName("vehicle_name") public String vehicleName;
    @SerializedName("by_name") public String byName;
    @SerializedName("finished_at") public long finishedAt;

    @SerializedName("start_km") public double startKm;
    @SerializedName("stop_km") public double stopKm;
    @SerializedName("stop_date") public String stopDate;
    /**
     * Starting empty means an instance built in code has non-null lists before anything is added.
     */
    @SerializedName("known_record_ids") public List<String> knownRecordIds = new ArrayList<>();
    @SerializedName("excluded_record_ids") public List<String> excludedRecordIds = new ArrayList<>();
    @SerializedName("start_date") public String startDate;

    /** Local-only state, never serialized. */
    public transient boolean lastFillFull;

    @SerializedName("fills") public int fills;
    @SerializedName("liters") public double liters;
    @SerializedName("cost_ll") public double costLl;
    @SerializedName("cost_usd") public double costUsd;

    public double distanceKm()     { return stopKm - startKm; }
    /**
     * Example: 500 km on 40 L gives 20 * 500 / 40 = 250 km per 20 L. Zero liters returns 0 rather
     * than dividing by zero. A stop reading below the start gives a negative result.
     */
    public double kmPer20Liters()  { return liters > 0 ? 20 * (distanceKm() / liters) : 0; }
    /**
     * Example: 40 L over 500 km gives 8 L/100 km. A zero or negative distance returns 0, as in the
     * cost rates below.
     */
    public double litersPer100Km() { double d = distanceKm(); return d > 0 ? liters / d * 100 : 0; }
    public double usdPer100Km()    { double d = distanceKm(); return d > 0 ? costUsd / d * 100 : 0; }
    public double llPer100Km()     { double d = distanceKm(); return d > 0 ? costLl / d * 100 : 0; }
}
