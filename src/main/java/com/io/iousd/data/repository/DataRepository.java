/*
 * Turns asynchronous Retrofit calls against three APIs from RetrofitClient (main, gold and chart)
 * into results on the DataCallback interface. Each method enqueues one request and returns at
 * once, and the outcome arrives later through one callback call. A reply counts as success only
 * with a 2xx status and a non-null body. Any other reply gives a fixed message naming the
 * operation, and a transport error passes on the Throwable's message, which can be null. Nothing
 * is cached or retried, and inputs go to the API without local checks.
 */
package com.io.iousd.data.repository;

import com.io.iousd.data.api.RetrofitClient;
import com.io.iousd.data.model.FuelPrice;
import com.io.iousd.data.model.GoldPrice;
import com.io.iousd.data.model.MyRateResponse;
import com.io.iousd.data.model.TodoBasicResponse;
import com.io.iousd.data.model.TodoCreateListResponse;
import com.io.iousd.data.model.TodoJoinListResponse;
import com.io.iousd.data.model.TodoListMembersResponse;
import com.io.iousd.data.model.TodoSyncResponse;
import com.io.iousd.data.model.TodoUploadImageResponse;

import java.io.File;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DataRepository {

    /**
     * Result sink for every method here: onSuccess always receives a non-null parsed body, and
     * onFailure receives either a fixed text or a Throwable message that may be null.
     */
    public interface DataCallback<T> {
        void onSuccess(T data);
        void onFailure(String errorMessage);
    }

    /**
     * Fetches the fuel price list from the main API; a 2xx reply with an empty list still counts
     * as success, since only a null body fails.
     */
    public void getFuelPrices(final DataCallback<List<FuelPrice>> callback) {
        RetrofitClient.getMainApi().getFuelPrices().enqueue(new Callback<List<FuelPrice>>() {
            @Override
            public void onResponse(Call<List<FuelPrice>> call, Response<List<FuelPrice>> response) {
                // isSuccessful is true for codes 200 to 299; a 404 or 500, or a 2xx reply with no
                // body, lands in the else branch with the fixed text.
                if (response.isSuccessful() && response.body() != null) callback.onSuccess(response.body());
                else callback.onFailure("Failed to load fuel prices");
            }
            @Override
            public void onFailure(Call<List<FuelPrice>> call, Throwable t) {
                // Network errors and failures to convert the body end up here; t.getMessage() can
                // be null, so onFailure may get null instead of text.
                callback.onFailure(t.getMessage());
            }
        });
    }

    /**
     * Same flow as getFuelPrices against the main API's getMyRate call, with a more general
     * failure text.
     */
    public void getMyRate(final DataCallback<List<MyRateResponse>> callback) {
        RetrofitClient.getMainApi().getMyRate().enqueue(new Callback<List<MyRateResponse>>() {
            @Override
            public void onResponse(Call<List<MyRateResponse>> call, Response<List<MyRateResponse>> response) {
                if (response.isSuccessful() && response.body() != null) callback.onSuccess(response.body());
                else callback.onFailure("Failed to load data");
            }
            @Override
            public void onFailure(Call<List<MyRateResponse>> call, Throwable t) {
                callback.onFailure(t.getMessage());
            }
        });
    }

    /**
     * Uses the gold API rather than the main one; metal goes into the request exactly as given.
     */
    public void getGoldPrice(String metal, final DataCallback<GoldPrice> callback) {
        RetrofitClient.getGoldApi().getGoldPrice(metal).enqueue(new Callback<GoldPrice>() {
            @Override
            public void onResponse(Call<GoldPrice> call, Response<GoldPrice> response) {
                if (response.isSuccessful() && response.body() != null) callback.onSuccess(response.body());
                else callback.onFailure("Failed to load gold price");
            }
            @Override
            public void onFailure(Call<GoldPrice> call, Throwable t) {
                callback.onFailure(t.getMessage());
            }
        });
    }

    public void getMetalHistory(String symbol, final DataCallback<List<String[]>> callback) {
        // The second argument is fixed to "usd", so callers can't request another value; each row
        // arrives as a String array with no parsing here.
        RetrofitClient.getChartApi().getMetalHistory(symbol, "usd").enqueue(new Callback<List<String[]>>() {
            @Override
            public void onResponse(Call<List<String[]>> call, Response<List<String[]>> response) {
                if (response.isSuccessful() && response.body() != null) callback.onSuccess(response.body());
                else callback.onFailure("Failed to load chart data");
            }
            @Override
            public void onFailure(Call<List<String[]>> call, Throwable t) {
                callback.onFailure(t.getMessage());
            }
        });
    }

    /**
     * name, icon, deviceId and deviceName are forwarded exactly as given. No local check is made on
     * their format or length.
     */
    public void todoCreateList(String name, String icon, String deviceId, String deviceName,
            final DataCallback<TodoCreateListResponse> callback) {
        RetrofitClient.getMainApi().todoCreateList(name, icon, deviceId, deviceName)
                .enqueue(new Callback<TodoCreateListResponse>() {
                    @Override
                    public void onResponse(Call<TodoCreateListResponse> call,
                                           Response<TodoCreateListResponse> response) {
                        if (response.isSuccessful() && response.body() != null) callback.onSuccess(response.body());
                        else callback.onFailure("Failed to create list");
                    }

                    @Override
                    public void onFailure(Call<TodoCreateListResponse> call, Throwable t) {
                        callback.onFailure(t.getMessage());
                    }
                });
    }

    public void todoJoinList(String code, String deviceId, String deviceName,
            final DataCallback<TodoJoinListResponse> callback) {
        RetrofitClient.getMainApi().todoJoinList(code, deviceId, deviceName)
                .enqueue(new Callback<TodoJoinListResponse>() {
                    @Override
                    public void onResponse(Call<TodoJoinListResponse> call,
                                           Response<TodoJoinListResponse> response) {
                        if (response.isSuccessful() && response.body() != null) callback.onSuccess(response.body());
                        else callback.onFailure("Failed to join list");
                    }

                    @Override
                    public void onFailure(Call<TodoJoinListResponse> call, Throwable t) {
                        callback.onFailure(t.getMessage());
                    }
                });
    }

    /**
     * Identifies the list by its int id plus deviceId, as the sync, members and rename calls also
     * do.
     */
    public void todoLeaveList(int listId, String deviceId, final DataCallback<TodoBasicResponse> callback) {
        RetrofitClient.getMainApi().todoLeaveList(listId, deviceId).enqueue(new Callback<TodoBasicResponse>() {
            @Override
            public void onResponse(Call<TodoBasicResponse> call, Response<TodoBasicResponse> response) {
                if (response.isSuccessful() && response.body() != null) callback.onSuccess(response.body());
                else callback.onFailure("Failed to leave list");
            }

            @Override
            public void onFailure(Call<TodoBasicResponse> call, Throwable t) {
                callback.onFailure(t.getMessage());
            }
        });
    }

    /**
     * since and changesJson are sent as given; this method neither builds the changes JSON nor
     * stores the since value between calls.
     */
    public void todoSync(int listId, String deviceId, String since, String changesJson,
            final DataCallback<TodoSyncResponse> callback) {
        RetrofitClient.getMainApi().todoSync(listId, deviceId, since, changesJson)
                .enqueue(new Callback<TodoSyncResponse>() {
                    @Override
                    public void onResponse(Call<TodoSyncResponse> call,
                                           Response<TodoSyncResponse> response) {
                        if (response.isSuccessful() && response.body() != null) callback.onSuccess(response.body());
                        else callback.onFailure("Failed to sync list");
                    }

                    @Override
                    public void onFailure(Call<TodoSyncResponse> call, Throwable t) {
                        callback.onFailure(t.getMessage());
                    }
                });
    }

    /**
     * Fetches the members of one list; the failure text names members rather than the list.
     */
    public void todoListMembers(int listId, String deviceId, final DataCallback<TodoListMembersResponse> callback) {
        RetrofitClient.getMainApi().todoListMembers(listId, deviceId)
                .enqueue(new Callback<TodoListMembersResponse>() {
                    @Override
                    public void onResponse(Call<TodoListMembersResponse> call,
                                           Response<TodoListMembersResponse> response) {
                        if (response.isSuccessful() && response.body() != null) callback.onSuccess(response.body());
                        else callback.onFailure("Failed to load members");
                    }

                    @Override
                    public void onFailure(Call<TodoListMembersResponse> call, Throwable t) {
                        callback.onFailure(t.getMessage());
                    }
                });
    }

    /**
     * The new name is sent in one call; on failure it is neither kept nor retried here.
     */
    public void todoRenameList(int listId, String deviceId, String name,
            final DataCallback<TodoBasicResponse> callback) {
        RetrofitClient.getMainApi().todoRenameList(listId, deviceId, name)
                .enqueue(new Callback<TodoBasicResponse>() {
                    @Override
                    public void onResponse(Call<TodoBasicResponse> call,
                                           Response<TodoBasicResponse> response) {
                        if (response.isSuccessful() && response.body() != null) callback.onSuccess(response.body());
                        else callback.onFailure("Failed to rename list");
                    }

                    @Override
                    public void onFailure(Call<TodoBasicResponse> call, Throwable t) {
                        callback.onFailure(t.getMessage());
                    }
                });
    }

    /**
     * Sends only deviceId and deviceName, with no list id.
     */
    public void todoUpdateDeviceName(String deviceId, String deviceName,
            final DataCallback<TodoBasicResponse> callback) {
        RetrofitClient.getMainApi().todoUpdateDeviceName(deviceId, deviceName)
                .enqueue(new Callback<TodoBasicResponse>() {
                    @Override
                    public void onResponse(Call<TodoBasicResponse> call,
                                           Response<TodoBasicResponse> response) {
                        if (response.isSuccessful() && response.body() != null) callback.onSuccess(response.body());
                        else callback.onFailure("Failed to update name");
                    }

                    @Override
                    public void onFailure(Call<TodoBasicResponse> call, Throwable t) {
                        callback.onFailure(t.getMessage());
                    }
                });
    }

    /**
     * Builds the multipart parts by hand, because the API call takes RequestBody and
     * MultipartBody.Part values rather than plain arguments.
     */
    public void todoUploadImage(int listId, String deviceId, File file,
            final DataCallback<TodoUploadImageResponse> callback) {
        // listId becomes its decimal text (42 becomes "42") in a text/plain part, and deviceId is
        // wrapped the same way.
        okhttp3.RequestBody idBody = okhttp3.RequestBody.create(
                okhttp3.MediaType.parse("text/plain"), String.valueOf(listId));
        okhttp3.RequestBody deviceBody = okhttp3.RequestBody.create(
                okhttp3.MediaType.parse("text/plain"), deviceId);
        // The file is wrapped, not read; OkHttp reads it when the request body is written, so a
        // missing or unreadable file shows up later in onFailure rather than as an exception here.
        okhttp3.RequestBody reqFile = okhttp3.RequestBody.create(
                okhttp3.MediaType.parse("image/*"), file);
        okhttp3.MultipartBody.Part part = okhttp3.MultipartBody.Part.createFormData(
                "image", file.getName(), reqFile);

        RetrofitClient.getMainApi().todoUploadImage(idBody, deviceBody, part)
                .enqueue(new Callback<TodoUploadImageResponse>() {
                    @Override
                    public void onResponse(Call<TodoUploadImageResponse> call,
                                           Response<TodoUploadImageResponse> response) {
                        // Same success rule as the other calls: a 2xx status with a non-null body.
                        if (response.isSuccessful() && response.body() != null)
                            callback.onSuccess(response.body());
                        else
                            callback.onFailure("Failed to upload image");
                    }

                    @Override
                    public void onFailure(Call<TodoUploadImageResponse> call, Throwable t) {
                        callback.onFailure(t.getMessage());
                    }
                });
    }
}
