/*
 * Two-page onboarding screen shown before login. A ViewPager holds HintStep1 and HintStep2, and a
 * circular progress bar is set to 180 on the first page and 360 on the second. The next button
 * moves forward, and on the last page it records the first-launch flag and replaces the task with
 * LoginActivity. onCreate also starts the shared country-code and language-string fetches, so the
 * caches can fill while the hints are shown.
 */
package com.example.blipy.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.budiyev.android.circularprogressbar.CircularProgressBar;
import com.example.blipy.R;
import com.example.blipy.fragments.HintStep1;
import com.example.blipy.fragments.HintStep2;
import com.example.blipy.helpers.BlipyApplication;
import com.example.blipy.helpers.ViewPagerAdapter;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

public class HintActivity extends BaseActivity {
    ViewPager viewPager;
    ImageView next;
    TabLayout tabLayout;
    private CircularProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the layout set in BaseActivity.onCreate, so the views looked up below come from
        // hint_activity.
        setContentView(R.layout.hint_activity);
        progressBar = findViewById(R.id.progress_bar);
        viewPager = findViewById(R.id.view_pager);
        tabLayout = findViewById(R.id.tabs);
        next = findViewById(R.id.next);
        addTabs(viewPager);
        // On page 0 the button only moves to page 1. On any other page it saves the flag and opens
        // login with the task cleared, so Back cannot return here.
        next.setOnClickListener((view) -> {
            if (viewPager.getCurrentItem()==0){
                viewPager.setCurrentItem(1);
            }else {
                saveFirstLaunch();
                Intent intent = new Intent(this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
        // Sets page 0's progress value of 180 after 400 ms, the same value onPageSelected uses for
        // page 0.
        new Handler().postDelayed(() -> progressBar.setProgress(180),400);
        getcountryCode();
        getLanguageStrings();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BlipyApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BlipyApplication.activityPaused();
    }

    private void saveFirstLaunch() {
        SharedPreferences prefs =
                getSharedPreferences(getString(R.string.pref2), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stored as true in the second preferences file, the same file getLng reads.
        editor.putBoolean("first_launch", true);
        editor.apply();
    }

    private void addTabs(ViewPager viewPager) {
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        // Pages follow the order they are added: HintStep1 is page 0 and HintStep2 is page 1,
        // which is what the switch in onPageSelected assumes.
        viewPagerAdapter.addFrag(new HintStep1(), "hint1");
        viewPagerAdapter.addFrag(new HintStep2(), "hint2");
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        // The page's fragment is found by type among the manager's fragments, and
                        // its Lottie animation is replayed each time that page is selected.
                        List<Fragment> fragments = getSupportFragmentManager().getFragments();
                        for (Fragment frag : fragments) {
                            if (frag instanceof HintStep1) {
                                ((HintStep1) frag).getLottieAnimationView().playAnimation();
                            }

                        }
                        progressBar.setProgress(180);
                        break;
                    case 1:
                        List<Fragment> fragments2 = getSupportFragmentManager().getFragments();
                        for (Fragment frag : fragments2) {
                            if (frag instanceof HintStep2) {
                                ((HintStep2) frag).getLottieAnimationView().playAnimation();
                            }
                        }
                        progressBar.setProgress(360);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Links the tab indicator to the pager, so the tabs follow swipes and tab taps change the
        // page.
        tabLayout.setupWithViewPager(viewPager);
    }
}
