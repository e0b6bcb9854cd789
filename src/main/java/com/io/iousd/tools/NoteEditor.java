/*
 * Shows a dialog form for creating or editing a note, and shares a note as plain text. When no
 * note is passed, a fresh item is filled in. The save handler checks that a title or a text was
 * given, writes the form values back into that item, and passes it to Notes.save. Saved notes also
 * get a dates label, a share row and a delete button that asks first. After any save or delete the
 * optional callback runs, so the caller can rebuild its list.
 */
package com.io.iousd.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.io.iousd.R;
import com.io.iousd.util.AppDateFormat;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.StyledDialogBuilder;

import java.util.Date;

/** Dialog de creación/edición de notas con título, texto y opción de fijar. */
public final class NoteEditor {

    private NoteEditor() {}

    public static void show(Context context, @Nullable Notes.Item existing, @Nullable Runnable onSaved) {
        // For an existing note, the caller's own object is edited in place, but only when Save is
        // pressed.
        final Notes.Item item = existing != null ? existing : new Notes.Item();

        LinearLayout form = ToolUi.form(context);
        ToolUi.label(context, form, AppLanguage.str(R.string.note_title));
        EditText title = ToolUi.field(context, form, AppLanguage.str(R.string.note_title_hint), item.title,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        ToolUi.label(context, form, AppLanguage.str(R.string.note_text));
        EditText text = ToolUi.field(context, form, AppLanguage.str(R.string.note_text_hint), item.text,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        text.setMinLines(8);
        text.setGravity(Gravity.TOP | Gravity.START);
        text.setTextDirection(context.getResources().getInteger(R.integer.ui_text_direction));

        CheckBox pin = new CheckBox(context);
        pin.setText(AppLanguage.str(R.string.note_pin));
        pin.setChecked(item.pinned);
        form.addView(pin);

        // A note that has never been saved has created == 0, because Notes.save sets it only when
        // it assigns the id, so there is no date or share row to show yet.
        if (existing != null && existing.created > 0) {
            ToolUi.label(context, form, AppLanguage.str(R.string.note_dates,
                    AppDateFormat.dateTime(existing.created), AppDateFormat.dateTime(existing.updated)));

            ToolUi.pickerRow(context, form, AppLanguage.str(R.string.note_share))
                    .setOnClickListener(v -> share(context, existing));
        }

        ScrollView scroll = new ScrollView(context);
        scroll.addView(form);

        // The positive button gets a null listener here and its real handler after the dialog is
        // shown.
        StyledDialogBuilder builder = new StyledDialogBuilder(context);
        builder.setTitle(AppLanguage.str(existing == null ? R.string.note_add : R.string.note_edit))
                .setView(scroll)
                .setPositiveButton(AppLanguage.str(R.string.btn_save), null)
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null);
        if (existing != null) {
            builder.setNeutralButton(AppLanguage.str(R.string.btn_delete),
                    (d, w) -> confirmDelete(context, existing, onSaved));
        }

        AlertDialog dialog = builder.create();
        // getButton only returns the button once the dialog is shown, hence the show listener.
        // Replacing the button's click listener also stops the automatic dismiss, so a failed
        // check leaves the dialog open.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String t = title.getText().toString().trim();
            String body = text.getText().toString().trim();
            // Either field alone is enough: a note with only a title, or only text, is accepted.
            if (t.isEmpty() && body.isEmpty()) {
                text.setError(AppLanguage.str(R.string.note_required));
                return;
            }
            // Empty fields are stored as null, which the null checks in Notes.displayTitle,
            // Notes.matches and share rely on.
            item.title = t.isEmpty() ? null : t;
            item.text = body.isEmpty() ? null : body;
            item.pinned = pin.isChecked();
            Notes.save(context, item);
            dialog.dismiss();
            if (onSaved != null) onSaved.run();
        }));
        dialog.show();

        // Only new notes get the focus on the title and the keyboard opened; editing leaves both
        // alone.
        if (existing == null) {
            title.requestFocus();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        }
    }

    /** Comparte la nota como texto mediante el selector de apps. */
    public static void share(Context context, Notes.Item item) {
        // Builds the message as an optional bold title, an optional date line and then each text
        // line as a "- " item.
        StringBuilder message = new StringBuilder();
        if (item.title != null && !item.title.trim().isEmpty()) {
            message.append("📝 *").append(item.title.trim()).append("*\n\n");
        }
        // The last update time is preferred, with the creation time as fallback; when both are 0,
        // no date line is written.
        long date = item.updated > 0 ? item.updated : item.created;
        if (date > 0) {
            message.append("🗓️ *").append(AppLanguage.str(R.string.note_share_date,
                    AppDateFormat.format(new Date(date)))).append("*\n\n");
        }
        if (item.text != null) {
            for (String line : item.text.trim().split("\n")) {
                // Removes one leading bullet (-, •, ▫ or ◦, optionally followed by U+FE0F) plus
                // the whitespace after it, so "• milk" and "- milk" both become "- milk" instead
                // of a doubled marker. A line such as "-milk" has no space after the dash, so it
                // is kept whole and becomes "- -milk".
                String clean = line.trim().replaceFirst("^[-•▫◦]\\uFE0F?\\s+", "");
                // Blank lines stay blank, which keeps paragraph gaps in the shared text.
                if (clean.isEmpty()) {
                    message.append("\n");
                } else {
                    message.append("- ").append(clean).append("\n");
                }
            }
        }

        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, message.toString().trim());
        Intent chooser = Intent.createChooser(send, AppLanguage.str(R.string.btn_share));
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    private static void confirmDelete(Context context, Notes.Item item, @Nullable Runnable onSaved) {
        new StyledDialogBuilder(context)
                .setMessage(AppLanguage.str(R.string.tool_delete_confirm, Notes.displayTitle(item)))
                .setPositiveButton(AppLanguage.str(R.string.btn_delete), (d, w) -> {
                    Notes.delete(context, item.id);
                    // The same callback as for saving runs after a confirmed delete; cancelling
                    // runs nothing.
                    if (onSaved != null) onSaved.run();
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
    }
}
