/*
 * Checks that LanguageCashe.getText picks its map by the saved "language" preference. Korean is
 * used when nothing is saved, and "eng" and "es" select English and Spanish. An unknown language
 * or key returns "". English and Korean are fetched asynchronously, while the Spanish texts are
 * filled locally.
 */
package com.example.blipy.helpers;

import static org.junit.Assert.assertEquals;

import com.example.blipy.BlipyTestBase;
import com.example.blipy.R;

import org.junit.Test;

public class LanguageCasheTest extends BlipyTestBase {

    private static String textIn(String language, String key) {
        // commit() writes synchronously, so the getText call on the next line sees the new value.
        prefs(R.string.pref2).edit().putString("language", language).commit();
        return LanguageCashe.getText(key);
    }

    @Test
    public void getTextFollowsTheSavedLanguage() {
        new NetworkChangeReceiver().getLanguageStrings();
        LanguageCashe.initSpanishTexts();
        // Both fetched maps must be filled before any lookup, or every result would be empty.
        waitFor(() -> !LanguageCashe.getTextMapEng().isEmpty() && !LanguageCashe.getTextMapKo().isEmpty());

        assertEquals("뉴스 피드", LanguageCashe.getText("Menu_Feed")); // nothing saved: Korean
        assertEquals("뉴스 피드", textIn("ko", "Menu_Feed"));
        assertEquals("News feed", textIn("eng", "Menu_Feed"));
        assertEquals("Actualización de noticias", textIn("es", "Menu_Feed"));
        assertEquals("Ver más", textIn("es", "Button_SeeMore"));
        // "fr" has no map, so even a known key yields "".
        assertEquals("", textIn("fr", "Menu_Feed"));
        assertEquals("", textIn("eng", "No_Such_Key"));
    }
}
