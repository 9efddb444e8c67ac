/*
 * Shows a splash animation and, when it ends, sends the user to the home, hint or login screen
 * based on a saved access token, a "remember" flag and a first-launch flag read from two
 * preference files. While the animation plays, onCreate starts other work: it requests the country
 * code, applies the saved language to the locale, fetches the text map for that language and sends
 * an app-open analytics event. The notification and post IDs from the launch intent are held in
 * fields and passed on to the home or login screen, but not to the hint screen. The language code
 * saved under "language" in the second preference file is shared by getLanguages, saveLanguage and
 * getLng.
 */
package com.example.blipy.activities;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.example.blipy.R;
import com.example.blipy.helpers.ApiManager;
import com.example.blipy.helpers.BlipyApplication;
import com.example.blipy.helpers.CodeCashe;
import com.example.blipy.helpers.IApiService;
import com.example.blipy.helpers.LanguageCashe;
import com.example.blipy.models.CodeData;
import com.example.blipy.models.LanguageRequest;
import com.example.blipy.models.Responce;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import io.intercom.android.sdk.Intercom;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StartScreen extends AppCompatActivity {

    LottieAnimationView lottieAnimationView;

    /**
     * Read from the launching intent's "NotificationId" extra; it is null when the extra is absent
     * and is then forwarded as null.
     */
    private String notificationId;
    private String postId;
    MixpanelAPI mixpanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.activity_start_screen);

        lottieAnimationView = findViewById(R.id.splash);
        notificationId = getIntent().getStringExtra("NotificationId");
        postId = getIntent().getStringExtra("PostId");

        // Runs on every start of this screen, before the routing below decides which screen comes
        // next.
        Intercom.client().logout();

        lottieAnimationView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {


            }

            @Override
            public void onAnimationEnd(Animator animator) {

                // finish() only marks this activity to close, and the rest of this callback still
                // runs; the splash is therefore not left on the back stack behind the chosen
                // screen.
                finish();
                SharedPreferences pref = getSharedPreferences(getString(R.string.pref), Context.MODE_PRIVATE);
                SharedPreferences pref2 = getSharedPreferences(getString(R.string.pref2), Context.MODE_PRIVATE);
                String tkn = pref.getString(getResources().getString(R.string.acc_token), "");
                boolean remember = pref.getBoolean("remember", false);
                // The default is false, so on a fresh install without a remembered token the user
                // goes to HintActivity; LoginActivity is chosen only once "first_launch" is true.
                boolean first = pref2.getBoolean("first_launch", false);

                Intent i;
                // A non-empty token alone is not enough: "remember" must also be true, or the user
                // falls through to the hint or login branch even while a token is stored.
                if (tkn != null && !tkn.isEmpty() && remember) {
                    i = new Intent(StartScreen.this, HomeActivity.class);
                    i.putExtra("postId", postId);
                    i.putExtra("notificationId", notificationId);
                } else if (!first) {
                    i = new Intent(StartScreen.this, HintActivity.class);
                } else {
                    i = new Intent(StartScreen.this, LoginActivity.class);
                    i.putExtra("postId", postId);
                    i.putExtra("notificationId", notificationId);
                }
                // NEW_TASK together with CLEAR_TASK clears the existing task before the chosen
                // screen starts, so pressing Back from that screen does not return to an earlier
                // activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                overridePendingTransition(R.anim.fade_out, R.anim.fade_in);

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        // These calls run right after the listener is attached and do not wait for the animation;
        // both network requests complete asynchronously and may finish before or after the routing
        // in onAnimationEnd.
        getcountryCode();
        getLanguages();
        LanguageCashe.initSpanishTexts();

        mixpanel = MixpanelAPI.getInstance(StartScreen.this, getString(R.string.mixpanel_token));
        SharedPreferences pref = getSharedPreferences(getString(R.string.pref), Context.MODE_PRIVATE);
        // The value stored under the R.string.number key, or an empty string when nothing is
        // saved, is sent as the Mixpanel username.
        String username = pref.getString(StartScreen.this.getResources().getString(R.string.number),"");
        trackAppOpen(username);
    }



    // Mixpanel track App Open
    public void trackAppOpen(String username) {
        // Any exception while building or sending the event, including one from the helper
        // getters, is caught and printed; no event is sent, and onCreate carries on.
        try {
            JSONObject props = new JSONObject();
            props.put("username", username);
            props.put("channel_name", "");
            props.put("device_model", getDeviceName());
            props.put("os_version", "" + Build.VERSION.SDK_INT);
            props.put("app_version", getVersion());
            props.put("geo_location", getLocation());
            props.put("language", getLng());

            mixpanel.track("app_open", props);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void getLanguages() {
        SharedPreferences pref = getSharedPreferences(getString(R.string.pref2), Context.MODE_PRIVATE);
        String language = pref.getString("language", "");
        // Stored codes map to locales, with "eng" becoming "en"; any other value, including an
        // empty one, leaves the locale unchanged. On a first launch the locale is therefore not
        // set in this call, even though a code is saved below.
        if (language.equals("ko")) {
            setLocale("ko");
        } else if (language.equals("eng")) {
            setLocale("en");
        } else if (language.equals("es")) {
            setLocale("es");

        }

        // With no saved code, the system locale decides: a locale string containing "ko", such as
        // "ko_KR", saves "ko", and every other locale saves "eng". The saved code, not the locale
        // tag, is passed to getLanguageStrings.
        if (language.isEmpty() && Resources.getSystem().getConfiguration().locale.toString().contains("ko")) {
            saveLanguage("ko");
            getLanguageStrings("ko");
        } else if (language.isEmpty()) {
            saveLanguage("eng");
            getLanguageStrings("eng");
        } else {
            getLanguageStrings(language);
        }
    }

    private void setLocale(String lang) {
        try {
            // Sets the process-wide default locale and updates this activity's resource
            // configuration; any exception is swallowed and the previous locale stays in place.
            Locale myLocale = new Locale(lang);
            Locale.setDefault(myLocale);
            Configuration config = getResources().getConfiguration();
            config.locale = myLocale;
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        } catch (Exception e) {
        }
    }

    private void saveLanguage(String language) {
        SharedPreferences pref = getSharedPreferences(getString(R.string.pref2), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("language", language);
        // apply() writes to disk in the background, but the in-memory preferences hold the new
        // value at once, so getLng, called later from onCreate, already sees it.
        editor.apply();
    }

    public void getcountryCode() {

        IApiService apiService = ApiManager.getGsonRetrofit().create(IApiService.class);
        Call<Responce<CodeData>> call = apiService.getCountryCode();
        call.enqueue(new Callback<Responce<CodeData>>() {
            @Override
            public void onResponse(Call<Responce<CodeData>> call, Response<Responce<CodeData>> response) {

                // Only HTTP 200 stores the code; other statuses and network failures leave
                // CodeCashe unchanged, and nothing retries.
                if (response.code() == 200) {

                    CodeCashe.setCode(response.body().getData().getCountry_calling_code());

                }

            }

            @Override
            public void onFailure(Call<Responce<CodeData>> call, Throwable t) {


            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the activityPaused call in onPause, so BlipyApplication is told about every
        // resume and pause of this screen.
        BlipyApplication.activityResumed();

    }

    @Override
    protected void onPause() {
        super.onPause(); // Always call the superclass method first
        BlipyApplication.activityPaused();
    }


    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // If the model already starts with the manufacturer name, ignoring case, only the model is
        // used. For example, manufacturer "acme" with model "acme x1" gives "Acme x1", while model
        // "X1" gives "Acme X1".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Null or empty input gives "". Only the first character is upper-cased, so "acme" becomes
     * "Acme", and a string that already starts in upper case is returned unchanged.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    private String getLocation() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Gives the country code of the mobile network the device is registered on, not a position
        // fix.
        return tm.getNetworkCountryIso();
    }

    private String getLng() {
        SharedPreferences pref = getSharedPreferences(getString(R.string.pref2), Context.MODE_PRIVATE);
        // Returns the saved code, such as "ko", "eng" or "es", or "" when none is saved.
        return pref.getString("language", "");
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
        // The result starts with a space, e.g. " 1.4" for version name "1.4".
        return " " + info.versionName;

    }

    public void getLanguageStrings(String languageCode) {

        IApiService apiService = ApiManager.getGsonRetrofit().create(IApiService.class);
        LanguageRequest request = new LanguageRequest();
        request.setIsoLanguageName(languageCode);
        Call<Responce<HashMap<String, String>>> call = apiService.getLanguageStrings(request);
        call.enqueue(new Callback<Responce<HashMap<String, String>>>() {
            @Override
            public void onResponse(Call<Responce<HashMap<String, String>>> call, Response<Responce<HashMap<String, String>>> response) {

                // The two maps load each other. A "ko" reply requests "eng" if the English map is
                // still empty, and any other reply requests "ko" if the Korean map is empty, so
                // one call normally fills both maps. Each map is set right after the other request
                // is enqueued, before that reply can arrive, so the reply finds this map filled
                // and does not ask again unless the returned map was itself empty. Every code
                // other than "ko", including "es", is stored in the English map.
                if (response.code() == 200) {
                    try {
                        if (languageCode.equals("ko")) {
                            if (LanguageCashe.getTextMapEng().isEmpty()) {
                                getLanguageStrings("eng");
                            }
                            LanguageCashe.setTextMapKo(response.body().getData());
                        } else {
                            if (LanguageCashe.getTextMapKo().isEmpty()) {
                                getLanguageStrings("ko");

                            }
                            LanguageCashe.setTextMapEng(response.body().getData());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(Call<Responce<HashMap<String, String>>> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }


}
