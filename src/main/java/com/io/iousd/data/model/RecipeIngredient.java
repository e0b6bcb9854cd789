package com.io.iousd.data.model;

import com.google.gson.annotations.SerializedName;

/** One ingredient line: amount as typed ("1/2", "200"), a unit key and a name. */
public class RecipeIngredient {
    @SerializedName("amount") private String amount;
    @SerializedName("unit") private String unit;
    @SerializedName("name") private String name;

    public RecipeIngredient(String amount, String unit, String name) {
        this.amount = amount;
        this.unit = unit;
        this.name = name;
    }

    /** The getters never return null, so callers can test isEmpty() directly. */
    public String getAmount() { return amount != null ? amount : ""; }
    public String getUnit() { return unit != null ? unit : ""; }
    public String getName() { return name != null ? name : ""; }
}
