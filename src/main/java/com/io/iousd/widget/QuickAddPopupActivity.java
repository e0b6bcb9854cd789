package com.io.iousd.widget;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.io.iousd.MainActivity;
import com.io.iousd.R;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.model.TodoList;
import com.io.iousd.home.QuickAddSheet;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.DialogStyler;
import com.io.iousd.util.PremiumManager;
import com.io.iousd.util.StyledDialogBuilder;
import com.io.iousd.util.TodoListPicker;

import java.util.ArrayList;

/**
 * Transparent popup showing the quick-add tile grid; any dismissal of its dialog finishes the
 * activity.
 */
public class QuickAddPopupActivity extends AppCompatActivity {

    private AlertDialog dialog;

    @Override protected void onResume() {
        super.onResume();
        // A non-null dialog means the popup was already built, so a later resume does not stack a
        // second one.
        if (dialog != null) return;
        // Tile grid built by QuickAddSheet.
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = DialogStyler.dp(this, 18);
        col.setPadding(pad, DialogStyler.dp(this, 6), pad,
                DialogStyler.dp(this, 8));
        col.addView(QuickAddSheet.grid(this, this::open));
        ScrollView sv = new ScrollView(this);
        sv.addView(col);
        dialog = new StyledDialogBuilder(this)
                .setTitle(AppLanguage.str(R.string.quick_add_title))
                .setView(sv)
                .create();
        dialog.setCanceledOnTouchOutside(true);
        // Every path that launches something dismisses the dialog, which finishes this activity
        // through this listener.
        dialog.setOnDismissListener(d -> finish());
        dialog.show();
    }

    private void open(String key) {
        if ("task".equals(key)) {
            // Dedicated transparent add-task activity for the chosen list.
            if (openTaskAdd()) return;
        } else {
            // Other tiles open their add screen in the transparent host.
            startActivity(QuickAddHostActivity.intent(this, key));
            dialog.dismiss();
            return;
        }
        // Fallback: open the app on quick add for this key.
        Intent go = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("widget_target", "quick_add")
                .putExtra("widget_category", key);
        startActivity(go);
        dialog.dismiss();
    }

    /** Launches the transparent add-task activity. Returns false if the todo
     *  tab is locked or there are no lists, so the popup opens the app. */
    private boolean openTaskAdd() {
        if (PremiumManager.isTabLocked(this, "todo")) {
            return false;
        }
        // No lists returns false, so open falls back to the app.
        ArrayList<TodoList> lists = PreferencesManager.loadTodoLists(this);
        if (lists.isEmpty()) {
            return false;
        }
        // One list: open it directly; two or more: show a picker.
        if (lists.size() == 1) {
            openTaskAddForList(lists.get(0).getId());
            return true;
        }
        // Clear the listener first so swapping the grid for the picker does not finish the
        // activity.
        dialog.setOnDismissListener(null);
        dialog.dismiss();
        // The field now holds the picker, so later dismiss calls and onDestroy act on it instead
        // of the grid.
        dialog = TodoListPicker.build(this, lists,
                this::openTaskAddForList);
        dialog.setOnDismissListener(d -> finish());
        dialog.show();
        return true;
    }

    private void openTaskAddForList(String listId) {
        startActivity(new Intent(this,
                TodoWidgetQuickTaskActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("todo_widget_quick_task_list_id", listId));
        // Dismissing finishes the popup through the listener, whether the grid or the picker is
        // showing.
        dialog.dismiss();
    }

    @Override protected void onDestroy() {
        // Dismiss a still-showing dialog without calling finish() again,
        // so its window does not leak.
        if (dialog != null && dialog.isShowing()) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override public void finish() {
        super.finish();
        // Closes without animation.
        overridePendingTransition(0, 0);
    }
}
