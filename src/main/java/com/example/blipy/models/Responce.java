package com.example.blipy.models;

/**
 * The backend's JSON envelope: status "ok" with data, or "error" with the messages in errors.
 */
public class Responce<T> {
    /**
     * Read this first: with "error", data may be null and only errors is filled.
     */
    String status;
    T data;
    ResponceError errors;

    public String getStatus() {
        return status;
    }

    public T getData() {
        return data;
    }

    public ResponceError getErrors() {
        return errors;
    }
}
