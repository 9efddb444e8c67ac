/*
 * Abstract base for the app's activities. In onCreate it sets up an edge-to-edge transparent
 * status bar, a toolbar, a connectivity receiver and a Mixpanel instance, and onDestroy
 * unregisters the receivers. onResume and onPause report visibility to BlipyApplication, and the
 * toast helpers read that flag back so toasts appear only while an activity is in front.
 * Subclasses use the shared helpers for storing a login, reading SMS codes and sending analytics
 * events. They also use it to fill the process-wide country-code and language-string caches
 * through asynchronous Retrofit calls.
 */
package com.example.blipy.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.example.blipy.R;
import com.example.blipy.fragments.EnterPinFragment;
import com.example.blipy.helpers.ApiManager;
import com.example.blipy.helpers.BlipyApplication;
import com.example.blipy.helpers.CodeCashe;
import com.example.blipy.helpers.IApiService;
import com.example.blipy.helpers.LanguageCashe;
import com.example.blipy.helpers.NetworkChangeReceiver;
import com.example.blipy.models.CodeData;
import com.example.blipy.models.LanguageRequest;
import com.example.blipy.models.LoginResponse;
import com.example.blipy.models.Responce;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Package-private so subclasses here can send their own events. It is assigned in onCreate, so
     * the tracking helpers must only run after that.
     */
    MixpanelAPI mixpanel;
    /**
     * Stays null until setClient first runs; onDestroy relies on that null to skip unregistering.
     */
    private BroadcastReceiver smsReceiver;
    private final NetworkChangeReceiver networkReceiver = new NetworkChangeReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 19 and 20 the translucent-status window flag is the only way to see content under
        // the status bar, because setStatusBarColor does not exist before Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // LAYOUT_STABLE together with LAYOUT_FULLSCREEN lets the layout extend behind the
            // status bar while keeping the content insets steady.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // From Lollipop on, the translucent flag is cleared and the bar colour is set to
        // transparent instead. setStatusBarColor has no effect while FLAG_TRANSLUCENT_STATUS is
        // still set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        // Base layout that provides the toolbar. A subclass that calls setContentView again, as
        // HintActivity does, replaces it after this point.
        setContentView(R.layout.activity_login);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Each activity registers its own receiver and unregisters it in onDestroy.
        registerReceiver(networkReceiver, filter);
        mixpanel =
                MixpanelAPI.getInstance(this, getString(R.string.mixpanel_token));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with activityPaused so the application can tell whether an activity is in front;
        // showToast and showRedToast depend on this.
        BlipyApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BlipyApplication.activityPaused();
    }

    /**
     * Sets or clears only the given bits in the window's layout flags and reapplies the
     * attributes, leaving all other flags as they were. For example, on=false ANDs the flags with
     * the complement of the mask, turning just those bits off.
     */
    public static void setWindowFlag(Activity activity, final int bits, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();

        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }

        win.setAttributes(winParams);
    }

    /**
     * A tap on the right-hand eye icon shows or hides the password.
     */
    public static void setEye(EditText field) {
        field.setOnTouchListener((v, event) -> {
            // A touch counts only if it is a press whose x lies over the right-hand compound
            // drawable, measured from the right edge minus the icon width and the right padding.
            // For example, a 600px field with a 48px icon and 16px padding accepts x >= 536. The
            // field must already have a right drawable set.
            if (event.getAction() == MotionEvent.ACTION_DOWN && event.getX() >= field.getWidth()
                    - field.getCompoundDrawables()[2].getBounds().width() - field.getPaddingRight()) {
                // A non-null transformation method means the text is masked. The tap then reveals
                // it and shows the open-eye icon; otherwise it masks the text again with the
                // closed-eye icon.
                boolean hidden = field.getTransformationMethod() != null;
                field.setCompoundDrawablesWithIntrinsicBounds(0, 0, hidden ? R.mipmap.ic_eye_open : R.mipmap.ic_eye_close, 0);
                field.setTransformationMethod(hidden ? null : new PasswordTransformationMethod());
                // Returning true consumes this press; any other touch returns false and gets the
                // field's normal handling.
                return true;
            }
            return false;
        });
    }

    public void logOut() {
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK drops every activity in the current task, so Back cannot return
        // to a screen from the ended session.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("logout", "logout");
        startActivity(intent);
    }

    /**
     * Called right after a code SMS is requested: the SMS Retriever hands the next SMS meant for
     * this app to a receiver, which puts its 4-digit code into the PIN screen on top.
     */
    public void setClient() {
        // The retriever is restarted on every call, so each new code request gets a fresh
        // listening window. The receiver itself is registered only once per activity.
        SmsRetriever.getClient(this).startSmsRetriever();
        if (smsReceiver != null) {
            return;
        }
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                // The same action also arrives without a successful status, for example on a
                // timeout, and such broadcasts are ignored.
                if (status == null || status.getStatusCode() != CommonStatusCodes.SUCCESS) {
                    return;
                }
                // Takes the first run of four consecutive digits in the message. For example,
                // "Your code is 4821" gives "4821", and "123456" gives "1234". A missing message
                // defaults to "" and finds nothing.
                Matcher code = Pattern.compile("\\d{4}").matcher(extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE, ""));
                // The code is delivered only if the PIN fragment is the one currently in the
                // content frame; otherwise it is dropped.
                Fragment top = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (code.find() && top instanceof EnterPinFragment) {
                    ((EnterPinFragment) top).setCode(code.group());
                }
            }
        };
        IntentFilter filter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // From API 33 a dynamic receiver must state its export status, and it is exported so the
        // system-side sender can reach it. SEND_PERMISSION limits the broadcasts it accepts to
        // holders of that permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(smsReceiver, filter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(smsReceiver, filter, SmsRetriever.SEND_PERMISSION, null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registration in onCreate; each activity instance owns its own receiver.
        unregisterReceiver(networkReceiver);
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
        }
    }

    /**
     * Stores a session from the backend: the token the HTTP interceptor sends, the phone number
     * and the user id that the support chat needs.
     */
    public void saveLogin(LoginResponse data, boolean remember) {
        // Everything goes into the file named by R.string.pref. The token and number keys come
        // from string resources, while "remember" and "id" are literals, and the id is stored as a
        // string, so readers must use the same keys and types.
        SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.pref), MODE_PRIVATE).edit();
        editor.putBoolean("remember", remember);
        editor.putString(getString(R.string.acc_token), data.getToken());
        editor.putString(getString(R.string.number), data.getPhoneNumber());
        editor.putString("id", String.valueOf(data.getId()));
        editor.apply();
    }

    /**
     * Each tracking helper below builds a JSON property object and sends a named Mixpanel event.
     * Any exception is printed and ignored, so analytics failures do not interrupt the calling
     * flow.
     */
    public void trackTabClick(String tabName) {
        try {
            JSONObject props = new JSONObject();
            props.put("tab", tabName);
            mixpanel.track("tabbar_click", props);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * trackReg and trackLogin send the same device properties and differ only in the event name.
     */
    public void trackReg(String username) {
        try {
            JSONObject props = new JSONObject();
            props.put("username", username);
            props.put("device_model", getDeviceName());
            // The SDK level is sent as a string, for example "33".
            props.put("os_version", Build.VERSION.SDK_INT + "");
            props.put("app_version", getVersion());
            // The country ISO code of the current mobile network, as reported by TelephonyManager.
            props.put("geo_location", getLocation());
            mixpanel.track("reg_done", props);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void trackLogin(String username) {
        try {
            JSONObject props = new JSONObject();
            props.put("username", username);
            props.put("device_model", getDeviceName());
            props.put("os_version", Build.VERSION.SDK_INT + "");
            props.put("app_version", getVersion());
            props.put("geo_location", getLocation());
            mixpanel.track("login_done", props);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void trackChatOpen(String card_id) {
        try {
            JSONObject props = new JSONObject();
            props.put("username", card_id);
            props.put("channel_name", "");
            mixpanel.track("chat_open", props);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If the model already starts with the manufacturer name (ignoring case), only the model is
     * used, which avoids repeating the brand. For example, manufacturer "abc" with model "X1"
     * gives "Abc X1", while model "ABC X1" gives "ABC X1".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Only the first character is upper-cased. Null or empty input gives "", and a string that
     * already starts with a capital is returned unchanged.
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
        return tm.getNetworkCountryIso();
    }

    /**
     * Reads the saved language code from the second preferences file, or "" if none was saved.
     */
    public String getLng() {
        SharedPreferences prefs =
                getSharedPreferences(getString(R.string.pref2), MODE_PRIVATE);
        return prefs.getString("language", "");
    }

    private String getVersion() {
        PackageManager manager = BlipyApplication.getAppContext().getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(
                    BlipyApplication.getAppContext().getPackageName(), 0
            );
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The version name is returned with a leading space, for example " 1.2.0".
        return " " +info.versionName;
    }

    public void trackCardView(String type, String title, boolean favorite, String source,String card_id) {
        try {
            JSONObject props = new JSONObject();
            props.put("type", type);
            props.put("title", title);
            props.put("favorite", favorite);
            props.put("source", source);
            props.put("card_id", card_id);
            mixpanel.track("card_view", props);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void trackCardAction() {
        try {
            JSONObject props = new JSONObject();
            props.put("type", "");
            props.put("title","");
            props.put("favorite", true);
            props.put("source","");
            props.put("action","");
            mixpanel.track("card_action", props);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showToast(String msg) {
        // Shown only while BlipyApplication reports a visible activity, so callbacks that finish
        // in the background show nothing.
        if (BlipyApplication.isActivityVisible()) {
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.custom_toast,
                    findViewById(R.id.custom_toast_container));

            TextView text = layout.findViewById(R.id.text);
            text.setText(msg);

            Toast toast = new Toast(getApplicationContext());
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        }
    }

    /**
     * Same as showToast, but with the red layout, its icon hidden and the short duration.
     */
    public void showRedToast(String msg) {
        if (BlipyApplication.isActivityVisible()) {
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.toast_red,
                    findViewById(R.id.custom_toast_container));

            TextView text = layout.findViewById(R.id.text);
            ImageView imageCodeErrorToast = layout.findViewById(R.id.icon);
            imageCodeErrorToast.setVisibility(View.GONE);
            text.setText(msg);

            Toast toast = new Toast(getApplicationContext());
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
        }
    }

    private void setLocale(String lang) {
        try {
            Locale locale = new Locale(lang);
            Locale.setDefault(locale);
            Configuration config = getResources().getConfiguration();
            config.locale = locale;
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        } catch (Exception e) {

        }


    }

    /**
     * Uses the offset at the current instant, so daylight saving is included. For example, UTC+9
     * gives 32400000 / 60000 = 540, and UTC-3:30 gives -210.
     */
    public int getOffsetMinutes() {
        Date now = new Date();
        TimeZone timeZone = TimeZone.getDefault();
        int offsetFromUtc = timeZone.getOffset(now.getTime());
        return offsetFromUtc / 60000;
    }

    /**
     * Skips the request once a code is cached. A failed or non-200 response leaves the cache
     * empty, so the next call tries again.
     */
    public void getcountryCode() {
        if (CodeCashe.getCode() == null || CodeCashe.getCode().isEmpty()) {
            IApiService apiService = ApiManager.getGsonRetrofit().create(IApiService.class);
            apiService.getCountryCode().enqueue(new Callback<Responce<CodeData>>() {
                @Override
                public void onResponse(final Call<Responce<CodeData>> call, final Response<Responce<CodeData>> response) {
                    if (response.code() == 200) {
                        // Stored process-wide in CodeCashe, where later screens read it without
                        // another request.
                        CodeCashe.setCode(response.body().getData().getCountry_calling_code());
                    }
                }

                @Override
                public void onFailure(final Call<Responce<CodeData>> call, final Throwable t) {

                }
            });
        }

    }

    /**
     * The English and Korean maps are requested independently, each only if its cache is empty.
     * The two requests run at the same time and can finish in either order.
     */
    public void getLanguageStrings() {
        if (LanguageCashe.getTextMapEng().isEmpty()) {
            IApiService apiService = ApiManager.getGsonRetrofit().create(IApiService.class);
            LanguageRequest lngRequest = new LanguageRequest();
            lngRequest.setIsoLanguageName("eng");
            apiService.getLanguageStrings(lngRequest)
                    .enqueue(new Callback<Responce<HashMap<String, String>>>() {
                        @Override
                        public void onResponse(final Call<Responce<HashMap<String, String>>> call, final Response<Responce<HashMap<String, String>>> response) {
                            if (response.code() == 200) {
                                try {
                                    // A missing body throws inside the try and is only printed,
                                    // which leaves the cache empty so a later call fetches it
                                    // again.
                                    LanguageCashe.setTextMapEng(response.body().getData());
                                } catch (final Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onFailure(final Call<Responce<HashMap<String, String>>> call, final Throwable t) {
                            t.printStackTrace();
                        }
                    });
        }

        if (LanguageCashe.getTextMapKo().isEmpty()) {
            IApiService apiService = ApiManager.getGsonRetrofit().create(IApiService.class);
            LanguageRequest lngRequest = new LanguageRequest();
            lngRequest.setIsoLanguageName("ko");
            apiService.getLanguageStrings(lngRequest)
                    .enqueue(new Callback<Responce<HashMap<String, String>>>() {
                        @Override
                        public void onResponse(final Call<Responce<HashMap<String, String>>> call, final Response<Responce<HashMap<String, String>>> response) {
                            if (response.code() == 200) {
                                try {
                                    LanguageCashe.setTextMapKo(response.body().getData());
                                } catch (final Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onFailure(final Call<Responce<HashMap<String, String>>> call, final Throwable t) {
                            t.printStackTrace();
                        }
                    });
        }

    }




}
