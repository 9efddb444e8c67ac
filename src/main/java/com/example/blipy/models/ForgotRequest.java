package com.example.blipy.models;

/**
 * The phone number of the account and the password it is to get once the code is checked.
 */
public class ForgotRequest {
    String phoneNumber;
    /**
     * Both fields start null and stay so unless their setters are called.
     */
    String newPassword;

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }
}
