/*
 * Process-wide static list of feed items; setItems appends to it rather than replacing it, and
 * getItems returns the live list.
 */
package com.example.blipy.helpers;

import com.example.blipy.models.FeedItems;

import java.util.ArrayList;
import java.util.List;

public class FeedsCashe {
    static List<FeedItems> items = new ArrayList<>();

    public static List<FeedItems> getItems() {
        return items;
    }

    public static void setItems(List<FeedItems> items) {
        FeedsCashe.items.addAll(items);
    }
}
