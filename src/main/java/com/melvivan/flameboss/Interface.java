/*
 * Declares the HTTP calls the app makes to its web service, for Retrofit to build into a client.
 * Each method only builds a Call<ServerResponse>, and nothing is sent until the caller executes or
 * enqueues it. Methods with a fixed path resolve against the base URL of the Retrofit instance,
 * while methods with an @Url argument go to whatever URL the caller passes. Calls on a signed-in
 * account carry the user id and token in the X-API-USER-ID and X-API-TOKEN headers, and form
 * bodies use bracketed names such as device[pin] to group each value under its resource.
 */
package com.melvivan.flameboss;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface Interface {

    /**
     * Registers a device by its pin alone; the caller supplies the target URL.
     */
    @FormUrlEncoded
    @POST
    Call<ServerResponse> deviceAdd(@Url String url, @Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token, @Field("device[pin]") int pin);

    /**
     * Same request as deviceAdd with the serial number as a second form field; both ints are sent
     * as decimal text.
     */
    @FormUrlEncoded
    @POST
    Call<ServerResponse> deviceAddWithSerialNumber(@Url String url, @Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token, @Field("device[pin]") int pin, @Field("device[sn]") int deviceSerialNumber);

    @FormUrlEncoded
    @PATCH
    Call<ServerResponse> deviceUpdateName(@Url String url, @Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token, @Field("device[name]") String name);

    /**
     * Login, signup and resetPassword send no auth headers, since they run before a session
     * exists.
     */
    @FormUrlEncoded
    @POST("sessions")
    Call<ServerResponse> login(@Field("session[login]") String email, @Field("session[password]") String password);

    @FormUrlEncoded
    @POST("registrations")
    Call<ServerResponse> signup(@Field("registration[username]") String username, @Field("registration[email]") String email, @Field("registration[password]") String password, @Field("registration[terms_of_use]") boolean agreeToTermsOfUse);

    @FormUrlEncoded
    @PATCH("registrations/reset_password")
    Call<ServerResponse> resetPassword(@Field("registration[email]") String email);

    /**
     * Ends the session named by the two headers and sends no body.
     */
    @DELETE("sessions")
    Call<ServerResponse> logout(@Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token);

    /**
     * Carries no form fields, so the POST goes out with an empty body and the URL alone names the
     * device.
     */
    @POST
    Call<ServerResponse> deviceRemove(@Url String url, @Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token);

    @DELETE
    Call<ServerResponse> cookDelete(@Url String url, @Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token);

    @FormUrlEncoded
    @PATCH
    Call<ServerResponse> cookUpdateNotes(@Url String url, @Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token, @Field("cook[notes]") String notes);

    /**
     * The boolean is sent as the text true or false.
     */
    @FormUrlEncoded
    @PATCH
    Call<ServerResponse> cookUpdatePrivacy(@Url String url, @Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token, @Field("cook[private]") boolean privacy);

    /**
     * The cook update methods differ only in which fields they send. Each one covers a single
     * combination of title, notes and private, so a field that is not chosen is left out of the
     * request rather than sent empty.
     */
    @FormUrlEncoded
    @PATCH
    Call<ServerResponse> cookUpdateTitle(@Url String url, @Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token, @Field("cook[title]") String title);

    @FormUrlEncoded
    @PATCH
    Call<ServerResponse> cookUpdateNotesAndPrivacy(@Url String url, @Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token, @Field("cook[notes]") String notes, @Field("cook[private]") boolean privacy);

    @FormUrlEncoded
    @PATCH
    Call<ServerResponse> cookUpdateTitleAndPrivacy(@Url String url, @Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token, @Field("cook[title]") String title, @Field("cook[private]") boolean privacy);

    @FormUrlEncoded
    @PATCH
    Call<ServerResponse> cookUpdateTitleAndNotes(@Url String url, @Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token, @Field("cook[title]") String title, @Field("cook[notes]") String notes);

    @FormUrlEncoded
    @PATCH
    Call<ServerResponse> cookUpdateTitleAndNotesAndPrivacy(@Url String url, @Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token, @Field("cook[title]") String title, @Field("cook[notes]") String notes, @Field("cook[private]") boolean privacy);

    /**
     * Parameter numbers run one above the field indices: probeName1 fills probe_name_0 and
     * probeName4 fills probe_name_3.
     */
    @FormUrlEncoded
    @PATCH
    Call<ServerResponse> cookUpdateProbeNames(@Url String url, @Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token, @Field("cook[probe_name_0]") String probeName1, @Field("cook[probe_name_1]") String probeName2, @Field("cook[probe_name_2]") String probeName3, @Field("cook[probe_name_3]") String probeName4);

    /**
     * Fixed path with auth headers; android is an int field, and applicationVersion is sent as
     * given.
     */
    @FormUrlEncoded
    @POST("apn_devices")
    Call<ServerResponse> apnSet(@Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token, @Field("apn_device[uuid]") String uuid, @Field("apn_device[token]") String registrationToken, @Field("apn_device[android]") int android, @Field("apn_device[app_version]") String applicationVersion);

    @FormUrlEncoded
    @POST
    Call<ServerResponse> deviceSetWifi(@Url String url, @Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token, @Field("ssid") String ssid, @Field("key") String key);

    @FormUrlEncoded
    @POST
    Call<ServerResponse> deviceSetSound(@Url String url, @Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token, @Field("sound") int sound);

    @FormUrlEncoded
    @POST
    Call<ServerResponse> deviceSetLocalAccess(@Url String url, @Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token, @Field("value") String localAccess);

    /**
     * tempTDC goes to the temp_tdc field as a plain integer, and any scaling of that value is up
     * to the caller.
     */
    @FormUrlEncoded
    @POST
    Call<ServerResponse> deviceSetSetTemp(@Url String url, @Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token, @Field("temp_tdc") int tempTDC);

    @POST
    Call<ServerResponse> deviceEndCook(@Url String url, @Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token);

    /**
     * en and range_tdc are sent together; enabled is an int rather than a boolean, so the caller
     * chooses the number sent.
     */
    @FormUrlEncoded
    @POST
    Call<ServerResponse> deviceSetPitAlarm(@Url String url, @Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token, @Field("en") int enabled, @Field("range_tdc") int tempTDC);

    /**
     * index is sent together with mode and both temperatures in one request, so all four values
     * must be supplied on every call.
     */
    @FormUrlEncoded
    @POST
    Call<ServerResponse> deviceSetMeatAlarm(@Url String url, @Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token, @Field("index") int index, @Field("mode") int mode, @Field("temp_tdc") int tempTDC, @Field("warm_tdc") int warmTDC);

    @FormUrlEncoded
    @POST
    Call<ServerResponse> deviceSetCelsius(@Url String url, @Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token, @Field("value") String celsius);

    @PATCH
    Call<ServerResponse> deviceResetPin(@Url String url, @Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token);

    @POST
    Call<ServerResponse> deviceAckAlarm(@Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token, @Url String url);

    @GET
    Call<ServerResponse> cookRead(@Url String url, @Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token);

    @GET
    Call<ServerResponse> getNotes(@Url String url, @Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token);

    @GET("cooks")
    Call<ServerResponse> cooksIndex(@Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token);

    /**
     * Same path as devicesIndexAuthenticated but sent without any auth headers.
     */
    @GET("devices")
    Call<ServerResponse> devicesIndex();

    @GET("devices")
    Call<ServerResponse> devicesIndexAuthenticated(@Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token);

    @GET("registration")
    Call<ServerResponse> userRead(@Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token);

    @FormUrlEncoded
    @PATCH("registration")
    Call<ServerResponse> userUpdatePassword(@Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token, @Field("registration[password]") String newPassword);

    @FormUrlEncoded
    @PATCH("registration")
    Call<ServerResponse> userUpdateEmail(@Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token, @Field("registration[email]") String newEmail);

    @FormUrlEncoded
    @PATCH("registration")
    Call<ServerResponse> userUpdatePhone(@Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token, @Field("registration[phone]") String newPhone);

    /**
     * The argument named newPhone is sent as registration[text_confirmation_code].
     */
    @FormUrlEncoded
    @PATCH("registration/confirm_phone")
    Call<ServerResponse> userUpdatePhoneConfirmation(@Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token, @Field("registration[text_confirmation_code]") String newPhone);

    @FormUrlEncoded
    @PATCH("registration")
    Call<ServerResponse> userUpdateTextsEnabled(@Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token, @Field("registration[texts_enabled]") Boolean textsEnabled);

    @FormUrlEncoded
    @PATCH("registration")
    Call<ServerResponse> userUpdateCelsius(@Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token, @Field("registration[celsius]") boolean celsius);

    @GET("registration/jwt")
    Call<ServerResponse> userGetJWT(@Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token);

    /**
     * cook_id is boxed, so a null id leaves that field out of the request.
     */
    @FormUrlEncoded
    @POST
    Call<ServerResponse> addNote(@Url String url, @Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token, @Field("cook_id") Integer cook_id, @Field("note") String note);

    @FormUrlEncoded
    @PATCH
    Call<ServerResponse> updateNote(@Url String url, @Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token, @Field("note") String note);

    @DELETE
    Call<ServerResponse> deleteNote(@Url String url, @Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token);

    /**
     * hw_id is boxed as well and is likewise dropped from the form when null.
     */
    @FormUrlEncoded
    @POST
    Call<ServerResponse> snSearch(@Url String url, @Header("X-API-USER-ID") String X_API_User_ID, @Header("X-API-TOKEN") String X_API_Token, @Field("hw_id") Integer hw_id);

    /**
     * No auth headers; the device is read by URL alone.
     */
    @GET
    Call<ServerResponse> deviceRead(@Url String url);
}
