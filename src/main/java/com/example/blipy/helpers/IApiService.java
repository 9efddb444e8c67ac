/*
 * Retrofit description of the service API's endpoints, turned into callable stubs by the instance
 * from ApiManager. Every method returns a Call of Responce<T>. T is the payload model, Object when
 * no specific payload is read, or Integer for counts. Bodies are JSON via the Gson converter. The
 * auth, time-zone and language headers come from HttpInterceptor, not from these signatures.
 */
package com.example.blipy.helpers;

import com.example.blipy.models.CodeData;
import com.example.blipy.models.FeedItems;
import com.example.blipy.models.FirebaseRequest;
import com.example.blipy.models.ForgotRequest;
import com.example.blipy.models.ForgotResponce;
import com.example.blipy.models.LanguageRequest;
import com.example.blipy.models.LoginRequest;
import com.example.blipy.models.LoginResponse;
import com.example.blipy.models.NotResponce;
import com.example.blipy.models.NoteRequest;
import com.example.blipy.models.NotificationRequest;
import com.example.blipy.models.NotificationResponce;
import com.example.blipy.models.PassRequest;
import com.example.blipy.models.PhoneRequest;
import com.example.blipy.models.PostRequest;
import com.example.blipy.models.PostResponce;
import com.example.blipy.models.RegisterUser;
import com.example.blipy.models.Responce;
import com.example.blipy.models.SendCodeData;
import com.example.blipy.models.SendCodeRequest;
import com.example.blipy.models.SetfavRequest;
import com.example.blipy.models.UploadImageRespoce;
import com.example.blipy.models.ValidateForgotRequest;
import com.example.blipy.models.VerifyCodeData;
import com.example.blipy.models.VerifyCodeRequest;

import java.util.HashMap;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface IApiService {
    /**
     * Paths start with a slash, so Retrofit resolves them against the host root of the base URL
     * and drops any path the base URL carries.
     */
    @POST("/api/v1/Users/Login")
    Call<Responce<LoginResponse>> login(@Body LoginRequest loginRequest);
    @POST("/api/v1/Users/Register")
    Call<Responce<LoginResponse>> registerUser(@Body RegisterUser registerUser);
    @POST("/api/v1/Users/SendCode")
    Call<Responce<SendCodeData>> sendCode(@Body SendCodeRequest sendCodeRequest);
    @POST("/api/v1/Users/ValidateCode")
    Call<Responce<VerifyCodeData>> verifyCode(@Body VerifyCodeRequest verifyCodeRequest);
    @POST("/api/v1/Users/ValidateForgetPassword")
    Call<Responce<LoginResponse>> validateforgotPass(@Body ValidateForgotRequest validateRequest);
    @POST("/api/v1/Users/ForgetPassword")
    Call<Responce<ForgotResponce>> forgotPass(@Body ForgotRequest forgotRequest);
    /**
     * Sends the same body type as validateforgotPass.
     */
    @POST("/api/v1/Users/ResendCode")
    Call<Responce<Object>> resendCode(@Body ValidateForgotRequest validateRequest);
    @GET("/api/v1/Users/Logout")
    Call<Responce<Object>> logOut();
    /**
     * Multipart upload: the caller builds the MultipartBody.Part, including its form field name
     * and media type.
     */
    @Multipart
    @POST("/api/v1/Galleries/User/Image")
    Call<Responce<UploadImageRespoce>> uploadImage(@Part MultipartBody.Part file);
    @GET("/api/v1/Users/GetCountryCode")
    Call<Responce<CodeData>> getCountryCode();
    /**
     * The payload is read as a string-to-string map.
     */
    @POST("/api/v1/Settings/GetLanguageTexts")
    Call<Responce<HashMap<String,String>>> getLanguageStrings(@Body LanguageRequest languageRequest);
    @POST("/api/v1/Settings/UpdateLanguage")
    Call<Responce<Object>> updateLanguage(@Body LanguageRequest languageRequest);
    @POST("/api/v1/Settings/UpdateNotification")
    Call<Responce<NotificationResponce>> updateNotifications(@Body NotificationRequest notRequest);
    @GET("/api/v1/Settings/GetNotifications")
    Call<Responce<NotificationResponce>> getNotifications();
    /**
     * changePhone and changePass return ForgotResponce, the same payload type as forgotPass.
     */
    @POST("/api/v1/Settings/ChangePhone")
    Call<Responce<ForgotResponce>> changePhone(@Body PhoneRequest phoneRequest);
    @POST("/api/v1/Settings/ValidateChange")
    Call<Responce<LoginResponse>> validateChange(@Body ValidateForgotRequest validateRequest);
    @POST("/api/v1/Settings/ChangePassword")
    Call<Responce<ForgotResponce>> changePass(@Body PassRequest passRequest);
    /**
     * Search endpoints take their criteria in a JSON body, so they use POST rather than GET query
     * parameters.
     */
    @POST("/api/v1/Posts/Search")
    Call<Responce<PostResponce>> getPosts(@Body PostRequest postRequest);
    /**
     * Returns no typed payload; with Object, Gson produces maps, lists or primitives from whatever
     * JSON arrives.
     */
    @POST("/api/v1/Posts/Favorite/Update")
    Call<Responce<Object>> setFavorite(@Body SetfavRequest setfavRequest);
    @POST("/api/v1/Notifications/Search")
    Call<Responce<NotResponce>> getNotificationList(@Body NoteRequest notRequest);
    @POST("/api/v1/Users/Device/Update")
    Call<Responce<Object>> saveFirebaseToken(@Body FirebaseRequest firebaseRequest);
    /**
     * Both count endpoints are GETs with no parameters and an Integer payload.
     */
    @GET("/api/v1/Notifications/New/Count")
    Call<Responce<Integer>> getNewNotificationsCount();
    @GET("/api/v1/Posts/New/Count")
    Call<Responce<Integer>> getNewPostCount();
    /**
     * The id fills the {id} path segment; for example, 42 gives /api/v1/Posts/42.
     */
    @GET("/api/v1/Posts/{id}")
    Call<Responce<FeedItems>> getPostById(@Path("id")int id);
}
