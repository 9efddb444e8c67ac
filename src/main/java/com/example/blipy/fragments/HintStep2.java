/*
 * Shows the second onboarding hint page by inflating hint_step_2, binding a Lottie animation view
 * and two text views, and applying the Welcome_Title2 and Welcome_Description2 strings when a
 * language map is loaded. A host can read the animation view or swap the reference through the
 * getter and setter.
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

public class HintStep2 extends Fragment {
    LottieAnimationView lottieAnimationView;
    private TextView title, message;
    public HintStep2() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hint_step_2, container, false);
        lottieAnimationView = view.findViewById(R.id.bg_img);
        title = view.findViewById(R.id.txt_message);
        message = view.findViewById(R.id.description);
        setTexts();
        return view;
    }

    private void setTexts() {
        // If both maps are empty, the texts from the layout stay unchanged.
        if (!LanguageCashe.getTextMapKo().isEmpty() || !LanguageCashe.getTextMapEng().isEmpty()) {
            title.setText(LanguageCashe.getText("Welcome_Title2"));
            message.setText(LanguageCashe.getText("Welcome_Description2"));

        }
    }

    public LottieAnimationView getLottieAnimationView() {
        return lottieAnimationView;
    }

    /**
     * Only the stored reference changes; the given view is not added to the layout. A later
     * onCreateView overwrites it with the view found in the inflated layout.
     */
    public void setLottieAnimationView(LottieAnimationView lottieAnimationView) {
        this.lottieAnimationView = lottieAnimationView;
    }
}
