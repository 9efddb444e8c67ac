/*
 * Collects a phone number and a new password, checks the password against on-screen rules as the
 * user types, and sends both to a password-reset endpoint. Three text watchers set the flags
 * isChar, isNumber, isMatch and isPhone, and validate() combines them to enable or dim the submit
 * button. A click runs forgotPass, which locks the form, posts a ForgotRequest through Retrofit,
 * and on an "ok" status pushes EnterPinFragment with the returned validation id. Otherwise it
 * shows the first server error. initViews must run before any other member, because every listener
 * reads the views it assigns.
 */
package com.example.blipy.fragments;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.example.blipy.R;
import com.example.blipy.activities.LoginActivity;
import com.example.blipy.helpers.ApiManager;
import com.example.blipy.helpers.CodeCashe;
import com.example.blipy.helpers.IApiService;
import com.example.blipy.helpers.LanguageCashe;
import com.example.blipy.helpers.NetworkUtil;
import com.example.blipy.models.ForgotRequest;
import com.example.blipy.models.ForgotResponce;
import com.example.blipy.models.Responce;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgotPassFragment extends Fragment implements View.OnClickListener {
    private EditText newPass, confirmPass, phone;
    private ImageView char8, lower, upper, number, match;
    private TextView char8Txt, lowerTxt, upperTxt, numberTxt, matchTxt, errorTxt, header, title;
    private Button signUp;
    /**
     * isChar, isNumber, isMatch and isPhone feed validate(). isNewShowPass and isConfirmPass are
     * true while the matching field shows plain text, and both start false, which means masked.
     */
    private boolean isNewShowPass, isConfirmPass, isChar, isNumber, isMatch, isPhone;
    private ProgressBar progressBar;

    public ForgotPassFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.forgot_pass_fragment, container, false);
        initViews(view);
        return view;
    }

    /**
     * The watchers are attached before phone.setText further down. That order lets the prefilled
     * code pass through the phone watcher and set isPhone.
     */
    private void initViews(View view) {
        newPass = view.findViewById(R.id.new_pass);
        confirmPass = view.findViewById(R.id.confirm_pass);
        char8 = view.findViewById(R.id.char_8);
        lower = view.findViewById(R.id.lower);
        upper = view.findViewById(R.id.upper);
        number = view.findViewById(R.id.number);
        match = view.findViewById(R.id.match);

        char8Txt = view.findViewById(R.id.char_8_txt);
        lowerTxt = view.findViewById(R.id.lower_txt);
        upperTxt = view.findViewById(R.id.upper_txt);
        numberTxt = view.findViewById(R.id.number_txt);
        matchTxt = view.findViewById(R.id.match_txt);
        errorTxt = view.findViewById(R.id.error_txt);
        header = view.findViewById(R.id.header);
        title = view.findViewById(R.id.txt_1);
        signUp = view.findViewById(R.id.btn_sign_up);
        phone = view.findViewById(R.id.number_edit_txt);
        progressBar = view.findViewById(R.id.progress_circular);

        newPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The length rule is re-read from the field on each change, so "abc12345" (8
                // characters) gets the check icon and "abc1234" (7) gets the x icon.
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
                // The match rule is re-checked here too, because editing the new password can
                // break or restore equality with the confirm field.
                if (match()) {
                    isMatch = true;
                    match.setImageDrawable(getResources().getDrawable(R.mipmap.ic_check));
                } else {
                    isMatch = false;
                    match.setImageDrawable(getResources().getDrawable(R.mipmap.ic_x));
                }
                // The button reflects all four flags, not just the ones this watcher changed. This
                // keeps its state consistent whichever field was edited last.
                if (validate()) {
                    signUp.setEnabled(true);
                    signUp.setAlpha(1);
                } else {
                    signUp.setEnabled(false);
                    signUp.setAlpha(0.5f);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        confirmPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the match rule depends on the confirm field. The length and digit flags
                // keep the values set by the new-password watcher.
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
            public void afterTextChanged(Editable editable) {

            }
        });

        phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any text of 12 or more characters counts as a complete phone number, with no
                // format check. An 11-character entry keeps isPhone false and the button disabled.
                if(phone.getText().toString().length() >= 12){
                    isPhone = true;
                } else {
                    isPhone = false;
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
            public void afterTextChanged(Editable editable) {

            }
        });

        // Setting the cached code fires the phone watcher above, so isPhone is already correct
        // before the user types.
        phone.setText(CodeCashe.getCode());
        signUp.setOnClickListener(this);
        setPass();
        // initEditTextBg must be called before onViewCreated requests focus, so the focused
        // field's highlight is applied on first display.
        initEditTextBg();
        setTexts();

    }

    private void setTexts() {
        // Localized strings replace the layout's texts only when at least one language map has
        // entries. With both maps empty, the layout's own texts stay.
        if (!LanguageCashe.getTextMapKo().isEmpty() || !LanguageCashe.getTextMapEng().isEmpty()) {
            header.setText(LanguageCashe.getText("ForgotPassword_Header"));
            title.setText(LanguageCashe.getText("ForgotPassword_Title1"));
            phone.setHint(LanguageCashe.getText("Phone_Number"));
            newPass.setHint(LanguageCashe.getText("Password_New"));
            confirmPass.setHint(LanguageCashe.getText("Password_Confirm"));
            char8Txt.setText(LanguageCashe.getText("Password_Footer1"));
            numberTxt.setText(LanguageCashe.getText("Password_Footer2"));
            matchTxt.setText(LanguageCashe.getText("Password_Footer3"));
            signUp.setText(LanguageCashe.getText("ForgotPassword_ButtonOk"));
        }
    }

    // A tap on the right-hand eye icon toggles password visibility
    private void setPass() {
        // Returning true consumes the tap on the icon zone, so the EditText's own touch handling
        // does not run for it. Touches elsewhere return false and behave normally.
        newPass.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                // getCompoundDrawables()[2] is the right-hand drawable. It must be set in the
                // layout, or this throws on the first touch. The extra 100 px widens the hit zone
                // leftward. Both the touch X and the width are in the view's own coordinates.
                if (motionEvent.getX() >= newPass.getWidth() - newPass.getCompoundDrawables()[2].getBounds().width() - 100) {
                    if (isNewShowPass) {
                        isNewShowPass = false;
                        // isNewShowPass is true while the text is shown. Going from true to false
                        // masks the text again and shows the close-eye icon.
                        newPass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_eye_close, 0);
                        newPass.setTransformationMethod(new PasswordTransformationMethod());
                    } else {
                        isNewShowPass = true;
                        newPass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_eye_open, 0);
                        // A null transformation method shows the raw characters. A new
                        // PasswordTransformationMethod masks them again.
                        newPass.setTransformationMethod(null);
                    }
                    return true;
                }
            }
            return false;
        });
        confirmPass.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                if (motionEvent.getX() >= newPass.getWidth() - newPass.getCompoundDrawables()[2].getBounds().width() - 100) {
                    // The confirm field toggles its own visibility flag and icon in the same way
                    // as the new-password field above.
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

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This focus change runs the phone field's focus listener, so the phone field opens with
        // the selected background.
        phone.requestFocus();
    }

    /**
     * Each field swaps between the selected and grey backgrounds as it gains or loses focus. The
     * lambda's boolean is the new focus state.
     */
    private void initEditTextBg() {
        phone.setOnFocusChangeListener((view, b) -> {
            if (b) {
                phone.setBackground(getResources().getDrawable(R.drawable.frame_gradient_selected));
            } else {
                phone.setBackground(getResources().getDrawable(R.drawable.edit_text_grey));
            }
        });
        confirmPass.setOnFocusChangeListener((view, b) -> {
            if (b) {
                confirmPass.setBackground(getResources().getDrawable(R.drawable.frame_gradient_selected));
            } else {
                confirmPass.setBackground(getResources().getDrawable(R.drawable.edit_text_grey));
            }
        });
        newPass.setOnFocusChangeListener((view, b) -> {
            if (b) {
                newPass.setBackground(getResources().getDrawable(R.drawable.frame_gradient_selected));
            } else {
                newPass.setBackground(getResources().getDrawable(R.drawable.edit_text_grey));
            }
        });
    }

    private boolean match() {
        // An empty confirm field never counts as a match, so two blank password fields do not
        // satisfy this rule.
        return newPass.getText().toString().equals(confirmPass.getText().toString()) && !confirmPass.getText().toString().isEmpty();
    }

    private boolean validate() {
        // All four flags must be true. The flags are only changed by the text watchers, so a field
        // that was never edited keeps its flag false.
        return isChar && isMatch && isNumber && isPhone;
    }

    private boolean containsNumber(String s) {
        // String.matches needs the whole string to match, so the pattern is wrapped in ".*" to
        // accept a digit anywhere. For example, "password1" matches and "password" does not.
        return s.matches(".*\\d.*");
    }

    private void forgotPass() {
        // showLoader disables the button, the phone and the password fields during the request,
        // which blocks double submission.
        showLoader();
        hideError();
        // A service instance is created from the shared Retrofit object on every submission.
        IApiService apiService = ApiManager.getGsonRetrofit()
                .create(IApiService.class);
        ForgotRequest forgotRequest = new ForgotRequest();
        forgotRequest.setPhoneNumber(phone.getText().toString());
        forgotRequest.setNewPassword(newPass.getText().toString());
        apiService.forgotPass(forgotRequest).enqueue(new Callback<Responce<ForgotResponce>>() {
            @Override
            public void onResponse(Call<Responce<ForgotResponce>> call, Response<Responce<ForgotResponce>> response) {
                try {
                    // Only HTTP 200 reads body(). Within it, the JSON status field decides between
                    // success and an error list.
                    if (response.code() == 200) {
                        if (response.body().getStatus().equals("ok")) {
                            // The PIN screen is opened first, and setClient is then called only
                            // when the host activity is a LoginActivity.
                            openEnterPinFragment(response.body().getData().getValidationId());
                            if (getActivity() instanceof LoginActivity) {
                                ((LoginActivity) getActivity()).setClient();
                            }
                        } else {
                            // Only the first error string is shown. An empty array throws and is
                            // caught below, where the generic message is shown instead.
                            setError(response.body().getErrors().getError()[0]);
                        }
                    } else {
                        // For a non-200 code, Retrofit's body() is null and the server's answer
                        // is in errorBody(). One without an error list falls to the generic
                        // message below.
                        setError(new Gson().fromJson(response.errorBody().charStream(), Responce.class).getErrors().getError()[0]);
                    }

                } catch (Exception e) {
                    // This also catches a missing body, missing data, or an error body that cannot
                    // be parsed, showing the generic backend message in each case.
                    setError( LanguageCashe.getText("ErrMsg_ExceptionBakend"));
                    e.printStackTrace();
                }
                // hideLoader runs after both the success and the error paths, so the form is
                // unlocked whatever the outcome.
                hideLoader();
            }

            @Override
            public void onFailure(Call<Responce<ForgotResponce>> call, Throwable t) {
                t.printStackTrace();
                // If the fragment is no longer attached, the method returns before hideLoader, and
                // the views stay as they are.
                if (getActivity() == null) return;
                // An error text is set only when getConnectivityStatus returns a non-zero value.
                // With 0, the loader is hidden without any message.
                if(NetworkUtil.getConnectivityStatus(getActivity()) != 0){
                    setError(LanguageCashe.getText("ErrMsg_ExceptionBakend"));
                }
                hideLoader();
            }
        });
    }

    private void showLoader() {
        progressBar.setVisibility(View.VISIBLE);
        // The button and all three inputs are disabled, so the values sent cannot change while the
        // request is running.
        signUp.setEnabled(false);
        phone.setEnabled(false);
        newPass.setEnabled(false);
        confirmPass.setEnabled(false);
    }

    private void setError(String error) {
        errorTxt.setVisibility(View.VISIBLE);
        errorTxt.setText(error);
    }

    private void hideError() {
        errorTxt.setVisibility(View.GONE);
    }

    private void hideLoader() {
        progressBar.setVisibility(View.GONE);
        // The button is restored from validate() rather than simply enabled, so it stays off if
        // the input no longer passes the rules.
        signUp.setEnabled(validate());
        phone.setEnabled(true);
        newPass.setEnabled(true);
        confirmPass.setEnabled(true);
    }

    private void openEnterPinFragment(int validationId) {
        // The phone text and validation id are passed along with three flags, whose meaning is
        // defined by EnterPinFragment.newInstance.
        Fragment enterPinFragment = EnterPinFragment.newInstance(phone.getText().toString(), validationId,true, false, false);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // add keeps this fragment underneath, and addToBackStack lets Back return to it with its
        // fields intact.
        transaction.add(R.id.content_frame, enterPinFragment).addToBackStack(null);
        // commitAllowingStateLoss lets the transaction go through even if the activity has already
        // saved its state, for example when the response arrives after the app is in the
        // background. A plain commit would throw in that case.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onClick(View view) {
        // Only the submit button is registered with this listener, so any other id falls through
        // with no action.
        switch (view.getId()) {
            case R.id.btn_sign_up:
                forgotPass();
                break;
        }
    }
}
