/*
 * Exercises LoginActivity's login button and its logout extra against the test backend. A
 * successful login stores the token, the remember flag, the id and the phone in the pref file. It
 * also sends the saved language and passes the postId extra on to HomeActivity. A refusal shows
 * the backend's message, HTTP 500 shows a generic one, and an offline failure shows none. Logout
 * invalidates the token and clears the stored session and the feed cache.
 */
package com.example.blipy.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.example.blipy.BlipyTestBase;
import com.example.blipy.R;
import com.example.blipy.helpers.FeedsCashe;
import com.example.blipy.helpers.LanguageCashe;
import com.example.blipy.models.FeedItems;

import org.junit.Test;

public class LoginActivityTest extends BlipyTestBase {
    private static final String PHONE = "+821055550002";

    /**
     * Fills both fields and clicks; the answer arrives later on the main looper, so callers must
     * wait for it.
     */
    private static void logIn(LoginActivity a, String phone, String password) {
        ((EditText) a.findViewById(R.id.number_edit_txt)).setText(phone);
        ((EditText) a.findViewById(R.id.current_pass)).setText(password);
        a.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void logInStoresTheSessionAndOpensHomeWithThePost() {
        int id = backend.addUser(PHONE, "secret123").id;
        // The saved language "eng" must reach the backend with the login, which the last assertion
        // checks.
        prefs(R.string.pref2).edit().putString("language", "eng").commit();
        LoginActivity a = launch(LoginActivity.class, new Intent().putExtra("postId", "5"));
        ((CheckBox) a.findViewById(R.id.remember)).setChecked(true);
        logIn(a, PHONE, "secret123");
        // peek leaves the started intent in place, so startedBy can still take it below.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);

        Intent home = startedBy(a);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("5", home.getStringExtra("postId"));
        // The stored token must be one the backend still accepts, not just any non-empty string.
        assertTrue(backend.isTokenValid(prefs(R.string.pref).getString(a.getString(R.string.acc_token), "")));
        assertTrue(prefs(R.string.pref).getBoolean("remember", false));
        assertEquals(String.valueOf(id), prefs(R.string.pref).getString("id", ""));
        assertEquals(PHONE, prefs(R.string.pref).getString(a.getString(R.string.number), ""));
        assertEquals("eng", backend.user(PHONE).language);
    }

    @Test
    public void refusalShowsItsErrorHttp500TheGenericOneAndOfflineFailureNone() {
        backend.addUser(PHONE, "secret123");
        prefs(R.string.pref2).edit().putString("language", "eng").commit();
        LoginActivity a = launch(LoginActivity.class, new Intent());
        // The expected messages are English texts, so the English map is fetched before anything
        // is checked.
        a.getLanguageStrings();
        waitFor(() -> !LanguageCashe.getTextMapEng().isEmpty());
        TextView error = a.findViewById(R.id.error_txt);
        View button = a.findViewById(R.id.btn_login);

        logIn(a, PHONE, "wrong123");
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Wrong phone number or password", error.getText().toString());
        // After a refusal the button is enabled again so the user can retry.
        assertTrue(button.isEnabled());

        backend.down = true;
        logIn(a, PHONE, "secret123");
        // down makes the backend fail with a server error. Waiting for the button as well ensures
        // the answer was handled before the text is read.
        waitFor(() -> error.getVisibility() == View.VISIBLE && button.isEnabled());
        assertEquals("Something went wrong", error.getText().toString());

        backend.unreachable = true;
        // With no active network and the backend unreachable, no error line shows, nothing starts
        // and no token is stored.
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        logIn(a, PHONE, "secret123");
        waitFor(button::isEnabled);
        assertEquals(View.GONE, error.getVisibility());
        assertNull(startedBy(a));
        assertEquals("", prefs(R.string.pref).getString(a.getString(R.string.acc_token), ""));
    }

    @Test
    public void logoutExtraEndsTheSessionOnTheBackendAndForgetsIt() {
        String token = loggedIn(PHONE, "secret123");
        // A dummy post in the feed cache lets the test check that logout empties the cache.
        FeedsCashe.getItems().add(new FeedItems());
        launch(LoginActivity.class, new Intent().putExtra("logout", "logout"));
        // Removal of the token key signals that logout was handled; the backend must also have
        // invalidated that token.
        waitFor(() -> !prefs(R.string.pref).contains(context().getString(R.string.acc_token)));
        assertFalse(backend.isTokenValid(token));
        assertFalse(prefs(R.string.pref).contains("remember"));
        assertFalse(prefs(R.string.pref).contains("id"));
        assertTrue(FeedsCashe.getItems().isEmpty());
    }
}
