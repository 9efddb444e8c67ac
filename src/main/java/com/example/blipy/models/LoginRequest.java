/*
 * Bundles a language name, a login and a password. Only the language name has a getter, so the
 * other two can be set but not read back here.
 */
package com.example.blipy.models;

public class LoginRequest {

    String isoLanguageName;

    String login;
    String password;

    public String getIsoLanguageName() {
        return isoLanguageName;
    }

    public void setIsoLanguageName(String isoLanguageName) {
        this.isoLanguageName = isoLanguageName;
    }

    /**
     * The phone number is stored in the login field, because the class has no separate phone
     * field.
     */
    public void setPhoneNumber(String phoneNumber) {
        this.login = phoneNumber;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
