/*
 * Second step of sign-up: it takes the phone number, verification code and validation id passed in
 * from the previous step, checks a new password as the user types, and registers the account. Each
 * change to either password field recomputes the length, digit and match flags. The sign-up button
 * is enabled only while all three flags hold. A click calls registerUser, which locks the inputs
 * and posts the request through Retrofit. On an ok status it stores the session in preferences,
 * opens the home screen and identifies the user to Intercom; on other answers it shows server or
 * generic text in the error view.
 */
package com.example.blipy.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.blipy.R;
import com.example.blipy.activities.BaseActivity;
import com.example.blipy.activities.HomeActivity;
import com.example.blipy.helpers.ApiManager;
import com.example.blipy.helpers.AppSettings;
import com.example.blipy.helpers.IApiService;
import com.example.blipy.helpers.LanguageCashe;
import com.example.blipy.helpers.NetworkUtil;
import com.example.blipy.models.LoginResponse;
import com.example.blipy.models.RegisterUser;
import com.example.blipy.models.Responce;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SetPasswordFragment extends Fragment implements View.OnClickListener {
    private EditText newPass, confirmPass;
    private ImageView char8, number, lower, upper;
    private TextView title, errorTxt;
    private TextView char8Txt, numberTxt, lowerTxt, upperTxt;
    private TextView matchTxt, header;
    private Button signUp;
    private ImageView match;
    /**
     * Validation id returned by the code-sending step; sent back as validationId so the server can
     * pair this request with that verification.
     */
    private int id;
    private ProgressBar progressBar;
    /**
     * True while the new password has at least 8 characters; only the new-password watcher sets
     * it.
     */
    private boolean isChar;
    private boolean isNumber;
    /**
     * Per-field visibility flag toggled by the eye icon; true while the confirm field shows plain
     * text.
     */
    private boolean isConfirmPass;
    /**
     * Same visibility flag for the new-password field, kept separate so each field toggles on its
     * own.
     */
    private boolean isNewShowPass;
    /**
     * Shared by both watchers, so the flag always reflects the last edit made to either field.
     */
    private boolean isMatch;
    private String phoneNumber;
    private int code;

    /**
     * Arguments are kept in a Bundle, so a fragment the system recreates gets the same phone, code
     * and id.
     */
    public static SetPasswordFragment newInstance(String phone, int code, int id) {
        SetPasswordFragment fragment = new SetPasswordFragment();
        Bundle args = new Bundle();
        args.putString("phone", phone);
        args.putInt("code", code);
        args.putInt("id", id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was built through newInstance: without arguments getArguments()
        // returns null and this line throws. A missing int key reads as 0.
        phoneNumber = getArguments().getString("phone");
        code = getArguments().getInt("code");
        id = getArguments().getInt("id");
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.set_pass_fragment, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        newPass = view.findViewById(R.id.new_pass);
        confirmPass = view.findViewById(R.id.confirm_pass);
        char8 = view.findViewById(R.id.char_8);
        lower = view.findViewById(R.id.lower);
        upper = view.findViewById(R.id.upper);
        number = view.findViewById(R.id.number);
        header = view.findViewById(R.id.header);
        title = view.findViewById(R.id.txt_1);
        match = view.findViewById(R.id.match);
        errorTxt = view.findViewById(R.id.error_txt);
        char8Txt = view.findViewById(R.id.char_8_txt);
        lowerTxt = view.findViewById(R.id.lower_txt);
        upperTxt = view.findViewById(R.id.upper_txt);
        numberTxt = view.findViewById(R.id.number_txt);
        matchTxt = view.findViewById(R.id.match_txt);
        signUp = view.findViewById(R.id.btn_sign_up);
        progressBar = view.findViewById(R.id.progress_circular);

        // Recomputes all three flags on every change. For example, typing "abc12345" gives 8
        // characters and a digit, but the button stays disabled until the confirm field holds the
        // same text.
        newPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The check is >= 8, so exactly 8 characters pass, while "abcdefg" (7) shows the
                // cross icon.
                if (newPass.getText().toString().length() >= 8) {
                    char8.setImageDrawable(getResources().getDrawable(R.mipmap.ic_check));
                    isChar = true;
                } else {
                    char8.setImageDrawable(getResources().getDrawable(R.mipmap.ic_x));
                    isChar = false;
                }

                if (containsNumber(newPass.getText().toString())) {
                    isNumber = true;
                    number.setImageDrawable(getResources().getDrawable(R.mipmap.ic_check));
                } else {
                    isNumber = false;
                    number.setImageDrawable(getResources().getDrawable(R.mipmap.ic_x));
                }


                // Match is rechecked here because editing the first field after the confirm field
                // was filled can break or restore equality.
                if (match()) {
                    isMatch = true;
                    match.setImageDrawable(getResources().getDrawable(R.mipmap.ic_check));
                } else {
                    isMatch = false;
                    match.setImageDrawable(getResources().getDrawable(R.mipmap.ic_x));
                }

                // validate() reads the flags just assigned above, so those assignments must run
                // before this check.
                if (validate()) {
                    signUp.setEnabled(true);
                    signUp.setAlpha(1);
                } else {
                    signUp.setEnabled(false);
                    signUp.setAlpha(0.5f);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The confirm field affects only the match flag. The length and digit flags keep the
        // values last set by the new-password watcher.
        confirmPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (match()) {
                    isMatch = true;
                    match.setImageDrawable(getResources().getDrawable(R.mipmap.ic_check));
                } else {
                    isMatch = false;
                    match.setImageDrawable(getResources().getDrawable(R.mipmap.ic_x));
                }

                if (validate()) {
                    signUp.setEnabled(true);
                    signUp.setAlpha(1);
                } else {
                    signUp.setEnabled(false);
                    signUp.setAlpha(0.5f);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Clicks go to onClick below, which only reacts to the sign-up button's id.
        signUp.setOnClickListener(this);
        setPass();
        initEditTextBg();
        setTexts();
    }

    /**
     * Swaps each field's background on focus so only the focused field shows the highlighted
     * frame.
     */
    private void initEditTextBg() {
        newPass.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                newPass.setBackground(getResources()
                        .getDrawable(R.drawable.frame_gradient_selected));

            } else {
                newPass.setBackground(getResources()
                        .getDrawable(R.drawable.edit_text_grey));
            }
        });

        confirmPass.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                confirmPass.setBackground(getResources()
                        .getDrawable(R.drawable.frame_gradient_selected));

            } else {
                confirmPass.setBackground(getResources()
                        .getDrawable(R.drawable.edit_text_grey));
            }
        });
    }

    /**
     * Localized strings replace the layout's default texts only when at least one of the two
     * LanguageCashe text maps is non-empty; otherwise the layout texts stay.
     */
    private void setTexts() {
        if (!LanguageCashe.getTextMapKo().isEmpty() ||
                !LanguageCashe.getTextMapEng().isEmpty()) {
            header.setText(LanguageCashe.getText("Signup_Header"));
            title.setText(LanguageCashe.getText("Password_Footer4"));
            newPass.setHint(LanguageCashe.getText("Password_New"));
            confirmPass.setHint(LanguageCashe.getText("Password_Repeat"));
            char8Txt.setText(LanguageCashe.getText("Password_Footer1"));
            numberTxt.setText(LanguageCashe.getText("Password_Footer2"));
            matchTxt.setText(LanguageCashe.getText("Password_Footer3"));
            signUp.setText(LanguageCashe.getText("Signup_Header"));
        }

    }

    private void setPass() {
        // Treats a tap near the right edge as a tap on the eye icon. The hit zone is the drawable
        // width plus 100 px, measured from the view's right edge, in the view's own coordinates.
        newPass.setOnTouchListener((v, event) -> {
            // Index 2 of getCompoundDrawables() is the right drawable, since the array is ordered
            // left, top, right, bottom.
            final int DRAWABLE_RIGHT = 2;

            // Only ACTION_DOWN toggles. Move and up events in the same gesture fall through and
            // return false.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (event.getX() >= (newPass.getWidth() - newPass.getCompoundDrawables()[DRAWABLE_RIGHT]
                        .getBounds().width() - 100)) {

                    // A new PasswordTransformationMethod masks the text and null shows it plainly.
                    // The icon is swapped at the same time so it matches the current state.
                    if (isNewShowPass) {
                        isNewShowPass = false;
                        newPass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_eye_close, 0);
                        newPass.setTransformationMethod(new PasswordTransformationMethod());
                    } else {
                        isNewShowPass = true;
                        newPass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_eye_open, 0);
                        newPass.setTransformationMethod(null);
                    }
                    // Returning true consumes the down event, so the EditText's own touch handling
                    // does not run for the icon tap.
                    return true;
                }
            }
            // Taps outside the icon zone reach the EditText normally for cursor placement and
            // focus.
            return false;
        });

        // Same toggle for the confirm field, driven by its own flag isConfirmPass.
        confirmPass.setOnTouchListener((v, event) -> {
            final int DRAWABLE_RIGHT = 2;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (event.getX() >= (newPass.getWidth() - newPass.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width() - 100)) {

                    if (isConfirmPass) {
                        isConfirmPass = false;
                        confirmPass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_eye_close, 0);
                        confirmPass.setTransformationMethod(new PasswordTransformationMethod());
                    } else {
                        isConfirmPass = true;
                        confirmPass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_eye_open, 0);
                        confirmPass.setTransformationMethod(null);
                    }
                    return true;
                }
            }
            return false;
        });

    }

    /**
     * Requires equal texts and non-empty confirm text, so two empty fields do not count as a match
     * and an empty form keeps the button off.
     */
    private boolean match() {
        return newPass.getText().toString().equals(confirmPass.getText().toString()) &&
                !confirmPass.getText().toString().isEmpty();
    }

    private boolean validate() {
        return isChar && isMatch && isNumber;
    }

    /**
     * matches() must cover the whole string, hence .* on both sides. Plain \d means ASCII 0-9
     * here, so "pass1word" passes and "password" fails.
     */
    private boolean containsNumber(String s) {
        return s.matches(".*\\d.*");
    }

    /**
     * Builds the request from the arguments, the typed password and the saved language, then sends
     * it asynchronously. On Android, Retrofit delivers the callbacks on the main thread, so they
     * can touch views.
     */
    private void registerUser() {
        // Disables the button and both fields so a second tap cannot send a duplicate request
        // while this one is pending.
        showLoader();
        hideError();
        IApiService apiService = ApiManager.getGsonRetrofit().create(IApiService.class);
        RegisterUser registerUser = new RegisterUser();
        registerUser.setPhoneNumber(phoneNumber);
        registerUser.setCode(code);
        disableError();
        // Language is read from the pref2 preferences under "language" and defaults to an empty
        // string when the key is absent.
        String lang = getActivity().getSharedPreferences(getString(R.string.pref2), Context.MODE_PRIVATE).getString(
                "language",
                ""
        );
        registerUser.setPassword(newPass.getText().toString());
        registerUser.setValidationId(id);
        registerUser.setIsoLanguageName(lang);
        apiService.registerUser(registerUser).enqueue(new Callback<Responce<LoginResponse>>() {
            @Override
            public void onResponse(Call<Responce<LoginResponse>> call, Response<Responce<LoginResponse>> response) {
                try {
                    // Success needs both HTTP 200 and status "ok". A 200 with any other status
                    // shows the first message from the server's error list.
                    if (response.code() == 200) {
                        if (response.body().getStatus().equals("ok")) {
                            saveToken(response.body().getData());
                            goHomeScreen();
                            // The id sent to Intercom is the server id with the prefix "blipy_",
                            // so server id 42 becomes "blipy_42".
                            loginIntercom("blipy_" + response.body().getData().getId());
                            ((BaseActivity) getActivity()).trackReg(phoneNumber);
                            ((BaseActivity) getActivity()).showToast(LanguageCashe.getText("Signup_Footer2"));
                        } else {
                            setError(response.body().getErrors().getError()[0]);
                        }
                    } else {
                        // On a non-200 status Retrofit leaves body() null and the server's answer
                        // is in errorBody(); one without an error list gets the generic message.
                        setError(new Gson().fromJson(response.errorBody().charStream(), Responce.class).getErrors().getError()[0]);
                    }
                } catch (Exception e) {
                    // Any exception while reading the answer lands here and shows the generic
                    // backend message: a null body, a null errorBody, unparsable JSON or an empty
                    // error array.
                    setError(LanguageCashe.getText("ErrMsg_ExceptionBakend"));
                    e.printStackTrace();
                }
                // Runs after both branches and after the catch, so inputs are re-enabled after
                // every response, including a successful one.
                hideLoader();
            }

            @Override
            public void onFailure(Call<Responce<LoginResponse>> call, Throwable t) {
                // The callback can arrive after the fragment has detached. With no activity there
                // is nothing to check connectivity against, so it returns early and leaves the
                // loader as it is.
                if (getActivity() == null) return;
                // 0 means no connectivity
                if (NetworkUtil.getConnectivityStatus(getActivity()) != 0) {
                    setError(LanguageCashe.getText("ErrMsg_ExceptionBakend"));
                }
                t.printStackTrace();
                hideLoader();
            }
        });
    }

    private void loginIntercom(String userId) {
        Registration registration = Registration.create().withUserId(userId);
        Intercom.client().registerIdentifiedUser(registration);
    }

    private void setError(String errorTitle) {
        errorTxt.setVisibility(View.VISIBLE);
        errorTxt.setText(errorTitle);
    }

    private void hideError() {
        // GONE removes the error view from layout, so the content below moves up while no error is
        // shown.
        errorTxt.setVisibility(View.GONE);
    }

    private void disableError() {
        errorTxt.setVisibility(View.GONE);
    }

    /**
     * Stores the session in the pref preferences, a different file from the pref2 file that holds
     * the language. Keys come from string resources, plus a "remember" flag set to true. apply()
     * updates the in-memory values at once and writes to disk in the background.
     */
    private void saveToken(LoginResponse data) {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
                getString(R.string.pref),
                Context.MODE_PRIVATE
        );
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("remember", true);
        editor.putString(getString(R.string.acc_token), data.getToken());
        editor.putString(getString(R.string.number), data.getPhoneNumber());
        editor.apply();
    }

    private void showLoader() {
        progressBar.setVisibility(View.VISIBLE);
        signUp.setEnabled(false);
        newPass.setEnabled(false);
        confirmPass.setEnabled(false);
    }

    /**
     * Restores input after the request ends. The fields were disabled meanwhile, so their text and
     * the validation flags are unchanged.
     */
    private void hideLoader() {
        progressBar.setVisibility(View.GONE);
        signUp.setEnabled(true);
        newPass.setEnabled(true);
        confirmPass.setEnabled(true);
    }

    /**
     * overridePendingTransition must come right after startActivity for the fade animations to
     * apply to this transition.
     */
    private void goHomeScreen() {
        requireActivity().finish();
        startActivity(new Intent(getActivity(), HomeActivity.class));
        getActivity().overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        AppSettings.hideSoftKeyboard(getActivity());
    }

    /**
     * Only the sign-up button registers this fragment as its click listener.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_sign_up) {
            registerUser();
        }
    }
}
