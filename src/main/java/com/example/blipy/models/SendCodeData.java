package com.example.blipy.models;

/**
 * Carries the validation id that the code check sends back.
 */
public class SendCodeData {
    /**
     * 0 when the answer carries no validationId, the int default.
     */
    int validationId;

    public int getValidationId() {
        return validationId;
    }
}
