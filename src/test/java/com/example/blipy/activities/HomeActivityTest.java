/*
 * Runs HomeActivity against the test backend. It checks Korean tab labels and the Mixpanel tab
 * events, and a notification badge that counts notifications the list has not fetched. It also
 * checks that answers reaching removed fragments do not close the activity, and that the new-post
 * poll stops once the activity is destroyed.
 */
package com.example.blipy.activities;

import static com.example.blipy.fragments.PostDetailsFragmentTest.mixpanelEvents;
import static com.example.blipy.fragments.PostFragmentTest.noScrollbars;
import static com.example.blipy.fragments.PostFragmentTest.pullToRefresh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.blipy.BlipyTestBase;
import com.example.blipy.R;
import com.example.blipy.fragments.NotificationFragment;
import com.example.blipy.fragments.PostDetailsFragment;
import com.example.blipy.fragments.PostFragment;
import com.example.blipy.helpers.FeedsCashe;
import com.example.blipy.helpers.LanguageCashe;
import com.example.blipy.helpers.NotificationsCashe;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class HomeActivityTest extends BlipyTestBase {
    @Test
    public void tabsShowTheirTextsSwitchPagesAndAreTracked() throws Exception {
        loggedIn("+821055550004", "secret123");
        // A first HomeActivity is launched only to call getLanguageStrings; the second launch then
        // labels its tabs from the filled Korean map.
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

        // Exactly two events are expected, the first for Notifications, so showing the feed tab at
        // launch must log none.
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
        // The seeded backend has six notifications, and they fill the list on launch.
        waitFor(() -> list.getAdapter().getItemCount() == 6);

        backend.addNotification("Snow tonight", "Snow expected.", "Urgent", 0);
        backend.addNotification("Roads icy", "Drive carefully.", "Urgent", 0);
        // Pausing and resuming makes the activity ask for the count again, and the two
        // notifications added since give a badge of 2.
        controller.pause().resume();
        waitFor(() -> tab.getBadge() != null && tab.getBadge().getNumber() == 2);

        // Once the list has fetched them, nothing is new.
        tab.select();
        // The refresh gesture goes to the list's parent view, not to the list.
        pullToRefresh((View) list.getParent());
        waitFor(() -> list.getAdapter().getItemCount() == 8);
        controller.pause().resume();
        // Once all eight are loaded, the badge is removed rather than shown with 0.
        waitFor(() -> tab.getBadge() == null);
    }

    /**
     * Counts the recorded requests whose path starts with the prefix, so longer paths under it
     * count too.
     */
    private int requestsTo(String path) {
        return (int) backend.requests().stream().filter(r -> r.getPath().startsWith(path)).count();
    }

    @Test
    public void answersArrivingAfterTheirScreenIsGoneAreDropped() {
        loggedIn("+821055550004", "secret123");
        HomeActivity home = launch(HomeActivity.class, new Intent());
        FragmentManager fm = home.getSupportFragmentManager();
        // page0 and page1 are the tags the activity gives its feed and notification fragments.
        PostFragment feed = (PostFragment) fm.findFragmentByTag("page0");
        NotificationFragment notifications = (NotificationFragment) fm.findFragmentByTag("page1");
        waitFor(() -> FeedsCashe.getItems().size() == 20 && NotificationsCashe.getItems().size() == 6);

        // With down set, the backend answers with failures. Both requests go out, and both
        // fragments are removed before those answers are handled.
        backend.down = true;
        int sent = backend.requests().size();
        feed.getView().findViewById(R.id.fill).performClick();
        notifications.getNotifications(0, 20, true);
        fm.beginTransaction().remove(feed).remove(notifications).commitNow();
        // Waiting for exactly two more requests ensures both reached the backend before settle
        // runs their callbacks against the removed fragments.
        waitFor(() -> backend.requests().size() == sent + 2);
        settle();

        backend.down = false;
        // unreachable fails the details request without an HTTP answer, which covers the second
        // kind of failure.
        backend.unreachable = true;
        PostDetailsFragment details = PostDetailsFragment.newInstance(10);
        // Adding and removing the details screen at once leaves its request for post 10 to be
        // answered after it is gone.
        fm.beginTransaction().add(R.id.content_frame, details).commitNow();
        fm.beginTransaction().remove(details).commitNow();
        waitFor(() -> backend.requests().size() == sent + 3);
        settle();
        // No failure on a gone screen may close the activity.
        assertFalse(home.isFinishing());
    }

    @Test
    public void aClosedHomeStopsPollingForNewPosts() {
        loggedIn("+821055550004", "secret123");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
        noScrollbars(controller.get().findViewById(R.id.feed_recycler));
        waitFor(() -> FeedsCashe.getItems().size() == 20);
        // Twenty seconds of looper time lets the scheduled new-post count fire once.
        advance(20000);
        waitFor(() -> requestsTo("/api/v1/Posts/New/Count") == 1);

        // Destroying the activity must cancel the repeating poll, so a further minute of looper
        // time adds no request.
        controller.pause().stop().destroy();
        advance(60000);
        settle();
        assertEquals(1, requestsTo("/api/v1/Posts/New/Count"));
    }
}
