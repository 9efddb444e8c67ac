/*
 * Takes a new phone number and, once it fits the sign-up pattern, opens ConfirmPassFragment with
 * it over content_frame. Save stays disabled and half transparent until the text matches.
 */
package com.example.blipy.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.blipy.R;
import com.example.blipy.helpers.CodeCashe;
import com.example.blipy.helpers.LanguageCashe;

/**
 * First step of a phone change: the new number, in the international form sign-up asks for. The
 * password is confirmed on the next step, which sends the code to the new number.
 */
public class ChangePhoneFragment extends Fragment {
    private EditText phone;
    private Button save;
    private TextView header, title;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.change_phone_fragment, container, false);
        phone = view.findViewById(R.id.number_edit_txt);
        save = view.findViewById(R.id.btn_next);
        header = view.findViewById(R.id.header);
        title = view.findViewById(R.id.txt_1);
        // The number is filled in before the watcher is added, so the prefilled value alone does
        // not enable Save.
        save.setEnabled(false);
        save.setAlpha(0.5f);
        phone.setText(CodeCashe.getCode());
        phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // "+4412345678" (10 digits) passes; "+123456789" (9 digits), a missing "+" or any
            // space fails.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The rule of the sign-up screen: "+" and 10 to 14 digits.
                save.setEnabled(s.toString().matches("^[+][0-9]{10,14}$"));
                save.setAlpha(save.isEnabled() ? 1 : 0.5f);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The new number goes to ConfirmPassFragment as its argument; the "confirm_pass" back
        // stack entry lets back return here with the number still typed.
        save.setOnClickListener(v -> requireActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.content_frame, ConfirmPassFragment.newInstance(phone.getText().toString()))
                .addToBackStack("confirm_pass")
                .commitAllowingStateLoss());
        if (!LanguageCashe.getTextMapKo().isEmpty() || !LanguageCashe.getTextMapEng().isEmpty()) {
            header.setText(LanguageCashe.getText("Phone_Number"));
            title.setText(LanguageCashe.getText("Phone_Footer2"));
            phone.setHint(LanguageCashe.getText("Phone_Number"));
            save.setText(LanguageCashe.getText("Phone_ButtonOk"));
        }
        return view;
    }
}
