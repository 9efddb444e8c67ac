/*
 * Checks a 4-digit code in one of two ways chosen by the flags. With no flag set it verifies a
 * sign-up code and opens SetPasswordFragment; otherwise it validates a password reset or a change,
 * stores the returned login and starts HomeActivity again. Answer holds the handling every call
 * shares: "ok" goes to onOk, while refusals, unreadable answers and network failures go to
 * errorTxt. Resend asks for a new code under the same validation id, and Change mobile goes back
 * one step.
 */
package com.example.blipy.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.blipy.R;
import com.example.blipy.activities.BaseActivity;
import com.example.blipy.activities.HomeActivity;
import com.example.blipy.helpers.ApiManager;
import com.example.blipy.helpers.IApiService;
import com.example.blipy.helpers.LanguageCashe;
import com.example.blipy.helpers.NetworkUtil;
import com.example.blipy.models.LoginResponse;
import com.example.blipy.models.Responce;
import com.example.blipy.models.ValidateForgotRequest;
import com.example.blipy.models.VerifyCodeData;
import com.example.blipy.models.VerifyCodeRequest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Takes the 4-digit SMS code and checks it as soon as it is complete. The flags tell which step
 * sent the code: none for sign-up, forgot for a password reset, changePass or changePhone for a
 * change from the profile.
 */
public class EnterPinFragment extends Fragment implements View.OnClickListener {
    private EditText pin;
    private TextView header, title, description, resend, changeMobile, errorTxt;
    private ProgressBar progressBar;
    private String phone;
    /**
     * Ties the checks and the resend to the validation the backend opened when it sent the code.
     */
    private int validationId;
    private boolean forgot, changePass, changePhone;

    /**
     * Arguments are kept in a Bundle, as in the other steps of these flows, so a fragment the
     * system recreates still has them.
     */
    public static EnterPinFragment newInstance(String phone, int validationId, boolean forgot,
                                               boolean changePass, boolean changePhone) {
        EnterPinFragment fragment = new EnterPinFragment();
        Bundle args = new Bundle();
        args.putString("phone", phone);
        args.putInt("validationId", validationId);
        args.putBoolean("forgot", forgot);
        args.putBoolean("changePass", changePass);
        args.putBoolean("changePhone", changePhone);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from the arguments, so the fragment must be made through newInstance.
        phone = getArguments().getString("phone");
        validationId = getArguments().getInt("validationId");
        forgot = getArguments().getBoolean("forgot");
        changePass = getArguments().getBoolean("changePass");
        changePhone = getArguments().getBoolean("changePhone");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.enter_pin_fragment, container, false);
        pin = view.findViewById(R.id.pin_edit_txt);
        header = view.findViewById(R.id.header);
        title = view.findViewById(R.id.title);
        description = view.findViewById(R.id.description);
        resend = view.findViewById(R.id.txt_resend);
        changeMobile = view.findViewById(R.id.txt_change_mobile);
        errorTxt = view.findViewById(R.id.error_txt);
        progressBar = view.findViewById(R.id.progress_circular);
        resend.setOnClickListener(this);
        changeMobile.setOnClickListener(this);
        // A recreated screen starts with an empty code: restoring the typed one would check it
        // again and open a second password step.
        pin.setSaveEnabled(false);
        pin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checks whenever the text reaches exactly 4 characters, so deleting and retyping
                // a digit sends another check; Integer.parseInt turns "0123" into 123.
                if (s.length() == 4) {
                    verify(Integer.parseInt(s.toString()));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        if (!LanguageCashe.getTextMapKo().isEmpty() || !LanguageCashe.getTextMapEng().isEmpty()) {
            header.setText(LanguageCashe.getText("SmsVer_Header"));
            title.setText(LanguageCashe.getText("SmsVer_Title1"));
            description.setText(LanguageCashe.getText("SmsVer_Description1"));
            resend.setText(LanguageCashe.getText("SmsVer_Resent"));
            changeMobile.setText(LanguageCashe.getText("SmsVer_ChangeMobile"));
        }
        // Appended after the localized description is set, so the number follows whichever text is
        // shown.
        description.append(" " + phone);
        return view;
    }

    /**
     * Called with the code read from the SMS, as if it had been typed.
     */
    public void setCode(String code) {
        // setText fires the watcher, so a 4-character code goes straight to verify.
        pin.setText(code);
    }

    private void verify(int code) {
        progressBar.setVisibility(View.VISIBLE);
        errorTxt.setVisibility(View.GONE);
        IApiService apiService = ApiManager.getGsonRetrofit().create(IApiService.class);
        if (!forgot && !changePass && !changePhone) {
            VerifyCodeRequest request = new VerifyCodeRequest();
            request.setValidationId(validationId);
            request.setCode(code);
            apiService.verifyCode(request).enqueue(new Answer<VerifyCodeData>() {
                @Override
                void onOk(VerifyCodeData data) {
                    // SetPasswordFragment gets the phone, code and validation id; "set_pass" names
                    // its back stack entry.
                    requireActivity().getSupportFragmentManager().beginTransaction()
                            .add(R.id.content_frame, SetPasswordFragment.newInstance(phone, code, validationId))
                            .addToBackStack("set_pass")
                            .commitAllowingStateLoss();
                }
            });
            return;
        }
        ValidateForgotRequest request = new ValidateForgotRequest();
        request.setValidationId(validationId);
        request.setCode(code);
        // forgot selects validateforgotPass; changePass and changePhone both use validateChange.
        Call<Responce<LoginResponse>> call = forgot ? apiService.validateforgotPass(request) : apiService.validateChange(request);
        call.enqueue(new Answer<LoginResponse>() {
            @Override
            void onOk(LoginResponse data) {
                BaseActivity activity = (BaseActivity) requireActivity();
                // The returned login is saved as remembered.
                activity.saveLogin(data, true);
                // Phone_Footer3 confirms a phone change; SmsVer_Footer1 is used for a reset or a
                // password change.
                activity.showToast(LanguageCashe.getText(changePhone ? "Phone_Footer3" : "SmsVer_Footer1"));
                Intent intent = new Intent(activity, HomeActivity.class);
                // A reset starts HomeActivity normally; a change clears the task so a fresh
                // HomeActivity is the only one and opens on the profile tab.
                if (!forgot) {
                    // Back to a fresh profile that shows the changed data.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("profile", "profile");
                }
                // The intent was built with the activity, and startActivity still goes through it
                // after finish is requested.
                activity.finish();
                startActivity(intent);
            }
        });
    }

    /**
     * Shows the backend's refusal, or the generic message when the answer can't be read.
     */
    private abstract class Answer<T> implements Callback<Responce<T>> {
        /**
         * Called only when the status is "ok", with the response's data.
         */
        abstract void onOk(T data);

        @Override
        public void onResponse(Call<Responce<T>> call, Response<Responce<T>> response) {
            try {
                if (response.body().getStatus().equals("ok")) {
                    onOk(response.body().getData());
                } else {
                    // Only the first error is shown; an empty array falls to the generic message.
                    setError(response.body().getErrors().getError()[0]);
                }
            } catch (Exception e) {
                setError(LanguageCashe.getText("ErrMsg_ExceptionBakend"));
                e.printStackTrace();
            }
            // The spinner goes after any readable or unreadable answer, including an "ok" one.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onFailure(Call<Responce<T>> call, Throwable t) {
            if (getActivity() == null) return;
            // 0 means no connectivity
            if (NetworkUtil.getConnectivityStatus(requireActivity()) != 0) {
                setError(LanguageCashe.getText("ErrMsg_ExceptionBakend"));
            }
            t.printStackTrace();
            progressBar.setVisibility(View.GONE);
        }
    }

    private void setError(String error) {
        errorTxt.setVisibility(View.VISIBLE);
        errorTxt.setText(error);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_resend:
                // Only the validation id is set; the resend carries no code.
                ValidateForgotRequest request = new ValidateForgotRequest();
                request.setValidationId(validationId);
                // A successful resend shows nothing; a refusal shows in errorTxt through Answer.
                ApiManager.getGsonRetrofit().create(IApiService.class).resendCode(request).enqueue(new Answer<Object>() {
                    @Override
                    void onOk(Object data) {
                    }
                });
                break;
            case R.id.txt_change_mobile:
                // Goes back one step as the back key would, to the screen where the number was
                // entered.
                requireActivity().onBackPressed();
                break;
        }
    }
}
