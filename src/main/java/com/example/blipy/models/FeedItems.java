package com.example.blipy.models;

/**
 * One post of the feed; contentHtml is HTML and date is already formatted by the server.
 */
public class FeedItems {
    int id;
    String title;
    String contentHtml;
    String date;
    String logoUrl;
    String category;
    /**
     * The only field with a setter, so a toggled favourite is kept on this object without a new
     * fetch.
     */
    boolean favorite;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContentHtml() {
        return contentHtml;
    }

    public String getDate() {
        return date;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getCategory() {
        return category;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
