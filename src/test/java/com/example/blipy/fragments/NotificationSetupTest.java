/*
 * Tests the notification settings screen opened from HomeActivity's profile. Switches are changed
 * on the screen and saved by leaving with back. The result is then read from the backend's user
 * record and from the screen opened again. open reuses one HomeActivity across calls. leave counts
 * UpdateNotification requests to know when both saves have reached the backend.
 */
package com.example.blipy.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Switch;

import com.example.blipy.BlipyTestBase;
import com.example.blipy.R;
import com.example.blipy.activities.HomeActivity;
import com.example.blipy.backend.BlipyBackend;

import org.junit.Test;

public class NotificationSetupTest extends BlipyTestBase {
    private static final String PHONE = "+821012345678";

    private HomeActivity home;

    /** Opens the settings from the profile and returns its view once the app has settled. */
    private View open() {
        // The activity is launched only on the first call; later calls reopen the settings in the
        // same HomeActivity.
        if (home == null) {
            home = launch(HomeActivity.class, new Intent(context(), HomeActivity.class).putExtra("profile", "profile"));
        }
        home.findViewById(R.id.notification_content).performClick();
        settle();
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    /** Leaves the settings with back; waits until the backend got both saves (pause, view gone). */
    private void leave() {
        // The count is taken before back so the wait is relative to it; using >= means an extra
        // save does not leave the wait hanging.
        int saves = saves();
        home.onBackPressed();
        waitFor(() -> saves() >= saves + 2);
        settle();
    }

    private int saves() {
        // Counts every recorded request whose path ends with UpdateNotification since the test
        // began.
        return (int) backend.requests().stream().filter(r -> r.getPath().endsWith("UpdateNotification")).count();
    }

    private static Switch sw(View screen, int id) {
        return screen.findViewById(id);
    }

    @Test
    public void switchesAreSavedOnLeavingAndShownAgain() {
        loggedIn(PHONE, "secret123");
        View screen = open();
        // urgent is not touched here yet is expected on after saving, along with all and events;
        // notice is turned off.
        sw(screen, R.id.all_switch).setChecked(true);
        sw(screen, R.id.event_switch).setChecked(true);
        sw(screen, R.id.notice_switch).setChecked(false);
        leave();
        BlipyBackend.User user = backend.user(PHONE);
        assertTrue(user.notificationOn && user.events && user.urgent);
        assertFalse(user.notice);

        screen = open();
        assertTrue(sw(screen, R.id.event_switch).isChecked());
        // Turning all off hides event_content at once, while the categories saved before are kept,
        // as the next checks show.
        sw(screen, R.id.all_switch).setChecked(false);
        assertEquals(View.GONE, screen.findViewById(R.id.event_content).getVisibility());
        leave();
        assertFalse(user.notificationOn);
        assertTrue("the categories are kept while all are off", user.events);

        screen = open();
        assertFalse(sw(screen, R.id.all_switch).isChecked());
        assertFalse(screen.findViewById(R.id.notice_content).isShown());
        assertTrue(sw(screen, R.id.event_switch).isChecked());
    }

    @Test
    public void settingsOpenWithTheServersStateAndLeavingKeepsIt() {
        loggedIn(PHONE, "secret123");
        BlipyBackend.User user = backend.user(PHONE);
        // The server value is changed before the screen opens, so the event switch must come up
        // off from the backend's state.
        user.events = false;
        View screen = open();
        assertTrue("notifications are on on the server", sw(screen, R.id.all_switch).isChecked());
        assertTrue(sw(screen, R.id.notice_switch).isChecked());
        assertFalse(sw(screen, R.id.event_switch).isChecked());
        leave();
        assertTrue(user.notificationOn && user.notice);
        assertFalse(user.events);
    }
}
