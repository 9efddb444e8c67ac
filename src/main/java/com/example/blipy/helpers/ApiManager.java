/*
 * Builds, once at class load, the single Retrofit instance shared for calls to the service API.
 * Each request first passes through HttpInterceptor, which adds auth, time-zone and language
 * headers. It then passes through a network interceptor that adds Connection: close. Gson reads
 * and writes the bodies, using a date format taken from string resources.
 */
package com.example.blipy.helpers;

import com.example.blipy.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiManager {
    private static Retrofit gsonRetrofit;
    private static final String ENDPOINT = AppSettings.SERVICE_API_URL;

    static {
        // Runs when the class is first used, so the application context must already be available
        // then.
        buildGsonRetrofit();
    }
    private static void buildGsonRetrofit() {
        Gson gson = new GsonBuilder().setDateFormat(BlipyApplication.getAppContext().getString(R.string.date_form)).create();
        HttpInterceptor httpInterceptor=new HttpInterceptor();
        OkHttpClient client = new OkHttpClient.Builder()
                    .addNetworkInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request originalRequest = chain.request();

                            // Asks the server to close the connection after each response instead
                            // of keeping it alive for reuse.
                            Request.Builder builder = originalRequest.newBuilder().addHeader("Connection", "close");

                            Request newRequest = builder.build();
                            return chain.proceed(newRequest);
                        }
                    })
                    .readTimeout(60, TimeUnit.SECONDS)
                    .addInterceptor(httpInterceptor)
                    .build();

        gsonRetrofit = new Retrofit.Builder()
                .baseUrl(ENDPOINT)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
                .build();
    }

    public static Retrofit getGsonRetrofit() {
        return gsonRetrofit;
    }

}
