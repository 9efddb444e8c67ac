/*
 * Keeps a single process-wide NotificationResponce in a static field; it starts as an empty
 * instance, so the getter returns null only after null is set.
 */
package com.example.blipy.helpers;

import com.example.blipy.models.NotificationResponce;

public class NotificationCashe {
    static NotificationResponce notificationResponce=new NotificationResponce();

    public static NotificationResponce getNotificationResponce() {
        return notificationResponce;
    }

    public static void setNotificationResponce(NotificationResponce notificationResponce) {
        NotificationCashe.notificationResponce = notificationResponce;
    }
}
