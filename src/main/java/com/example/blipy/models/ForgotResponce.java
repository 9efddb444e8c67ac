/*
 * Holds one integer validation id, read and written through its getter and setter.
 */
package com.example.blipy.models;

public class ForgotResponce {
    int validationId;

    public int getValidationId() {
        return validationId;
    }

    public void setValidationId(int validationId) {
        this.validationId = validationId;
    }
}
