package com.example.blipy.activities;

import static com.example.blipy.fragments.PostDetailsFragmentTest.mixpanelEvents;
import static com.example.blipy.fragments.PostFragmentTest.pullToRefresh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.example.blipy.BlipyTestBase;
import com.example.blipy.R;
import com.example.blipy.helpers.LanguageCashe;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class HomeActivityTest extends BlipyTestBase {
    @Test
    public void tabsShowTheirTextsSwitchPagesAndAreTracked() throws Exception {
        loggedIn("+821055550004", "secret123");
        launch(HomeActivity.class, new Intent()).getLanguageStrings();
        waitFor(() -> !LanguageCashe.getTextMapKo().isEmpty());
        HomeActivity home = launch(HomeActivity.class, new Intent());
        TabLayout tabs = home.findViewById(R.id.tabs);
        assertEquals("뉴스 피드", tabs.getTabAt(0).getText());
        assertEquals("알림", tabs.getTabAt(1).getText());
        assertEquals("프로필", tabs.getTabAt(2).getText());
        assertTrue(home.findViewById(R.id.feed_recycler).isShown());

        tabs.getTabAt(1).select();
        waitFor(() -> home.findViewById(R.id.notification_recycler).isShown());
        assertFalse(home.findViewById(R.id.feed_recycler).isShown());
        tabs.getTabAt(2).select();
        waitFor(() -> !home.findViewById(R.id.notification_recycler).isShown());

        waitFor(() -> mixpanelEvents("tabbar_click").size() == 2);
        assertEquals("Notifications", mixpanelEvents("tabbar_click").get(0).getString("tab"));
        assertEquals("Profile", mixpanelEvents("tabbar_click").get(1).getString("tab"));
    }

    @Test
    public void notificationsTabCountsNewNotificationsWhileThereAreAny() {
        loggedIn("+821055550006", "secret123");
        ActivityController<HomeActivity> controller =
                Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
        HomeActivity home = controller.get();
        TabLayout.Tab tab = ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(1);
        RecyclerView list = home.findViewById(R.id.notification_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 6);

        backend.addNotification("Snow tonight", "Snow expected.", "Urgent", 0);
        backend.addNotification("Roads icy", "Drive carefully.", "Urgent", 0);
        controller.pause().resume();
        waitFor(() -> tab.getBadge() != null && tab.getBadge().getNumber() == 2);

        // Once the list has fetched them, nothing is new.
        tab.select();
        pullToRefresh((View) list.getParent());
        waitFor(() -> list.getAdapter().getItemCount() == 8);
        controller.pause().resume();
        waitFor(() -> tab.getBadge() == null);
    }
}
