/*
 * Holds an old and a new password, both with setters only and no getters.
 */
package com.example.blipy.models;

public class PassRequest {

    String oldPassword;
    String newPassword;

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }
}
