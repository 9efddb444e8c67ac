package com.example.blipy.models;

/**
 * Asks for one page of posts, only the favourites when favorite is true.
 */
public class PostRequest extends NoteRequest {
    /**
     * Paging and offset come from NoteRequest; false asks for all posts.
     */
    boolean favorite;

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
