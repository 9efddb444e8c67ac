/*
 * Pairs a new phone number with a password, both set through setters and never read back here.
 */
package com.example.blipy.models;

public class PhoneRequest {

    String newPhoneNumber;
    String password;

    public void setNewPhoneNumber(String newPhoneNumber) {
        this.newPhoneNumber = newPhoneNumber;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
