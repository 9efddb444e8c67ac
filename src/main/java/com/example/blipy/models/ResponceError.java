/*
 * Wraps an array of error strings, and the setter stores the passed array without copying it.
 */
package com.example.blipy.models;

public class ResponceError {

    String[] Error;

    public String[] getError() {
        return Error;
    }

    public void setError(String[] error) {
        Error = error;
    }
}
