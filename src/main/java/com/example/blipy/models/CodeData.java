package com.example.blipy.models;

/**
 * The country calling code the phone fields are prefilled with, for example "+82".
 */
public class CodeData {
    /**
     * Null when the answer carries no such key.
     */
    String country_calling_code;

    public String getCountry_calling_code() {
        return country_calling_code;
    }
}
