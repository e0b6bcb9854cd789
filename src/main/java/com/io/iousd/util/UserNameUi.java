package com.io.iousd.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.EditText;

import com.io.iousd.R;
import com.io.iousd.data.api.RetrofitClient;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.model.TodoBasicResponse;
import com.io.iousd.data.model.TodoList;
import com.io.iousd.tools.MedicineSyncEngine;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** The device's display name: shown on Home, sent with premium requests and shown to the other
 *  members of shared lists and links. */
public final class UserNameUi {

    private static final String PREFS = "user_name";
    private static final String KEY_PROMPT_DAY = "prompt_day";
    private static final String KEY_NAME_PENDING = "name_pending";

    private UserNameUi() {}

    public static boolean hasName(Context c) {
        return !PreferencesManager.getDeviceDisplayName(c).isEmpty();
    }

    /** Saves the name; when it changed (or an earlier rename was not accepted) and the device shares
     *  anything, the server renames this device for every list and link it belongs to (the call is
     *  keyed by device id only). */
    public static void applyName(Context c, String name) {
        Context app = c.getApplicationContext();
        String old = PreferencesManager.getDeviceDisplayName(app);
        PreferencesManager.saveDeviceDisplayName(app, name);
        String saved = PreferencesManager.getDeviceDisplayName(app);
        SharedPreferences p = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean pending = p.getBoolean(KEY_NAME_PENDING, false);
        if (saved.isEmpty() || (saved.equals(old) && !pending) || !sharesAnything(app)) return;
        p.edit().putBoolean(KEY_NAME_PENDING, true).apply();
        RetrofitClient.getMainApi().todoUpdateDeviceName(PreferencesManager.getDeviceId(app), saved)
                .enqueue(new Callback<TodoBasicResponse>() {
                    @Override public void onResponse(Call<TodoBasicResponse> call, Response<TodoBasicResponse> r) {
                        if (r.isSuccessful() && r.body() != null && r.body().isSuccess()
                                && saved.equals(PreferencesManager.getDeviceDisplayName(app))) {
                            p.edit().putBoolean(KEY_NAME_PENDING, false).apply();
                        }
                    }
                    @Override public void onFailure(Call<TodoBasicResponse> call, Throwable t) { /* offline */ }
                });
    }

    private static boolean sharesAnything(Context c) {
        for (TodoList list : PreferencesManager.loadTodoLists(c)) {
            if (list.isGroup()) return true;
        }
        return WalletSyncEngine.isLinked(c) || RecipeSyncEngine.isLinked(c)
                || MedicineSyncEngine.isLinked(c);
    }

    /** Home's name tap: edit the saved name; {@code onChanged} runs after a non-empty save. */
    public static void showChangeNameDialog(Context c, Runnable onChanged) {
        ask(c, null, R.string.btn_cancel, onChanged);
    }

    /** Asks for a name at most once a day, and only while none is saved. */
    public static void showDailyPromptIfNeeded(Activity activity, Runnable onChanged) {
        if (hasName(activity)) return;
        SharedPreferences p = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String today = AppDateFormat.today();
        if (today.equals(p.getString(KEY_PROMPT_DAY, null))) return;
        p.edit().putString(KEY_PROMPT_DAY, today).apply();
        ask(activity, AppLanguage.str(R.string.user_name_prompt_message), R.string.btn_later, onChanged);
    }

    private static void ask(Context c, String message, int negative, Runnable onChanged) {
        EditText input = new EditText(c);
        input.setText(PreferencesManager.getDeviceDisplayName(c));
        input.setHint(AppLanguage.str(R.string.user_name_hint));
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        input.setSingleLine(true);
        input.setSelectAllOnFocus(true);
        int pad = DialogStyler.dp(c, 20);
        input.setPadding(pad, pad / 2, pad, pad / 2);
        new StyledDialogBuilder(c)
                .setTitle(AppLanguage.str(R.string.user_name_title))
                .setMessage(message)
                .setView(input)
                .setPositiveButton(AppLanguage.str(R.string.btn_save), (d, w) -> {
                    String name = input.getText().toString().trim();
                    // An empty entry keeps the saved name as it was.
                    if (name.isEmpty()) return;
                    applyName(c, name);
                    if (onChanged != null) onChanged.run();
                })
                .setNegativeButton(AppLanguage.str(negative), null)
                .show();
    }
}
