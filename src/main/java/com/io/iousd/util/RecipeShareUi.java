/*
 * Builds the recipe sharing dialogs and runs the share-code round trip with the server. The share
 * menu either sends recipe text, optionally with its image, through the system chooser, or uploads
 * the recipe to get a short code, or hands off to publishing. Import goes the other way: a typed
 * code or link is reduced to a code, fetched, previewed, and then stored as a fresh local recipe.
 * Network and file work run on a shared background pool or through Retrofit callbacks, and every
 * store update or toast is posted back to the main looper.
 */
package com.io.iousd.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.io.iousd.R;
import com.io.iousd.data.api.RetrofitClient;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.local.RecipeStore;
import com.io.iousd.data.model.Recipe;
import com.io.iousd.data.model.RecipeShareResponse;

import java.io.File;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Static-only helper that cannot be instantiated; the fragment passed to each entry point supplies
 * the context and is rechecked with isAdded before later UI work.
 */
public final class RecipeShareUi {

    private RecipeShareUi() {}

    /**
     * Shared by createShareCode and addImported so image compression, request building and image
     * download stay off the main thread.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();

    public static void showRecipeShareMenu(Fragment fragment, Recipe recipe) {
        showRecipeShareMenu(fragment, recipe, false);
    }

    public static void showRecipeShareMenu(Fragment fragment, Recipe recipe, boolean myPublished) {
        // A detached fragment has no context for requireContext, so the menu is skipped rather
        // than throwing; a null recipe is ignored the same way.
        if (!fragment.isAdded() || recipe == null) return;

        // With the flag set, only the text shares are offered (no share code, no publishing).
        String[] options = myPublished
                ? new String[]{
                        AppLanguage.str(R.string.share_full_recipe),
                        AppLanguage.str(R.string.share_ingredients_only),
                        AppLanguage.str(R.string.share_steps_only)}
                : new String[]{
                        AppLanguage.str(R.string.share_full_recipe),
                        AppLanguage.str(R.string.share_ingredients_only),
                        AppLanguage.str(R.string.share_steps_only),
                        AppLanguage.str(R.string.share_code_link),
                        AppLanguage.str(R.string.share_publish_public)};

        new StyledDialogBuilder(fragment.requireContext())
                .setTitle(AppLanguage.str(R.string.share_title_named, recipe.getTitle()))
                .setItems(options, (d, which) -> {
                    // The indices follow the order of the options array, so in the myPublished
                    // case only 0 to 2 can arrive and the code and publish branches are
                    // unreachable.
                    switch (which) {
                        case 0: shareText(fragment,
                                RecipeUtils.shareText(recipe) + footer(),
                                recipe.getImagePath());
                            break;
                        case 1: shareText(fragment, RecipeUtils.ingredientsText(recipe), null);
                            break;
                        case 2: shareText(fragment, RecipeUtils.stepsText(recipe), null);
                            break;
                        case 3: createShareCode(fragment, recipe);
                            break;
                        case 4: RecipeCatalogUi.confirmPublish(fragment, recipe);
                            break;
                    }
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
    }

    private static String footer() {
        return AppLanguage.str(R.string.share_footer);
    }

    public static void shareText(Fragment fragment, String text, String imagePath) {
        Context ctx = fragment.requireContext();
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, text);

        // A missing or deleted image file falls back to a text/plain share instead of failing in
        // FileProvider.
        File imageFile = imagePath == null ? null : new File(imagePath);
        if (imageFile != null && imageFile.exists()) {
            // The authority is the package name plus a fixed suffix, so it has to match the
            // provider the app declares for these files.
            Uri uri = FileProvider.getUriForFile(ctx,
                    ctx.getPackageName() + ".newsprovider", imageFile);
            share.setType("image/*");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            // Without the read grant the receiving app could not open the content URI.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            share.setType("text/plain");
        }
        fragment.startActivity(Intent.createChooser(share, AppLanguage.str(R.string.share_chooser)));
    }

    // ---------- Share code ----------

    private static void createShareCode(Fragment fragment, Recipe recipe) {
        // The application context is kept because the upload and callbacks can outlive the
        // fragment's view.
        Context app = fragment.requireContext().getApplicationContext();
        Toast.makeText(app, AppLanguage.str(R.string.preparing_recipe_link), Toast.LENGTH_SHORT).show();

        // Compression and body building run off the main thread, on a shared pool whose idle
        // threads expire.
        BACKGROUND.execute(() -> {
            MultipartBody.Part imagePart = null;
            // Only the compressed temporary copy is deleted afterwards, never the original image
            final File[] temps = {null};
            if (recipe.getImagePath() != null && new File(recipe.getImagePath()).exists()) {
                File temp = WalletImageStorage.compressForUpload(app, recipe.getImagePath());
                temps[0] = temp;
                // If compression returns null, the original file is uploaded as is; temps[0] stays
                // null so the original is never deleted.
                File upload = temp != null ? temp : new File(recipe.getImagePath());
                RequestBody rb = RequestBody.create(MediaType.parse("image/*"), upload);
                imagePart = MultipartBody.Part.createFormData("image", upload.getName(), rb);
            }

            MediaType text = MediaType.parse("text/plain");
            // The recipe travels as a JSON text part built from RecipeSyncEngine.shareData, next
            // to the device id and display name.
            RequestBody recipeBody = RequestBody.create(text, new Gson().toJson(RecipeSyncEngine.shareData(recipe)));
            RequestBody deviceBody = RequestBody.create(text, PreferencesManager.getDeviceId(app));
            RequestBody deviceNameBody = RequestBody.create(text, PreferencesManager.getDeviceDisplayName(app));

            // imagePart stays null when the recipe has no existing image file, so the request then
            // carries only the text parts.
            RetrofitClient.getMainApi()
                    .recipeShareCreate(recipeBody, deviceBody, deviceNameBody, imagePart)
                    .enqueue(new Callback<RecipeShareResponse>() {
                        @Override
                        public void onResponse(Call<RecipeShareResponse> call,
                                               Response<RecipeShareResponse> response) {
                            // The temporary file is deleted only after the request finishes, in
                            // both outcomes, because the upload reads from it while the call is in
                            // flight.
                            if (temps[0] != null) temps[0].delete();
                            RecipeShareResponse body = response.body();
                            // A reply without a code is treated as a failure even when it reports
                            // success.
                            if (body != null && body.isSuccess() && body.getCode() != null) {
                                if (fragment.isAdded()) showShareCode(fragment, recipe, body.getCode(), body.getUrl());
                            } else {
                                // toast posts to the main looper and checks isAdded itself, so it
                                // can be called whatever the state of the fragment.
                                toast(fragment, AppLanguage.str(R.string.share_link_failed));
                            }
                        }

                        @Override
                        public void onFailure(Call<RecipeShareResponse> call, Throwable t) {
                            if (temps[0] != null) temps[0].delete();
                            toast(fragment, AppLanguage.str(R.string.server_unreachable));
                        }
                    });
        });
    }

    private static void showShareCode(Fragment fragment, Recipe recipe, String code, String url) {
        Context ctx = fragment.requireContext();

        LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = DialogStyler.dp(ctx, 22);
        box.setPadding(pad, DialogStyler.dp(ctx, 8), pad, 0);

        TextView hint = new TextView(ctx);
        hint.setText(AppLanguage.str(R.string.share_code_hint));
        hint.setTextColor(ContextCompat.getColor(ctx, R.color.text_secondary));
        hint.setTextSize(14);
        hint.setGravity(Gravity.START);
        box.addView(hint);

        TextView codeView = new TextView(ctx);
        codeView.setText(code);
        codeView.setTextSize(30);
        codeView.setTypeface(Typeface.DEFAULT_BOLD);
        codeView.setGravity(Gravity.CENTER);
        codeView.setTextColor(ContextCompat.getColor(ctx, R.color.recipe_accent));
        codeView.setTextIsSelectable(true);
        codeView.setPadding(0, DialogStyler.dp(ctx, 16), 0, DialogStyler.dp(ctx, 8));
        box.addView(codeView);

        // The format arguments go in the order icon, title, url, code; this one string is what
        // both Share and Copy send.
        final String message = AppLanguage.str(R.string.share_code_message,
                recipe.getIcon(), recipe.getTitle(), url, code);

        new StyledDialogBuilder(ctx)
                .setTitle(AppLanguage.str(R.string.recipe_link_ready))
                .setView(box)
                .setPositiveButton(AppLanguage.str(R.string.btn_share), (d, w) -> shareText(fragment, message, null))
                .setNegativeButton(AppLanguage.str(R.string.btn_copy), (d, w) -> {
                    ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                    // The label is only clip metadata; the pasted content is the message.
                    if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("رابط الوصفة", message));
                    Toast.makeText(ctx, AppLanguage.str(R.string.copied), Toast.LENGTH_SHORT).show();
                })
                .show();
    }

    // ---------- Import by code ----------

    public static void showImportDialog(Fragment fragment, Runnable onImported) {
        Context ctx = fragment.requireContext();
        EditText input = new EditText(ctx);
        input.setHint(AppLanguage.str(R.string.recipe_code));
        // Capital letters are only a keyboard hint; extractCode uppercases the result anyway.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        input.setGravity(Gravity.CENTER);
        int pad = DialogStyler.dp(ctx, 20);
        input.setPadding(pad, pad / 2, pad, pad / 2);

        new StyledDialogBuilder(ctx)
                .setTitle(AppLanguage.str(R.string.import_by_code_title))
                .setView(input)
                .setPositiveButton(AppLanguage.str(R.string.btn_continue), (d, w) -> {
                    String code = extractCode(input.getText().toString());
                    // An input with no letters or digits reduces to an empty code and is rejected
                    // here without a request.
                    if (code.isEmpty()) {
                        Toast.makeText(ctx, AppLanguage.str(R.string.enter_code), Toast.LENGTH_SHORT).show();
                    } else {
                        importCode(fragment, code, onImported);
                    }
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
    }

    /** Accepts a bare code or a full share link containing a c= parameter. */
    private static String extractCode(String input) {
        input = input.trim();
        Matcher m = Pattern.compile("[?&]c=([A-Za-z0-9]{6,16})").matcher(input);
        if (m.find()) return m.group(1).toUpperCase(Locale.US);
        return input.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.US);
    }

    /**
     * Expects a code already normalized by extractCode; the server decides whether it is valid or
     * expired.
     */
    public static void importCode(Fragment fragment, String code, Runnable onImported) {
        Context app = fragment.requireContext().getApplicationContext();
        RetrofitClient.getMainApi().recipeShareGet(code).enqueue(new Callback<RecipeShareResponse>() {
            @Override
            public void onResponse(Call<RecipeShareResponse> call, Response<RecipeShareResponse> response) {
                RecipeShareResponse body = response.body();
                // A missing body, a failure flag and absent data all lead to the same
                // invalid-or-expired message.
                if (body == null || !body.isSuccess() || body.getData() == null) {
                    toast(fragment, AppLanguage.str(R.string.code_invalid_or_expired));
                    return;
                }
                // The shared data is parsed directly into a Recipe, which addImported later fills
                // with local values.
                Recipe recipe = new Gson().fromJson(body.getData(), Recipe.class);
                if (recipe == null || recipe.getTitle().isEmpty()) {
                    toast(fragment, AppLanguage.str(R.string.recipe_read_failed));
                    return;
                }
                // Checked only before the preview dialog, since the earlier toasts already guard
                // themselves.
                if (!fragment.isAdded()) return;

                // With no sharer name, an empty string is passed, so the summary simply has
                // nothing in that slot.
                String by = body.getSharedBy() != null && !body.getSharedBy().isEmpty()
                        ? AppLanguage.str(R.string.shared_by, body.getSharedBy()) : "";
                new StyledDialogBuilder(fragment.requireContext())
                        .setTitle(recipe.getIcon() + " " + recipe.getTitle())
                        .setMessage(AppLanguage.str(R.string.import_summary,
                                recipe.getIngredients().size(), recipe.getSteps().size(),
                                recipe.getServings(), by))
                        .setPositiveButton(AppLanguage.str(R.string.btn_add), (d, w) ->
                                addImported(app, recipe, body.getImageUrl(), () -> {
                                    toast(fragment, AppLanguage.str(R.string.recipe_added_toast));
                                    if (onImported != null) onImported.run();
                                }))
                        .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                        .show();
            }

            @Override
            public void onFailure(Call<RecipeShareResponse> call, Throwable t) {
                toast(fragment, AppLanguage.str(R.string.server_unreachable));
            }
        });
    }

    /** Adds the imported recipe as a new local one (fresh id, not favorite, no sync data),
     *  fetching the shared image when there is one. Runs on a background thread;
     *  the store update and onDone are posted to the main thread. */
    private static void addImported(Context ctx, Recipe recipe, String imageUrl, Runnable onDone) {
        // The recipe object parsed from the response is changed in place; nothing else holds it
        // once the dialog is gone.
        BACKGROUND.execute(() -> {
            // A new random id means importing the same code twice yields two separate local
            // recipes instead of overwriting one.
            recipe.setId(UUID.randomUUID().toString());
            recipe.setFavorite(false);
            // Server image and sync fields are cleared so the sync engine treats the recipe as a
            // new local one, not as a copy of the sharer's record.
            recipe.setImageUrl(null);
            recipe.setImageSynced(null, null);
            recipe.setSyncAttribution(null, null, null, null);
            // Both timestamps get the same import time, so created and updated are equal until the
            // first local edit.
            long now = System.currentTimeMillis();
            recipe.setCreatedAt(now);
            recipe.setUpdatedAt(now);

            String localPath = null;
            if (imageUrl != null && !imageUrl.isEmpty()) {
                // A failed download leaves localPath null, so the recipe is saved without an image
                // rather than with a remote reference.
                localPath = WalletImageStorage.downloadToInternalStorage(ctx, imageUrl, "recipe_images");
            }
            recipe.setImagePath(localPath);

            // The store update and onDone run together on the main looper, so the caller's refresh
            // sees the recipe already stored.
            new Handler(Looper.getMainLooper()).post(() -> {
                RecipeStore.upsert(ctx, recipe);
                onDone.run();
            });
        });
    }

    /**
     * Posting to the main looper lets this be called from pool threads and network callbacks; a
     * fragment detached by then gets no toast.
     */
    private static void toast(Fragment fragment, String message) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fragment.isAdded()) {
                Toast.makeText(fragment.requireContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
