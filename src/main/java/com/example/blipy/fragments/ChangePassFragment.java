/*
 * Enables Save only while the new password meets three rules, each marked with a check or cross
 * icon, then sends the current and the new password. On an "ok" answer it opens EnterPinFragment
 * with the stored phone number and the returned validation id, flagged as a password change, so
 * the code step completes the change. Backend refusals, unreadable answers and network failures
 * all show in errorTxt, and in each case Save is enabled again. The current password is sent but
 * never checked here.
 */
package com.example.blipy.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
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
import com.example.blipy.helpers.IApiService;
import com.example.blipy.helpers.LanguageCashe;
import com.example.blipy.helpers.NetworkUtil;
import com.example.blipy.models.ForgotResponce;
import com.example.blipy.models.PassRequest;
import com.example.blipy.models.Responce;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Changes the password from the profile: the current one and a new one under the same rules as at
 * sign-up (8 characters, a digit, repeated the same). The backend then sends a code to confirm.
 */
public class ChangePassFragment extends Fragment {
    private EditText currentPass, newPass, confirmPass;
    private ImageView char8, number, match;
    private TextView header, title, char8Txt, numberTxt, matchTxt, errorTxt;
    private Button save;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.change_pass_fragment, container, false);
        currentPass = view.findViewById(R.id.current_pass);
        newPass = view.findViewById(R.id.new_pass);
        confirmPass = view.findViewById(R.id.confirm_pass);
        char8 = view.findViewById(R.id.char_8);
        number = view.findViewById(R.id.number);
        match = view.findViewById(R.id.match);
        header = view.findViewById(R.id.header);
        title = view.findViewById(R.id.txt_1);
        char8Txt = view.findViewById(R.id.char_8_txt);
        numberTxt = view.findViewById(R.id.number_txt);
        matchTxt = view.findViewById(R.id.match_txt);
        errorTxt = view.findViewById(R.id.error_txt);
        save = view.findViewById(R.id.btn_next);
        progressBar = view.findViewById(R.id.progress_circular);
        // One watcher serves both new-password fields, so editing either re-checks every rule; the
        // match rule depends on both.
        TextWatcher rules = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads newPass rather than s, because s may be the confirm field's text.
                String pass = newPass.getText().toString();
                // Each rule is a separate statement, so every icon is updated even when an earlier
                // rule fails; "abcdefg1" with an empty confirm field passes length and digit but
                // not match, so Save stays off.
                boolean isChar = mark(char8, pass.length() >= 8);
                boolean isNumber = mark(number, pass.matches(".*\\d.*"));
                // Two empty fields don't count as a match.
                boolean isMatch = mark(match, !pass.isEmpty() && pass.equals(confirmPass.getText().toString()));
                save.setEnabled(isChar && isNumber && isMatch);
                // Half opacity shows the disabled state.
                save.setAlpha(save.isEnabled() ? 1 : 0.5f);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        newPass.addTextChangedListener(rules);
        confirmPass.addTextChangedListener(rules);
        // Save starts disabled until the watcher runs; the current-password field has no watcher,
        // so its content never gates Save.
        save.setEnabled(false);
        save.setAlpha(0.5f);
        save.setOnClickListener(v -> changePass());
        // Each of the three fields gets the show/hide toggle from BaseActivity.
        for (EditText field : new EditText[]{currentPass, newPass, confirmPass}) {
            BaseActivity.setEye(field);
        }
        if (!LanguageCashe.getTextMapKo().isEmpty() || !LanguageCashe.getTextMapEng().isEmpty()) {
            header.setText(LanguageCashe.getText("ChangePassword_Header"));
            title.setText(LanguageCashe.getText("ChangePassword_Title1"));
            currentPass.setHint(LanguageCashe.getText("Password_Current"));
            newPass.setHint(LanguageCashe.getText("Password_New"));
            confirmPass.setHint(LanguageCashe.getText("Password_Repeat"));
            char8Txt.setText(LanguageCashe.getText("Password_Footer1"));
            numberTxt.setText(LanguageCashe.getText("Password_Footer2"));
            matchTxt.setText(LanguageCashe.getText("Password_Footer3"));
            save.setText(LanguageCashe.getText("ChangePassword_ButtonOk"));
        }
        return view;
    }

    /**
     * Sets the icon and returns the rule's result unchanged, so the caller can combine results.
     */
    private boolean mark(ImageView icon, boolean passed) {
        icon.setImageResource(passed ? R.mipmap.ic_check : R.mipmap.ic_x);
        return passed;
    }

    private void changePass() {
        progressBar.setVisibility(View.VISIBLE);
        errorTxt.setVisibility(View.GONE);
        // Disabled while the request is pending so it isn't sent twice.
        save.setEnabled(false);
        PassRequest request = new PassRequest();
        request.setOldPassword(currentPass.getText().toString());
        request.setNewPassword(newPass.getText().toString());
        ApiManager.getGsonRetrofit().create(IApiService.class).changePass(request).enqueue(new Callback<Responce<ForgotResponce>>() {
            @Override
            public void onResponse(Call<Responce<ForgotResponce>> call, Response<Responce<ForgotResponce>> response) {
                try {
                    if (response.body().getStatus().equals("ok")) {
                        // The flags (forgot false, changePass true, changePhone false) make
                        // EnterPinFragment validate through validateChange and return to the
                        // profile afterwards.
                        requireActivity().getSupportFragmentManager().beginTransaction()
                                .add(R.id.content_frame, EnterPinFragment.newInstance(getPhone(), response.body().getData().getValidationId(), false, true, false))
                                .addToBackStack(null)
                                .commitAllowingStateLoss();
                        ((HomeActivity) requireActivity()).setClient();
                    } else {
                        setError(response.body().getErrors().getError()[0]);
                    }
                } catch (Exception e) {
                    setError(LanguageCashe.getText("ErrMsg_ExceptionBakend"));
                    e.printStackTrace();
                }
                // Runs after every outcome; on success this screen stays under the code step,
                // ready for a back press.
                progressBar.setVisibility(View.GONE);
                save.setEnabled(true);
            }

            @Override
            public void onFailure(Call<Responce<ForgotResponce>> call, Throwable t) {
                // A detached fragment stops here, before requireActivity would throw.
                if (getActivity() == null) return;
                // 0 means no connectivity
                if (NetworkUtil.getConnectivityStatus(requireActivity()) != 0) {
                    setError(LanguageCashe.getText("ErrMsg_ExceptionBakend"));
                }
                t.printStackTrace();
                progressBar.setVisibility(View.GONE);
                save.setEnabled(true);
            }
        });
    }

    /**
     * The number saved under R.string.number, or an empty string if none was ever stored.
     */
    private String getPhone() {
        return requireActivity().getSharedPreferences(getString(R.string.pref), Context.MODE_PRIVATE)
                .getString(getString(R.string.number), "");
    }

    private void setError(String error) {
        errorTxt.setVisibility(View.VISIBLE);
        errorTxt.setText(error);
    }
}
