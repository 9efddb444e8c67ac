/*
 * Plays the splash screen to its end and checks which screen it opens. That is hints on a fresh
 * install, login once the hints were seen, and home for a remembered session. The push extras
 * PostId and NotificationId pass on as postId and notificationId. The language comes from the
 * device locale unless one is already saved, and its texts are loaded.
 */
package com.example.blipy.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.example.blipy.BlipyTestBase;
import com.example.blipy.R;
import com.example.blipy.helpers.LanguageCashe;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class StartScreenTest extends BlipyTestBase {

    /**
     * The intent a launcher sends; tests add push extras to it.
     */
    private Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.example.blipy", StartScreen.class.getName());
    }

    /** Plays the splash to its end and returns the screen it opens. */
    private Intent next(Intent launch) {
        StartScreen start = launch(StartScreen.class, launch);
        // Two seconds cover the splash delay, after which the next screen has started.
        advance(2000);
        return startedBy(start);
    }

    @Test
    public void freshInstallOpensHintsWhenSplashEnds() {
        StartScreen start = launch(StartScreen.class, launcher());
        advance(2000);
        assertEquals(HintActivity.class.getName(), startedBy(start).getComponent().getClassName());
    }

    @Test
    public void hintsSeenOpensLoginWithThePushIds() {
        prefs(R.string.pref2).edit().putBoolean("first_launch", true).commit();
        Intent login = next(launcher().putExtra("PostId", "7").putExtra("NotificationId", "3"));
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("7", login.getStringExtra("postId"));
        assertEquals("3", login.getStringExtra("notificationId"));
    }

    @Test
    public void rememberedTokenOpensHomeWithThePostButATokenAloneDoesNot() {
        loggedIn("+821055550001", "secret123");
        // loggedIn stored a token with remember set to true, which leads straight to home.
        Intent home = next(launcher().putExtra("PostId", "7"));
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("7", home.getStringExtra("postId"));

        // With remember false the stored token is not enough. first_launch is set so the hints are
        // skipped, which leaves login as the result.
        prefs(R.string.pref).edit().putBoolean("remember", false).commit();
        prefs(R.string.pref2).edit().putBoolean("first_launch", true).commit();
        assertEquals(LoginActivity.class.getName(), next(launcher()).getComponent().getClassName());
    }

    @Test
    public void otherDeviceLocalePicksEnglishAndLoadsItsTexts() {
        next(launcher());
        // The default test locale is not Korean, so "eng" is saved and the English texts are
        // fetched.
        assertEquals("eng", prefs(R.string.pref2).getString("language", ""));
        waitFor(() -> "LOG IN".equals(LanguageCashe.getText("Login_Header")));
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void koreanDeviceLocalePicksKoreanUnlessALanguageIsSaved() {
        next(launcher());
        assertEquals("ko", prefs(R.string.pref2).getString("language", ""));
        waitFor(() -> "로그인".equals(LanguageCashe.getText("Login_Header")));

        // A saved language wins over the Korean locale, so "es" is kept and the Spanish texts are
        // loaded.
        prefs(R.string.pref2).edit().putString("language", "es").commit();
        next(launcher());
        assertEquals("es", prefs(R.string.pref2).getString("language", ""));
        assertTrue(LanguageCashe.getText("Login_Header").startsWith("INICIAR"));
    }
}
