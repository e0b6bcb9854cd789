package com.io.iousd.widget;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.io.iousd.MainActivity;
import com.io.iousd.R;
import com.io.iousd.TodoFragment;
import com.io.iousd.util.PremiumManager;

/**
 * Host for the widget-driven todo dialogs. It adds a {@link TodoFragment}, opens the
 * requested add, edit or image preview dialog and finishes once the dialog is dismissed.
 */
public class TodoWidgetQuickTaskActivity extends AppCompatActivity {

    public static final String EXTRA_LIST_ID = "todo_widget_quick_task_list_id";
    public static final String EXTRA_TASK_ID = "todo_widget_quick_task_task_id";
    public static final String EXTRA_VIEW_IMAGE = "todo_widget_quick_task_view_image";

    private static final String FRAGMENT_TAG = "quick_task_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lock check runs before setContentView, so a locked tab never shows the host layout.
        if (PremiumManager.isTabLocked(this, "todo")) {
            Intent premium = new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("open_premium", true);
            startActivity(premium);
            PremiumManager.refreshWidgets(this);
            finish();
            return;
        }
        setContentView(R.layout.activity_todo_widget_quick_task);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs on every return to the foreground; once the tagged fragment exists, only
        // the dismiss hook is set again and no second dialog is opened.
        FragmentManager fm = getSupportFragmentManager();
        TodoFragment fragment = (TodoFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        if (fragment != null) {
            // Fragment already exists — re-attach the finish hook and leave it.
            fragment.setOnAnyDialogDismissedListener(this::finish);
            return;
        }

        Intent intent = getIntent();
        String listId = intent.getStringExtra(EXTRA_LIST_ID);
        String taskId = intent.getStringExtra(EXTRA_TASK_ID);
        boolean viewImage = intent.getBooleanExtra(EXTRA_VIEW_IMAGE, false);

        fragment = new TodoFragment();
        // commitNow adds the fragment synchronously, so the open calls below run on an attached
        // fragment.
        fm.beginTransaction()
                .add(R.id.fragmentHost, fragment, FRAGMENT_TAG)
                .commitNow();
        fragment.setOnAnyDialogDismissedListener(this::finish);

        // The image flag wins even when a task id is present; a receiver edit tap carries a task
        // id and no flag and goes to openTaskForEdit, while the provider's add button sends only a
        // list id and goes to openAddDialogForList.
        boolean handled;
        if (viewImage) {
            handled = fragment.openImagePreviewForTask(listId, taskId);
        } else if (taskId != null) {
            handled = fragment.openTaskForEdit(listId, taskId);
        } else {
            handled = fragment.openAddDialogForList(listId);
        }
        // A false result means no dialog is shown, so the activity finishes at once instead of
        // leaving an empty host open.
        if (!handled) finish();
    }
}
