/*
 * First step of sign-up: it collects a phone number in international form, asks the server to send
 * a verification code to it, and on success pushes EnterPinFragment with the number and the
 * returned validation id. The phone field starts with the value from CodeCashe. A text watcher
 * keeps the continue button enabled only while the text is a plus sign followed by 10 to 14
 * digits. sendCode locks the inputs while the request runs and unlocks them in each callback path,
 * and server or parsing errors appear in the error view.
 */
package com.example.blipy.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.example.blipy.R;
import com.example.blipy.activities.LoginActivity;
import com.example.blipy.helpers.ApiManager;
import com.example.blipy.helpers.CodeCashe;
import com.example.blipy.helpers.IApiService;
import com.example.blipy.helpers.LanguageCashe;
import com.example.blipy.helpers.NetworkUtil;
import com.example.blipy.models.Responce;
import com.example.blipy.models.SendCodeData;
import com.example.blipy.models.SendCodeRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignUpFragment extends Fragment implements View.OnClickListener {
    private TextView title, signIn, header, footer;
    private Button next;
    /**
     * Clickable layout that opens the privacy policy page in an external viewer.
     */
    private LinearLayout termsTxt;
    private TextView errorTxt;
    private EditText phone;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.sign_up_fragment, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        phone = view.findViewById(R.id.number_edit_txt);
        next = view.findViewById(R.id.btn_next);
        // Starts disabled. The prefill below is set before the watcher is attached, so it triggers
        // no validation, and the button enables only after the user edits the field.
        next.setEnabled(false);
        next.setOnClickListener(this);
        termsTxt = view.findViewById(R.id.terms_txt);
        termsTxt.setOnClickListener(this);
        errorTxt = view.findViewById(R.id.error_txt);
        signIn = view.findViewById(R.id.txt_sign_in);
        signIn.setOnClickListener(this);
        progressBar = view.findViewById(R.id.progress_circular);
        header = view.findViewById(R.id.header);
        footer = view.findViewById(R.id.footer);
        title = view.findViewById(R.id.title);
        phone.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                phone.setBackground(getResources().getDrawable(R.drawable.frame_gradient_selected));
            } else {
                phone.setBackground(getResources()
                        .getDrawable(R.drawable.edit_text_grey));
            }
        });
        phone.setText(CodeCashe.getCode());
        phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For example, "+12025550123" has 11 digits after the plus and passes.
                // "12025550123" without the plus fails, and so does "+123456789" with only 9
                // digits.
                String regexPh = "^[+][0-9]{10,14}$";
                Pattern patternPh = Pattern.compile(regexPh);
                Matcher matcherPh = patternPh.matcher(s);
                // The button is enabled only when the platform also accepts the text as a global
                // number.
                if (PhoneNumberUtils.isGlobalPhoneNumber(phone.getText().toString()) && matcherPh.matches()) {
                    next.setAlpha(1);
                    next.setEnabled(true);
                } else {
                    next.setAlpha(0.5f);
                    next.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        setTexts();
        setGradientToTexts();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Focus is requested here, after the view hierarchy exists, so the phone field is active
        // when the screen opens.
        phone.requestFocus();
    }

    private void setTexts() {
        if (!LanguageCashe.getTextMapKo().isEmpty() ||
                !LanguageCashe.getTextMapEng().isEmpty()) {
            header.setText(LanguageCashe.getText("Signup_Header"));
            title.setText(LanguageCashe.getText("Signup_Title1"));
            signIn.setText(LanguageCashe.getText("Signup_Signup"));
            next.setText(LanguageCashe.getText("Signup_ButtonContinue"));
            // The footer text is parsed as HTML, and LinkMovementMethod makes its links respond to
            // taps.
            footer.setText(Html.fromHtml(LanguageCashe.getText("Signup_Footer1")));
            footer.setMovementMethod(LinkMovementMethod.getInstance());
        }

    }

    /**
     * The gradient spans from (0,0) to (text width, text size) with CLAMP, so pixels past either
     * end keep the end colors. The width is measured from the text set by setTexts, so that call
     * must come first.
     */
    private void setGradientToTexts() {
        float width = signIn.getPaint().measureText(signIn.getText().toString());
        Shader textShader = new LinearGradient(0, 0, width,
                signIn.getTextSize(), new int[]{
                Color.parseColor("#92DA7F"),
                Color.parseColor("#40BCA1")}, null, Shader.TileMode.CLAMP);
        signIn.getPaint().setShader(textShader);
    }

    /**
     * Sends the typed number and waits for a validation id; callbacks run on the main thread, so
     * they may update views directly.
     */
    private void sendCode() {
        showProgress();
        hideError();
        IApiService apiService = ApiManager.getGsonRetrofit().create(IApiService.class);
        SendCodeRequest sendCodeRequest = new SendCodeRequest();
        sendCodeRequest.setPhoneNumber(phone.getText().toString());
        apiService.sendCode(sendCodeRequest).enqueue(new Callback<Responce<SendCodeData>>() {
            @Override
            public void onResponse(Call<Responce<SendCodeData>> call, Response<Responce<SendCodeData>> response) {
                try {
                    if (response.code() == 200) {
                        // A missing body or an empty error array throws, and the catch shows the
                        // generic backend message. A non-200 answer is read from the error body.
                        if (response.body().getStatus().equals("ok")) {
                            openEnterPinFragment(response.body().getData().getValidationId());
                            // setClient is called only when the host is LoginActivity; any other
                            // host skips it.
                            if( getActivity()  instanceof  LoginActivity) {
                                ((LoginActivity) getActivity()).setClient();
                            }

                        } else {
                            setError(response.body().getErrors().getError()[0]);
                        }
                    } else {
                        setError(new Gson().fromJson(response.errorBody().charStream(), Responce.class).getErrors().getError()[0]);
                    }
                } catch (Exception e) {
                    setError(LanguageCashe.getText("ErrMsg_ExceptionBakend"));
                    e.printStackTrace();
                }
                hideProgress();
            }

            @Override
            public void onFailure(Call<Responce<SendCodeData>> call, Throwable t) {
                // On a network failure the generic error is shown, as the other steps do, only
                // when a connection exists.
                if (getActivity() != null && NetworkUtil.getConnectivityStatus(getActivity()) != 0) {
                    setError(LanguageCashe.getText("ErrMsg_ExceptionBakend"));
                }
                hideProgress();
                t.printStackTrace();
            }
        });
    }

    private void setError(String errorTitle) {
        errorTxt.setVisibility(View.VISIBLE);
        errorTxt.setText(errorTitle);
    }

    /**
     * INVISIBLE keeps the error view's space in the layout, so the screen does not shift when an
     * error appears or clears.
     */
    private void hideError() {
        errorTxt.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next: {
                sendCode();
                break;
            }
            case R.id.txt_sign_in: {
                // Uses the activity's back handling rather than opening a screen, returning to
                // whatever preceded this fragment.
                requireActivity().onBackPressed();
                break;
            }
            case R.id.terms_txt: {
                Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-site.example/privacy-policy"));
                startActivity(browse);
                break;
            }
        }
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        signIn.setEnabled(false);
        phone.setEnabled(false);
        next.setEnabled(false);
    }

    /**
     * Called after every response and every failure, so the user can edit the number and retry.
     */
    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
        signIn.setEnabled(true);
        phone.setEnabled(true);
        next.setEnabled(true);
    }

    /**
     * Adds EnterPinFragment on top of this one in content_frame under the back-stack name
     * "sign_up", so Back pops it and shows this screen again. commitAllowingStateLoss lets the
     * commit run even after the activity saved its state, though the transaction can then be lost
     * on restore.
     */
    private void openEnterPinFragment(int id) {
        // Clearing focus first keeps the phone field from holding focus beneath the added
        // fragment.
        phone.clearFocus();
        EnterPinFragment fragment = EnterPinFragment.newInstance(phone.getText().toString(), id, false,false,false);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        ft.add(R.id.content_frame, fragment).addToBackStack("sign_up");
        ft.commitAllowingStateLoss();
    }

}
