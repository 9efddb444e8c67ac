/*
 * Hosts the feed, notifications and profile pages in one container and switches among them by
 * hiding and showing, so each page keeps its view while another is on screen. On start it either
 * finds the pages again by their tags "page0" to "page2" or creates and adds them, builds the
 * tabs, and may open a post's details or the profile tab from intent extras. Each resume asks the
 * backend for the number of new notifications and shows it as a badge on the second tab.
 * Permission results and the back key are passed to the fragments and the feed before the default
 * handling runs.
 */
package com.example.blipy.activities;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.example.blipy.R;
import com.example.blipy.fragments.NotificationFragment;
import com.example.blipy.fragments.PostDetailsFragment;
import com.example.blipy.fragments.PostFragment;
import com.example.blipy.fragments.ProfileFragment;
import com.example.blipy.helpers.ApiManager;
import com.example.blipy.helpers.IApiService;
import com.example.blipy.helpers.LanguageCashe;
import com.example.blipy.models.Responce;
import com.google.android.material.tabs.TabLayout;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The signed-in screen: feed, notifications and profile, each added once to content_frame and
 * shown or hidden by the bottom tabs. Details, settings and the other steps open over them with
 * the back stack.
 */
public class HomeActivity extends BaseActivity {
    /**
     * The order must match pages: tab position i shows pages[i], and the same English name goes to
     * trackTabClick whatever label the tab shows.
     */
    private static final String[] TAB_NAMES = {"Feed", "Notifications", "Profile"};
    private TabLayout tabs;
    private PostFragment postFragment;
    /**
     * Indexed by tab position: 0 is the PostFragment, 1 the NotificationFragment, 2 the
     * ProfileFragment.
     */
    private final Fragment[] pages = new Fragment[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        tabs = findViewById(R.id.tabs);
        // A recreated activity gets its pages, and any screen open over them, back from the
        // fragment manager.
        for (int i = 0; i < pages.length; i++) {
            pages[i] = getSupportFragmentManager().findFragmentByTag("page" + i);
        }
        // Only a first start creates the pages; after recreation the loop above has found them by
        // tag, and adding them again would stack a second set in content_frame.
        if (savedInstanceState == null) {
            pages[0] = new PostFragment();
            pages[1] = new NotificationFragment();
            pages[2] = new ProfileFragment();
            // commitNow attaches the pages before onCreate goes on, so a selectTab below can
            // already hide and show them.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, pages[0], "page0")
                    .add(R.id.content_frame, pages[1], "page1").hide(pages[1])
                    .add(R.id.content_frame, pages[2], "page2").hide(pages[2])
                    .commitNow();
        }
        // Safe to cast because pages[0] is either the PostFragment created above or the one
        // restored under "page0".
        postFragment = (PostFragment) pages[0];
        // Tabs are added before setTexts, which addresses them by index 0 to 2.
        for (String name : TAB_NAMES) {
            tabs.addTab(tabs.newTab().setText(name));
        }
        setTexts();
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Hiding all three and showing one leaves exactly one page visible whatever was
                // shown before.
                getSupportFragmentManager().beginTransaction()
                        .hide(pages[0]).hide(pages[1]).hide(pages[2])
                        .show(pages[tab.getPosition()])
                        .commitAllowingStateLoss();
                trackTabClick(TAB_NAMES[tab.getPosition()]);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Tapping the open tab again scrolls its list to the top.
                if (tab.getPosition() == 0) {
                    postFragment.scroll();
                } else if (tab.getPosition() == 1) {
                    ((NotificationFragment) pages[1]).scroll();
                }
            }
        });
        // The id arrives as a string extra, forwarded by LoginActivity.openHome, and is parsed to
        // an int for PostDetailsFragment.
        String postId = getIntent().getStringExtra("postId");
        // Skipped on recreation, where the restored back stack already holds the details screen.
        if (savedInstanceState == null && postId != null && !postId.isEmpty()) {
            // The "post" back stack entry lets back close the details and return the count to
            // zero, which onBackPressed checks.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, PostDetailsFragment.newInstance(Integer.parseInt(postId)))
                    .addToBackStack("post")
                    .commitAllowingStateLoss();
        }
        // Any non-null value selects the profile tab; EnterPinFragment sets it after a password or
        // phone change, and the tab listener then shows pages[2].
        if (getIntent().getStringExtra("profile") != null) {
            tabs.selectTab(tabs.getTabAt(2));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the badge is refreshed after returning from any other screen.
        ApiManager.getGsonRetrofit().create(IApiService.class).getNewNotificationsCount()
                .enqueue(new Callback<Responce<Integer>>() {
                    @Override
                    public void onResponse(Call<Responce<Integer>> call, Response<Responce<Integer>> response) {
                        try {
                            // A non-200 answer has no body; the exception is caught and only
                            // logged, leaving the badge as it was.
                            int count = response.body().getData();
                            // A count of 3 shows "3" on the badge; 0 or less removes it.
                            if (count > 0) {
                                tabs.getTabAt(1).getOrCreateBadge().setNumber(count);
                            } else {
                                tabs.getTabAt(1).removeBadge();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<Responce<Integer>> call, Throwable t) {
                        t.printStackTrace();
                    }
                });
    }

    /**
     * Tab labels in the current language; the English defaults stay until a text map is loaded.
     */
    public void setTexts() {
        if (!LanguageCashe.getTextMapKo().isEmpty() || !LanguageCashe.getTextMapEng().isEmpty()) {
            tabs.getTabAt(0).setText(LanguageCashe.getText("Menu_Feed"));
            tabs.getTabAt(1).setText(LanguageCashe.getText("Menu_Notifications"));
            tabs.getTabAt(2).setText(LanguageCashe.getText("Menu_Profile"));
        }
    }

    /**
     * ProfileFragment asks for the photo permissions through this activity, so their result is
     * handed on to the fragments here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every attached fragment receives the result, hidden pages and back-stack screens
        // included, so each must check the request code itself.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        // An open screen over the tabs closes first; then back scrolls a scrolled feed up.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0
                && postFragment.isVisible() && postFragment.scrollOnBack()) {
            return;
        }
        // Otherwise the default handling pops the top back-stack screen or leaves the activity.
        super.onBackPressed();
    }
}
