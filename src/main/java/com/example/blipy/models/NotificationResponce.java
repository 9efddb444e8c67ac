/*
 * Holds the same four boolean flags as NotificationRequest: notifications on, urgent, events and
 * notice. Each has a getter and setter, and each is false until it is set.
 */
package com.example.blipy.models;

public class NotificationResponce {
    boolean isNotificationOn;
    boolean urgent;
    boolean events;
    boolean notice;


    public boolean isNotificationOn() {
        return isNotificationOn;
    }

    /**
     * The setter name drops the "is" prefix but still writes the isNotificationOn field that the
     * getter above returns.
     */
    public void setNotificationOn(boolean notificationOn) {
        isNotificationOn = notificationOn;
    }

    public boolean isUrgent() {
        return urgent;
    }

    public void setUrgent(boolean urgent) {
        this.urgent = urgent;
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
