package com.example.blipy.models;

import java.util.List;

/**
 * One page of posts.
 */
public class PostResponce {
    /**
     * Null, not an empty list, when the answer has no items key.
     */
    List<FeedItems> items;

    public List<FeedItems> getItems() {
        return items;
    }
}
