/*
 * Gson-mapped vehicle record holding identity, fuel, odometer and oil-change fields. It is a plain
 * field holder with no logic.
 */
package com.io.iousd.data.model;

import com.google.gson.annotations.SerializedName;

public class VehicleProfile {
    @SerializedName("id") public String id;
    @SerializedName("name") public String name;
    @SerializedName("plate") public String plate;
    @SerializedName("make") public String make;
    @SerializedName("model") public String model;
    @SerializedName("year") public String year;
    @SerializedName("color") public String color;
    @SerializedName("fuel_type") public String fuelType;
    /**
     * Stored as text, unlike the numeric odometer fields, so callers must parse it before doing
     * arithmetic.
     */
    @SerializedName("tank_liters") public String tankLiters;
    @SerializedName("odometer_km") public double odometerKm;
    @SerializedName("odometer_date") public String odometerDate;
    @SerializedName("notes") public String notes;
    @SerializedName("icon") public String icon;
    // Oil-change tracking.
    @SerializedName("oil_interval_km") public double oilIntervalKm;
    @SerializedName("last_oil_km") public double lastOilKm;
    @SerializedName("last_oil_date") public String lastOilDate;
    @SerializedName("oil_alert") public boolean oilAlert;
}
