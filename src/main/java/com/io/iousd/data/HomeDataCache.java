/*
 * Keeps the latest home screen values in static fields shared across the process, with no locking;
 * hasAnyData reads only some of them.
 */
package com.io.iousd.data;

import com.io.iousd.data.model.ExchangeRate;
import com.io.iousd.data.model.FuelPrice;

import java.util.List;

/** Process-static cache for home screen data */
public final class HomeDataCache {
    public static FuelPrice fuelPrice;
    public static FuelPrice previousFuelPrice;
    public static List<ExchangeRate> exchangeRates;
    public static double goldSpotPrice;
    public static double silverSpotPrice;
    public static List<String[]> goldHistory;
    public static List<String[]> silverHistory;

    private HomeDataCache() {}

    /**
     * Metal prices count as present only when above zero, so 0 reads as missing; previousFuelPrice
     * and both histories never affect the result.
     */
    public static boolean hasAnyData() {
        return fuelPrice != null || exchangeRates != null || goldSpotPrice > 0 || silverSpotPrice > 0;
    }
}
