package com.example.blipy.models;

/**
 * A session: the bearer token with the user's phone number and id.
 */
public class LoginResponse {
    /**
     * Stored under acc_token and sent back as the bearer token of later calls.
     */
    String token;
    String phoneNumber;
    int id;

    public String getToken() {
        return token;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public int getId() {
        return id;
    }
}
