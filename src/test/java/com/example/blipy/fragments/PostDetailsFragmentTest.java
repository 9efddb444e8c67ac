/*
 * Tests the post details screen reached from a notification's See post button, from a postId extra
 * as a push would carry, and after the activity is recreated. They check the title and body shown
 * and the Mixpanel card_view event. They also check that back returns to the list or feed, and
 * that an unknown post id gives an error toast. Events are read straight from the SDK's local
 * SQLite queue by mixpanelEvents, which is public and static for reuse.
 */
package com.example.blipy.fragments;

import static com.example.blipy.fragments.PostFragmentTest.page;
import static com.example.blipy.fragments.PostFragmentTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.blipy.BlipyTestBase;
import com.example.blipy.R;
import com.example.blipy.activities.HomeActivity;
import com.example.blipy.helpers.LanguageCashe;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class PostDetailsFragmentTest extends BlipyTestBase {
    private static final String PHONE = "+821055550002";

    /** The properties of the events of this name in Mixpanel's local queue of unsent events. */
    public static List<JSONObject> mixpanelEvents(String name) {
        List<JSONObject> found = new ArrayList<>();
        File db = context().getDatabasePath("mixpanel");
        // No database file means nothing has been queued yet, so the empty list is returned.
        if (!db.exists()) return found;
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = d.rawQuery("SELECT data FROM events", null)) {
            while (c.moveToNext()) {
                // Each row's data column holds a JSON object with an event name and a properties
                // object; only the properties of matching events are kept.
                JSONObject event = new JSONObject(c.getString(0));
                if (name.equals(event.getString("event"))) found.add(event.getJSONObject("properties"));
            }
        } catch (Exception noTableYet) {
            // created with the first event
        }
        return found;
    }

    /** The card_view of the details: the feed's cards and "see post" send others. */
    private static List<JSONObject> detailsCardViews() {
        // Requiring card_id and the "Norifications" source means the size later awaited counts
        // only the details screen's event.
        return mixpanelEvents("card_view").stream()
                .filter(e -> e.has("card_id") && "Norifications".equals(e.optString("source")))
                .collect(Collectors.toList());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * page returns null until the fragment is added, so the wait guarantees a non-null view.
     */
    private View details(HomeActivity home) {
        waitFor(() -> page(home, PostDetailsFragment.class) != null);
        return page(home, PostDetailsFragment.class);
    }

    @Test
    public void seePostOnANotificationShowsThePostAndSendsCardView() throws Exception {
        loggedIn(PHONE, "secret123");
        // Post 25 is made a favourite so the event's favorite property is expected true.
        backend.user(PHONE).favorites.add(25);
        HomeActivity home = launch(HomeActivity.class, new Intent());
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(1).select();
        RecyclerView list = page(home, NotificationFragment.class).findViewById(R.id.notification_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 6);
        row(list, 0).findViewById(R.id.btn_more).performClick();   // "Cold wave tonight" links post 25

        View post = details(home);
        waitFor(() -> text(post, R.id.feed_title).equals("Cold wave: protect your water pipes"));
        assertEquals("Cold wave: protect your water pipes", text(post, R.id.header));
        assertTrue(text(post, R.id.main_txt).contains("Leave a tap dripping"));

        // The event reaches Mixpanel's queue after the screen is drawn, so the count is awaited.
        waitFor(() -> detailsCardViews().size() == 1);
        JSONObject view = detailsCardViews().get(0);
        assertEquals("25", view.getString("card_id"));
        assertEquals("Urgent", view.getString("type"));
        assertEquals("Cold wave: protect your water pipes", view.getString("title"));
        assertTrue(view.getBoolean("favorite"));

        // Back removes only the details, returning to the notification list that was under it.
        home.onBackPressed();
        waitFor(() -> page(home, PostDetailsFragment.class) == null);
        assertTrue(list.isShown());
    }

    @Test
    public void postIdFromAPushOpensTheDetailsOverTheTabsAndAnUnknownOneSaysSo() {
        loggedIn(PHONE, "secret123");
        // The id is a string extra; post 10 exists in the backend's seeded posts.
        HomeActivity home = launch(HomeActivity.class, new Intent().putExtra("postId", "10"));
        View post = details(home);
        waitFor(() -> text(post, R.id.feed_title).equals("Heavy rain advisory issued"));
        home.onBackPressed();
        waitFor(() -> page(home, PostDetailsFragment.class) == null);
        // Back from details opened this way lands on the feed instead of finishing the activity.
        assertFalse(home.isFinishing());
        assertTrue(home.findViewById(R.id.feed_recycler).isShown());

        // The Korean texts are loaded before the unknown-id launch, whose toast is compared with a
        // Korean string.
        home.getLanguageStrings();
        waitFor(() -> !LanguageCashe.getTextMapKo().isEmpty());
        // "999" matches no post; the details fragment is still added and then reports the failure
        // in a toast.
        HomeActivity other = launch(HomeActivity.class, new Intent().putExtra("postId", "999"));
        details(other);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("문제가 발생했습니다",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void aRecreatedHomeShowsTheSamePost() {
        loggedIn(PHONE, "secret123");
        // ActivityController is used rather than launch so the same activity can be recreated as
        // on a configuration change.
        ActivityController<HomeActivity> controller =
                Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("postId", "10")).setup();
        waitFor(() -> text(details(controller.get()), R.id.feed_title).equals("Heavy rain advisory issued"));

        // After recreate, controller.get() returns the new instance, so every later lookup goes
        // through it rather than an older reference.
        controller.recreate();
        View post = details(controller.get());
        waitFor(() -> text(post, R.id.feed_title).equals("Heavy rain advisory issued"));
        controller.get().onBackPressed();
        waitFor(() -> page(controller.get(), PostDetailsFragment.class) == null);
        assertTrue(controller.get().findViewById(R.id.feed_recycler).isShown());
    }
}
