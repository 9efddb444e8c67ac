/*
 * Pairs an integer validation id with an integer code, each with a getter and a setter. Both stay
 * zero until they are set.
 */
package com.example.blipy.models;

public class VerifyCodeRequest {

    int validationId;
    int code;

    public int getValidationId() {
        return validationId;
    }

    public void setValidationId(int validationId) {
        this.validationId = validationId;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
