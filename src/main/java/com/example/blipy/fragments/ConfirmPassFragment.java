/*
 * Asks for the user's password to confirm a phone-number change, sends it together with the new
 * number from the fragment arguments, and opens the PIN entry screen with the returned validation
 * id when the server accepts. The Next button stays disabled until the field holds at least 8
 * characters. Tapping it calls changePhone, which shows the loader, enqueues a Retrofit call and
 * routes the result to setError or openEnterPinFragment. An eye icon on the field's right toggles
 * masked and plain text, tracked in isShowPass.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.example.blipy.R;
import com.example.blipy.activities.HomeActivity;
import com.example.blipy.helpers.ApiManager;
import com.example.blipy.helpers.IApiService;
import com.example.blipy.helpers.LanguageCashe;
import com.example.blipy.helpers.NetworkUtil;
import com.example.blipy.models.ForgotResponce;
import com.example.blipy.models.PhoneRequest;
import com.example.blipy.models.Responce;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConfirmPassFragment extends Fragment implements View.OnClickListener {

    private EditText password;
    private Button next;
    private String phone;
    private TextView header;
    private TextView title;
    private TextView error;
    /**
     * Starts false; each eye-icon touch in setPass flips it and picks the icon and text
     * transformation from its previous value.
     */
    private boolean isShowPass;
    private ProgressBar progressBar;

    public ConfirmPassFragment(){

    }

    /**
     * The phone number is kept in the arguments, so a fragment the system recreates still has it.
     */
    public static ConfirmPassFragment newInstance(String phone){
        ConfirmPassFragment fragment = new ConfirmPassFragment();
        Bundle args = new Bundle();
        args.putString("phone", phone);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the fragment to have been built through newInstance; a fragment with no
        // arguments bundle gets null from getArguments() and this line throws.
        phone = getArguments().getString("phone");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.confirm_pass_fragment,container,false);
        // This mode keeps the layout from resizing or panning when the keyboard opens, and it is
        // set on the host activity's window rather than on this fragment alone.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        password = view.findViewById(R.id.current_pass);
        next = view.findViewById(R.id.btn_next);
        next.setOnClickListener(this);
        // Dimmed to half opacity so the disabled state is visible; the text watcher below lifts
        // both once the length rule is met.
        next.setEnabled(false);
        next.setAlpha(0.5f);

        header = view.findViewById(R.id.header);
        title = view.findViewById(R.id.txt_message);
        error = view.findViewById(R.id.error_txt);

        progressBar = view.findViewById(R.id.progress_circular);

        // Focus only swaps the frame drawable, so a red error frame from setError is replaced by
        // the next focus change.
        password.setOnFocusChangeListener((edt,hasFocus)->{
            if (hasFocus){
                password.setBackground(getResources().getDrawable(R.drawable.frame_gradient_selected));
            }else {
                password.setBackground(getResources().getDrawable(R.drawable.edit_text_grey));
            }
        });

        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The length is read from the field itself. For example, typing the eighth
                // character enables the button at full opacity, and deleting back to seven
                // disables and dims it again.
                if(password.getText().toString().length()>=8){
                    next.setEnabled(true);
                    next.setAlpha(1);
                }else {
                    next.setEnabled(false);
                    next.setAlpha(0.5f);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        setTexts();
        setPass();
    }

    private void setTexts(){
        // Labels are replaced only when at least one language map has entries; with both maps
        // empty the layout's own strings stay.
        if (!LanguageCashe.getTextMapKo().isEmpty() || !LanguageCashe.getTextMapEng().isEmpty()) {
            header.setText(LanguageCashe.getText("Password_Confirm"));
            title.setText(LanguageCashe.getText("Password_Title1"));
            password.setHint(LanguageCashe.getText("ConfirmPassword_YourPassword"));
            next.setText(LanguageCashe.getText("ChangePassword_ButtonOk"));
        }
    }

    private void changePhone() {
        showLoader();
        hideError();

        // A service is created from the shared Gson Retrofit instance on every tap, and the typed
        // password is read at this moment.
        IApiService iApiService = ApiManager.getGsonRetrofit().create(IApiService.class);
        PhoneRequest data = new PhoneRequest();
        data.setNewPhoneNumber(phone);
        data.setPassword(password.getText().toString());
        // The request runs asynchronously, and Retrofit on Android delivers these callbacks on the
        // main thread, so the views can be touched directly.
        iApiService.changePhone(data).enqueue(new Callback<Responce<ForgotResponce>>() {
            @Override
            public void onResponse(Call<Responce<ForgotResponce>> call, Response<Responce<ForgotResponce>> response) {
                // An answer that arrives after the user has left this screen is dropped.
                if (getActivity() == null) return;
                try {
                    // Any non-200 code reads the error array from the error body; a missing one or
                    // an empty error array throws and falls into the generic backend message below.
                    if (response.code()==200) {
                        // A 200 answer can still carry a non-"ok" status, in which case only the
                        // first entry of its error array is shown.
                        if (response.body().getStatus().equals("ok")) {
                            openEnterPinFragment(response.body().getData().getValidationId());
                            if (getActivity() instanceof HomeActivity){
                                ((HomeActivity) getActivity()).setClient();
                            }
                        } else {
                            setError(response.body().getErrors().getError()[0]);
                        }
                    } else {
                        // The error body is parsed as a raw Responce with a fresh Gson; only the
                        // first error string is displayed.
                        setError(new Gson().fromJson(response.errorBody().charStream(), Responce.class).getErrors().getError()[0]);
                    }
                } catch (Exception e) {
                    // Catches any failure while reading the answer, such as a null body, missing
                    // data or an empty error array, and shows one generic message instead.
                    setError(LanguageCashe.getText("ErrMsg_ExceptionBakend"));
                    e.printStackTrace();
                }
                // Runs on success and on error alike, re-enabling the field and button; on success
                // the PIN screen has already been added on top.
                hideLoader();
            }

            @Override
            public void onFailure(Call<Responce<ForgotResponce>> call, Throwable t) {
                t.printStackTrace();
                if (getActivity() == null) return;
                // no error text when there is no network connection
                if (NetworkUtil.getConnectivityStatus(getActivity()) != 0){
                    setError(LanguageCashe.getText("ErrMsg_ExceptionBakend"));
                }
                // The loader is hidden even when no message is shown, so the user can try again.
                hideLoader();
            }
        });
    }

    private void setPass(){
        password.setOnTouchListener(((view,event)->{
            // Index 2 of the compound drawables array is the right-hand slot.
            final int DRAWABLE_RIGHT = 2;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Touches count as hitting the eye icon when the touch X, in the field's own
                // coordinates, lands within the drawable's width plus a 100 px margin of its right
                // edge. Index 2 of getCompoundDrawables is the right-hand drawable; with no right
                // drawable set this lookup would fail.
                if (event.getX() >= (password.getWidth() -
                        password.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width()) - 100) {

                    // toggle visibility
                    if(isShowPass){
                        isShowPass = false;
                        password.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_eye_close, 0);
                        // A new PasswordTransformationMethod masks the text, while null below
                        // shows it in plain form; starting from false, the first tap shows the
                        // text with the open-eye icon.
                        password.setTransformationMethod(new PasswordTransformationMethod());
                    } else {
                        isShowPass = true;
                        password.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_eye_open, 0);
                        password.setTransformationMethod(null);
                    }
                    // Consuming the ACTION_DOWN stops the field from also handling the tap as an
                    // edit, such as moving the cursor; touches elsewhere return false and edit
                    // normally.
                    return true;
                }
            }
            else {
                return false;
            }
            return false;
        }));
    }

    private void hideLoader(){
        // Paired with showLoader: the field and button are locked only while a request is in
        // flight, which keeps a second tap from sending a duplicate request.
        progressBar.setVisibility(View.GONE);
        password.setEnabled(true);
        next.setEnabled(true);
    }

    private void setError(String msg){
        error.setVisibility(View.VISIBLE);
        error.setText(msg);
        // hideError later restores the focused frame, not the grey one, since a new request always
        // starts from this screen's button.
        password.setBackground(getResources().getDrawable(R.drawable.edit_text_red));
    }

    private void hideError(){
        error.setVisibility(View.GONE);
        password.setBackground(getResources().getDrawable(R.drawable.frame_gradient_selected));
    }

    private void showLoader(){
        progressBar.setVisibility(View.VISIBLE);
        password.setEnabled(false);
        next.setEnabled(false);
    }

    private void openEnterPinFragment(int valID){
        // Passes the phone and validation id on, along with three fixed flags.
        EnterPinFragment enterPin = EnterPinFragment.newInstance(phone,valID,false,false,true);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The PIN screen is added over this fragment rather than replacing it, so Back pops it and
        // returns here with the password still entered.
        transaction.add(R.id.content_frame,enterPin).addToBackStack(null);
        // The callback can arrive after the activity has saved its state, so commit() could throw
        // there; this variant commits anyway, accepting that the transaction may be lost on
        // restore.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // Only the Next button has this listener, so the single case covers every click.
            case R.id.btn_next:{
                changePhone();
            }
        }
    }
}
