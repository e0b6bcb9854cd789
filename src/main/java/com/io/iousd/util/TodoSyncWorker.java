package com.io.iousd.util;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.io.iousd.data.api.RetrofitClient;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.model.TodoList;
import com.io.iousd.data.model.TodoSyncPushTask;
import com.io.iousd.data.model.TodoSyncResponse;
import com.io.iousd.data.model.TodoTask;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

/**
 * Synchronisation périodique de fond des listes ToDo (groupe).
 * Pousse les tâches en attente de chaque liste et applique les
 * réponses reçues du serveur.
 * Déclenche une notification système pour chaque changement significatif vu.
 */
public class TodoSyncWorker extends Worker {

    public TodoSyncWorker(Context ctx, WorkerParameters params) {
        super(ctx, params);
    }

    public static Constraints networkConstraints() {
        return new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
    }

    @Override
    public Result doWork() {
        // Any failed list returns retry, so WorkManager runs the whole sync again later, including
        // lists that succeeded.
        return syncAll(getApplicationContext()) ? Result.retry() : Result.success();
    }

    /** Syncs every shared list once and posts the change notices; true when a list failed. */
    public static boolean syncAll(Context ctx) {
        String deviceId = PreferencesManager.getDeviceId(ctx);
        ArrayList<TodoList> lists = PreferencesManager.loadTodoLists(ctx);
        // Loaded once and reloaded after each successful list, because the engine saves its own
        // copies and the next list must read that saved state.
        ArrayList<TodoTask> local = PreferencesManager.loadTodoTasks(ctx);
        List<TodoSyncEngine.ChangeNotice> notices = new ArrayList<>();
        boolean anyFail = false;

        for (TodoList myList : lists) {
            if (!myList.isGroup() || myList.getServerId() == null) continue;
            ArrayList<TodoSyncPushTask> outgoing = new ArrayList<>();
            for (TodoTask t : local) {
                if (myList.getId().equals(t.getListId()) && t.isPendingPush()) {
                    outgoing.add(new TodoSyncPushTask(t));
                }
            }
            String tasksJson = new Gson().toJson(outgoing);
            // A list without a stored watermark sends an empty string as since.
            String since = myList.getLastSyncWatermark() != null ? myList.getLastSyncWatermark() : "";
            try {
                Response<TodoSyncResponse> r = RetrofitClient.getMainApi()
                        .todoSync(myList.getServerId(), deviceId, since, tasksJson).execute();
                // Checked before isSuccess: a list the device no longer belongs to becomes
                // personal, its pending tasks are not sent again, and it is not counted as a
                // failure.
                if (r.isSuccessful() && r.body() != null && "not_a_member".equals(r.body().getError())) {
                    TodoSyncEngine.onRemovedFromList(ctx, myList);
                    continue;
                }
                if (r.isSuccessful() && r.body() != null && r.body().isSuccess()) {
                    TodoSyncResponse resp = r.body();
                    ArrayList<String> sentIds = new ArrayList<>();
                    for (TodoSyncPushTask p : outgoing) sentIds.add(p.getClientId());
                    // Flags are cleared before applying the reply, so the purge inside
                    // applyAndDetectChanges can already drop tombstones whose deletion was just
                    // sent.
                    TodoSyncEngine.clearPendingPush(ctx, sentIds);

                    notices.addAll(TodoSyncEngine.applyAndDetectChanges(ctx, myList, resp.getTasks()));
                    // The watermark advances only after a successful reply.
                    myList.setLastSyncWatermark(resp.getNextSince());
                    if (resp.getListName() != null && !resp.getListName().equals(myList.getName())) {
                        myList.setName(resp.getListName());
                    }
                    PreferencesManager.updateTodoList(ctx, myList);
                    local = PreferencesManager.loadTodoTasks(ctx);
                } else {
                    // On failure the watermark and pendingPush flags stay as they were, so the
                    // same tasks are sent on the next run.
                    anyFail = true;
                }
            } catch (Exception e) {
                anyFail = true;
            }
        }

        // Notices are posted once after all lists, even when some list failed.
        TodoSyncEngine.postChangeNotifications(ctx, notices);
        return anyFail;
    }
}
