/*
 * Signs a user in with phone number and password, then replaces itself with HomeActivity. The
 * login call disables the button and shows a spinner; its callback either stores the session
 * through saveLogin, registers the user with Intercom and tracks the login, or shows the first
 * error the backend sent, and in each case re-enables the button. The "postId" and
 * "notificationId" extras this activity was started with are handed on to HomeActivity, so they
 * reach it through the log-in. A logout request, when asked for, runs in the background while the
 * form is already usable.
 */
package com.example.blipy.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.blipy.R;
import com.example.blipy.fragments.ForgotPassFragment;
import com.example.blipy.fragments.SignUpFragment;
import com.example.blipy.helpers.ApiManager;
import com.example.blipy.helpers.CodeCashe;
import com.example.blipy.helpers.FeedsCashe;
import com.example.blipy.helpers.IApiService;
import com.example.blipy.helpers.LanguageCashe;
import com.example.blipy.helpers.NetworkUtil;
import com.example.blipy.helpers.NotificationsCashe;
import com.example.blipy.models.LoginRequest;
import com.example.blipy.models.LoginResponse;
import com.example.blipy.models.Responce;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Log-in screen, on the activity_login layout that BaseActivity sets. Sign-up and the password
 * reset open as fragments over its content_frame. Started with the "logout" extra, it first ends
 * the session on the backend and forgets the stored one.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private EditText phone, password;
    private CheckBox remember;
    private Button login;
    private TextView header, title, signUp, forgot, errorTxt;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started before the views are bound; the call is asynchronous, so the stored token is
        // still in preferences until its answer arrives.
        if (getIntent().getStringExtra("logout") != null) {
            logOutBackend();
        }
        header = findViewById(R.id.header);
        title = findViewById(R.id.txt_title);
        phone = findViewById(R.id.number_edit_txt);
        password = findViewById(R.id.current_pass);
        remember = findViewById(R.id.remember);
        login = findViewById(R.id.btn_login);
        signUp = findViewById(R.id.txt_sign_up);
        forgot = findViewById(R.id.txt_forgot);
        errorTxt = findViewById(R.id.error_txt);
        progressBar = findViewById(R.id.progress_circular);
        login.setOnClickListener(this);
        signUp.setOnClickListener(this);
        forgot.setOnClickListener(this);
        // The field starts with the value CodeCashe holds, the same one ChangePhoneFragment starts
        // from.
        phone.setText(CodeCashe.getCode());
        // Adds the show/hide toggle from BaseActivity to the password field.
        setEye(password);
        setTexts();
    }

    private void setTexts() {
        // Without a loaded text map the layout's own texts stay.
        if (!LanguageCashe.getTextMapKo().isEmpty() || !LanguageCashe.getTextMapEng().isEmpty()) {
            header.setText(LanguageCashe.getText("Login_Header"));
            title.setText(LanguageCashe.getText("Login_Title1"));
            signUp.setText(LanguageCashe.getText("Login_Signup"));
            phone.setHint(LanguageCashe.getText("Phone_Number"));
            password.setHint(LanguageCashe.getText("Password_Password"));
            remember.setText(LanguageCashe.getText("Login_Remember"));
            login.setText(LanguageCashe.getText("Login_ButtonOk"));
            forgot.setText(LanguageCashe.getText("Login_ForgotPassword"));
        }
    }

    private void login() {
        progressBar.setVisibility(View.VISIBLE);
        errorTxt.setVisibility(View.GONE);
        // The disabled button keeps a second request from going out while one is pending;
        // hideProgress enables it again in both callbacks.
        login.setEnabled(false);
        LoginRequest request = new LoginRequest();
        request.setPhoneNumber(phone.getText().toString());
        request.setPassword(password.getText().toString());
        // The language from BaseActivity.getLng goes with the request as its ISO language name.
        request.setIsoLanguageName(getLng());
        IApiService apiService = ApiManager.getGsonRetrofit().create(IApiService.class);
        apiService.login(request).enqueue(new Callback<Responce<LoginResponse>>() {
            @Override
            public void onResponse(Call<Responce<LoginResponse>> call, Response<Responce<LoginResponse>> response) {
                try {
                    // A null body or status throws here and ends in the catch with the generic
                    // message.
                    if (response.body().getStatus().equals("ok")) {
                        LoginResponse data = response.body().getData();
                        // The Remember checkbox decides, through saveLogin, whether the session is
                        // kept.
                        saveLogin(data, remember.isChecked());
                        // The Intercom user id is "blipy_" plus the backend id, so id 42 gives
                        // "blipy_42".
                        Intercom.client().registerIdentifiedUser(Registration.create().withUserId("blipy_" + data.getId()));
                        trackLogin(data.getPhoneNumber());
                        openHome();
                    } else {
                        // Only the first error is shown; an empty array throws and shows the
                        // generic message instead.
                        setError(response.body().getErrors().getError()[0]);
                    }
                } catch (Exception e) {
                    // A non-200 answer has no body, so it ends here too.
                    setError(LanguageCashe.getText("ErrMsg_ExceptionBakend"));
                    e.printStackTrace();
                }
                // Placed after the try/catch so the spinner goes and the button returns on
                // success, refusal and unreadable answers alike.
                hideProgress();
            }

            @Override
            public void onFailure(Call<Responce<LoginResponse>> call, Throwable t) {
                // 0 means no connectivity: the interceptor has shown its own toast then.
                if (NetworkUtil.getConnectivityStatus(LoginActivity.this) != 0) {
                    setError(LanguageCashe.getText("ErrMsg_ExceptionBakend"));
                }
                t.printStackTrace();
                hideProgress();
            }
        });
    }

    private void openHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        // Missing extras pass on as null, which HomeActivity treats as absent.
        intent.putExtra("postId", getIntent().getStringExtra("postId"));
        intent.putExtra("notificationId", getIntent().getStringExtra("notificationId"));
        startActivity(intent);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        // Finishing keeps back on the home screen from returning to the login form.
        finish();
    }

    /**
     * The token is forgotten only once the backend has answered, because the HTTP interceptor
     * reads it when the request goes out.
     */
    private void logOutBackend() {
        // The cached feed and notification items are emptied at once, before the backend answers,
        // so nothing from the ended session is shown from them.
        FeedsCashe.getItems().clear();
        NotificationsCashe.getItems().clear();
        ApiManager.getGsonRetrofit().create(IApiService.class).logOut().enqueue(new Callback<Responce<Object>>() {
            @Override
            public void onResponse(Call<Responce<Object>> call, Response<Responce<Object>> response) {
                // Reached for any HTTP answer, so the local session ends even when the backend
                // refuses.
                clearSession();
            }

            @Override
            public void onFailure(Call<Responce<Object>> call, Throwable t) {
                t.printStackTrace();
                // A network failure ends the local session as well.
                clearSession();
            }
        });
    }

    /**
     * Removes only the token, "remember" and "id" keys; other keys such as the stored phone number
     * that ChangePassFragment reads stay.
     */
    private void clearSession() {
        getSharedPreferences(getString(R.string.pref), MODE_PRIVATE).edit()
                .remove(getString(R.string.acc_token))
                .remove("remember")
                .remove("id")
                .apply();
    }

    private void setError(String error) {
        errorTxt.setVisibility(View.VISIBLE);
        errorTxt.setText(error);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
        login.setEnabled(true);
    }

    private void openFragment(Fragment fragment) {
        // Added over the form with a back stack entry, so back returns to the login screen.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        // Clicks from other views fall through the switch and do nothing.
        switch (v.getId()) {
            case R.id.btn_login:
                login();
                break;
            case R.id.txt_sign_up:
                openFragment(new SignUpFragment());
                break;
            case R.id.txt_forgot:
                openFragment(new ForgotPassFragment());
                break;
        }
    }
}
