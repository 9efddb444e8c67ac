package com.example.blipy.models;

/**
 * Body that carries the device's push token.
 */
public class FirebaseRequest {
    /**
     * Null until set, so a body built without the setter carries no token.
     */
    String fireBaseToken;

    public void setFireBaseToken(String fireBaseToken) {
        this.fireBaseToken = fireBaseToken;
    }
}
