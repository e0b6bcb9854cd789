/*
 * Drives the Saved fuel tab end to end under Robolectric with the Arabic qualifier. Activities are
 * built from intents or widget clicks, dialogs are filled and confirmed, and results are read back
 * from PreferencesManager, VehicleStore and the on-screen list. Each UI step is followed by idle()
 * so posted main-thread work finishes before the next lookup. dialog() returns whichever dialog
 * opened most recently, so steps must run in the order a user would take them. Vehicle names get
 * random suffixes so that records and profiles written by one test cannot match lookups in
 * another, and background sync and the oil check run through WorkManager's test driver.
 */
package com.io.iousd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.github.mikephil.charting.charts.BarChart;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.gson.JsonObject;
import com.io.iousd.data.api.ApiService;
import com.io.iousd.data.api.RetrofitClient;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.local.VehicleStore;
import com.io.iousd.data.model.FuelEconomyTest;
import com.io.iousd.data.model.SavedFuelRecord;
import com.io.iousd.data.model.VehicleProfile;
import com.io.iousd.data.model.WalletLinkResponse;
import com.io.iousd.data.model.WalletRecord;
import com.io.iousd.data.model.WalletSyncResponse;
import com.io.iousd.home.QuickAddSheet;
import com.io.iousd.tools.CarCare;
import com.io.iousd.tools.CarExpenses;
import com.io.iousd.util.AppDateFormat;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.OilReminder;
import com.io.iousd.util.WalletSyncEngine;
import com.io.iousd.widget.QuickAddHostActivity;
import com.io.iousd.widget.QuickAddWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;
import java.util.function.Predicate;

/** The Saved fuel tab, its vehicles, and the vehicle board (profiles, oil, sync). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ar") // the app's language, as Android applies it: no locale recreation
public class SavedFuelJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds MainActivity and takes it through create, start and resume, then drains the main
     * looper so any dialog or tab switch it posts during startup already exists when the caller
     * looks for it.
     */
    private MainActivity start(Intent intent) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return a;
    }

    /**
     * Reads the varargs as key/value pairs, so ("widget_target", "fuel_tab") becomes one extra. An
     * odd count makes extras[k + 1] run past the end and throw. With no arguments the intent has
     * no extras.
     */
    private MainActivity start(String... extras) {
        Intent i = new Intent(app, MainActivity.class);
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        return start(i);
    }

    /** The app on the Saved fuel tab, opened from the bottom navigation. */
    private MainActivity fuelTab() {
        MainActivity a = start();
        ((BottomNavigationView) a.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_saved);
        idle();
        return a;
    }

    /**
     * The ViewPager2 page index. The tests expect index 2 whenever the fuel tab is showing.
     */
    private static int tab(MainActivity a) {
        return ((ViewPager2) a.findViewById(R.id.view_pager)).getCurrentItem();
    }

    /**
     * Every notification posted so far, as recorded by Robolectric's NotificationManager shadow.
     */
    private java.util.List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Appends a space and the first six characters of a random UUID, which are hexadecimal digits.
     * This keeps vehicle names distinct across tests that share stored preferences.
     */
    private static String name(String prefix) {
        return prefix + " " + UUID.randomUUID().toString().substring(0, 6);
    }

    /**
     * Robolectric tracks only the newest dialog here. When a rate editor or confirmation opens on
     * top of another dialog, it replaces the earlier one, so a caller that still needs the first
     * dialog must keep its own reference, as the oil test does with d.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void set(AlertDialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    private static String text(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the positive button and then drains the looper, so the save handler and any toast or
     * follow-up dialog have run before the caller asserts.
     */
    private static void press(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first, pre-order search. It tests the root itself first, then each child in index
     * order, and returns the first match, or null when nothing in the tree matches.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Predicate<View> match) {
        if (match.test(root)) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), match);
                if (v != null) return (T) v;
            }
        }
        return null;
    }

    /**
     * Starts from the dialog window's decor view so that views outside the custom content, such as
     * list items of an options dialog, can be found too.
     */
    private static <T extends View> T find(AlertDialog d, Predicate<View> match) {
        return find(d.getWindow().getDecorView(), match);
    }

    /**
     * Matches a TextView whose text equals the string resource as AppLanguage resolves it for the
     * current language. This lets menu items be found by their label when they have no id.
     */
    private static Predicate<View> text(int res) {
        return v -> v instanceof TextView && AppLanguage.str(res).contentEquals(((TextView) v).getText());
    }

    /**
     * Returns the first stored fuel record for that vehicle, or null. Because vehicle names are
     * made unique, only the test's own record can match.
     */
    private SavedFuelRecord record(String vehicle) {
        for (SavedFuelRecord r : PreferencesManager.loadRecords(app)) if (vehicle.equals(r.getVehicleType())) return r;
        return null;
    }

    /**
     * Returns the wallet record linked to a fuel record id, or null once that fuel record's
     * expense has been removed.
     */
    private WalletRecord mirror(String fuelId) {
        for (WalletRecord w : PreferencesManager.loadWalletRecords(app)) if (fuelId.equals(w.getLinkedFuelRecordId())) return w;
        return null;
    }

    /**
     * Builds a record for seeding storage without going through the UI. Each record gets a fresh
     * UUID id and the given counted flag, and its liters and LL amount are what the review tests'
     * totals and chart are computed from.
     */
    private static SavedFuelRecord fill(String vehicle, String type, String ll, float liters, String date, boolean counted) {
        SavedFuelRecord r = new SavedFuelRecord(liters, "1481000", ll, date, type, "", vehicle);
        r.setId(UUID.randomUUID().toString());
        r.setIncluded(counted);
        return r;
    }

    /** Logs a fuel fill-up through the tab's add button (so its wallet expense exists too). */
    private SavedFuelRecord addThroughFab(MainActivity a, String vehicle) {
        // Gives only a vehicle and an LL amount; "900000" is what the edit dialog later shows as
        // "900,000".
        a.findViewById(R.id.fabAdd).performClick();
        idle();
        AlertDialog d = dialog();
        set(d, R.id.etVehicleName, vehicle);
        set(d, R.id.etAmountPaid, "900000");
        press(d);
        return record(vehicle);
    }

    /**
     * Measures and lays out the list at a fixed 1080 by 4000 pixels so the adapter's rows are
     * bound and findViewHolderForAdapterPosition returns holders. Call it again after rows change,
     * as the detail test does after expanding a section.
     */
    private static RecyclerView list(MainActivity a) {
        RecyclerView rv = a.findViewById(R.id.rvSaved);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    // ── Log a fill-up ──────────────────────────────────────────

    @Test
    public void fuelFillUpFromTheQuickAddWidgetIsLoggedWithTheServerPriceAndMirroredToTheWallet() {
        // Creates a home-screen widget instance and clicks its fuel button. The activity start
        // that the click triggers is captured by the application shadow and replayed into
        // MainActivity below.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(QuickAddWidgetProvider.class, R.layout.widget_quick_add);
        widgets.getViewFor(widget).findViewById(R.id.widgetBtnFuel).performClick();
        MainActivity a = start(shadowOf(app).getNextStartedActivity());
        assertEquals(2, tab(a));

        AlertDialog d = dialog();
        // The amounts asserted below need the fetched fuel price, so the test waits for the price
        // label to appear before typing.
        TestApp.await(() -> d.findViewById(R.id.tvFuelPriceLabel).getVisibility() == View.VISIBLE);
        String car = name("Civic");
        set(d, R.id.etVehicleName, car);
        set(d, R.id.etLitersPaid, "20"); // a 20-litre tank at getfuel.php's 1,481,000 LL
        set(d, R.id.etNotes, "full tank");
        // 20 litres at the fetched tank price gives 1,481,000 LL. In dollars, 1,481,000 / 90,000 =
        // 16.455…, which is shown rounded to two decimals as 16.46.
        assertEquals("1,481,000", text(d, R.id.etAmountPaid));
        assertEquals("16.46", text(d, R.id.etUsdAmount)); // at the stored rate, 90,000
        press(d);

        SavedFuelRecord r = record(car);
        assertEquals("car_fuel", r.getType());
        assertEquals(20f, r.getLitrCount(), 0f);
        assertEquals("1481000", r.getTankeCost());
        // The stored price date is the date of the fetched fuel price, not the fill date checked
        // on the next line but one.
        assertEquals("2025-06-17", r.getTankPriceDate());
        assertEquals("LL", r.getPrimaryCurrency());
        assertEquals(AppDateFormat.today(), r.getDate());
        assertTrue(r.isIncluded());
        // The mirror uses the fuel category label, and its notes are built as car emoji, vehicle
        // name, a bullet and the fill-up notes.
        WalletRecord w = mirror(r.getId());
        assertEquals("expense", w.getType());
        assertEquals("بنزين", w.getCategory());
        assertEquals("1,481,000", w.getAmountLL());
        assertEquals("🚗 " + car + " • full tank", w.getNotes());
        // Sections start collapsed, so the new vehicle adds exactly one adapter item; its records
        // appear only after the header is clicked.
        assertEquals(1, list(a).getAdapter().getItemCount()); // the vehicle's section on the tab
        assertTrue(PreferencesManager.loadVehicleNames(app).contains(car));
    }

    @Test
    public void oilChangeFromQuickAddInUsdAtAnEditedRate() {
        // Opens the widget's quick-add host activity directly on the fuel sheet, without going
        // through MainActivity.
        Robolectric.buildActivity(QuickAddHostActivity.class,
                QuickAddHostActivity.intent(app, QuickAddSheet.FUEL)).setup();
        idle();
        AlertDialog d = dialog();
        // Switching to oil hides the litres field, and the saved record ends up with 0 litres.
        d.findViewById(R.id.chipTypeOil).performClick();
        assertEquals(View.GONE, d.findViewById(R.id.litersFieldGroup).getVisibility());
        String car = name("Kia");
        set(d, R.id.etVehicleName, car);
        set(d, R.id.etUsdAmount, "25");
        // 25 USD at the stored rate of 90,000 gives 2,250,000 LL.
        assertEquals("2,250,000", text(d, R.id.etAmountPaid));

        // Tapping the rate text opens a second dialog whose only EditText holds the rate.
        // Confirming 100,000 recomputes LL from the USD amount: 25 × 100,000 = 2,500,000.
        d.findViewById(R.id.tvFuelDefaultRate).performClick();
        idle();
        AlertDialog rate = dialog();
        ((EditText) find(rate, v -> v instanceof EditText)).setText("100000");
        press(rate);
        assertEquals("2,500,000", text(d, R.id.etAmountPaid)); // USD stays primary
        press(d);

        SavedFuelRecord r = record(car);
        assertEquals("car_oil", r.getType());
        assertEquals(0f, r.getLitrCount(), 0f);
        assertEquals("25", r.getUsdAmount());
        assertEquals("USD", r.getPrimaryCurrency());
        assertEquals(100000f, r.getExchangeRate(), 0.5f);
        // Oil records carry no tank price date, unlike the fuel record in the widget test.
        assertNull(r.getTankPriceDate());
        WalletRecord w = mirror(r.getId());
        assertEquals("زيت", w.getCategory());
        assertEquals("USD", w.getPrimaryCurrency());
    }

    @Test
    public void quickAddRouteOpensTheFuelDialogAndAnEmptyFormSavesNothing() {
        // The extras pair up as widget_target=quick_add and widget_category=FUEL, which selects
        // the fuel tab and opens its add dialog during startup.
        MainActivity a = start("widget_target", "quick_add", "widget_category", QuickAddSheet.FUEL);
        assertEquals(2, tab(a));
        // Confirming the untouched form shows the fill-all-fields toast and writes neither a fuel
        // record nor a wallet record.
        press(dialog());
        assertEquals(AppLanguage.str(R.string.fill_all_fields), ShadowToast.getTextOfLatestToast());
        assertTrue(PreferencesManager.loadRecords(app).isEmpty());
        assertTrue(PreferencesManager.loadWalletRecords(app).isEmpty());
    }

    @Test
    public void fuelSyncNoticeOpensTheTabWithoutTheAddDialog() {
        // The fuel_tab target only switches tabs; assertNull proves no dialog was shown at all.
        MainActivity a = start("widget_target", "fuel_tab");
        assertEquals(2, tab(a));
        assertNull(ShadowDialog.getLatestDialog());
    }

    // ── Review the log ─────────────────────────────────────────

    @Test
    public void reviewSearchChipsSummariesTrendChartAndCalculator() {
        String a = name("A"), b = name("B");
        Calendar old = Calendar.getInstance();
        old.add(Calendar.MONTH, -3);
        // Seeds four records: vehicle A's 900,000 fill (10 L, notes "highway") and 450,000 oil
        // change this month, vehicle B's uncounted 1,800,000 fill, and A's 600,000 fill from three
        // months back.
        ArrayList<SavedFuelRecord> seed = new ArrayList<>();
        String today = AppDateFormat.today();
        SavedFuelRecord highway = fill(a, "car_fuel", "900,000", 10, today, true);
        highway.setNotes("highway");
        seed.add(highway);
        seed.add(fill(a, "car_oil", "450,000", 0, today, true));
        seed.add(fill(b, "car_fuel", "1,800,000", 20, today, false)); // not counted
        seed.add(fill(a, "car_fuel", "600,000", 8, AppDateFormat.format(old.getTime()), true));
        PreferencesManager.saveRecords(app, seed);

        MainActivity m = fuelTab();
        RecyclerView.Adapter<?> rows = list(m).getAdapter();
        // The default range is this month, so the sections for A and B show and the old fill is
        // left out.
        assertEquals(2, rows.getItemCount()); // this month: one section per vehicle
        TextView fuelTotal = m.findViewById(R.id.tvFuelTotal);
        // Counted fuel this month is A's 900,000 alone, because B is excluded; 900,000 / 90,000 =
        // $10.
        assertTrue(fuelTotal.getText().toString().startsWith("$10  •  900,000"));
        assertTrue(((TextView) m.findViewById(R.id.tvOilTotal)).getText().toString().contains("450,000"));

        ((EditText) m.findViewById(R.id.etFuelSearch)).setText("HIGHWAY");
        assertEquals(1, rows.getItemCount());
        ((EditText) m.findViewById(R.id.etFuelSearch)).setText("");
        // The first click turns fuel off and the second turns it back on before the vehicle chip
        // is tested.
        m.findViewById(R.id.chipFuel).performClick(); // oil only: only A has oil
        assertEquals(1, rows.getItemCount());
        m.findViewById(R.id.chipFuel).performClick();
        // The vehicle filter chips are labelled with the vehicle names, and picking B leaves B's
        // section alone.
        Chip chipB = find(m.findViewById(R.id.vehicleFilterChipGroup), v -> v instanceof Chip && b.contentEquals(((Chip) v).getText()));
        chipB.performClick();
        assertEquals(1, rows.getItemCount());

        m.findViewById(R.id.btnRangeAll).performClick();
        assertEquals(AppLanguage.str(R.string.summary_all), ((TextView) m.findViewById(R.id.tvSummaryTitle)).getText().toString());
        // Over all time the counted fuel is 900,000 + 600,000 = 1,500,000; B's 1,800,000 still
        // stays out.
        assertTrue(fuelTotal.getText().toString().contains("1,500,000"));

        m.findViewById(R.id.btnToggleSummary).performClick(); // per-vehicle rows (counted only) and the chart
        // Only A is counted, so the per-vehicle summary has a single row.
        assertEquals(1, ((ViewGroup) m.findViewById(R.id.summaryContentContainer)).getChildCount());
        assertEquals(View.VISIBLE, m.findViewById(R.id.fuelTrendContainer).getVisibility());
        BarChart chart = m.findViewById(R.id.chartFuelTrend);
        // Entry 5 is the current month: 900,000 fuel + 450,000 oil = 1,350,000. Entry 2, three
        // months earlier, holds the 600,000 fill. B's uncounted fill appears in neither.
        assertEquals(1_350_000f, chart.getData().getDataSets().get(0).getEntryForIndex(5).getY(), 0f);
        assertEquals(600_000f, chart.getData().getDataSets().get(0).getEntryForIndex(2).getY(), 0f);

        TextView calcPrice = m.findViewById(R.id.calcFuelPrice);
        // The calculator starts from the fetched tank price, which works out to 74,050 per litre.
        TestApp.await(() -> "1,481,000".equals(calcPrice.getText().toString())); // getfuel.php
        ((EditText) m.findViewById(R.id.calcFuelLiters)).setText("10");
        // 10 L × 74,050 = 740,500. Editing the price then solves for litres instead: 2,962,000 /
        // 74,050 = 40.00.
        assertEquals("740,500", calcPrice.getText().toString());
        calcPrice.setText("2,962,000");
        assertEquals("40.00", ((TextView) m.findViewById(R.id.calcFuelLiters)).getText().toString());
    }

    @Test
    public void aCostWithADecimalPartIsLeftOutOfTheTotalsAndTheTrend() {
        String a = name("A");
        ArrayList<SavedFuelRecord> seed = new ArrayList<>();
        seed.add(fill(a, "car_fuel", "900,000", 10, AppDateFormat.today(), true));
        // This cost has a decimal part. The row total and the chart both show only the 900,000
        // fill, so this record adds nothing to either.
        seed.add(fill(a, "car_fuel", "450,000.5", 5, AppDateFormat.today(), true));
        PreferencesManager.saveRecords(app, seed);
        MainActivity m = fuelTab();
        TextView total = find(list(m), v -> v instanceof TextView && ((TextView) v).getText().toString().contains("900,000"));
        assertTrue(total != null);
        m.findViewById(R.id.btnToggleSummary).performClick();
        BarChart chart = m.findViewById(R.id.chartFuelTrend);
        assertEquals(900_000f, chart.getData().getDataSets().get(0).getEntryForIndex(5).getY(), 0f);
    }

    @Test
    public void recordDetailEditsAndDeletesTheRecordWithItsWalletExpense() {
        MainActivity m = fuelTab();
        String car = name("Golf");
        SavedFuelRecord r = addThroughFab(m, car);
        RecyclerView rv = list(m);
        // Position 0 is the vehicle header, and clicking it expands the section. list(m) is called
        // again so the record row at position 1 is laid out and bound.
        rv.findViewHolderForAdapterPosition(0).itemView.performClick(); // expand the vehicle
        rv = list(m);
        rv.findViewHolderForAdapterPosition(1).itemView.performClick(); // the record
        idle();
        // Clicking the record opens an options dialog whose items have no ids, so they are found
        // by their localized label.
        find(dialog(), text(R.string.menu_edit)).performClick();
        idle();
        AlertDialog edit = dialog();
        assertEquals("900,000", text(edit, R.id.etAmountPaid));
        set(edit, R.id.etNotes, "airport");
        press(edit);
        assertEquals("airport", record(car).getNotes());
        // Editing keeps the record's id and rewrites the linked wallet expense's notes with the
        // new text.
        assertEquals(r.getId(), record(car).getId());
        assertEquals("🚗 " + car + " • airport", mirror(r.getId()).getNotes());

        list(m).findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        // Deleting asks for confirmation. Afterwards the fuel record and its linked expense are
        // both gone, and the now-empty vehicle section disappears.
        find(dialog(), text(R.string.delete_pill)).performClick();
        idle();
        press(dialog()); // "are you sure"
        assertNull(record(car));
        assertNull(mirror(r.getId()));
        assertEquals(0, list(m).getAdapter().getItemCount());
    }

    // ── Manage vehicles ────────────────────────────────────────

    @Test
    public void vehicleRenameIconCountToggleAndDelete() {
        MainActivity m = fuelTab();
        String car = name("Rio"), renamed = name("Picanto");
        SavedFuelRecord r = addThroughFab(m, car);
        VehicleStore.setOdometer(app, car, 30_000); // its profile follows the rename and icon

        // Long-pressing the header opens the vehicle editor, which has one EditText for the name,
        // icon chips and a counted checkbox.
        list(m).findViewHolderForAdapterPosition(0).itemView.performLongClick();
        idle();
        AlertDialog d = dialog();
        ((EditText) find(d, v -> v instanceof EditText)).setText(renamed);
        Chip van = find(d, v -> v instanceof Chip && "🚐".contentEquals(((Chip) v).getText()));
        van.performClick();
        ((CheckBox) find(d, v -> v.getClass() == CheckBox.class)).setChecked(false);
        press(d);

        // The rename moves the stored record to the new name, and clearing the checkbox marks both
        // the vehicle and its record as not counted.
        assertNull(record(car));
        assertFalse(record(renamed).isIncluded());
        assertFalse(PreferencesManager.isVehicleCounted(app, renamed));
        assertEquals("🚐", PreferencesManager.getVehicleIcon(app, renamed));
        assertTrue(PreferencesManager.loadVehicleNames(app).contains(renamed));
        assertFalse(PreferencesManager.loadVehicleNames(app).contains(car));
        // The mirror's notes are rebuilt from the new name; the fill had no notes, so only the
        // emoji and the name remain.
        assertEquals("🚗 " + renamed, mirror(r.getId()).getNotes());
        VehicleProfile p = VehicleStore.profileFor(app, renamed);
        assertEquals("🚐", p.icon);
        assertEquals(30_000, p.odometerKm, 0);
        // The header of an uncounted vehicle ends with the 🚫 mark.
        assertTrue(((TextView) list(m).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.tvFuelHeaderVehicle)).getText().toString().endsWith("🚫"));

        m.findViewById(R.id.fabAdd).performClick();
        idle();
        AlertDialog add = dialog();
        ChipGroup chips = add.findViewById(R.id.vehicleChipGroup);
        ((Chip) find(chips, v -> v instanceof Chip && renamed.contentEquals(((Chip) v).getText()))).performCloseIconClick();
        idle();
        press(dialog());
        assertFalse(PreferencesManager.loadVehicleNames(app).contains(renamed));
        assertNull(PreferencesManager.getVehicleIcon(app, renamed));
    }

    // ── Vehicle board sync, odometer, economy tests, oil reminder, car expenses ──

    @Test
    public void vehicleBoardSyncsOverTheWalletLink() throws Exception {
        // Notifications need this runtime permission on API 33 and later, or the car-care notice
        // checked below could not be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ApiService api = RetrofitClient.getMainApi();
        String car = name("Jeep"), other = "device-" + UUID.randomUUID();
        // Creates a wallet link as this device and joins it from a second, randomly generated
        // device id. That second device then pushes vehicle rows that the app is expected to pull.
        WalletLinkResponse link = api.walletCreateLink(PreferencesManager.getDeviceId(app), "Lina").execute().body();
        assertTrue(api.walletJoinLink(link.getCode(), other, "Rami").execute().body().isSuccess());
        JsonObject care = new JsonObject(), expense = new JsonObject();
        care.addProperty("kind", "care");
        care.addProperty("vehicle", car);
        care.addProperty("type", "battery");
        expense.addProperty("kind", "expense");
        expense.addProperty("vehicle", car);
        expense.addProperty("title", "Wash");
        expense.addProperty("amountUsd", 12);
        // Builds two sync rows, each with a client_id, a deleted flag and a data object whose kind
        // is care or expense.
        String pushed = "[{\"client_id\":\"care-" + car + "\",\"deleted\":false,\"data\":" + care
                + "},{\"client_id\":\"exp-" + car + "\",\"deleted\":false,\"data\":" + expense + "}]";
        assertTrue(api.vehicleSync(link.getLinkId(), other, "Rami", "", pushed).execute().body().isSuccess());

        // Links this install to the same link, so its sync worker talks to the shared link id.
        WalletSyncEngine.linkLocally(app, link.getLinkId(), link.getCode(), false, false);
        VehicleStore.setOdometer(app, car, 12_000); // a local vehicle change asks for a wallet sync
        // The odometer change enqueues unique work named wallet_sync_now. The test driver marks
        // its constraints and initial delay as met so the worker runs, and the test then waits
        // until the pushed expense has been stored locally.
        WorkInfo work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("wallet_sync_now").get().get(0);
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(work.getId());
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(work.getId());
        TestApp.await(() -> CarExpenses.forVehicle(app, car).size() == 1);

        assertEquals("battery", CarCare.loadRaw(app).get(0).type);
        assertEquals("Wash", CarExpenses.forVehicle(app, car).get(0).title);
        // At least one notification must carry a content intent whose open_tool extra is car_care.
        boolean told = false;
        for (Notification n : notifications()) {
            told |= "car_care".equals(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("open_tool"));
        }
        assertTrue(told);
        // Pulling as the second device with an empty push returns the link's rows. The profile row
        // with the local name and odometer proves that the app pushed its vehicle change.
        JsonObject profile = null;
        for (WalletSyncResponse.RecordDto row : api.vehicleSync(link.getLinkId(), other, "Rami", "", "[]").execute().body().getRecords()) {
            if ("profile".equals(row.getData().get("kind").getAsString())) profile = row.getData();
        }
        assertEquals(car, profile.get("name").getAsString());
        assertEquals(12_000, profile.get("odometer_km").getAsDouble(), 0);
    }

    @Test
    public void dueOilChangeIsNotifiedByTheScheduledCheckAndItsTapOpensAnOilFillUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        String car = name("Golf");
        FuelEconomyTest test = new FuelEconomyTest();
        test.startKm = 50_000;
        test.stopKm = 50_600;
        // 600 km on 48 L is 600 / 48 = 12.5 km per litre.
        test.liters = 48; // 12.5 km per litre
        VehicleStore.addTest(app, car, test);
        VehicleProfile p = VehicleStore.profileFor(app, car);
        // With the last change at 50,000 and an interval of 1,000, the change is due at 51,000 km.
        p.oilIntervalKm = 1_000;
        p.lastOilKm = 50_000;
        p.oilAlert = true;
        VehicleStore.upsertProfile(app, p);
        // 40 L × 12.5 = 500 km beyond the test's 50,600 stop reading gives an estimate of 51,100,
        // which is past the 51,000 mark.
        PreferencesManager.addRecord(app, fill(car, "car_fuel", "1,184,800", 40, AppDateFormat.today(), true)); // +500 km

        // The periodic check is already enqueued as oil_reminder_periodic, and setPeriodDelayMet
        // lets one period run.
        WorkInfo check = WorkManager.getInstance(app).getWorkInfosForUniqueWork("oil_reminder_periodic").get().get(0);
        WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(check.getId());
        Notification n = notifications().get(0);
        assertEquals("oil_change", n.getChannelId());
        // The time of the notice is stored against the profile id and is positive once the notice
        // has been sent.
        assertTrue(VehicleStore.getOilNotifiedAt(app, p.id) > 0);

        // Replaying the notification's intent opens the fuel tab with the oil chip checked and the
        // vehicle name already filled in.
        MainActivity a = start(shadowOf(n.contentIntent).getSavedIntent());
        assertEquals(2, tab(a));
        AlertDialog d = dialog();
        assertTrue(((Chip) d.findViewById(R.id.chipTypeOil)).isChecked());
        assertEquals(car, text(d, R.id.etVehicleName));
    }

    @Test
    public void oilProjectionNeedsIntervalReadingTestAndLastChange() {
        String car = name("Polo");
        // Each missing input is reported in turn: interval, then odometer, then economy test, then
        // last change, and only then READY.
        assertEquals(OilReminder.NEEDS_INTERVAL, OilReminder.status(app, car).state);
        VehicleProfile p = VehicleStore.getOrCreateProfile(app, car);
        p.oilIntervalKm = 5_000;
        VehicleStore.upsertProfile(app, p);
        assertEquals(OilReminder.NEEDS_ODOMETER, OilReminder.status(app, car).state);
        PreferencesManager.addRecord(app, fill(car, "car_fuel", "900,000", 30, AppDateFormat.today(), true));
        VehicleStore.setOdometer(app, car, 80_000); // fills from before the reading add no distance
        assertEquals(OilReminder.NEEDS_TEST, OilReminder.status(app, car).state);
        FuelEconomyTest test = new FuelEconomyTest();
        test.startKm = 80_000;
        test.stopKm = 80_400;
        test.liters = 40; // 10 km per litre
        VehicleStore.addTest(app, car, test);
        assertEquals(OilReminder.NEEDS_LAST_CHANGE, OilReminder.status(app, car).state);
        // Records the change at the current estimate of 80,400, the test's stop reading, so the
        // next change falls due at 80,400 + 5,000 = 85,400.
        VehicleStore.markOilChanged(app, car);
        PreferencesManager.addRecord(app, fill(car, "car_fuel", "900,000", 20, AppDateFormat.today(), true));

        // 20 L × 10 km/L adds 200 km, so the estimate is 80,400 + 200 = 80,600 and 85,400 − 80,600
        // = 4,800 km remain. The position comes from fills rather than a reading, so estimated is
        // true.
        OilReminder.Status s = OilReminder.status(app, car);
        assertEquals(OilReminder.READY, s.state);
        assertTrue(s.estimated);
        assertEquals(80_600, s.currentKm, 0.01);
        assertEquals(85_400, s.dueKm, 0.01);
        assertEquals(4_800, s.remainingKm, 0.01);
        assertFalse(s.isDue());
        // 10 km per litre × 20 litres = 200 km.
        assertEquals(200, VehicleStore.latestTest(app, car).kmPer20Liters(), 0.01);
    }
}
