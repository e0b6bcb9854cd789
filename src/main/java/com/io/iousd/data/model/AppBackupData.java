/*
 * Describes the whole-app backup document as Gson maps it: each public field is bound to a fixed
 * snake_case JSON key, and the nested model types (wallet records, recipes, meal plan entries,
 * medicines and the rest) bring their own keys into the same tree. Keys missing from a parsed file
 * leave lists and strings null and ints 0, so readers must handle each section being absent.
 */
package com.io.iousd.data.model;

import com.google.gson.annotations.SerializedName;
import com.io.iousd.tools.CarCareItem;
import com.io.iousd.tools.Medicine;
import com.io.iousd.tools.MedicineReminders;
import com.io.iousd.tools.PriceAlert;

import java.util.ArrayList;
import java.util.Map;

/** Full app backup. */
public class AppBackupData {
    /**
     * An int, so a file without this key reads as 0 rather than null.
     */
    @SerializedName("format_version")
    public int formatVersion;

    @SerializedName("exported_at")
    public String exportedAt;

    @SerializedName("settings")
    public Map<String, String> settings;

    @SerializedName("expense_categories")
    public ArrayList<String> expenseCategories;

    @SerializedName("income_categories")
    public ArrayList<String> incomeCategories;

    @SerializedName("savings_categories")
    public ArrayList<String> savingsCategories;

    @SerializedName("wallet_records")
    public ArrayList<WalletRecord> walletRecords;

    @SerializedName("recurring_wallet_records")
    public ArrayList<RecurringWalletRecord> recurringWalletRecords;

    @SerializedName("fuel_records")
    public ArrayList<SavedFuelRecord> fuelRecords;

    @SerializedName("vehicle_names")
    public ArrayList<String> vehicleNames;

    @SerializedName("car_care")
    public ArrayList<CarCareItem> carCare;

    @SerializedName("device_id")
    public String deviceId;

    @SerializedName("price_alerts")
    public ArrayList<PriceAlert> priceAlerts;

    // Smart Todo.
    @SerializedName("todo_tasks")
    public ArrayList<TodoTask> todoTasks;

    @SerializedName("todo_lists")
    public ArrayList<TodoList> todoLists;

    // Smart Wallet shared-list link code.
    @SerializedName("wallet_link_code")
    public String walletLinkCode;

    // Recipes & Meal Planning.
    @SerializedName("recipes")
    public ArrayList<Recipe> recipes;

    /**
     * Entries keep the MealPlanEntry keys, including each day's snapshot title and icon, its
     * updated_at stamp and the sync attribution fields.
     */
    @SerializedName("meal_plan")
    public ArrayList<MealPlanEntry> mealPlan;

    @SerializedName("recipe_link_code")
    public String recipeLinkCode;

    // Medicine Reminders: medicines plus the per-dose taken stamps.
    @SerializedName("medicines")
    public ArrayList<Medicine> medicines;

    @SerializedName("medicine_taken")
    public ArrayList<MedicineReminders.TakenDose> medicineTaken;

    @SerializedName("medicine_link_code")
    public String medicineLinkCode;

    /**
     * Stored as a plain count beside the data; nothing in this class ties it to the size of any
     * list above.
     */
    @SerializedName("photo_count")
    public int photoCount;
}
