package com.io.iousd.tools;

/**
 * The latest known value of every asset family a price alert can watch, each in
 * its base unit, with metals per troy ounce. Persisted so a saved alert instantly
 * knows where it stands.
 */
public class PriceSnapshot {

    // Dollar buy rate.
    public double usdBuy;

    // Fuel prices.
    public double fuel95, fuel98, diesel, gas;

    // Metal prices per troy ounce.
    public double gold, silver;

    /** The date stamp carried by the fuel feed. */
    public String fuelDate;

    /**
     * Wall-clock milliseconds of the last save, set by PriceWatch.saveSnapshot.
     */
    public long updatedAt;

    public static final double GRAMS_PER_OUNCE = 31.1035d;

    /**
     * Value of one asset in its reference unit. Returns 0 when that price hasn't
     * been fetched yet, so an alert waits quietly rather than firing on an absent
     * value.
     */
    public double get(String asset) {
        switch (asset) {
            case "usd":      return usdBuy;
            case "fuel95":   return fuel95;
            case "fuel98":   return fuel98;
            case "diesel":   return diesel;
            case "gas":      return gas;
            case "gold":     return gold;
            case "silver":   return silver;
            // Worked example: gold at 3110.35 per ounce is 100 per gram, giving gold_21 = 87.5,
            // gold_18 = 75 and gold_lira = 87.5 × 8 = 700. Silver at 31.1035 gives silver_gram = 1
            // and silver_kilo = 1000.
            case "gold_21":  return gold / GRAMS_PER_OUNCE * 0.875d;
            case "gold_18":  return gold / GRAMS_PER_OUNCE * 0.750d;
            case "gold_lira":return gold / GRAMS_PER_OUNCE * 0.875d * 8d;
            case "silver_gram": return silver / GRAMS_PER_OUNCE;
            case "silver_kilo": return silver * 1000d / GRAMS_PER_OUNCE;
            // An unknown asset key reads as 0, so an alert on it is never checked.
            default:         return 0d;
        }
    }
}
