/*
 * Binds one widget instance to a to-do list. It reads the widget id from the launching intent,
 * lists every stored list as a tappable row, and on a tap saves the list id under that widget id
 * in the provider's preferences, redraws the widget and returns RESULT_OK. Any other exit leaves
 * the result cancelled.
 */
package com.io.iousd.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.io.iousd.R;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.model.TodoList;

import java.util.ArrayList;

/**
 * Lets the user pick which to-do list a TO-DO widget instance tracks.
 */
public class TodoWidgetConfigureActivity extends AppCompatActivity {

    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result stays cancelled until chooseList runs, so an invalid id, a background tap or
        // back all report that no list was chosen.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_todo_widget_configure);

        Intent intent = getIntent();
        if (intent != null) {
            appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // Tapping the background outside the list closes the screen without choosing.
        findViewById(R.id.rootWidgetConfigure).setOnClickListener(v -> finish());

        LinearLayout container = findViewById(R.id.widgetConfigureListContainer);
        TextView emptyView = findViewById(R.id.tvWidgetConfigureEmpty);

        ArrayList<TodoList> lists = PreferencesManager.loadTodoLists(this);
        // With no stored lists, only the empty text is shown and no rows are added, so the user
        // can leave only by cancelling.
        if (lists.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            return;
        }

        for (TodoList list : lists) {
            View row = LayoutInflater.from(this).inflate(R.layout.item_todo_widget_configure_list,
                    container, false);
            TextView iconView = row.findViewById(R.id.tvWidgetConfigureListIcon);
            iconView.setText(list.getIcon());
            TextView nameView = row.findViewById(R.id.tvWidgetConfigureListName);
            nameView.setText(list.getName());
            // Each lambda captures its own loop's list, so a row binds exactly the list it
            // displays.
            row.setOnClickListener(v -> chooseList(list));
            container.addView(row);
        }
    }

    private void chooseList(TodoList list) {
        TodoWidgetProvider.saveWidgetListId(this, appWidgetId, list.getId());
        // Force the widget to draw before we hand control back to the launcher.
        TodoWidgetProvider.updateWidget(this, AppWidgetManager.getInstance(this), appWidgetId);

        Intent result = new Intent();
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The result carries the same widget id back to the host, which reads it to confirm that
        // this instance was configured.
        setResult(RESULT_OK, result);
        finish();
    }
}
