package com.example.blipy.models;

/**
 * One notification; a postId of 0 means it links to no post.
 */
public class NotificationItem {
    String date;
    String contentHtml;
    /**
     * Also 0 when the answer has no postId, so a missing id reads as no linked post.
     */
    int postId;
    String category;
    String title;

    public String getDate() {
        return date;
    }

    public String getContentHtml() {
        return contentHtml;
    }

    public int getPostId() {
        return postId;
    }

    public String getCategory() {
        return category;
    }

    public String getTitle() {
        return title;
    }
}
