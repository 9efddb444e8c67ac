/*
 * Checks that a CONNECTIVITY_ACTION broadcast fetches the country code and the English and Korean
 * texts only when a network is active. Once those caches are filled, it does not fetch them again.
 * The real active network is saved first, so it can be put back after the offline step.
 */
package com.example.blipy.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.example.blipy.BlipyTestBase;
import com.example.blipy.activities.LoginActivity;

import org.junit.Test;

public class NetworkChangeReceiverTest extends BlipyTestBase {

    @Test
    public void connectivityChangeFetchesTextsAndCodeOnlyWhenOnline() {
        // A code other than the "+82" used elsewhere makes the fetch visible in CodeCashe.
        backend.countryCode = "+34";
        launch(LoginActivity.class, new Intent(context(), LoginActivity.class));
        ConnectivityManager cm = context().getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();

        shadowOf(cm).setActiveNetworkInfo(null);
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Gives any fetch 500 ms to start; offline, the backend must record no request at all.
        advance(500);
        assertTrue(backend.requests().isEmpty());

        shadowOf(cm).setActiveNetworkInfo(online);
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> "+34".equals(CodeCashe.getCode())
                && !LanguageCashe.getTextMapEng().isEmpty() && !LanguageCashe.getTextMapKo().isEmpty());
        assertEquals("News feed", LanguageCashe.getTextMapEng().get("Menu_Feed"));
        assertEquals("뉴스 피드", LanguageCashe.getTextMapKo().get("Menu_Feed"));

        // Filled caches are not fetched again.
        int before = backend.requests().size();
        // The caches are already full, so this broadcast must add no request.
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        advance(500);
        assertEquals(before, backend.requests().size());
    }
}
