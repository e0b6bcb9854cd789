/*
 * Builds a dialog that lists to-do lists as tappable rows, each showing the list's icon and name,
 * inside a scroll view under a localized title. A tap reports the row's list id to the caller's
 * callback. The dialog is returned unshown, so the caller shows it and decides whether a pick
 * dismisses it.
 */
package com.io.iousd.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.io.iousd.R;
import com.io.iousd.data.model.TodoList;

import java.util.List;

/** Reusable list-picker dialog for quick task entry flows. */
public final class TodoListPicker {

    private TodoListPicker() {}

    public interface OnListPicked {
        void onPicked(@Nullable String listId);
    }

    /**
     * Rows follow the order of the lists argument; an empty list gives a dialog with only the
     * title.
     */
    public static AlertDialog build(@NonNull Context ctx,
                                    @NonNull List<TodoList> lists,
                                    @NonNull OnListPicked callback) {
        LinearLayout listContainer = new LinearLayout(ctx);
        listContainer.setOrientation(LinearLayout.VERTICAL);
        listContainer.setPadding(0, DialogStyler.dp(ctx, 4f), 0, DialogStyler.dp(ctx, 8f));

        for (TodoList list : lists) {
            View row = LayoutInflater.from(ctx).inflate(R.layout.item_todo_widget_configure_list, listContainer, false);
            ((TextView) row.findViewById(R.id.tvWidgetConfigureListIcon)).setText(list.getIcon());
            ((TextView) row.findViewById(R.id.tvWidgetConfigureListName)).setText(list.getName());
            // Tapping does not dismiss the dialog; the callback gets getId() as is, which may be
            // null as the interface allows.
            row.setOnClickListener(v -> callback.onPicked(list.getId()));
            listContainer.addView(row);
        }

        // Wrapping in a ScrollView lets a long set of lists scroll instead of overflowing the
        // dialog.
        ScrollView scrollView = new ScrollView(ctx);
        scrollView.addView(listContainer);

        AlertDialog dlg = new StyledDialogBuilder(ctx)
                .setTitle(AppLanguage.str(R.string.quick_add_choose_list))
                .setView(scrollView)
                .create();
        // Tapping outside cancels without calling the callback, so no pick is reported.
        dlg.setCanceledOnTouchOutside(true);
        return dlg;
    }
}
