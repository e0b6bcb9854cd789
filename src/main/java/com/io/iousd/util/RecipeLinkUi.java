/*
 * Drives the dialogs for linking recipe sync with other devices by a code. showMenu is the entry
 * point: it reads RecipeSyncEngine.isLinked, then offers create or join when unlinked, and share
 * code, members, sync now or unlink when linked. The title includes the sync summary from
 * statusText. Create and join first make sure a device display name exists, then call the server;
 * on success, RecipeSyncEngine.linkLocally records the link and onChanged lets the caller refresh.
 * Unlinking calls unlinkLocally before sending the leave request, and network-callback toasts
 * appear only while the fragment is attached.
 */
package com.io.iousd.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.io.iousd.R;
import com.io.iousd.data.api.RetrofitClient;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.local.RecipeStore;
import com.io.iousd.data.model.TodoBasicResponse;
import com.io.iousd.data.model.WalletLinkResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * واجهة "الربط مع جهاز" للوصفات — واجهة مزامنة شاملة: حالة، آخر مزامنة، أخطاء، أعضاء،
 * صور معلقة، مزامنة يدوية.
 */
public final class RecipeLinkUi {

    /**
     * Holds static helpers only; the private constructor blocks instantiation.
     */
    private RecipeLinkUi() {}

    public static void showMenu(Fragment fragment, Runnable onChanged) {
        if (!fragment.isAdded()) return;
        Context context = fragment.requireContext();
        // Reads the linked flag once and uses it for both the item array and the click handler.
        // The handler's indices must follow array order: 0 to 3 for the linked list, 0 to 1 for
        // the unlinked one.
        boolean linked = RecipeSyncEngine.isLinked(context);

        String[] items = linked
                ? new String[]{
                        AppLanguage.str(R.string.link_code_share),
                        AppLanguage.str(R.string.link_members),
                        AppLanguage.str(R.string.link_sync_now),
                        AppLanguage.str(R.string.link_unlink)}
                : new String[]{
                        AppLanguage.str(R.string.recipe_link_create_code),
                        AppLanguage.str(R.string.link_enter_code)};

        // When linked, the title is the status line with the link code, a line break, then the
        // multi-part summary from statusText.
        String title = linked
                ? AppLanguage.str(R.string.recipe_linked_status,
                        RecipeStore.getLinkCode(context)) + "\n" + statusText(context)
                : AppLanguage.str(R.string.recipe_link_with_device);

        new StyledDialogBuilder(context)
                .setCustomTitle(titleView(context, title))
                .setItems(items, (dialog, which) -> {
                    if (!linked) {
                        // Routes both unlinked actions through promptNameIfNeeded, because create
                        // and join send the display name to the server.
                        if (which == 0) promptNameIfNeeded(fragment, () -> confirmCreate(fragment, onChanged));
                        else if (which == 1) promptNameIfNeeded(fragment, () -> showJoin(fragment, onChanged));
                    } else if (which == 0) {
                        showCode(fragment, RecipeStore.getLinkCode(context));
                    } else if (which == 1) {
                        showMembers(fragment);
                    } else if (which == 2) {
                        // Only requests a sync; the toast appears at once and does not wait for
                        // any outcome.
                        RecipeSyncEngine.requestSync(context);
                        Toast.makeText(context, AppLanguage.str(R.string.syncing), Toast.LENGTH_SHORT).show();
                    } else if (which == 3) {
                        confirmUnlink(fragment, onChanged);
                    }
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_close), null)
                .show();
    }

    /**
     * Delegates to DialogStyler so every custom title here uses the shared style.
     */
    private static TextView titleView(Context context, String text) {
        return DialogStyler.titleView(context, text);
    }

    /** سطور حالة المزامنة: آخر مزامنة ناجحة/خطأ، الأعضاء، المعلّق، الصور. */
    private static String statusText(Context context) {
        // Puts a stored error ahead of the last success time. A success time from today prints as
        // HH:mm, an older one as dd-MM HH:mm, and a time of 0 shows the first-sync text. Locale.US
        // keeps the digits Western.
        StringBuilder s = new StringBuilder();
        String error = RecipeStore.getSyncError(context);
        long at = RecipeStore.getSyncOkAt(context);
        if (error != null) {
            s.append(AppLanguage.str(R.string.sync_last_failed, error));
        } else if (at > 0) {
            String pattern = android.text.format.DateUtils.isToday(at) ? "HH:mm" : "dd-MM HH:mm";
            s.append(AppLanguage.str(R.string.sync_last_ok,
                    new java.text.SimpleDateFormat(pattern, java.util.Locale.US)
                            .format(new java.util.Date(at))));
        } else {
            s.append(AppLanguage.str(R.string.sync_first_running));
        }
        // Gives a member count of 1 its own message and larger counts the device-count message; 0
        // or less adds nothing.
        int members = RecipeStore.getMembers(context);
        if (members == 1) s.append(AppLanguage.str(R.string.link_only_member));
        else if (members > 1) s.append(AppLanguage.str(R.string.link_devices_count, members));
        // Passes the pending count both as the plural selector and as the format argument, so 3
        // picks the "other" form and prints 3. Pending photos are appended only when non-zero.
        int pending = RecipeSyncEngine.countPendingChanges(context);
        if (pending > 0) {
            s.append(AppLanguage.plural(R.plurals.recipe_pending_upload, pending, pending));
        }
        int pendingImages = RecipeSyncEngine.countPendingPhotos(context);
        if (pendingImages > 0) {
            s.append(AppLanguage.str(R.string.link_photos_pending, pendingImages));
        }
        return s.toString();
    }

    private static void promptNameIfNeeded(Fragment fragment, Runnable then) {
        Context context = fragment.requireContext();
        // Runs the continuation at once when a display name is already stored. Cancelling the
        // prompt skips the continuation entirely, so neither create nor join starts.
        if (!PreferencesManager.getDeviceDisplayName(context).isEmpty()) {
            then.run();
            return;
        }
        EditText input = nameInput(context, android.os.Build.MODEL);
        new StyledDialogBuilder(context)
                .setTitle(AppLanguage.str(R.string.link_name_title))
                .setView(input)
                .setPositiveButton(AppLanguage.str(R.string.btn_continue), (d, w) -> {
                    String name = input.getText().toString().trim();
                    // Falls back to the device model when the entry is empty after trimming, so
                    // the continuation never runs with a blank name from this dialog.
                    UserNameUi.applyName(context, name.isEmpty() ? android.os.Build.MODEL : name);
                    then.run();
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
    }

    private static EditText nameInput(Context context, String value) {
        EditText input = new EditText(context);
        input.setText(value);
        // Select-all on focus lets the user replace the prefilled model in one go. The vertical
        // padding is half of the 20dp horizontal padding.
        input.setSelectAllOnFocus(true);
        int pad = DialogStyler.dp(context, 20);
        input.setPadding(pad, pad / 2, pad, pad / 2);
        return input;
    }

    private static void confirmCreate(Fragment fragment, Runnable onChanged) {
        new StyledDialogBuilder(fragment.requireContext())
                .setTitle(AppLanguage.str(R.string.link_create_code_title))
                .setMessage(AppLanguage.str(R.string.recipe_link_create_message))
                .setPositiveButton(AppLanguage.str(R.string.btn_create),
                        (d, w) -> create(fragment, onChanged))
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
    }

    private static void create(Fragment f, Runnable onChanged) {
        // Uses the application context so linkLocally can still run if the fragment detaches
        // before the reply arrives. onChanged and the code dialog run only while the fragment is
        // still attached.
        Context context = f.requireContext().getApplicationContext();
        RetrofitClient.getMainApi()
                .recipeCreateLink(PreferencesManager.getDeviceId(context),
                        PreferencesManager.getDeviceDisplayName(context))
                .enqueue(new Callback<WalletLinkResponse>() {
                    @Override
                    public void onResponse(Call<WalletLinkResponse> call, Response<WalletLinkResponse> r) {
                        WalletLinkResponse body = r.body();
                        if (body == null || !body.isSuccess()) {
                            toast(f, AppLanguage.str(R.string.link_code_create_failed));
                            return;
                        }
                        // A newly created link passes false for both flags, while join passes
                        // replaceLocal and its negation.
                        RecipeSyncEngine.linkLocally(context, body.getLinkId(), body.getCode(),
                                false, false);
                        if (!f.isAdded()) return;
                        onChanged.run();
                        showCode(f, body.getCode());
                    }

                    @Override
                    public void onFailure(Call<WalletLinkResponse> call, Throwable t) {
                        toast(f, AppLanguage.str(R.string.server_unreachable));
                    }
                });
    }

    private static void showCode(Fragment fragment, String code) {
        // Does nothing for a detached fragment or a null code, which covers a link with no stored
        // code.
        if (!fragment.isAdded() || code == null) return;
        Context context = fragment.requireContext();
        TextView display = new TextView(context);
        display.setText(code);
        display.setTextSize(30);
        display.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        display.setGravity(android.view.Gravity.CENTER);
        display.setTextColor(ContextCompat.getColor(context, R.color.recipe_accent));
        display.setTextIsSelectable(true);
        int pad = DialogStyler.dp(context, 22);
        display.setPadding(pad, pad, pad, pad);

        new StyledDialogBuilder(context)
                .setTitle(AppLanguage.str(R.string.recipe_link_code_title))
                .setView(display)
                .setPositiveButton(AppLanguage.str(R.string.btn_share), (d, w) -> {
                    android.content.Intent share = new android.content.Intent(android.content.Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(android.content.Intent.EXTRA_TEXT,
                            AppLanguage.str(R.string.recipe_link_share_message, code));
                    // Shares the code through the system chooser with a plain-text message built
                    // around it.
                    fragment.startActivity(android.content.Intent.createChooser(share,
                            AppLanguage.str(R.string.share_code_chooser)));
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_copy), (d, w) -> {
                    ClipboardManager clipboard = (ClipboardManager) context
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    // Skips the copy when the clipboard service is unavailable, but the copied
                    // toast still shows.
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(ClipData.newPlainText("رمز الربط", code));
                    }
                    Toast.makeText(context, AppLanguage.str(R.string.code_copied), Toast.LENGTH_SHORT).show();
                })
                .show();
    }

    private static void showJoin(Fragment fragment, Runnable onChanged) {
        Context context = fragment.requireContext();
        EditText input = new EditText(context);
        input.setHint(AppLanguage.str(R.string.link_code));
        // The caps flag only shapes the keyboard. The typed text is normalised again when the user
        // confirms.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        input.setGravity(android.view.Gravity.CENTER);
        int pad = DialogStyler.dp(context, 20);
        input.setPadding(pad, pad / 2, pad, pad / 2);

        new StyledDialogBuilder(context)
                .setTitle(AppLanguage.str(R.string.link_enter_code_title))
                .setView(input)
                .setPositiveButton(AppLanguage.str(R.string.btn_continue), (d, w) -> {
                    // Trims the entry, removes inner spaces and uppercases it with Locale.US, so "
                    // ab 12 " becomes "AB12".
                    String code = input.getText().toString().trim().replace(" ", "")
                            .toUpperCase(java.util.Locale.US);
                    if (code.isEmpty()) {
                        Toast.makeText(context, AppLanguage.str(R.string.enter_code), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // When there are no saved recipes, nothing can be merged or lost, so it joins
                    // at once in merge mode; otherwise the user chooses a mode.
                    if (RecipeStore.load(context).isEmpty()) {
                        join(fragment, code, false, onChanged);
                    } else {
                        askJoinMode(fragment, code, onChanged);
                    }
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
    }

    /** دمج أم حذف السابق — مع تأكيد ثانٍ للحذف. */
    private static void askJoinMode(Fragment fragment, String code, Runnable onChanged) {
        Context context = fragment.requireContext();
        String[] options = {
                AppLanguage.str(R.string.recipe_join_merge),
                AppLanguage.str(R.string.recipe_join_replace)};
        new StyledDialogBuilder(context)
                .setTitle(AppLanguage.str(R.string.recipe_join_have_saved))
                .setItems(options, (dialog, which) -> {
                    // Option 0 merges directly. Option 1 needs a second confirmation before
                    // joining with replaceLocal set to true.
                    if (which == 0) {
                        join(fragment, code, false, onChanged);
                    } else {
                        new StyledDialogBuilder(context)
                                .setTitle(AppLanguage.str(R.string.recipe_join_delete_title))
                                .setMessage(AppLanguage.str(R.string.recipe_join_delete_message))
                                .setPositiveButton(AppLanguage.str(R.string.btn_replace),
                                        (d, w) -> join(fragment, code, true, onChanged))
                                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                                .show();
                    }
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
    }

    private static void join(Fragment f, String code, boolean replaceLocal, Runnable onChanged) {
        Context context = f.requireContext().getApplicationContext();
        RetrofitClient.getMainApi()
                .recipeJoinLink(code, PreferencesManager.getDeviceId(context),
                        PreferencesManager.getDeviceDisplayName(context))
                .enqueue(new Callback<WalletLinkResponse>() {
                    @Override
                    public void onResponse(Call<WalletLinkResponse> call, Response<WalletLinkResponse> r) {
                        WalletLinkResponse body = r.body();
                        // Reports a missing body or an unsuccessful reply as a wrong code; only a
                        // network failure shows the unreachable message.
                        if (body == null || !body.isSuccess()) {
                            toast(f, AppLanguage.str(R.string.code_wrong));
                            return;
                        }
                        // Passes replaceLocal and its negation, so exactly one of the two flags is
                        // true on a join.
                        RecipeSyncEngine.linkLocally(context, body.getLinkId(), body.getCode(),
                                replaceLocal, !replaceLocal);
                        // Stops here if the fragment detached; the local link is still recorded,
                        // but the caller refresh and the fetching toast are skipped.
                        if (!f.isAdded()) return;
                        onChanged.run();
                        Toast.makeText(context, AppLanguage.str(R.string.recipe_linked_fetching),
                                Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(Call<WalletLinkResponse> call, Throwable t) {
                        toast(f, AppLanguage.str(R.string.server_unreachable));
                    }
                });
    }

    private static void showMembers(Fragment fragment) {
        Context context = fragment.requireContext();
        Context app = context.getApplicationContext();
        // Builds the members title from the count. The second callback stores counts above zero,
        // which is the value statusText later reads.
        MembersUi.show(context, "recipe", RecipeStore.getLinkId(context),
                count -> AppLanguage.str(R.string.linked_members_title, count),
                count -> { if (count > 0) RecipeStore.setMembers(app, count); });
    }

    private static void confirmUnlink(Fragment fragment, Runnable onChanged) {
        Context context = fragment.requireContext();
        new StyledDialogBuilder(context)
                .setTitle(AppLanguage.str(R.string.recipe_unlink_title))
                .setMessage(AppLanguage.str(R.string.recipe_unlink_message))
                .setPositiveButton(AppLanguage.str(R.string.btn_unlink), (d, w) -> {
                    Context app = context.getApplicationContext();
                    // Reads the link id before unlinkLocally so the leave request still has it
                    // after local unlinking.
                    int linkId = RecipeStore.getLinkId(app);
                    RecipeSyncEngine.unlinkLocally(app);
                    // Ignores the leave call's outcome. The local unlink, onChanged and the toast
                    // happen without waiting for the server.
                    RetrofitClient.getMainApi()
                            .recipeLeaveLink(linkId, PreferencesManager.getDeviceId(app))
                            .enqueue(new Callback<TodoBasicResponse>() {
                                @Override public void onResponse(Call<TodoBasicResponse> c,
                                                                 Response<TodoBasicResponse> r) {}
                                @Override public void onFailure(Call<TodoBasicResponse> c, Throwable t) {}
                            });
                    onChanged.run();
                    Toast.makeText(context, AppLanguage.str(R.string.unlinked), Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_undo), null)
                .show();
    }

    private static void toast(Fragment fragment, String message) {
        // Drops the message when the fragment is detached, because requireContext would throw for
        // a late network callback.
        if (fragment.isAdded()) {
            Toast.makeText(fragment.requireContext(), message, Toast.LENGTH_SHORT).show();
        }
    }
}
