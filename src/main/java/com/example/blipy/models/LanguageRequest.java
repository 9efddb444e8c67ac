/*
 * Carries one language name string, set and read through a plain getter and setter pair.
 */
package com.example.blipy.models;

public class LanguageRequest {

    String isoLanguageName;


    public String getIsoLanguageName() {
        return isoLanguageName;
    }

    public void setIsoLanguageName(String isoLanguageName) {
        this.isoLanguageName = isoLanguageName;
    }
}
