/*
 * Holds a single phone number string with a getter and a setter.
 */
package com.example.blipy.models;

public class SendCodeRequest {
    String PhoneNumber;

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        PhoneNumber = phoneNumber;
    }
}
