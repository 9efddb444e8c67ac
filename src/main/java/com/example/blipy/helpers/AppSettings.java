/*
 * Holds app-wide constants plus small helpers for hiding the keyboard and reading the saved
 * language.
 */
package com.example.blipy.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.inputmethod.InputMethodManager;

import com.example.blipy.R;

import java.util.Objects;

public class AppSettings {

  /**
   * Read once at class load from the blipy.api.url system property, falling back to a fixed
   * default; it ends with a slash, as Retrofit base URLs require.
   */
  public static final String SERVICE_API_URL = System.getProperty("blipy.api.url", "http://203.0.113.10/");
    public static final String ICONS_URL="http://";
    public static final String ICONS_URL_PACKAGES_FOR_FAVORITE="http://";
    public static void hideSoftKeyboard(final Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.
                    getSystemService(Activity.INPUT_METHOD_SERVICE);
            // If no view has focus, requireNonNull throws and the catch below swallows it, so the
            // call does nothing.
            inputMethodManager.hideSoftInputFromWindow(Objects.requireNonNull(activity.getCurrentFocus()).getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
  public static String getLng()
  {
      SharedPreferences preferences = BlipyApplication.getAppContext().getSharedPreferences(BlipyApplication.getAppContext().getString(R.string.pref2), Context.MODE_PRIVATE);
      // Returns an empty string when no language has been saved.
      return preferences.getString("language", "");
  }
}
