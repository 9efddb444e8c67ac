/*
 * Carries four on/off flags: notifications on, urgent, events and notice. Each flag has a boolean
 * getter and setter, and all four stay false until they are set.
 */
package com.example.blipy.models;

public class NotificationRequest {

    boolean urgent;
    boolean isNotificationOn;
    boolean events;
    boolean notice;


    public boolean isUrgent() {
        return urgent;
    }

    public void setUrgent(boolean urgent) {
        this.urgent = urgent;
    }

    public boolean isNotificationOn() {
        return isNotificationOn;
    }

    /**
     * The field keeps its "is" prefix, so this setter drops the prefix while the getter
     * isNotificationOn reads the same field.
     */
    public void setNotificationOn(boolean notificationOn) {
        isNotificationOn = notificationOn;
    }

    public boolean isEvents() {
        return events;
    }

    public void setEvents(boolean events) {
        this.events = events;
    }

    public boolean isNotice() {
        return notice;
    }

    public void setNotice(boolean notice) {
        this.notice = notice;
    }
}
