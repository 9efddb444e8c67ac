/*
 * Collects registration data: phone number, validation id, password, numeric code and language
 * name. The phone number, validation id and language name can be read back, while the password and
 * code only have setters.
 */
package com.example.blipy.models;

public class RegisterUser {
    /**
     * Unlike the other fields, this name starts with a capital letter, but its accessors are still
     * getPhoneNumber and setPhoneNumber.
     */
    String PhoneNumber;
    int validationId;

    String password;
    int code;
    String isoLanguageName;

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public int getValidationId() {
        return validationId;
    }

    public String getIsoLanguageName() {
        return isoLanguageName;
    }

    public void setIsoLanguageName(String isoLanguageName) {
        this.isoLanguageName = isoLanguageName;
    }

    public void setValidationId(int validationId) {
        this.validationId = validationId;
    }

    public void setPhoneNumber(String phoneNumber) {
        PhoneNumber = phoneNumber;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
