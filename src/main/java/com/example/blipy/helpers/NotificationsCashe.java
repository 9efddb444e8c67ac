/*
 * Accumulates notification items in a static list; setItems appends instead of replacing, so
 * passing the same items twice stores duplicates.
 */
package com.example.blipy.helpers;

import com.example.blipy.models.NotificationItem;

import java.util.ArrayList;
import java.util.List;

public class NotificationsCashe {
    static List<NotificationItem> items =new ArrayList<>();

    public static void setItems(List<NotificationItem> items){
        NotificationsCashe.items.addAll(items);
    }
    public static List<NotificationItem> getItems(){
        return items;
    }
}
