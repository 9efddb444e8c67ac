/*
 * Wraps one page's notification list; getItems returns the field itself.
 */
package com.example.blipy.models;

import java.util.List;

/**
 * One page of notifications.
 */
public class NotResponce {
    List<NotificationItem> items;

    public List<NotificationItem> getItems() {
        return items;
    }
}
