/*
 * Holds one file URL string, read and written through its getter and setter.
 */
package com.example.blipy.models;

public class UploadImageRespoce {

    String fileUrl;

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }
}
