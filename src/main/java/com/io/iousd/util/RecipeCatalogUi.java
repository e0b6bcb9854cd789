/*
 * Turns shared catalog items into local recipes and publishes local recipes to the catalog.
 * toRecipe parses an item's JSON data into a Recipe tagged with its catalog id. copyOf builds on
 * toRecipe to make an independent copy with a fresh UUID and a downloaded image. add and addAll
 * build these copies on a background executor, then store them through RecipeStore on the main
 * thread, and both report each add to the server through countAdded without waiting for a reply.
 * confirmPublish asks the user first, then publish uploads the recipe JSON, device id, display
 * name and an optional image.
 */
package com.io.iousd.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.io.iousd.R;
import com.io.iousd.data.api.RetrofitClient;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.local.RecipeStore;
import com.io.iousd.data.model.Recipe;
import com.io.iousd.data.model.RecipeCatalogResponse;
import com.io.iousd.data.model.TodoBasicResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * دليل الوصفات: النسخ، الإضافة، النشر، وتسجيل العدّ.
 */
public final class RecipeCatalogUi {

    /**
     * Holds static helpers only; the private constructor blocks instantiation.
     */
    private RecipeCatalogUi() {}

    /**
     * Substitutes an empty JsonObject when the item has no data, so Gson builds a recipe with
     * default fields. The id becomes "catalog_" plus the catalog id, so item 42 gives
     * "catalog_42". The catalog id is also stored separately, which is the field localCopy, addAll
     * and confirmPublish check.
     */
    public static Recipe toRecipe(RecipeCatalogResponse.Item item) {
        JsonObject data = item.getData() != null ? item.getData() : new JsonObject();
        Recipe recipe = new Gson().fromJson(data, Recipe.class);
        recipe.setId("catalog_" + item.getId());
        recipe.setCatalogId(item.getId());
        return recipe;
    }

    /** نسخة الوصفة المحفوظة من الدليل إن وُجدت. */
    public static Recipe localCopy(Context context, int catalogId) {
        // Scans the whole stored list on every call and returns the first recipe whose catalog id
        // matches, or null if none does. The null check must come first because comparing the
        // Integer with the int unboxes it.
        for (Recipe r : RecipeStore.load(context)) {
            if (r.getCatalogId() != null && r.getCatalogId() == catalogId) return r;
        }
        return null;
    }

    /**
     * يضيف الوصفة للمحلي كنسخة مستقلة بمعرّف UUID — بلا صلة بالربط المزامن —
     * وتُنزَّل صورتها في الخلفية، ويُسجَّل عدّ الإضافة.
     */
    public static void add(Context context, RecipeCatalogResponse.Item item,
                           Consumer<String> onAdded) {
        Context app = context.getApplicationContext();
        Executors.newSingleThreadExecutor().execute(() -> {
            // تنزيل الصورة خارج حلقة رسائل الواجهة — وإلا جمّدت النقرة الواحدة الجهاز.
            final Recipe copy = copyOf(app, item);
            // Posts the store write and the callback to the main looper, so onAdded receives the
            // new UUID on the UI thread only after the copy is saved.
            new Handler(Looper.getMainLooper()).post(() -> {
                RecipeStore.upsert(app, copy);
                onAdded.accept(copy.getId());
            });
        });
        // Counts the add at once on the caller's thread, before the background copy finishes.
        countAdded(item);
    }

    /** يضيف كل وصفات الدليل غير المحفوظة دفعة واحدة، ويسجّل العدّ لكل منها. */
    public static void addAll(Context context,
                              List<RecipeCatalogResponse.Item> items,
                              IntConsumer onProgress, IntConsumer onFinished) {
        Context app = context.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        Executors.newSingleThreadExecutor().execute(() -> {
            ArrayList<Recipe> incoming = new ArrayList<>();
            // الاتصال والصور يجريان خارج حلقة رسائل الواجهة ولا يكتبان في وصفات الجهاز
            // — تبقى الشاشة حيّة أثناء المعالجة.
            for (RecipeCatalogResponse.Item item : items) {
                // Skips items already saved locally before copying them, so no image is downloaded
                // for those items.
                if (localCopy(app, item.getId()) != null) continue;
                incoming.add(copyOf(app, item));
                // Captures a final snapshot because incoming keeps growing after the post. With
                // three new items, onProgress receives 1, 2 and 3.
                final int n = incoming.size();
                main.post(() -> onProgress.accept(n));
            }
            main.post(() -> {
                // الإضافة + الحفظ يتمّان على خيط الواجهة وتحت القفل، فلا يضيع تعديل يدويّ
                // جرى أثناء المعالجة ولا تُكرَّر وصفة محفوظة.
                int added;
                synchronized (RecipeStore.LOCK) {
                    ArrayList<Recipe> local = RecipeStore.load(app);
                    HashSet<Integer> have = new HashSet<>();
                    // Fills the set with the catalog ids already in the store. When HashSet.add
                    // returns false, the incoming copy is rejected; this also rejects a second
                    // copy of the same id within items.
                    for (Recipe r : local) if (r.getCatalogId() != null) have.add(r.getCatalogId());
                    added = 0;
                    for (Recipe r : incoming) {
                        if (have.add(r.getCatalogId())) { local.add(r); added++; }
                    }
                    // Skips the save when nothing new survived. The added count can be lower than
                    // the last progress value if matching recipes were saved while the worker ran.
                    if (added > 0) RecipeStore.save(app, local);
                }
                onFinished.accept(added);
            });
        });
        // Counts on the caller's thread right after scheduling, using the store as it is before
        // this batch is saved.
        for (RecipeCatalogResponse.Item item : items) {
            if (localCopy(app, item.getId()) == null) countAdded(item);
        }
    }

    /** يبني نسخة الوصفة المستقلة (معرّف UUID + صورة محلية) دون حفظها. */
    private static Recipe copyOf(Context app, RecipeCatalogResponse.Item item) {
        Recipe copy = toRecipe(item);
        // Replaces the "catalog_" id from toRecipe with a UUID but keeps the catalog id, so
        // localCopy and addAll still match the copy to its item.
        copy.setId(java.util.UUID.randomUUID().toString());
        copy.setFavorite(false);          // المفضلة خاصّة بك
        copy.setImageUrl(null);           // رابط الدليل غير صالح محلياً
        copy.setImageSynced(null, null);  // رفعها لحسابك مسألة يقرّرها زر المزامنة لاحقاً
        copy.setSyncAttribution(null, null, null, null); // المصدر أصيل — لا يحمل خاتم المرسِل
        long now = System.currentTimeMillis();
        copy.setCreatedAt(now);
        copy.setUpdatedAt(now); // النسخة جديدة — تستحق الرفع إلى الحساب
        // Leaves the image path null when the item has no image URL. Otherwise the path is
        // whatever downloadToInternalStorage returns for the recipe_images folder; this download
        // is why copyOf must run off the UI thread.
        String imageUrl = item.getImageUrl();
        copy.setImagePath(imageUrl == null || imageUrl.isEmpty() ? null
                : WalletImageStorage.downloadToInternalStorage(app, imageUrl,
                "recipe_images"));
        return copy;
    }

    /** يُخبر السيرفر بأن المستخدم أضاف الوصفة — بلا انتظار النتيجة ولا إعادة محاولة. */
    private static void countAdded(RecipeCatalogResponse.Item item) {
        // Both callbacks are empty, so neither the reply nor a failure reaches the user.
        RetrofitClient.getMainApi().recipeCatalogAdded(item.getId())
                .enqueue(new Callback<TodoBasicResponse>() {
                    @Override public void onResponse(Call<TodoBasicResponse> call,
                                                     Response<TodoBasicResponse> response) {}
                    @Override public void onFailure(Call<TodoBasicResponse> call, Throwable t) {}
                });
    }

    /** يؤكّد نشر الوصفة للمراجعة، ثم يرسلها مع اسم الجهاز والصورة. */
    public static void confirmPublish(Fragment fragment, Recipe recipe) {
        // Returns quietly when the fragment is detached or the recipe is null. A recipe that
        // already has a catalog id only gets a toast and no dialog.
        if (!fragment.isAdded() || recipe == null) return;
        if (recipe.getCatalogId() != null) {
            Toast.makeText(fragment.requireContext(),
                    AppLanguage.str(R.string.catalog_already_public), Toast.LENGTH_SHORT).show();
            return;
        }
        new StyledDialogBuilder(fragment.requireContext())
                .setTitle(AppLanguage.str(R.string.catalog_publish_title))
                .setMessage(AppLanguage.str(R.string.catalog_publish_message, recipe.getTitle(),
                        displayName(fragment.requireContext())))
                .setPositiveButton(AppLanguage.str(R.string.btn_send_for_review),
                        (dialog, which) -> publish(fragment, recipe))
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
    }

    /**
     * Falls back to the device model when no display name is stored. The same rule supplies the
     * name in the confirmation text and in the upload.
     */
    private static String displayName(Context context) {
        String name = PreferencesManager.getDeviceDisplayName(context);
        return name.isEmpty() ? android.os.Build.MODEL : name;
    }

    /**
     * Reads the display name and shows the sending toast on the calling thread, then builds the
     * request parts on a new executor. The result toasts use the application context, so they can
     * still show after the fragment has gone.
     */
    private static void publish(Fragment fragment, Recipe recipe) {
        Context app = fragment.requireContext().getApplicationContext();
        String deviceName = displayName(app);
        Toast.makeText(app, AppLanguage.str(R.string.sending), Toast.LENGTH_SHORT).show();
        Executors.newSingleThreadExecutor().execute(() -> {
            // ضغط الصورة قبل رفعها؛ إن تعذّر الضغط تُرفع الأصلية.
            MultipartBody.Part imagePart = null;
            File upload = null;
            // Adds an image part only when a path is set and the file exists; otherwise the submit
            // goes out with a null image part.
            if (recipe.getImagePath() != null && new File(recipe.getImagePath()).exists()) {
                upload = WalletImageStorage.compressForUpload(app, recipe.getImagePath());
                File source = upload != null ? upload : new File(recipe.getImagePath());
                RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), source);
                imagePart = MultipartBody.Part.createFormData("image", source.getName(), requestFile);
            }
            JsonObject data = RecipeSyncEngine.shareData(recipe);
            data.remove("catalog_id"); // نشر جديد دائماً
            RequestBody jsonData = RequestBody.create(MediaType.parse("text/plain"),
                    new Gson().toJson(data));
            RequestBody idPart = RequestBody.create(MediaType.parse("text/plain"),
                    PreferencesManager.getDeviceId(app));
            RequestBody namePart = RequestBody.create(MediaType.parse("text/plain"), deviceName);
            // Holds the compressed file in an effectively final local so the callbacks can delete
            // it. It stays null when compression produced nothing, so the original image file is
            // never deleted here.
            File compressed = upload;
            RetrofitClient.getMainApi()
                    .recipeCatalogSubmit(jsonData, idPart, namePart, imagePart)
                    .enqueue(new Callback<RecipeCatalogResponse>() {
                        @Override
                        public void onResponse(Call<RecipeCatalogResponse> call,
                                               Response<RecipeCatalogResponse> response) {
                            if (compressed != null) compressed.delete();
                            RecipeCatalogResponse body = response.body();
                            // Shows success only when Retrofit parsed a body and isSuccess is
                            // true; an HTTP error has no body, so it shows the send-failed text.
                            Toast.makeText(app, body != null && body.isSuccess()
                                            ? AppLanguage.str(R.string.catalog_sent)
                                            : AppLanguage.str(R.string.catalog_send_failed),
                                    Toast.LENGTH_LONG).show();
                        }

                        @Override public void onFailure(Call<RecipeCatalogResponse> call, Throwable t) {
                            if (compressed != null) compressed.delete();
                            Toast.makeText(app, AppLanguage.str(R.string.server_unreachable),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
        });
    }
}
