/*
 * Shows who shares a link or list in a dialog that opens at once with a loading title and fills in
 * when the server answers. show builds the title and list views and passes them to load, which
 * requests the members for the given kind and id and rewrites both views from the response. A tap
 * on a removable member goes to confirmRemove, which calls the server and, on success, runs load
 * again on the same views so the list, the title count and the count callback all refresh.
 */
package com.io.iousd.util;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.io.iousd.R;
import com.io.iousd.data.api.ApiService;
import com.io.iousd.data.api.RetrofitClient;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.model.TodoBasicResponse;
import com.io.iousd.data.model.TodoListMembersResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The members of a shared link or list (kind "recipe", "medicine", "wallet" or "todo"), loaded
 * from the server into a dialog titled by the count. Tapping another active device offers to
 * remove it from the share.
 */
public final class MembersUi {

    private MembersUi() {}

    /** {@code onCount} (nullable) receives the number of active (not locked-out) members. */
    public static void show(Context context, String kind, int id, IntFunction<String> titleForCount,
                            IntConsumer onCount) {
        // The title view starts with loading text and is later replaced by either the count title
        // or an error, so the dialog can be shown before any data arrives.
        TextView title = DialogStyler.titleView(context, AppLanguage.str(R.string.members_loading));
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = DialogStyler.dp(context, 24);
        list.setPadding(pad, DialogStyler.dp(context, 4), pad, DialogStyler.dp(context, 8));
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        new StyledDialogBuilder(context)
                .setCustomTitle(title)
                .setView(scroll)
                .setPositiveButton(AppLanguage.str(R.string.btn_close), null)
                .show();
        // The request starts only after the dialog is shown; its callbacks write into the title
        // and list views created above.
        load(context, kind, id, title, list, titleForCount, onCount);
    }

    private static Call<TodoListMembersResponse> request(String kind, int id, String device) {
        ApiService api = RetrofitClient.getMainApi();
        switch (kind) {
            case "todo": return api.todoListMembers(id, device);
            case "medicine": return api.medicineLinkMembers(id, device);
            case "wallet": return api.walletLinkMembers(id, device);
            default: return api.recipeLinkMembers(id, device);
        }
    }

    private static void load(Context context, String kind, int id, TextView title, LinearLayout list,
                             IntFunction<String> titleForCount, IntConsumer onCount) {
        request(kind, id, PreferencesManager.getDeviceId(context)).enqueue(new Callback<TodoListMembersResponse>() {
            @Override
            public void onResponse(Call<TodoListMembersResponse> call, Response<TodoListMembersResponse> r) {
                TodoListMembersResponse body = r.body();
                // A missing or unsuccessful body shows the server's error text in the title when
                // present, otherwise the HTTP status code; rows already shown are left as they
                // were.
                if (body == null || !body.isSuccess()) {
                    title.setText(body != null && body.getError() != null ? body.getError()
                            : AppLanguage.str(R.string.server_error_code, r.code()));
                    return;
                }
                List<TodoListMembersResponse.Member> members =
                        body.getMembers() != null ? body.getMembers() : new ArrayList<>();
                int active = 0;
                // Old rows are cleared first so a reload after a removal replaces the list instead
                // of appending to it.
                list.removeAllViews();
                for (TodoListMembersResponse.Member m : members) {
                    // Locked-out members are still listed but not counted; for example, three
                    // members with one locked give a count of 2 for both the title and onCount.
                    if (!m.isLocked()) active++;
                    // Each row's removal closure reloads through this same method with the same
                    // views, so a successful removal refreshes the dialog in place.
                    list.addView(row(context, m, () -> confirmRemove(context, kind, id, m,
                            () -> load(context, kind, id, title, list, titleForCount, onCount))));
                }
                title.setText(titleForCount.apply(active));
                if (onCount != null) onCount.accept(active);
            }

            @Override
            public void onFailure(Call<TodoListMembersResponse> call, Throwable t) {
                // A network failure only changes the title; the list and onCount are not touched.
                title.setText(AppLanguage.str(R.string.server_unreachable));
            }
        });
    }

    private static TextView row(Context context, TodoListMembersResponse.Member m, Runnable onRemove) {
        // The viewer's own entry is wrapped in the member_you string; others show their label
        // alone.
        StringBuilder text = new StringBuilder(m.isMe()
                ? AppLanguage.str(R.string.member_you, m.label()) : m.label());
        // The last-seen line is added only when the server sent a non-empty value.
        if (m.getLastSeen() != null && !m.getLastSeen().isEmpty()) {
            text.append('\n').append(AppLanguage.str(R.string.members_last_seen, m.getLastSeen()));
        }
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextSize(15);
        // Locked members are drawn in the tertiary colour to set them apart from active ones.
        tv.setTextColor(ContextCompat.getColor(context,
                m.isLocked() ? R.color.text_tertiary : R.color.text_primary));
        int v = DialogStyler.dp(context, 10);
        tv.setPadding(0, v, 0, v);
        // Only another device that is active and has a key can be tapped; the viewer's own row,
        // locked rows and keyless rows get no tap action.
        if (!m.isMe() && !m.isLocked() && m.getKey() != null) tv.setOnClickListener(x -> onRemove.run());
        return tv;
    }

    private static void confirmRemove(Context context, String kind, int id,
                                      TodoListMembersResponse.Member m, Runnable onRemoved) {
        new StyledDialogBuilder(context)
                .setTitle(AppLanguage.str(R.string.members_remove_title, m.label()))
                .setMessage(AppLanguage.str(R.string.members_remove_message))
                .setPositiveButton(AppLanguage.str(R.string.members_btn_remove), (d, w) ->
                        RetrofitClient.getMainApi().memberRemove("remove", kind, id,
                                PreferencesManager.getDeviceId(context), m.getKey())
                                .enqueue(new Callback<TodoBasicResponse>() {
                                    @Override
                                    public void onResponse(Call<TodoBasicResponse> c, Response<TodoBasicResponse> r) {
                                        TodoBasicResponse body = r.body();
                                        // Success needs both a body and its success flag; the
                                        // toast otherwise shows the server's error text, or the
                                        // HTTP code when there is none.
                                        boolean ok = body != null && body.isSuccess();
                                        Toast.makeText(context, ok ? AppLanguage.str(R.string.members_removed)
                                                : body != null && body.getError() != null ? body.getError()
                                                : AppLanguage.str(R.string.server_error_code, r.code()),
                                                Toast.LENGTH_SHORT).show();
                                        // The member list is reloaded only after a confirmed
                                        // removal, so a failed attempt leaves the dialog
                                        // unchanged.
                                        if (ok) onRemoved.run();
                                    }

                                    @Override
                                    public void onFailure(Call<TodoBasicResponse> c, Throwable t) {
                                        // A request that never reached the server only shows a
                                        // toast; nothing is reloaded.
                                        Toast.makeText(context, AppLanguage.str(R.string.server_unreachable),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }))
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
    }
}
