/*
 * Builds the three dialogs used around backup and restore: a two-choice menu that only dispatches
 * to the caller's runnables, a restore confirmation summarising a pending backup, and a progress
 * dialog the caller must dismiss itself. Each is built through StyledDialogBuilder with text from
 * AppLanguage, and none of them reads or writes backup data directly.
 */
package com.io.iousd.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.io.iousd.R;
import com.io.iousd.data.local.BackupManager;
import com.io.iousd.data.model.AppBackupData;

import java.util.List;

/** The dialogs around BackupManager: backup/restore menu, restore confirmation, progress. */
public final class BackupUi {
    private BackupUi() {}

    public static void showMenu(Context c, Runnable onBackup, Runnable onRestore) {
        // Item index 0 runs onBackup and any other index runs onRestore; the cancel button has a
        // null listener, so it only closes the menu.
        new StyledDialogBuilder(c)
                .setTitle(AppLanguage.str(R.string.backup_ui_menu_title))
                .setItems(new CharSequence[]{
                        AppLanguage.str(R.string.backup_ui_create),
                        AppLanguage.str(R.string.backup_ui_restore)},
                        (d, which) -> (which == 0 ? onBackup : onRestore).run())
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
    }

    /** What the chosen file holds, and that it replaces the same kinds of data here. */
    public static void confirmRestore(Context c, BackupManager.Pending pending, Runnable onConfirm) {
        AppBackupData data = pending.data;
        // A missing export time shows as a dash, and null record lists count as 0 through size, so
        // an older or partial backup still formats; the replace warning always follows after a
        // blank line.
        String text = AppLanguage.str(R.string.backup_ui_restore_summary,
                data.exportedAt != null ? data.exportedAt : "—",
                size(data.walletRecords), size(data.fuelRecords), size(data.todoTasks),
                size(data.recipes), size(data.medicines), pending.photos)
                + "\n\n" + AppLanguage.str(R.string.backup_ui_restore_warning);
        // The shared-links note is added only when BackupManager reports links in the backup,
        // after the warning.
        if (BackupManager.hasSharedLinks(data)) {
            text += "\n\n" + AppLanguage.str(R.string.backup_ui_restore_links);
        }
        new StyledDialogBuilder(c)
                .setTitle(AppLanguage.str(R.string.backup_ui_restore_title))
                .setMessage(text)
                .setPositiveButton(AppLanguage.str(R.string.backup_ui_restore_confirm), (d, w) -> onConfirm.run())
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
    }

    /** A non-cancelable spinner with a message; the caller dismisses it. */
    public static AlertDialog showWorking(Context c, String message) {
        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // 24dp is converted to pixels for the current screen; the text gets half of it on each
        // side (12dp), which spaces it from the spinner.
        int pad = DialogStyler.dp(c, 24);
        row.setPadding(pad, pad, pad, pad);
        row.addView(new ProgressBar(c));
        TextView tv = new TextView(c);
        tv.setText(message);
        tv.setTextSize(16);
        tv.setPadding(pad / 2, 0, pad / 2, 0);
        row.addView(tv);
        // Because it is not cancelable, back and outside taps do nothing, so the returned dialog
        // stays until the caller dismisses it.
        AlertDialog dialog = new StyledDialogBuilder(c).setView(row).setCancelable(false).create();
        dialog.show();
        return dialog;
    }

    /**
     * Treats a null list as empty so the summary always gets a number.
     */
    private static int size(List<?> list) {
        return list == null ? 0 : list.size();
    }
}
