package com.io.iousd.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.io.iousd.MainActivity;
import com.io.iousd.R;
import com.io.iousd.data.api.RetrofitClient;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.local.RecipeStore;
import com.io.iousd.data.model.TodoList;
import com.io.iousd.data.model.TodoSyncPushTask;
import com.io.iousd.data.model.TodoSyncResponse;
import com.io.iousd.data.model.TodoTask;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.AppUpdate;
import com.io.iousd.util.PremiumManager;
import com.io.iousd.util.RecipeSyncEngine;
import com.io.iousd.util.TodoPushRegistrar;
import com.io.iousd.util.TodoSyncEngine;
import com.io.iousd.util.WalletSyncEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

/**
 * Subclasses the Firebase service under the same simple name, so the superclass is referred to by
 * its full package name.
 */
public final class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Log.d("devtag", "MessageReceved");

        /**
         * Data messages let the client app act on the message.
         * Notification messages are just displayed directly by
         * the system if the app is in the background.
         *
         * Data message handled below:
         */
        Map<String, String> data = message.getData();
        // A message without a data payload has no type or notify key, so nothing below could act
        // on it.
        if (data.isEmpty()) return;

        // Every typed branch returns, so at most one handler runs per message, and the notify path
        // is reached only when the type matches none of them.
        if ("todo_sync".equals(data.get("type"))) {
            handleTodoPush(data);
            return;
        }
        if ("premium_update".equals(data.get("type"))) {
            PremiumManager.onPush(getApplicationContext(), data.get("title"), data.get("body"));
            return;
        }
        if ("app_update".equals(data.get("type"))) {
            AppUpdate.onPush(getApplicationContext(), data.get("title"), data.get("body"), data.get("version_code"));
            return;
        }
        if ("premium_offer".equals(data.get("type"))) {
            PremiumManager.onOfferPush(getApplicationContext(), data.get("title"), data.get("body"));
            return;
        }
        if ("premium_refresh".equals(data.get("type"))) {
            // Refresh the premium state without a user-facing notification.
            Context ctx = getApplicationContext();
            // onMessageReceived runs off the main thread, so the refresh is posted to the main
            // looper; the null second argument is passed as is.
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> PremiumManager.refresh(ctx, null));
            return;
        }
        if ("premium_partner".equals(data.get("type"))) {
            PremiumManager.onPartnerPush(getApplicationContext(), data.get("title"), data.get("body"));
            return;
        }
        if ("recipe_sync".equals(data.get("type"))) {
            Context ctx = getApplicationContext();
            String linkIdStr = data.get("link_id");
            // The payload's link_id must equal the string form of the locally stored link id, for
            // example "42" against a stored 42. A missing or different id means the push belongs
            // to another group and is ignored.
            if (linkIdStr != null && linkIdStr.equals(String.valueOf(RecipeStore.getLinkId(ctx)))) {
                // Pull now and notify about changes, then request a follow-up sync.
                RecipeSyncEngine.postChangeNotifications(ctx, RecipeSyncEngine.syncBlocking(ctx, false).notices);
                // syncBlocking has already run on this messaging thread, so the service waits for
                // the pull before the follow-up sync request is posted.
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> RecipeSyncEngine.requestSync(ctx));
            }
            return;
        }
        if ("medicine_sync".equals(data.get("type"))) {
            Context ctx = getApplicationContext();
            String linkIdStr = data.get("link_id");
            // Same link check as the recipe branch, but medicine sync takes only the context, and
            // no follow-up sync is requested afterwards.
            if (linkIdStr != null && linkIdStr.equals(String.valueOf(com.io.iousd.tools.MedicineSyncEngine.getLinkId(ctx)))) {
                com.io.iousd.tools.MedicineSyncEngine.postChangeNotifications(ctx,
                        com.io.iousd.tools.MedicineSyncEngine.syncBlocking(ctx).notices);
            }
            return;
        }
        if ("medicine_member_left".equals(data.get("type"))) {
            Context ctx = getApplicationContext();
            String linkIdStr = data.get("link_id");
            if (linkIdStr != null && linkIdStr.equals(String.valueOf(com.io.iousd.tools.MedicineSyncEngine.getLinkId(ctx)))) {
                int remaining = 0;
                // A missing or non-numeric "remaining" leaves the count at 0, since
                // Integer.parseInt throws on both null and bad text and the exception is
                // swallowed.
                try { remaining = Integer.parseInt(data.get("remaining")); } catch (Exception ignored) {}
                com.io.iousd.tools.MedicineSyncEngine.onMemberLeft(ctx, data.get("name"), remaining);
            }
            return;
        }
        if ("recipe_member_left".equals(data.get("type"))) {
            Context ctx = getApplicationContext();
            String linkIdStr = data.get("link_id");
            if (linkIdStr != null && linkIdStr.equals(String.valueOf(RecipeStore.getLinkId(ctx)))) {
                int remaining = 0;
                try { remaining = Integer.parseInt(data.get("remaining")); } catch (Exception ignored) {}
                RecipeSyncEngine.onMemberLeft(ctx, data.get("name"), remaining);
            }
            return;
        }
        if ("wallet_member_left".equals(data.get("type"))) {
            Context ctx = getApplicationContext();
            String linkIdStr = data.get("link_id");
            if (linkIdStr != null && linkIdStr.equals(String.valueOf(com.io.iousd.data.local.PreferencesManager.getWalletLinkId(ctx)))) {
                int remaining = 0;
                try { remaining = Integer.parseInt(data.get("remaining")); } catch (Exception ignored) {}
                WalletSyncEngine.onMemberLeft(ctx, data.get("name"), remaining);
            }
            return;
        }
        if ("wallet_sync".equals(data.get("type"))) {
            Context ctx = getApplicationContext();
            String linkIdStr = data.get("link_id");
            if (linkIdStr != null && linkIdStr.equals(String.valueOf(com.io.iousd.data.local.PreferencesManager.getWalletLinkId(ctx)))) {
                WalletSyncEngine.postChangeNotifications(ctx, WalletSyncEngine.syncBlocking(ctx, false).notices);
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> WalletSyncEngine.requestSync(ctx));
            }
            return;
        }

        // Untyped messages without a "notify" key are dropped.
        if (data.get("notify") == null) return;
        // notify "1" shows a notification only when op1 (the title) is present, and op2 supplies
        // an optional body that defaults to an empty string. "2" and any other value do nothing.
        if (message.getData().get("notify").equals("1")) {
            //1 : Notification
            if (message.getData().get("op1") != null) {
                String title = "";
                String msg = "";
                title = message.getData().get("op1");
                if (message.getData().get("op2") != null) msg = message.getData().get("op2");

                sendNotification(msg, title);
            }
        } else if (message.getData().get("notify").equals("2")) {
            //2 : No notification

        }


    }

    /**
     * Called by Firebase when the registration token changes.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Register the rotated token.
        TodoPushRegistrar.registerToken(getApplicationContext(), token);
    }

    /** Find the local list by shared server list_id, sync it (sending our unpushed edits),
     *  and notify on detected changes. */
    private void handleTodoPush(Map<String, String> data) {
        String listId = data.get("list_id");
        // Only pushes that name a server list id can be matched to a local list.
        if (listId == null) return;
        Context ctx = getApplicationContext();

        TodoList target = null;
        for (TodoList l : PreferencesManager.loadTodoLists(ctx)) {
            // Payload values are strings, so the numeric-or-object server id is compared through
            // String.valueOf. Lists that were never shared have no server id and are skipped.
            if (l.getServerId() != null && String.valueOf(l.getServerId()).equals(listId)) {
                target = l;
                break;
            }
        }
        // A push for a list not on this device is ignored.
        if (target == null) return;

        String deviceId = PreferencesManager.getDeviceId(ctx);

        // Collect the list's edits that haven't been pushed yet
        List<TodoTask> all = PreferencesManager.loadTodoTasks(ctx);
        List<TodoSyncPushTask> push = new ArrayList<>();
        for (TodoTask t : all) {
            // Only tasks in this list that are still flagged pending are sent, so edits to other
            // lists wait for their own sync.
            if (target.getId().equals(t.getListId()) && t.isPendingPush()) {
                push.add(new TodoSyncPushTask(t));
            }
        }
        String tasksJson = new Gson().toJson(push);
        // A list that has never recorded a watermark sends an empty "since".
        String since = target.getLastSyncWatermark() != null ? target.getLastSyncWatermark() : "";

        try {
            // execute() makes the request synchronously on the messaging thread, so the method
            // returns only after the server replies or the call fails.
            Response<TodoSyncResponse> res = RetrofitClient.getMainApi()
                    .todoSync(target.getServerId(), deviceId, since, tasksJson).execute();
            // Pending flags are cleared only after a successful response whose body reports
            // success. Otherwise the tasks stay pending and are sent again on the next sync.
            if (res.isSuccessful() && res.body() != null && res.body().isSuccess()) {
                TodoSyncResponse body = res.body();
                ArrayList<String> cids = new ArrayList<>();
                // Clears by the client ids of exactly the tasks sent in this request.
                for (TodoSyncPushTask p : push) cids.add(p.getClientId());
                TodoSyncEngine.clearPendingPush(ctx, cids);

                List<TodoSyncEngine.ChangeNotice> notices =
                        TodoSyncEngine.applyAndDetectChanges(ctx, target, body.getTasks());
                // The server's next watermark replaces the old one so the next sync asks only for
                // later changes. It takes effect once the list is saved below.
                target.setLastSyncWatermark(body.getNextSince());
                // The local name is overwritten only when the server supplies a non-null name that
                // differs.
                if (body.getListName() != null && !body.getListName().equals(target.getName())) {
                    target.setName(body.getListName());
                }
                // The list is saved before notices are posted, so the stored watermark and name
                // already match what the notices describe.
                PreferencesManager.updateTodoList(ctx, target);

                TodoSyncEngine.postChangeNotifications(ctx, notices);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private final void sendNotification(String messageBody, String subject) {

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("isNotify", true);
        // The timestamp extra changes on every call. With FLAG_UPDATE_CURRENT and the fixed
        // request code 123, the single PendingIntent is reused but carries the latest extras.
        intent.putExtra("iddd", System.currentTimeMillis());
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                123,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        String channelId = "home";
        // The channel's visible name is looked up through AppLanguage, while its id stays the
        // fixed "home".
        String channelName = AppLanguage.str(R.string.channel_home);
        Bitmap icon = BitmapFactory
                .decodeResource(this.getResources(),
                        R.drawable.app_logo);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setLargeIcon(icon)
                        .setContentTitle(subject)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(RingtoneManager.
                                getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating the channel on every call is harmless: re-creating an existing id keeps the
        // user's settings and only updates the name.
        if (notificationManager != null) {
            // Since android Oreo notification channel is needed.
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
            // Priority affects only devices that ignore channels. On newer ones, the channel's
            // default importance decides.
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            notificationBuilder.setSmallIcon(R.drawable.ic_notification);

            // The fixed id 123 means each new message replaces the previous one, so at most one
            // such notification is visible.
            notificationManager.notify(123 /* ID of notification */, notificationBuilder.build());
        }
    }
}
