package com.example.blipy.models;

/**
 * Asks for one page of posts, only the favourites when favorite is true.
 */
public class PostRequest {
    int skip;
    int take;
    int timezoneOffsetInMinutes;
    boolean favorite;

    public void setSkip(int skip) {
        this.skip = skip;
    }

    public void setTake(int take) {
        this.take = take;
    }

    public void setTimezoneOffsetInMinutes(int timezoneOffsetInMinutes) {
        this.timezoneOffsetInMinutes = timezoneOffsetInMinutes;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
