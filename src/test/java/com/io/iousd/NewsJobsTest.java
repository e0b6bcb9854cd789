/*
 * Robolectric tests that drive the News screen, its weather section and the Pito text editor the
 * way a user would, then check what each screen shows. Each test starts MainActivity or
 * PitoActivity, or a home-screen widget, from a real Intent. It taps views and moves the paused
 * main looper forward with idle. Weather tests first fetch the server's own forecast through the
 * app's news client, then wait until the hero and the bulletin show that same forecast, so the
 * asserts compare the screen against live data. The saved "weather_ui" city is shared between
 * tests and the screen, and awaitWeather checks it too.
 */
package com.io.iousd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.io.iousd.data.api.RetrofitClient;
import com.io.iousd.news.NewsFragment;
import com.io.iousd.news.model.RestManager;
import com.io.iousd.news.model.WeatherFull;
import com.io.iousd.news.pito.PitoActivity;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.widget.QuickAddWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** News (19), the weather inside it (20) and the Pito news-text editor (21). */
@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest {

    /**
     * The Robolectric application, used for shared preferences, started activities and system
     * services in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Moves the paused main looper's clock forward by ms and runs every task due by then, which is
     * how the tap-timing windows are crossed without real waiting.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Throws ClassCastException if the view under id is not a TextView, and NullPointerException
     * if the id is not found under root.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Reads the same preference the weather screen saves its city to; when nothing is saved it
     * falls back to "beirut", which is also the city the first test waits for.
     */
    private String city() {
        return app.getSharedPreferences("weather_ui", Context.MODE_PRIVATE).getString("city", "beirut");
    }

    /** The server's own forecast for a city, through the app's news client. */
    private WeatherFull served(String city) throws Exception {
        // Builds the news service exactly as the app does, then calls it synchronously with only
        // the city given, so the test gets the same forecast the screen will render; body() is
        // null on a non-2xx answer.
        return new RestManager().getNewsService(app, RetrofitClient.base("https://news-api.example/", "news/"))
                .get_weather_full(city, null, null).execute().body();
    }

    /** MainActivity started with a widget's extras, the News screen open and its weather loaded. */
    private MainActivity startNews() throws Exception {
        // The widget_target extra of "news" makes MainActivity open News on start, so there is no
        // need to tap the home button.
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("widget_target", "news")).setup().get();
        // Waits for whichever city is saved, so a city chosen in an earlier step is honoured.
        awaitWeather(a, city());
        return a;
    }

    /** Waits until the hero shows {@code cityKey}'s forecast and the bulletin is in. */
    private WeatherFull awaitWeather(MainActivity a, String cityKey) throws Exception {
        // The forecast is fetched before the wait so the lambda can compare the hero's city label
        // against the server's city name.
        WeatherFull w = served(cityKey);
        TestApp.await(() -> {
            View hero = a.findViewById(R.id.heroWeather);
            ViewGroup bulletin = a.findViewById(R.id.containerWeatherBulletin);
            // All four conditions must hold together: the hero exists, the bulletin has at least
            // one card, the hero shows this forecast's city, and the screen has saved this city as
            // the current one.
            return hero != null && bulletin.getChildCount() > 0
                    && text(hero, R.id.btnWeatherCity).contains(w.city.ar) && cityKey.equals(city());
        });
        return w;
    }

    /**
     * The fragment shown in the detail pane over the tabs, or null when the pane is empty.
     */
    private static Fragment detail(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.detail_container);
    }

    /**
     * Works only while the latest dialog is an AlertDialog that has a list; position counts from 0
     * in that list.
     */
    private static void pick(int position) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(list).performItemClick(position);
    }

    /**
     * Each call pops one started activity from the shadow queue, so two calls in a row read two
     * different starts, and null means nothing more was started.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void homeNewsButtonOpensNewsWithTodaysWeatherAndBulletin() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without this wait the tap below would fall inside the window that follows launch and
        // might be read as the second half of a double tap.
        idle(1000);   // past the double-tap window of the start
        a.findViewById(R.id.btnNews).performClick();
        // 400 ms is enough for the single-tap wait to finish and the fragment transaction to run.
        idle(400);
        assertTrue(detail(a) instanceof NewsFragment);
        // News hides the bottom navigation while it covers the screen.
        assertEquals(View.GONE, a.findViewById(R.id.bottom_nav).getVisibility());
        WeatherFull w = awaitWeather(a, "beirut");
        View hero = a.findViewById(R.id.heroWeather);
        // The temperature is the server's current temp rounded to a whole number plus a degree
        // sign, for example 23.6 shows as "24°".
        assertEquals(Math.round(w.current.temp) + "°", text(hero, R.id.tvWeatherTemp));
        // One hourly item per hourly entry from the server.
        assertEquals(w.hourly.size(), ((RecyclerView) a.findViewById(R.id.rvWeatherHourly)).getAdapter().getItemCount());
        // One row a day, with a divider between rows.
        assertEquals(2 * w.daily.size() - 1, ((ViewGroup) a.findViewById(R.id.containerWeatherDaily)).getChildCount());
        // Details start as a grid: 8 tiles, two a row.
        assertEquals(4, ((ViewGroup) a.findViewById(R.id.containerWeatherDetails)).getChildCount());

        // The bulletin unfolds on a tap; back folds it before it closes News.
        ViewGroup card = (ViewGroup) ((ViewGroup) a.findViewById(R.id.containerWeatherBulletin)).getChildAt(0);
        // The count of child views on the folded card, used below to measure how much tapping
        // unfolds.
        int folded = card.getChildCount();
        card.performClick();
        card = (ViewGroup) ((ViewGroup) a.findViewById(R.id.containerWeatherBulletin)).getChildAt(0);
        // Unfolding adds eight child views to the card; the card view is fetched again first
        // because the tap may rebuild it.
        assertEquals(folded + 8, card.getChildCount());
        // The first back press only folds the bulletin, so News stays in the detail pane.
        a.onBackPressed();
        idle(0);
        assertTrue(detail(a) instanceof NewsFragment);
        assertEquals(folded, ((ViewGroup) ((ViewGroup) a.findViewById(R.id.containerWeatherBulletin))
                .getChildAt(0)).getChildCount());
        // The second back press closes News and leaves no fragment on the back stack.
        a.onBackPressed();
        idle(0);
        assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void quickAddWidgetNewsButtonTellsOneTapFromTwo() {
        // Creates a real QuickAddWidgetProvider instance through the shadow widget manager and
        // inflates its RemoteViews so its buttons can be clicked.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        View news = widgets.getViewFor(widgets.createWidget(QuickAddWidgetProvider.class, R.layout.widget_quick_add))
                .findViewById(R.id.widgetBtnNews);
        news.performClick();
        idle(100);
        // 100 ms after one tap nothing has started yet, because the widget waits to see whether a
        // second tap follows.
        assertEquals(null, nextStarted());
        idle(500);
        // At 600 ms after the tap the wait is over and MainActivity is started with the news
        // target.
        Intent open = nextStarted();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("news", open.getStringExtra("widget_target"));
        // A second tap within 500 ms opens the editor instead, and only it.
        news.performClick();
        // Taps at 0 and 200 ms fall inside one 500 ms window, so they count as a double tap.
        idle(200);
        news.performClick();
        idle(600);
        assertEquals(PitoActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The double tap starts only PitoActivity; a second read of the queue finds no
        // MainActivity behind it.
        assertEquals(null, nextStarted());

        // The app started with the widget's intent shows News.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // Reuses the exact intent the widget sent, so this checks the hand-off from the widget to
        // the activity.
        assertTrue(detail(a) instanceof NewsFragment);
    }

    @Test
    public void homeNewsButtonDoubleTapOpensTheEditorOnly() {
        // Started without extras, so MainActivity opens on its home screen and the News button
        // there is tested.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View button = a.findViewById(R.id.btnNews);
        idle(1000);
        // Two clicks with no clock movement between them are the quickest possible double tap.
        button.performClick();
        button.performClick();
        idle(600);
        assertEquals(PitoActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The double tap opens only the editor; News is never placed in the detail pane.
        assertEquals(null, detail(a));
    }

    @Test
    public void weatherCityPickerAlertsShareAndViewModes() throws Exception {
        MainActivity a = startNews();
        WeatherFull w = served("beirut");
        // Finds Zahle's index in the server's city list; the loop throws IndexOutOfBoundsException
        // if the server does not list it.
        int zahle = 0;
        while (!w.cities.get(zahle).key.equals("zahle")) zahle++;
        a.findViewById(R.id.btnWeatherCity).performClick();
        idle(0);
        // Position 0 of the city picker is the nearest-city entry, so each server city sits one
        // position further down, hence zahle + 1.
        pick(zahle + 1);
        // The tap saves the new city and reloads, and awaitWeather confirms both the hero and the
        // preference.
        WeatherFull z = awaitWeather(a, "zahle");
        // Zahle's week reaches the heat and wind thresholds: one line each.
        ViewGroup alerts = a.findViewById(R.id.containerWeatherAlerts);
        // One alert line per alert the server sends, and the first one is the heat alert text.
        assertEquals(z.alerts.size(), alerts.getChildCount());
        assertEquals(AppLanguage.str(R.string.weather_alert_heat), ((TextView) alerts.getChildAt(0)).getText().toString());

        a.findViewById(R.id.btnWeatherShare).performClick();
        Intent chooser = nextStarted();
        // The share button starts a chooser; the text to share is in the intent wrapped inside it.
        String shared = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared.contains(z.city.ar));
        assertTrue(shared.contains(served("beirut").city.ar + ": "));   // the bulletin's city lines

        // Details in compact mode: three tiles a row, kept in list_view_modes.
        a.findViewById(R.id.btnWeatherDetailsViewMode).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Menu item 2 is the compact mode; the listener is called directly because a popup menu
        // cannot be clicked under Robolectric.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(2));
        // The chosen mode is saved as 2 under "weather_details" in "list_view_modes"; -1 would
        // mean nothing was saved.
        assertEquals(2, app.getSharedPreferences("list_view_modes", Context.MODE_PRIVATE).getInt("weather_details", -1));
        // Eight tiles at three a row need three rows, since 8 / 3 rounds up to 3, where the grid
        // above needed four rows at two a row.
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.containerWeatherDetails)).getChildCount());
    }

    @Test
    public void nearestCityComesFromTheLocationFix() throws Exception {
        // The nearest-city entry needs coarse location permission and an enabled network provider
        // to get a fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(34.01);   // Baalbek
        fix.setLongitude(36.21);
        fix.setTime(System.currentTimeMillis());
        // The last known fix set here is the location the app reads, so no real location request
        // runs.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        MainActivity a = startNews();
        a.findViewById(R.id.btnWeatherCity).performClick();
        idle(0);
        // Position 0 is the nearest-city entry; the wait below proves that the fix was mapped to
        // Baalbek.
        pick(0);
        awaitWeather(a, "baalbek");
    }

    @Test
    public void unknownSavedCityShowsTheServerCouldNotAnswer() {
        // commit() writes the unknown city synchronously, before the activity reads it on start.
        app.getSharedPreferences("weather_ui", Context.MODE_PRIVATE).edit().putString("city", "atlantis").commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("widget_target", "news")).setup().get();
        // With no forecast for that city, the condition line shows the server_unreachable text.
        TestApp.await(() -> a.findViewById(R.id.heroWeather) != null && AppLanguage.str(R.string.server_unreachable)
                .equals(text(a.findViewById(R.id.heroWeather), R.id.tvWeatherCondition)));
        // No temperature is shown when the forecast fails.
        assertEquals("", text(a.findViewById(R.id.heroWeather), R.id.tvWeatherTemp));
    }

    @Test
    public void pitoEditorFormatsReplacesCleansAndUndoes() {
        PitoActivity p = Robolectric.buildActivity(PitoActivity.class).setup().get();
        ClipboardManager clip = (ClipboardManager) p.getSystemService(Context.CLIPBOARD_SERVICE);
        EditText editor = p.findViewById(R.id.social_txt);
        // The clipboard holds two lines, the first with a hashtag and a link, so the later
        // cleaners each have something to remove.
        clip.setPrimaryClip(ClipData.newPlainText("news", "Sport: win #goal https://x.example/a\nRain: heavy"));
        p.findViewById(R.id.social_paste).performClick();
        p.findViewById(R.id.bullets).performClick();
        // Paste fills the editor from the clipboard, and bullets prefixes each line with "- ".
        assertEquals("- Sport: win #goal https://x.example/a\n- Rain: heavy", editor.getText().toString());
        // The counter shows the line count of the text, 2 here.
        assertEquals("2", text(p.getWindow().getDecorView(), R.id.btn_count));
        // Each result is also copied.
        assertEquals(editor.getText().toString(), clip.getPrimaryClip().getItemAt(0).getText().toString());
        p.findViewById(R.id.news_title).performClick();
        // Each line's text up to and including its first colon is wrapped in asterisks, bullet
        // included.
        assertEquals("*- Sport:* win #goal https://x.example/a\n*- Rain:* heavy", editor.getText().toString());

        // Built-in cleaners are the first three filter buttons: hashtags, links, symbols.
        ViewGroup filters = p.findViewById(R.id.filterContainer);
        filters.getChildAt(0).performClick();
        assertEquals(AppLanguage.str(R.string.pito_hashtags_removed), ShadowToast.getTextOfLatestToast());
        filters.getChildAt(1).performClick();
        // By this point both the hashtag and the link, with the spaces before them, are gone from
        // the first line.
        assertEquals("*- Sport:* win\n*- Rain:* heavy", editor.getText().toString());
        filters.getChildAt(2).performClick();
        // The symbols cleaner removes asterisks, dashes and colons but keeps spaces, so the second
        // line begins with the space that followed its bullet.
        assertEquals("Sport win\n Rain heavy", editor.getText().toString());
        // btn_undo_text takes back only the last cleaner, which was the symbols one.
        p.findViewById(R.id.btn_undo_text).performClick();
        assertEquals("*- Sport:* win\n*- Rain:* heavy", editor.getText().toString());

        // Find and replace, with its own one-step undo.
        ((EditText) p.findViewById(R.id.edit_find)).setText("heavy");
        ((EditText) p.findViewById(R.id.edit_replace)).setText("light");
        // Every "heavy" in the editor becomes "light".
        p.findViewById(R.id.social_change).performClick();
        assertTrue(editor.getText().toString().endsWith("light"));
        // btn_undo has its own undo step, separate from btn_undo_text, and it reverses only the
        // replace.
        p.findViewById(R.id.btn_undo).performClick();
        assertTrue(editor.getText().toString().endsWith("heavy"));

        // A custom filter: the empty form is refused, a filled one is saved and applied.
        p.findViewById(R.id.addkeywords).performClick();
        idle(0);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Pressing OK with every field empty shows a toast, and the dialog stays open so it can be
        // filled in below.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(AppLanguage.str(R.string.pito_filter_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.inputName)).setText("Weather");
        ((EditText) d.findViewById(R.id.inputKeywords)).setText("Rain,heavy");
        ((EditText) d.findViewById(R.id.inputReplace)).setText("Sun");
        // Each keyword in the comma-separated list is replaced with "Sun".
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(d.isShowing());
        // Three built-in cleaners plus the new filter give four buttons, and the new one is last.
        assertEquals(4, filters.getChildCount());
        filters.getChildAt(3).performClick();
        // Both "Rain" and "heavy" became "Sun", so the second line reads "*- Sun:* Sun".
        assertEquals("*- Sport:* win\n*- Sun:* Sun", editor.getText().toString());

        // A keyword chip counts its matches in the text.
        p.findViewById(R.id.addwords).performClick();
        idle(0);
        AlertDialog k = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) k.findViewById(R.id.inputKeyword)).setText("sun");
        k.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ViewGroup words = p.findViewById(R.id.wordsContainer);
        // The keyword "sun" counts the two "Sun" in the text, so matching ignores case.
        assertEquals("2", text(words.getChildAt(0), R.id.pito_keyword_count));
        // Keywords are saved in "pito_prefs" under "keywords_list", so the chip survives a
        // restart.
        assertTrue(p.getSharedPreferences("pito_prefs", Context.MODE_PRIVATE).getString("keywords_list", "").contains("sun"));
    }
}
