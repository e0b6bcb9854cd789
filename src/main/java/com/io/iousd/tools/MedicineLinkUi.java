/*
 * Runs the dialogs that link this device's medicine reminders with other devices through a
 * server-issued code. showMenu is the entry point: when unlinked it offers create or join, and
 * when linked it offers share code, members, sync now and unlink. Create and join first pass
 * through promptNameIfNeeded, so a device display name is stored before any server call. Each
 * server call is enqueued with the application context; on success MedicineSyncEngine.linkLocally
 * stores the link, and only then, if the fragment is still added, onChanged runs and the follow-up
 * dialog or toast appears.
 */
package com.io.iousd.tools;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.io.iousd.R;
import com.io.iousd.data.api.RetrofitClient;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.model.TodoBasicResponse;
import com.io.iousd.data.model.WalletLinkResponse;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.DialogStyler;
import com.io.iousd.util.MembersUi;
import com.io.iousd.util.StyledDialogBuilder;
import com.io.iousd.util.UserNameUi;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Link entry point for medicine sync: create, join and disconnect the medicine sync link.
 */
public final class MedicineLinkUi {

    private MedicineLinkUi() {}

    /** Open the medicine link menu. */
    public static void showMenu(Fragment frag, Runnable onChanged) {
        // A detached fragment has no context, and requireContext would throw, so the menu is
        // simply not shown.
        if (!frag.isAdded()) return;
        Context ctx = frag.requireContext();
        boolean linked = MedicineSyncEngine.isLinked(ctx);
        // The click handler below switches on item index, so its cases must follow the order of
        // these two arrays exactly.
        String[] items = linked
                ? new String[]{AppLanguage.str(R.string.link_code_share),
                AppLanguage.str(R.string.link_members),
                AppLanguage.str(R.string.link_sync_now),
                AppLanguage.str(R.string.link_unlink)}
                : new String[]{AppLanguage.str(R.string.medicine_link_create_code),
                AppLanguage.str(R.string.link_enter_code)};
        // The linked title puts the stored link code on the first line and the sync and member
        // status from statusText below it.
        String title = linked
                ? AppLanguage.str(R.string.medicine_linked_status,
                MedicineSyncEngine.getLinkCode(ctx)) + "\n" + statusText(ctx)
                : AppLanguage.str(R.string.medicine_link_with_device);
        new StyledDialogBuilder(ctx)
                .setCustomTitle(DialogStyler.titleView(ctx, title))
                .setItems(items, (d, i) -> {
                    if (linked) {
                        switch (i) {
                            // The code is read again at tap time rather than reusing the one shown
                            // in the title.
                            case 0: showCode(frag, MedicineSyncEngine.getLinkCode(ctx)); break;
                            case 1: showMembers(frag); break;
                            case 2:
                                // This only requests a sync; the toast appears at once and does
                                // not report whether the sync later succeeds.
                                MedicineSyncEngine.requestSync(ctx);
                                Toast.makeText(ctx, AppLanguage.str(R.string.syncing), Toast.LENGTH_SHORT).show();
                                break;
                            case 3: confirmUnlink(frag, onChanged); break;
                            default: break;
                        }
                    } else if (i == 0) {
                        // Both create and join go through the name prompt first, because both
                        // calls send the device display name to the server.
                        promptNameIfNeeded(frag, () -> confirmCreate(frag, onChanged));
                    } else if (i == 1) {
                        promptNameIfNeeded(frag, () -> showJoin(frag, onChanged));
                    }
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_close), null).show();
    }

    /** Connection and upload status shown in the linked menu (last sync, members, pending uploads). */
    private static String statusText(Context ctx) {
        StringBuilder s = new StringBuilder();
        String err = MedicineSyncEngine.getSyncError(ctx);
        long ok = MedicineSyncEngine.getSyncOkAt(ctx);
        // A recorded error takes precedence over the last success time. A success today shows as
        // "HH:mm", and an earlier one as "dd-MM HH:mm", so a sync at 09:05 on 3 March seen a day
        // later reads "03-03 09:05". Locale.US keeps the digits Western whatever the app language
        // is.
        if (err != null) {
            s.append(AppLanguage.str(R.string.sync_last_failed, err));
        } else if (ok > 0) {
            boolean today = DateUtils.isToday(ok);
            String pattern = today ? "HH:mm" : "dd-MM HH:mm";
            s.append(AppLanguage.str(R.string.sync_last_ok,
                    new SimpleDateFormat(pattern, Locale.US).format(new Date(ok))));
        } else {
            s.append(AppLanguage.str(R.string.sync_first_running));
        }
        // A count of 0 appends nothing, 1 appends the only-member text, and anything higher
        // appends the device count.
        int members = MedicineSyncEngine.getMembers(ctx);
        if (members == 1) s.append(AppLanguage.str(R.string.link_only_member));
        else if (members > 1) s.append(AppLanguage.str(R.string.link_devices_count, members));
        int pending = MedicineSyncEngine.countPendingChanges(ctx);
        if (pending > 0) s.append(AppLanguage.str(R.string.medicine_pending_upload, pending));
        return s.toString();
    }

    /** Ask for a device name before creating or joining a link. */
    private static void promptNameIfNeeded(Fragment frag, Runnable then) {
        Context ctx = frag.requireContext();
        // A stored non-empty name skips the dialog and continues straight away.
        if (!PreferencesManager.getDeviceDisplayName(ctx).isEmpty()) {
            then.run();
            return;
        }
        LinearLayout form = ToolUi.form(ctx);
        ToolUi.label(ctx, form, AppLanguage.str(R.string.link_name_title));
        EditText field = ToolUi.field(ctx, form, "", Build.MODEL,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        field.setSelectAllOnFocus(true);
        new StyledDialogBuilder(ctx)
                .setTitle(AppLanguage.str(R.string.link_name_title)).setView(form)
                .setPositiveButton(AppLanguage.str(R.string.btn_continue), (d, w) -> {
                    String entered = field.getText().toString().trim();
                    // An empty entry falls back to Build.MODEL, so a name is always saved before
                    // the continuation runs.
                    UserNameUi.applyName(ctx, entered.isEmpty() ? Build.MODEL : entered);
                    then.run();
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null).show();
    }

    private static void confirmCreate(Fragment frag, Runnable onChanged) {
        new StyledDialogBuilder(frag.requireContext())
                .setTitle(AppLanguage.str(R.string.link_create_code_title))
                .setMessage(AppLanguage.str(R.string.medicine_link_create_message))
                .setPositiveButton(AppLanguage.str(R.string.btn_create), (d, w) -> create(frag, onChanged))
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null).show();
    }

    /** Creates a new link on the server and shows its code. */
    private static void create(Fragment frag, Runnable onChanged) {
        // The application context is captured because the reply arrives later, when the fragment
        // may already be gone.
        Context ctx = frag.requireContext().getApplicationContext();
        RetrofitClient.getMainApi().medicineCreateLink(PreferencesManager.getDeviceId(ctx),
                PreferencesManager.getDeviceDisplayName(ctx)).enqueue(new Callback<WalletLinkResponse>() {
            @Override public void onResponse(Call<WalletLinkResponse> call, Response<WalletLinkResponse> response) {
                WalletLinkResponse body = response.body();
                // Retrofit gives a null body for non-2xx responses, so HTTP errors and explicit
                // failures both show the same create-failed toast.
                if (body == null || !body.isSuccess()) {
                    toast(frag, AppLanguage.str(R.string.link_code_create_failed));
                    return;
                }
                // The link is stored before the isAdded check, so it persists even if the user has
                // left the screen; only the UI steps are skipped. Create passes false for both
                // flags, whereas join passes replaceLocal and its inverse.
                MedicineSyncEngine.linkLocally(ctx, body.getLinkId(), body.getCode(), false, false);
                if (!frag.isAdded()) return;
                onChanged.run();
                showCode(frag, body.getCode());
            }

            @Override public void onFailure(Call<WalletLinkResponse> call, Throwable t) {
                toast(frag, AppLanguage.str(R.string.server_unreachable));
            }
        });
    }

    /** Shows the link code with share/copy actions. */
    private static void showCode(Fragment frag, String code) {
        // A null code, for example when no code is stored, shows nothing rather than an empty
        // dialog.
        if (!frag.isAdded() || code == null) return;
        Context ctx = frag.requireContext();
        TextView view = new TextView(ctx);
        view.setText(code);
        view.setTextSize(30f);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(ContextCompat.getColor(ctx, R.color.teal_700));
        // Selectable text lets the user copy part of the code by hand, in addition to the Copy
        // button.
        view.setTextIsSelectable(true);
        int pad = DialogStyler.dp(ctx, 22);
        view.setPadding(pad, pad, pad, pad);
        new StyledDialogBuilder(ctx)
                .setTitle(AppLanguage.str(R.string.medicine_link_code_title))
                .setView(view)
                .setPositiveButton(AppLanguage.str(R.string.btn_share), (d, w) -> {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT,
                            AppLanguage.str(R.string.medicine_link_share_message, code));
                    frag.startActivity(Intent.createChooser(share,
                            AppLanguage.str(R.string.share_code_chooser)));
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_copy), (d, w) -> {
                    // getSystemService can return null, so the clip is set only when a clipboard
                    // service exists; the toast shows either way.
                    ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cm != null) cm.setPrimaryClip(
                            ClipData.newPlainText(AppLanguage.str(R.string.link_code), code));
                    Toast.makeText(ctx, AppLanguage.str(R.string.code_copied), Toast.LENGTH_SHORT).show();
                }).show();
    }

    /** Enter a received code to join an existing link. */
    private static void showJoin(Fragment frag, Runnable onChanged) {
        Context ctx = frag.requireContext();
        LinearLayout form = ToolUi.form(ctx);
        ToolUi.label(ctx, form, AppLanguage.str(R.string.link_code));
        EditText codeField = ToolUi.field(ctx, form, "AB3XZ9QK", null,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        codeField.setGravity(Gravity.CENTER);
        new StyledDialogBuilder(ctx)
                .setTitle(AppLanguage.str(R.string.link_enter_code_title)).setView(form)
                .setPositiveButton(AppLanguage.str(R.string.btn_continue), (d, w) -> {
                    // The code is trimmed, stripped of inner spaces and uppercased, so " ab3 xz9qk
                    // " becomes "AB3XZ9QK". Locale.US keeps letter case mapping independent of the
                    // device language.
                    String code = codeField.getText().toString().trim()
                            .replace(" ", "").toUpperCase(Locale.US);
                    if (code.isEmpty()) {
                        Toast.makeText(ctx, AppLanguage.str(R.string.enter_code), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // With no saved reminders there is nothing to merge or delete, so the join
                    // proceeds directly with replaceLocal false.
                    if (MedicineReminders.load(ctx).isEmpty()) {
                        join(frag, code, false, onChanged);
                    } else {
                        askJoinMode(frag, code, onChanged);
                    }
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null).show();
    }

    /** Existing reminders exist, so ask whether to merge or replace them. */
    private static void askJoinMode(Fragment frag, String code, Runnable onChanged) {
        Context ctx = frag.requireContext();
        String[] options = {AppLanguage.str(R.string.medicine_join_merge),
                AppLanguage.str(R.string.medicine_join_replace)};
        new StyledDialogBuilder(ctx)
                .setTitle(AppLanguage.str(R.string.medicine_join_have_saved))
                .setItems(options, (d, w) -> {
                    // Index 0 merges; index 1 replaces, and replacing asks for a second
                    // confirmation because it drops this device's own reminders.
                    if (w == 0) {
                        join(frag, code, false, onChanged);
                    } else {
                        new StyledDialogBuilder(ctx)
                                .setTitle(AppLanguage.str(R.string.medicine_join_delete_title))
                                .setMessage(AppLanguage.str(R.string.medicine_join_delete_message))
                                .setPositiveButton(AppLanguage.str(R.string.btn_replace),
                                        (dd, ww) -> join(frag, code, true, onChanged))
                                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null).show();
                    }
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null).show();
    }

    /** Joins the link for the given code; replaceLocal drops this device's own reminders. */
    private static void join(Fragment frag, String code, boolean replaceLocal, Runnable onChanged) {
        Context ctx = frag.requireContext().getApplicationContext();
        RetrofitClient.getMainApi().medicineJoinLink(code,
                PreferencesManager.getDeviceId(ctx),
                PreferencesManager.getDeviceDisplayName(ctx)).enqueue(new Callback<WalletLinkResponse>() {
            @Override public void onResponse(Call<WalletLinkResponse> call, Response<WalletLinkResponse> response) {
                WalletLinkResponse body = response.body();
                if (body == null || !body.isSuccess()) {
                    // Any reply without a successful body is reported as a wrong code, including
                    // server errors.
                    toast(frag, AppLanguage.str(R.string.code_wrong));
                    return;
                }
                // Merge passes (false, true) and replace passes (true, false), so exactly one of
                // the two flags is set on a join.
                MedicineSyncEngine.linkLocally(ctx, body.getLinkId(), body.getCode(), replaceLocal, !replaceLocal);
                if (!frag.isAdded()) return;
                onChanged.run();
                // The long toast tells the user that linked data is still being fetched after the
                // join succeeds.
                Toast.makeText(ctx, AppLanguage.str(R.string.medicine_linked_fetching), Toast.LENGTH_LONG).show();
            }

            @Override public void onFailure(Call<WalletLinkResponse> call, Throwable t) {
                toast(frag, AppLanguage.str(R.string.server_unreachable));
            }
        });
    }

    /** Member list of the medicine link; stores the member count it reports. */
    private static void showMembers(Fragment frag) {
        Context ctx = frag.requireContext();
        Context app = ctx.getApplicationContext();
        // The "medicine" key picks this module's member list. The count callback stores only
        // positive values, so a reported 0 never overwrites a known member count.
        MembersUi.show(ctx, "medicine", MedicineSyncEngine.getLinkId(ctx),
                n -> AppLanguage.str(R.string.linked_members_title, n),
                n -> { if (n > 0) MedicineSyncEngine.setMembers(app, n); });
    }

    /** Unlinks locally and tells the server this device left the link; the reply is ignored. */
    private static void confirmUnlink(Fragment frag, Runnable onChanged) {
        Context ctx = frag.requireContext();
        new StyledDialogBuilder(ctx)
                .setTitle(AppLanguage.str(R.string.medicine_unlink_title))
                .setMessage(AppLanguage.str(R.string.medicine_unlink_message))
                .setPositiveButton(AppLanguage.str(R.string.btn_unlink), (d, w) -> {
                    Context app = ctx.getApplicationContext();
                    // The link id is read before unlinkLocally, so the leave request carries the
                    // id this device held before the local state changed.
                    int linkId = MedicineSyncEngine.getLinkId(app);
                    // The local unlink happens first, and the server reply is not inspected, so
                    // the device counts as unlinked whether or not the leave call succeeds.
                    MedicineSyncEngine.unlinkLocally(app);
                    RetrofitClient.getMainApi().medicineLeaveLink(linkId, PreferencesManager.getDeviceId(app))
                            .enqueue(new Callback<TodoBasicResponse>() {
                                @Override public void onResponse(Call<TodoBasicResponse> call, Response<TodoBasicResponse> response) { }
                                @Override public void onFailure(Call<TodoBasicResponse> call, Throwable t) { }
                            });
                    // onChanged runs right away rather than after the server replies, so the
                    // screen updates at once.
                    onChanged.run();
                    Toast.makeText(ctx, AppLanguage.str(R.string.unlinked), Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_undo), null).show();
    }

    private static void toast(Fragment frag, String text) {
        // Server callbacks can arrive after the fragment is detached, when requireContext would
        // throw, so the toast is shown only while it is added.
        if (frag.isAdded()) Toast.makeText(frag.requireContext(), text, Toast.LENGTH_SHORT).show();
    }
}
