/*
 * Checks that the home feed loads more pages as it scrolls. Twenty extra posts are added and the
 * user is logged in. The first page shows 20 items; scrolling to item 19 loads the second page,
 * and scrolling to item 39 loads the third. The total reaches 45, so the last page returns 5.
 * Finally it reads the skip field from each recorded Posts/Search request body.
 */
package com.example.blipy.helpers;

import static com.example.blipy.fragments.PostFragmentTest.noScrollbars;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.example.blipy.BlipyTestBase;
import com.example.blipy.R;
import com.example.blipy.activities.HomeActivity;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

public class EndlessScrollListenerTest extends BlipyTestBase {
    @Test
    public void scrollingTheFeedLoadsPageTwoAndThreeWithSkip20And40() {
        for (int i = 1; i <= 20; i++) backend.addPost("Extra " + i, "<p>Extra post " + i + "</p>", "Event");
        loggedIn("+821055550001", "secret123");
        HomeActivity home = launch(HomeActivity.class, new Intent());
        RecyclerView list = home.findViewById(R.id.feed_recycler);
        noScrollbars(list);
        waitFor(() -> list.getAdapter().getItemCount() == 20);

        // Reaching the last loaded item is what asks for the next page.
        list.scrollToPosition(19);
        waitFor(() -> list.getAdapter().getItemCount() >= 40);
        list.scrollToPosition(39);
        waitFor(() -> list.getAdapter().getItemCount() == 45);

        // clone() copies the recorded body buffer, so readUtf8() does not drain the request that
        // the backend keeps.
        List<Integer> skips = backend.requests().stream().filter(r -> r.getPath().endsWith("Posts/Search"))
                .map(r -> JsonParser.parseString(r.getBody().clone().readUtf8()).getAsJsonObject().get("skip").getAsInt())
                .collect(Collectors.toList());
        // Only the first three searches are compared, because later requests may follow.
        assertEquals(List.of(0, 20, 40), skips.subList(0, 3));
    }
}
