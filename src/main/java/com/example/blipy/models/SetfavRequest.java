package com.example.blipy.models;

/**
 * Marks one post as a favourite of the user, or removes the mark.
 */
public class SetfavRequest {
    int postId;
    /**
     * An unset request names post 0 with favorite false, the primitive defaults.
     */
    boolean favorite;

    public void setPostId(int postId) {
        this.postId = postId;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
