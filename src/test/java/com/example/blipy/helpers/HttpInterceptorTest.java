/*
 * Checks the HTTP interceptor behind the shared Retrofit client. Requests are made with a
 * synchronous getNotifications().execute(). The last request the backend recorded is then checked
 * for the session headers, and a forced offline state is checked for the language-dependent toast.
 * The default time zone is captured when each test instance is built and restored in @After, so a
 * changed zone does not leak into other tests.
 */
package com.example.blipy.helpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.example.blipy.BlipyTestBase;
import com.example.blipy.R;
import com.example.blipy.activities.LoginActivity;
import com.example.blipy.models.NotificationResponce;
import com.example.blipy.models.Responce;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.TimeZone;

import retrofit2.Response;

public class HttpInterceptorTest extends BlipyTestBase {

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static Response<Responce<NotificationResponce>> getNotifications() throws Exception {
        // execute() runs on the test thread, so the request is recorded before the method returns.
        return ApiManager.getGsonRetrofit().create(IApiService.class).getNotifications().execute();
    }

    private RecordedRequest lastRequest() {
        List<RecordedRequest> all = backend.requests();
        // The newest request is taken, which relies on the backend recording requests in arrival
        // order.
        return all.get(all.size() - 1);
    }

    @Test
    public void sessionHeadersReachTheServer() throws Exception {
        String token = loggedIn("+82101234567", "secret123");
        prefs(R.string.pref2).edit().putString("language", "es").commit();
        // Asia/Seoul is UTC+9, so the TZM header must carry 9 × 60 = 540 minutes.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));

        assertEquals("ok", getNotifications().body().getStatus());
        RecordedRequest request = lastRequest();
        assertEquals("Bearer " + token, request.getHeader("Authorization"));
        assertEquals("540", request.getHeader("TZM"));
        // The saved language code is sent unchanged in the lng header.
        assertEquals("es", request.getHeader("lng"));
    }

    @Test
    public void offlineRequestShowsRedNoInternetToast() throws Exception {
        launch(LoginActivity.class, new Intent(context(), LoginActivity.class));
        // A null active network makes the app see no connection.
        shadowOf(context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        prefs(R.string.pref2).edit().putString("language", "eng").commit();
        // The response is ignored; advance(100) lets the toast post on the main looper.
        getNotifications();
        advance(100);
        assertEquals("No Internet", toastText());

        // The toast follows the saved language, so switching to Korean changes its text.
        prefs(R.string.pref2).edit().putString("language", "ko").commit();
        getNotifications();
        advance(100);
        assertEquals("인터넷 연결 안됨", toastText());
    }

    private static String toastText() {
        // The toast uses a custom view, so its message is read from the R.id.text child.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }
}
