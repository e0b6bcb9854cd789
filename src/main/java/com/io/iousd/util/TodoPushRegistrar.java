package com.io.iousd.util;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.io.iousd.data.api.RetrofitClient;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.model.TodoBasicResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Enregistre le jeton FCM de l'appareil auprès du serveur, associé à
 * l'identifiant de l'appareil. Le résultat de l'appel est ignoré.
 */
public final class TodoPushRegistrar {

    private TodoPushRegistrar() {}

    /** Récupère le jeton FCM courant (si possible) et l'enregistre. */
    public static void registerCurrentToken(Context context) {
        // The token is fetched asynchronously. On failure or a null result nothing is registered,
        // and this method does not retry.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                registerToken(context, task.getResult());
            }
        });
    }

    /** Enregistre explicitement un jeton donné. */
    public static void registerToken(Context context, String token) {
        // The token is sent together with this device's identifier.
        String deviceId = PreferencesManager.getDeviceId(context);
        RetrofitClient.getMainApi()
                .todoRegisterToken(deviceId, token)
                .enqueue(new Callback<TodoBasicResponse>() {
                    // Both callbacks are empty, so the outcome is neither reported nor retried
                    // here.
                    @Override public void onResponse(Call<TodoBasicResponse> call, Response<TodoBasicResponse> response) { }
                    @Override public void onFailure(Call<TodoBasicResponse> call, Throwable t) { }
                });
    }
}
