/*
 * Pairs a validation id with an integer code, and both have setters but no getters.
 */
package com.example.blipy.models;

public class ValidateForgotRequest {

    int validationId;
    int code;

    public void setValidationId(int validationId) {
        this.validationId = validationId;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
