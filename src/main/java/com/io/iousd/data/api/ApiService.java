/*
 * Declares the HTTP endpoints as Retrofit methods; each returns an unexecuted Call that the caller
 * runs with execute or enqueue, and Gson turns the JSON reply into the named model type. Paths
 * have no leading slash, so they resolve under the base URL of whichever Retrofit instance built
 * the proxy, and every getter in RetrofitClient exposes all of them. Wallet, recipe and medicine
 * groups repeat one pattern: create or join by code, sync with a since value and a changes_json
 * string, leave, list members and upload an image. The primitive after_id and t values are always
 * present in their query strings.
 */
package com.io.iousd.data.api;

import com.io.iousd.data.model.AppVersionInfo;
import com.io.iousd.data.model.FeedbackResponse;
import com.io.iousd.data.model.FuelPrice;
import com.io.iousd.data.model.GoldPrice;
import com.io.iousd.data.model.MemberTakeoverResponse;
import com.io.iousd.data.model.MyRateResponse;
import com.io.iousd.data.model.PremiumStatusResponse;
import com.io.iousd.data.model.RecipeCatalogResponse;
import com.io.iousd.data.model.RecipeShareResponse;
import com.io.iousd.data.model.TodoBasicResponse;
import com.io.iousd.data.model.TodoCreateListResponse;
import com.io.iousd.data.model.TodoJoinListResponse;
import com.io.iousd.data.model.TodoListMembersResponse;
import com.io.iousd.data.model.TodoSyncResponse;
import com.io.iousd.data.model.TodoUploadImageResponse;
import com.io.iousd.data.model.WalletLinkResponse;
import com.io.iousd.data.model.WalletSyncResponse;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** Retrofit service interface for all API endpoints */
public interface ApiService {

    /**
     * A plain GET with no parameters; the reply must be a JSON array, which Gson parses into a
     * list of FuelPrice records.
     */
    @GET("getfuel.php")
    Call<List<FuelPrice>> getFuelPrices();

    /**
     * Also expects a JSON array at the top level, parsed into MyRateResponse items.
     */
    @GET("my_rate.php")
    Call<List<MyRateResponse>> getMyRate();

    // Gold and silver spot prices (gold-api.com)
    @GET("price/{symbol}")
    Call<GoldPrice> getGoldPrice(@Path("symbol") String symbol);

    // Metal historical price chart
    @GET("historical.php")
    Call<List<String[]>> getMetalHistory(@Query("from") String from, @Query("to") String to);

    // ── Wallet Sync ──
    @FormUrlEncoded
    @POST("wallet_create_link.php")
    Call<WalletLinkResponse> walletCreateLink(
        @Field("device_id") String deviceId, @Field("device_name") String deviceName);

    /**
     * Joins by code and parses the reply as the same WalletLinkResponse the create call returns,
     * so both calls are read through one model type.
     */
    @FormUrlEncoded
    @POST("wallet_join_link.php")
    Call<WalletLinkResponse> walletJoinLink(
        @Field("code") String code, @Field("device_id") String deviceId,
        @Field("device_name") String deviceName);

    /**
     * Local changes travel as one JSON string in changes_json beside since; link_id is a primitive
     * int, so it is always sent, 0 included, while a null String field is dropped from the form
     * body.
     */
    @FormUrlEncoded
    @POST("wallet_sync.php")
    Call<WalletSyncResponse> walletSync(
        @Field("link_id") int linkId, @Field("device_id") String deviceId,
        @Field("device_name") String deviceName, @Field("since") String since,
        @Field("changes_json") String changesJson);

    @FormUrlEncoded
    @POST("wallet_leave_link.php")
    Call<TodoBasicResponse> walletLeaveLink(
        @Field("link_id") int linkId, @Field("device_id") String deviceId);

    @GET("wallet_link_members.php")
    Call<TodoListMembersResponse> walletLinkMembers(
        @Query("link_id") int linkId, @Query("device_id") String deviceId);

    @Multipart
    @POST("wallet_upload_image.php")
    Call<TodoUploadImageResponse> walletUploadImage(
        @Part("link_id") RequestBody linkId,
        @Part("device_id") RequestBody deviceId,
        @Part MultipartBody.Part image);

    // ── Smart Recipe ──
    @FormUrlEncoded
    @POST("recipe_create_link.php")
    Call<WalletLinkResponse> recipeCreateLink(
        @Field("device_id") String deviceId, @Field("device_name") String deviceName);

    /**
     * Same fields and reply type as walletJoinLink; only the endpoint differs.
     */
    @FormUrlEncoded
    @POST("recipe_join_link.php")
    Call<WalletLinkResponse> recipeJoinLink(
        @Field("code") String code, @Field("device_id") String deviceId,
        @Field("device_name") String deviceName);

    /**
     * Identical to walletSync in fields and reply; the recipe group reuses the wallet models.
     */
    @FormUrlEncoded
    @POST("recipe_sync.php")
    Call<WalletSyncResponse> recipeSync(
        @Field("link_id") int linkId, @Field("device_id") String deviceId,
        @Field("device_name") String deviceName, @Field("since") String since,
        @Field("changes_json") String changesJson);

    /**
     * Same two fields and generic reply as walletLeaveLink.
     */
    @FormUrlEncoded
    @POST("recipe_leave_link.php")
    Call<TodoBasicResponse> recipeLeaveLink(
        @Field("link_id") int linkId, @Field("device_id") String deviceId);

    /**
     * Same query parameters and member reply as walletLinkMembers.
     */
    @GET("recipe_link_members.php")
    Call<TodoListMembersResponse> recipeLinkMembers(
        @Query("link_id") int linkId, @Query("device_id") String deviceId);

    /**
     * Same three parts as walletUploadImage, sent to the recipe endpoint.
     */
    @Multipart
    @POST("recipe_upload_image.php")
    Call<TodoUploadImageResponse> recipeUploadImage(
        @Part("link_id") RequestBody linkId,
        @Part("device_id") RequestBody deviceId,
        @Part MultipartBody.Part image);

    // ── Smart Recipe share-link (public URL) ──
    @Multipart
    @POST("recipe_share_create.php")
    Call<RecipeShareResponse> recipeShareCreate(
        @Part("data_json") RequestBody dataJson,
        @Part("device_id") RequestBody deviceId,
        @Part("device_name") RequestBody deviceName,
        @Part MultipartBody.Part image);

    /**
     * The share code goes in the c query parameter; a null code leaves c out of the URL
     * altogether.
     */
    @GET("recipe_share_get.php")
    Call<RecipeShareResponse> recipeShareGet(@Query("c") String code);

    // ── Smart Recipe Web Catalog ──
    @GET("recipe_catalog_list.php")
    Call<RecipeCatalogResponse> recipeCatalogList(
        @Query("offset") int offset, @Query("limit") int limit,
        @Query("q") String query, @Query("category") String category,
        @Query("country") String country);

    /**
     * Marks one catalog entry by id; the int is always sent, so a 0 goes out as id=0.
     */
    @FormUrlEncoded
    @POST("recipe_catalog_added.php")
    Call<TodoBasicResponse> recipeCatalogAdded(@Field("id") int id);

    /**
     * Takes the same four parts as recipeShareCreate but returns a RecipeCatalogResponse;
     * data_json is a JSON string the caller wraps in a RequestBody.
     */
    @Multipart
    @POST("recipe_catalog_submit.php")
    Call<RecipeCatalogResponse> recipeCatalogSubmit(
        @Part("data_json") RequestBody dataJson,
        @Part("device_id") RequestBody deviceId,
        @Part("device_name") RequestBody deviceName,
        @Part MultipartBody.Part image);

    // ── Shopping Todo ──
    @FormUrlEncoded
    @POST("todo_create_list.php")
    Call<TodoCreateListResponse> todoCreateList(
        @Field("name") String name, @Field("icon") String icon,
        @Field("device_id") String deviceId, @Field("device_name") String deviceName);

    @FormUrlEncoded
    @POST("todo_join_list.php")
    Call<TodoJoinListResponse> todoJoinList(
        @Field("code") String code, @Field("device_id") String deviceId,
        @Field("device_name") String deviceName);

    /**
     * Renaming sends the new name along with list_id and device_id.
     */
    @FormUrlEncoded
    @POST("todo_rename_list.php")
    Call<TodoBasicResponse> todoRenameList(
        @Field("list_id") int listId, @Field("device_id") String deviceId,
        @Field("name") String name);

    /**
     * Same shape as the other leave calls, keyed by list_id instead of link_id.
     */
    @FormUrlEncoded
    @POST("todo_leave_list.php")
    Call<TodoBasicResponse> todoLeaveList(
        @Field("list_id") int listId, @Field("device_id") String deviceId);

    @FormUrlEncoded
    @POST("todo_sync.php")
    Call<TodoSyncResponse> todoSync(
        @Field("list_id") int listId, @Field("device_id") String deviceId,
        @Field("since") String since, @Field("changes_json") String changesJson);

    /**
     * Sends only device_id and the new name, with no list id, so the request is not tied to one
     * list.
     */
    @FormUrlEncoded
    @POST("todo_update_device_name.php")
    Call<TodoBasicResponse> todoUpdateDeviceName(
        @Field("device_id") String deviceId, @Field("device_name") String deviceName);

    /**
     * list_id is passed as a RequestBody part, so the caller converts the int to text before
     * building it.
     */
    @Multipart
    @POST("todo_upload_image.php")
    Call<TodoUploadImageResponse> todoUploadImage(
        @Part("list_id") RequestBody listId,
        @Part("device_id") RequestBody deviceId,
        @Part MultipartBody.Part image);

    /**
     * Posts the token string under fcm_token for this device_id; a null token drops the field from
     * the body.
     */
    @FormUrlEncoded
    @POST("todo_register_token.php")
    Call<TodoBasicResponse> todoRegisterToken(
        @Field("device_id") String deviceId, @Field("fcm_token") String fcmToken);

    /**
     * Same query layout as the wallet member call, using list_id.
     */
    @GET("todo_list_members.php")
    Call<TodoListMembersResponse> todoListMembers(
        @Query("list_id") int listId, @Query("device_id") String deviceId);

    /**
     * Posts to the same member_manage.php as memberTakeover; the two differ in the fields sent and
     * the reply type, with action and kind supplied by the caller. This variant sends id and key.
     */
    @FormUrlEncoded
    @POST("member_manage.php")
    Call<TodoBasicResponse> memberRemove(
        @Field("action") String action, @Field("kind") String kind,
        @Field("id") int id, @Field("device_id") String deviceId,
        @Field("key") String key);

    /**
     * This variant sends code, previous_device_id and device_name instead of id and key, and
     * parses the reply as MemberTakeoverResponse.
     */
    @FormUrlEncoded
    @POST("member_manage.php")
    Call<MemberTakeoverResponse> memberTakeover(
        @Field("action") String action, @Field("kind") String kind,
        @Field("code") String code, @Field("device_id") String deviceId,
        @Field("previous_device_id") String previousDeviceId,
        @Field("device_name") String deviceName);

    // ── Premium / Device sync ──
    @FormUrlEncoded
    @POST("premium_status.php")
    Call<PremiumStatusResponse> premiumStatus(
        @Field("device_id") String deviceId,
        @Field("device_name") String deviceName,
        @Field("app_version") String appVersion);

    /**
     * price travels as a String while offer_id is an int, so offer_id is always in the form body,
     * 0 included, whereas a null plan or price is left out.
     */
    @FormUrlEncoded
    @POST("premium_request.php")
    Call<TodoBasicResponse> premiumRequest(
        @Field("device_id") String deviceId,
        @Field("device_name") String deviceName,
        @Field("kind") String kind,
        @Field("plan") String plan,
        @Field("price") String price,
        @Field("offer_id") int offerId);

    /**
     * Posts a code for this device_id and expects only the generic reply.
     */
    @FormUrlEncoded
    @POST("premium_set_referrer.php")
    Call<TodoBasicResponse> premiumSetReferrer(
        @Field("device_id") String deviceId,
        @Field("code") String code);

    // ── Medicine ──
    @FormUrlEncoded
    @POST("medicine_create_link.php")
    Call<WalletLinkResponse> medicineCreateLink(
        @Field("device_id") String deviceId, @Field("device_name") String deviceName);

    /**
     * Mirrors walletJoinLink on the medicine endpoint.
     */
    @FormUrlEncoded
    @POST("medicine_join_link.php")
    Call<WalletLinkResponse> medicineJoinLink(
        @Field("code") String code, @Field("device_id") String deviceId,
        @Field("device_name") String deviceName);

    /**
     * Same sync request and reply as walletSync on the medicine endpoint.
     */
    @FormUrlEncoded
    @POST("medicine_sync.php")
    Call<WalletSyncResponse> medicineSync(
        @Field("link_id") int linkId, @Field("device_id") String deviceId,
        @Field("device_name") String deviceName, @Field("since") String since,
        @Field("changes_json") String changesJson);

    /**
     * Same leave fields and generic reply as the other groups.
     */
    @FormUrlEncoded
    @POST("medicine_leave_link.php")
    Call<TodoBasicResponse> medicineLeaveLink(
        @Field("link_id") int linkId, @Field("device_id") String deviceId);

    /**
     * Same member query as the wallet and recipe groups.
     */
    @GET("medicine_link_members.php")
    Call<TodoListMembersResponse> medicineLinkMembers(
        @Query("link_id") int linkId, @Query("device_id") String deviceId);

    // ── Fuel / vehicle link sync (same fields and reply as walletSync) ──
    @FormUrlEncoded
    @POST("fuel_sync.php")
    Call<WalletSyncResponse> fuelSync(
        @Field("link_id") int linkId, @Field("device_id") String deviceId,
        @Field("device_name") String deviceName, @Field("since") String since,
        @Field("changes_json") String changesJson);

    /**
     * Same fields and reply as fuelSync just above, sent to the vehicle endpoint.
     */
    @FormUrlEncoded
    @POST("vehicle_sync.php")
    Call<WalletSyncResponse> vehicleSync(
        @Field("link_id") int linkId, @Field("device_id") String deviceId,
        @Field("device_name") String deviceName, @Field("since") String since,
        @Field("changes_json") String changesJson);

    // ── Feedback ──
    /** This device's threads; after_id asks only for messages newer than that id. */
    @GET("feedback_list.php")
    Call<FeedbackResponse> feedbackList(
        @Query("device_id") String deviceId, @Query("after_id") long afterId);

    /** Text fields as parts; the images go as repeated "images[]" parts. */
    @Multipart
    @POST("feedback_send.php")
    Call<FeedbackResponse> feedbackSend(
        @Part("device_id") RequestBody deviceId,
        @Part("device_name") RequestBody deviceName,
        @Part("app_version") RequestBody appVersion,
        @Part("device") RequestBody device,
        @Part("thread_id") RequestBody threadId,
        @Part("type") RequestBody type,
        @Part("message") RequestBody message,
        @Part("crash_log") RequestBody crashLog,
        @Part List<MultipartBody.Part> images);

    /**
     * Edits one message by its long id as a plain form post with no images, and returns the same
     * FeedbackResponse as listing and sending.
     */
    @FormUrlEncoded
    @POST("feedback_edit.php")
    Call<FeedbackResponse> feedbackEdit(
        @Field("device_id") String deviceId, @Field("message_id") long messageId,
        @Field("message") String message);

    // ── App Version Check ──
    // "t" is a timestamp query parameter
    @GET("versions/dawwen.json")
    Call<AppVersionInfo> getAppVersion(@Query("t") long timestamp);
}
