/*
 * Shows the first onboarding hint page by inflating hint_step_1 and binding a Lottie animation
 * view and two text views. It overwrites the texts with localized welcome strings when either
 * language map is loaded. The animation view is exposed so a host can drive it.
 */
package com.example.blipy.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.example.blipy.R;
import com.example.blipy.helpers.LanguageCashe;

public class HintStep1 extends Fragment {
    LottieAnimationView lottieAnimationView;
    private TextView title, message;

    public HintStep1() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hint_step_1, container, false);
        lottieAnimationView = view.findViewById(R.id.bg_img);
        title = view.findViewById(R.id.txt_message);
        message = view.findViewById(R.id.description);
        setTexts();
        return view;
    }

    private void setTexts() {
        // If both language maps are empty, the layout's own title and description remain.
        if (!LanguageCashe.getTextMapKo().isEmpty() || !LanguageCashe.getTextMapEng().isEmpty()) {
            title.setText(LanguageCashe.getText("Welcome_Title1"));
            message.setText(LanguageCashe.getText("Welcome_Description1"));

        }
    }

    /**
     * Returns null until onCreateView has run, so callers must wait until the view exists.
     */
    public LottieAnimationView getLottieAnimationView() {
        return lottieAnimationView;
    }
}
