/*
 * Exercises each server endpoint group through the app's own client code. ApiService calls run
 * synchronously through body(), and DataRepository and Feedback callbacks are turned into return
 * values by reply() and feedback(). The sync engines run in blocking mode. Two-device scenarios
 * are played on one install: device() rewrites the stored device id between steps, and local
 * stores are cleared or kept deliberately before the second device syncs. UI checks start
 * MainActivity with intent extras and poll with TestApp.await until asynchronous loads land.
 */
package com.io.iousd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.io.iousd.data.HomeDataCache;
import com.io.iousd.data.api.ApiService;
import com.io.iousd.data.api.RetrofitClient;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.local.RecipeStore;
import com.io.iousd.data.model.FeedbackResponse;
import com.io.iousd.data.model.Recipe;
import com.io.iousd.data.model.RecipeCatalogResponse;
import com.io.iousd.data.model.RecipeIngredient;
import com.io.iousd.data.model.TodoCreateListResponse;
import com.io.iousd.data.model.TodoJoinListResponse;
import com.io.iousd.data.model.TodoList;
import com.io.iousd.data.model.TodoListMembersResponse;
import com.io.iousd.data.model.TodoTask;
import com.io.iousd.data.model.WalletLinkResponse;
import com.io.iousd.data.model.WalletRecord;
import com.io.iousd.data.repository.DataRepository;
import com.io.iousd.news.model.RestManager;
import com.io.iousd.tools.Medicine;
import com.io.iousd.tools.MedicineReminders;
import com.io.iousd.tools.MedicineSyncEngine;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.Feedback;
import com.io.iousd.util.PremiumManager;
import com.io.iousd.util.RecipeShareUi;
import com.io.iousd.util.RecipeSyncEngine;
import com.io.iousd.util.TodoSyncWorker;
import com.io.iousd.util.WalletSyncEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import retrofit2.Call;

/** Every endpoint family of the server stand-in, reached through the app's own client code. */
@RunWith(RobolectricTestRunner.class)
public class ServerStandInTest {

    private final Application app = RuntimeEnvironment.getApplication();

    // ---- Prices, restaurants and their images -------------------------------------------

    @Test
    public void homeShowsPricesAndRestaurantsFromTheStandIn() {
        // Clears the static home cache so that the wait below sees values loaded by this activity,
        // not values left over from an earlier test in the same process.
        HomeDataCache.fuelPrice = null;
        HomeDataCache.exchangeRates = null;
        HomeDataCache.goldSpotPrice = HomeDataCache.silverSpotPrice = 0;
        HomeDataCache.goldHistory = null;
        MainActivity activity = start(new Intent());
        TestApp.await(() -> HomeDataCache.fuelPrice != null && HomeDataCache.exchangeRates != null
                && HomeDataCache.silverSpotPrice > 0 && HomeDataCache.goldHistory != null
                && activity.getRestaurants() != null);

        // Prices are numeric strings. The benzene indicator must read up, down or equal as the
        // current 95 price is above, below or equal to the previous one, and the current price
        // must carry the later date.
        long now = Long.parseLong(HomeDataCache.fuelPrice.getPrice95());
        long before = Long.parseLong(HomeDataCache.previousFuelPrice.getPrice95());
        assertTrue(HomeDataCache.fuelPrice.getFuelDate().compareTo(HomeDataCache.previousFuelPrice.getFuelDate()) > 0);
        assertEquals(now > before ? "up" : now < before ? "down" : "equal",
                HomeDataCache.fuelPrice.getIndicatorBenzene());
        assertEquals("usd", HomeDataCache.exchangeRates.get(0).getLId());
        // The second column of the last gold history entry must equal the spot gold price.
        String[] last = HomeDataCache.goldHistory.get(HomeDataCache.goldHistory.size() - 1);
        assertEquals(HomeDataCache.goldSpotPrice, Double.parseDouble(last[1]), 0.001);

        // Opening restaurants then waits until the first row has been bound and its image has
        // loaded into the ImageView.
        activity.findViewById(R.id.btnRestaurants).performClick();
        TestApp.await(() -> {
            RecyclerView list = activity.findViewById(R.id.rvRestaurants);
            return list != null && list.getChildCount() > 0 && ((ImageView) list.getChildAt(0)
                    .findViewById(R.id.ivRestaurantImage)).getDrawable() != null;
        });
    }

    // ---- To-do group lists -----------------------------------------------------------------

    @Test
    public void todoListIsJoinedByCodeAndItsTasksReachTheSecondDevice() {
        DataRepository repo = new DataRepository();
        String ali = device("Ali");
        // The first device creates the group list on the server, then mirrors it locally with the
        // returned server id so the sync can push into it.
        TodoCreateListResponse created = reply(cb -> repo.todoCreateList("Groceries", "🛒", ali, "Ali", cb));
        TodoList list = new TodoList("Groceries", "🛒", "group");
        list.setServerId(created.getListId());
        PreferencesManager.addTodoList(app, list);
        TodoTask milk = new TodoTask(list.getId(), "Milk");
        milk.setDone(true);
        // Flags the done task as waiting to be pushed, so syncAll uploads it together with its
        // done state.
        milk.setPendingPush(true);
        PreferencesManager.addTodoTask(app, milk);
        assertFalse(TodoSyncWorker.syncAll(app));

        // Wipes local lists and tasks and switches to a second device id, so the task seen after
        // the next sync can only have come from the server.
        PreferencesManager.saveTodoLists(app, new ArrayList<>());
        PreferencesManager.saveTodoTasks(app, new ArrayList<>());
        String bea = device("Bea");
        // An unknown code gets an unsuccessful reply, while the real code typed in lowercase still
        // joins, so codes are matched regardless of case.
        assertFalse(reply((DataRepository.DataCallback<TodoJoinListResponse> cb) ->
                repo.todoJoinList("WRONG9", bea, "Bea", cb)).isSuccess());
        TodoJoinListResponse joined = reply(cb -> repo.todoJoinList(created.getCode().toLowerCase(), bea, "Bea", cb));
        assertEquals("Groceries", joined.getName());
        TodoList mine = new TodoList(joined.getName(), joined.getIcon(), "group");
        mine.setServerId(joined.getListId());
        PreferencesManager.addTodoList(app, mine);
        assertFalse(TodoSyncWorker.syncAll(app));

        // The task arrives already done, with the first device's display name recorded as the one
        // who finished it.
        TodoTask got = PreferencesManager.loadTodoTasks(app).get(0);
        assertEquals("Milk", got.getTitle());
        assertEquals("Ali", got.getDoneByName());
        TodoListMembersResponse members = reply(cb -> repo.todoListMembers(joined.getListId(), bea, cb));
        assertEquals(2, members.getMembers().size());
        // Both devices are members, and the second entry is flagged as the device that asked.
        assertTrue(members.getMembers().get(1).isMe());
    }

    // ---- Wallet, recipe and medicine links ------------------------------------------------

    @Test
    public void walletRecordWithItsPhotoReachesTheOtherDeviceThroughWalletSync() throws Exception {
        // The creating device links locally with false as the third argument; the joining device
        // later links with true.
        WalletLinkResponse link = body(api().walletCreateLink(device("Ali"), "Ali"));
        WalletSyncEngine.linkLocally(app, link.getLinkId(), link.getCode(), false, false);
        WalletRecord lunch = new WalletRecord("expense", "Food", "450000", "5", "2025-06-17", "lunch");
        lunch.setImagePath(png().getPath());
        PreferencesManager.addWalletRecord(app, lunch);
        // The blocking sync uploads the record together with its photo file.
        assertFalse(WalletSyncEngine.syncBlocking(app, true).failed);

        WalletLinkResponse joined = body(api().walletJoinLink(link.getCode(), device("Bea"), "Bea"));
        WalletSyncEngine.linkLocally(app, joined.getLinkId(), joined.getCode(), true, false);
        // Right after relinking as the joiner the wallet store is empty, so the record read after
        // the sync must have come from the server.
        assertTrue(PreferencesManager.loadWalletRecords(app).isEmpty());
        assertFalse(WalletSyncEngine.syncBlocking(app, true).failed);
        WalletRecord got = PreferencesManager.loadWalletRecords(app).get(0);
        assertEquals("lunch", got.getNotes());
        assertEquals("Ali", got.getSyncCreatedByName());
        // The photo is saved as a new, non-empty local file instead of reusing the sender's path.
        assertNotEquals(lunch.getImagePath(), got.getImagePath());
        assertTrue(new File(got.getImagePath()).length() > 0);
        // The stored member count covers both the creator and the joiner.
        assertEquals(2, PreferencesManager.getWalletLinkMembers(app));
    }

    @Test
    public void recipeReachesTheOtherDeviceThroughRecipeSync() {
        // Runs the same create, link, sync, join and sync sequence for recipes.
        WalletLinkResponse link = body(api().recipeCreateLink(device("Ali"), "Ali"));
        RecipeSyncEngine.linkLocally(app, link.getLinkId(), link.getCode(), false, false);
        RecipeStore.upsert(app, recipe("Tabbouleh"));
        assertFalse(RecipeSyncEngine.syncBlocking(app, false).failed);

        WalletLinkResponse joined = body(api().recipeJoinLink(link.getCode(), device("Bea"), "Bea"));
        RecipeSyncEngine.linkLocally(app, joined.getLinkId(), joined.getCode(), true, false);
        assertFalse(RecipeSyncEngine.syncBlocking(app, false).failed);
        assertEquals("Tabbouleh", RecipeStore.load(app).get(0).getTitle());
    }

    @Test
    public void medicineReachesTheOtherDeviceThroughMedicineSync() {
        // Runs the same sequence for medicines, and also checks that an unknown join code is
        // refused.
        WalletLinkResponse link = body(api().medicineCreateLink(device("Ali"), "Ali"));
        MedicineSyncEngine.linkLocally(app, link.getLinkId(), link.getCode(), false, false);
        Medicine m = new Medicine();
        m.name = "Panadol";
        m.times.add("08:00");
        MedicineReminders.save(app, m);
        assertFalse(MedicineSyncEngine.syncBlocking(app).failed);

        WalletLinkResponse joined = body(api().medicineJoinLink(link.getCode(), device("Bea"), "Bea"));
        MedicineSyncEngine.linkLocally(app, joined.getLinkId(), joined.getCode(), true, false);
        assertFalse(MedicineSyncEngine.syncBlocking(app).failed);
        assertEquals("Panadol", MedicineReminders.load(app).get(0).name);
        assertFalse(body(api().medicineJoinLink("NOPE42", device("Cem"), "Cem")).isSuccess());
    }

    // ---- Recipe share codes and the catalogue ---------------------------------------------

    @Test
    public void sharedRecipeCodeImportsOnAnotherDeviceByDeepLink() {
        Recipe fattoush = recipe("Fattoush");
        RecipeStore.upsert(app, fattoush);
        MainActivity activity = start(new Intent().putExtra("widget_target", "recipes"));
        // ViewPager2's FragmentStateAdapter tags each page fragment with "f" followed by its item
        // id, so this finds the recipes page.
        Fragment recipes = activity.getSupportFragmentManager().findFragmentByTag("f1");
        RecipeShareUi.showRecipeShareMenu(recipes, fattoush);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the menu item at position 3, which opens a dialog showing the share code. The test
        // waits until that dialog has replaced the menu and then reads the six-character uppercase
        // code from it.
        menu.getListView().performItemClick(null, 3, 3);
        TestApp.await(() -> ShadowDialog.getLatestDialog() != menu);
        String code = text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "[A-Z0-9]{6}");

        // A code the server does not know produces the invalid-or-expired toast.
        RecipeShareUi.importCode(recipes, "ZZZZZ9", null);
        TestApp.await(() -> AppLanguage.str(R.string.code_invalid_or_expired).equals(ShadowToast.getTextOfLatestToast()));

        RecipeStore.save(app, new ArrayList<>());
        device("Bea");
        Dialog codeDialog = ShadowDialog.getLatestDialog();
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("iousd://recipe/" + code)));
        TestApp.await(() -> ShadowDialog.getLatestDialog() != codeDialog
                && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE) != null
                && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The import brings back the title and both ingredients that recipe() builds.
        TestApp.await(() -> !RecipeStore.load(app).isEmpty());
        assertEquals("Fattoush", RecipeStore.load(app).get(0).getTitle());
        assertEquals(2, RecipeStore.load(app).get(0).getIngredients().size());
    }

    @Test
    public void onlineCatalogueLoadsPagesAndSearches() {
        MainActivity activity = start(new Intent().putExtra("widget_target", "recipes"));
        // Browsing online loads the first catalogue page and fills the count text.
        activity.findViewById(R.id.btnBrowseOnline).performClick();
        TestApp.await(() -> activity.findViewById(R.id.tvOnlineCount) != null
                && ((TextView) activity.findViewById(R.id.tvOnlineCount)).length() > 0);
        TextView count = activity.findViewById(R.id.tvOnlineCount);
        ((TextView) activity.findViewById(R.id.etSearchOnline)).setText("فجل");
        // Moves the main looper clock on by one second so delayed search work runs; the count then
        // reads the plural form for exactly one recipe.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String one = AppLanguage.plural(R.plurals.recipes_count, 1, 1);
        TestApp.await(() -> count.getText().toString().equals(one));

        // Paging works by offset and limit. Offset 0 with limit 5 gives 5 items with more to come,
        // and offset 5 with limit 50 gives the remaining total − 5 items with none left.
        RecipeCatalogResponse all = body(api().recipeCatalogList(0, 5, null, null, null));
        RecipeCatalogResponse rest = body(api().recipeCatalogList(5, 50, null, null, null));
        assertTrue(all.hasMore());
        assertEquals(5, all.getRecipes().size());
        assertEquals(all.getTotal() - 5, rest.getRecipes().size());
        assertFalse(rest.hasMore());
        // Filtering by that country value returns no item from any of the four listed countries.
        RecipeCatalogResponse other = body(api().recipeCatalogList(0, 20, null, null, "أخرى"));
        for (RecipeCatalogResponse.Item item : other.getRecipes()) {
            assertFalse(List.of("لبنان", "سوريا", "تركيا", "مصر")
                    .contains(item.getData().get("country").getAsString()));
        }
    }

    // ---- Premium and the version file -------------------------------------------------------

    @Test
    public void refusedPremiumStatusLocksNoTabAndTheVersionFileIsCached() {
        // The check_update extra makes the app fetch the version file, which ends up cached under
        // info_json in the app_update preferences.
        MainActivity activity = start(new Intent().putExtra("check_update", true));
        TestApp.await(() -> app.getSharedPreferences("app_update", 0).contains("info_json"));
        // This device has no premium status and the referrer code is unknown, yet none of the four
        // tabs is locked and the wallet navigation item reaches page 3.
        assertFalse(body(api().premiumStatus(PreferencesManager.getDeviceId(app), "Ali", "1.0")).isSuccess());
        assertEquals("not_found", body(api().premiumSetReferrer(PreferencesManager.getDeviceId(app), "NOSUCH")).getError());
        for (String tab : new String[]{"recipes", "saved", "wallet", "todo"}) {
            assertFalse(PremiumManager.isTabLocked(activity, tab));
        }
        activity.<com.google.android.material.bottomnavigation.BottomNavigationView>findViewById(R.id.bottom_nav)
                .setSelectedItemId(R.id.nav_wallet);
        TestApp.await(() -> activity.<androidx.viewpager2.widget.ViewPager2>findViewById(R.id.view_pager)
                .getCurrentItem() == 3);
    }

    // ---- Weather (news server) ---------------------------------------------------------------

    @Test
    public void weatherScreenShowsTheForecastAndBulletin() throws Exception {
        // The news target opens the weather screen. The wait requires at least one bulletin row
        // and a non-empty temperature before checking the city name.
        MainActivity activity = start(new Intent().putExtra("widget_target", "news"));
        TestApp.await(() -> activity.findViewById(R.id.containerWeatherBulletin) != null
                && ((ViewGroup) activity.findViewById(R.id.containerWeatherBulletin)).getChildCount() > 0
                && ((TextView) activity.findViewById(R.id.heroWeather).findViewById(R.id.tvWeatherTemp)).length() > 0);
        TextView city = activity.findViewById(R.id.heroWeather).findViewById(R.id.btnWeatherCity);
        assertTrue(city.getText().toString().contains("بيروت"));

        // Builds the news base URL and posts a message through the news service. Filled-in fields
        // succeed, while empty fields are answered with HTTP 400.
        String news = RetrofitClient.base("https://news-api.example/", "news/");
        assertTrue(new RestManager().getNewsService(app, news).send_msg("الأرزة", "منيو", "[\"https://m.example\"]",
                "restaurants", "send_mokata3a").execute().isSuccessful());
        assertEquals(400, new RestManager().getNewsService(app, news).send_msg("", "", "[]", "restaurants",
                "send_mokata3a").execute().code());
    }

    // ---- Feedback --------------------------------------------------------------------------

    @Test
    public void feedbackIsSentWithAnImageListedAndEdited() throws Exception {
        device("Ali");
        File image = png();
        // A new device sends a problem report with one image, and the first message of the
        // returned thread lists that image.
        FeedbackResponse sent = feedback(cb -> Feedback.send(app, 0, Feedback.TYPE_PROBLEM, "Prices are late",
                new ArrayList<>(List.of(image.getPath())), false, cb));
        assertTrue(sent.isSuccess());
        FeedbackResponse.Message message = sent.getThreads().get(0).messages.get(0);
        assertEquals(1, message.images.size());

        // Edits the message and refreshes; the cached thread then shows the new body and the
        // edited flag.
        feedback(cb -> Feedback.edit(app, message.id, "Prices are a week late", cb));
        feedback(cb -> Feedback.refresh(app, 0, cb));
        FeedbackResponse.Message listed = Feedback.cached(app).get(0).messages.get(0);
        assertEquals("Prices are a week late", listed.body);
        assertTrue(listed.isEdited());

        // Four copies of one image path are refused, and sendError turns the reply into the
        // too-many-images message.
        List<String> four = Collections.nCopies(4, png().getPath());
        assertEquals(AppLanguage.str(R.string.fb_too_many_images), Feedback.sendError(feedback(cb ->
                Feedback.send(app, sent.getThreadId(), Feedback.TYPE_PROBLEM, "more", four, false, cb))));
    }

    // ---- Helpers -----------------------------------------------------------------------------

    private MainActivity start(Intent intent) {
        // setClass sends any intent, including ACTION_VIEW deep links, to MainActivity. The looper
        // is not drained here, so callers wait with TestApp.await.
        return Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class)).setup().get();
    }

    private static ApiService api() {
        return RetrofitClient.getMainApi();
    }

    /** Acts as a new device from now on: a fresh device id with the given display name. */
    private String device(String name) {
        // commit writes synchronously, so the very next request already carries the new id. The id
        // is returned for calls that take it directly.
        String id = "dev-" + UUID.randomUUID();
        app.getSharedPreferences("shared preferences", 0).edit().putString("device_id", id).commit();
        PreferencesManager.saveDeviceDisplayName(app, name);
        return id;
    }

    private static <T> T body(Call<T> call) {
        try {
            // Runs the call on the test thread. An IOException becomes an AssertionError, and a
            // null body fails at once.
            T body = call.execute().body();
            assertNotNull(body);
            return body;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T reply(Consumer<DataRepository.DataCallback<T>> call) {
        // Success stores the data; failure stores an AssertionError that is rethrown after the
        // wait, so the test fails on its own thread and not inside the callback.
        AtomicReference<Object> out = new AtomicReference<>();
        call.accept(new DataRepository.DataCallback<T>() {
            @Override public void onSuccess(T data) { out.set(data); }
            @Override public void onFailure(String error) { out.set(new AssertionError(error)); }
        });
        TestApp.await(() -> out.get() != null);
        if (out.get() instanceof AssertionError) throw (AssertionError) out.get();
        return (T) out.get();
    }

    private static FeedbackResponse feedback(Consumer<Feedback.Callback> call) {
        AtomicReference<FeedbackResponse> out = new AtomicReference<>();
        // Waits for the first non-null response handed to the callback.
        call.accept(out::set);
        TestApp.await(() -> out.get() != null);
        return out.get();
    }

    private static Recipe recipe(String title) {
        Recipe r = new Recipe();
        r.setId(UUID.randomUUID().toString());
        r.setTitle(title);
        r.setIcon("🥗");
        r.setServings(4);
        // Gives the recipe two ingredients, which the deep-link test counts after the import.
        r.setIngredients(new ArrayList<>(List.of(new RecipeIngredient("2", "", "Tomato"),
                new RecipeIngredient("1", "", "Cucumber"))));
        r.setSteps(new ArrayList<>(List.of("Chop", "Mix")));
        return r;
    }

    /** A real one-pixel PNG in the cache dir. */
    private File png() throws java.io.IOException {
        // Writes fixed PNG bytes to a new temporary file in the cache directory, so each call
        // yields a separate file.
        File f = File.createTempFile("feedback", ".png", app.getCacheDir());
        Files.write(f.toPath(), Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
        return f;
    }

    /** The text of the first TextView under root whose whole text matches regex. */
    private static String text(View root, String regex) {
        // String.matches requires the whole text to match, so "[A-Z0-9]{6}" finds only a view
        // holding exactly six such characters. The search is depth-first and returns the first
        // match, or null.
        if (root instanceof TextView && ((TextView) root).getText().toString().matches(regex)) {
            return ((TextView) root).getText().toString();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                String t = text(((ViewGroup) root).getChildAt(i), regex);
                if (t != null) return t;
            }
        }
        return null;
    }
}
