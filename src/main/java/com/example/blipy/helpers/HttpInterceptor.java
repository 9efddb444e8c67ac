/*
 * OkHttp application interceptor that stamps each request with a bearer token, the device's UTC
 * offset in minutes and the saved language. It reads the token from shared preferences on every
 * call. When offline, it shows a red "no internet" toast on the main thread without stopping the
 * request. When a response carries a RenewedToken header, it saves that token and sends the
 * request once more with it.
 */
package com.example.blipy.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.example.blipy.R;

import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HttpInterceptor implements Interceptor {

    /**
     * Kept between calls so that a newer toast cancels the one still showing.
     */
    Toast toast;
    @Override
    public Response intercept(Chain chain) throws IOException {
        String accessToken;
        Request originalRequest = chain.request();
        SharedPreferences preferences = BlipyApplication.getAppContext().getSharedPreferences(BlipyApplication.getAppContext().getString(R.string.pref), Context.MODE_PRIVATE);
        accessToken = preferences.getString(BlipyApplication.getAppContext().getString(R.string.acc_token), "");

        ConnectivityManager cm =
                (ConnectivityManager)BlipyApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        // This only notifies the user; the request below is still attempted.
        if(!isConnected)
        {
            Handler mainHandler = new Handler(BlipyApplication.getAppContext().getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        showToastRed();
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            };
            // Toasts must be shown from the main thread, and this method may run on a network
            // thread.
            mainHandler.post(myRunnable);
        }
        // With no saved token, this sends just "Bearer ".
        String authorization = "Bearer " + accessToken;

        // header() replaces any existing value of the same name rather than adding a second one.
        Request newRequest = originalRequest.newBuilder()
                .header("Authorization", authorization)
                .header("TZM", getOffsetMinutes())
                .header("lng", getLng())
                .build();
        Response originalresponse = null;
        try {
            originalresponse = chain.proceed(newRequest);
        } catch (SSLHandshakeException e) {
            // On a failed TLS handshake the request is tried once more; a second failure
            // propagates to the caller.
            return chain.proceed(newRequest);
        }
        // Only the first RenewedToken value is used. The first response is closed before the retry
        // so its connection is released.
        if (originalresponse.headers("RenewedToken").size() > 0) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("access_token", originalresponse.headers("RenewedToken").get(0));
            editor.apply();
            authorization = "Bearer " + originalresponse.headers("RenewedToken").get(0);
            // Rebuilt from the untouched request so that the new header replaces the old token.
            originalRequest = chain.request();
            newRequest = originalRequest.newBuilder()
                    .header("Authorization", authorization)
                    .header("TZM", getOffsetMinutes())
                    .header("lng",getLng())
                    .build();
            originalresponse.close();
            return chain.proceed(newRequest);
        }
        return originalresponse;
    }
    /**
     * The offset includes daylight saving at the current instant: UTC+9 gives 32400000 ms / 60000
     * = "540", and UTC-3:30 gives "-210".
     */
    public String getOffsetMinutes(){
        long currentTime = new Date().getTime();
        int offset = TimeZone.getDefault().getOffset(currentTime);
        return String.valueOf(offset / (60 * 1000));
    }
    private String getLng()
    {
        SharedPreferences preferences = BlipyApplication.getAppContext().getSharedPreferences(BlipyApplication.getAppContext().getString(R.string.pref2), Context.MODE_PRIVATE);
        return preferences.getString("language", "");
    }
    public void showToastRed()
    {
        if(BlipyApplication.isActivityVisible()) {
            LayoutInflater inflater = (LayoutInflater) BlipyApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.toast_red, null);
            TextView text = layout.findViewById(R.id.text);
            SharedPreferences preferences = BlipyApplication.getAppContext().getSharedPreferences(BlipyApplication.getAppContext().getString(R.string.pref2), Context.MODE_PRIVATE);
            // Korean text is shown when no language is saved; any other saved value shows English.
            String lng = preferences.getString("language", "ko");
            if(lng.equals("ko"))
            text.setText("인터넷 연결 안됨");
            else
                text.setText("No Internet");
            if (toast != null)
                toast.cancel();
            toast = new Toast(BlipyApplication.getAppContext());
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
        }
    }
    private String getVersion() {
        PackageManager manager = BlipyApplication.getAppContext().getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(
                    BlipyApplication.getAppContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = info.versionName;
        return " " + version +":"+ info.versionCode;
    }
}
