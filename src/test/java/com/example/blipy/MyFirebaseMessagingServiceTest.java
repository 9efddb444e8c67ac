/*
 * Checks that a push token handed to the messaging service while a user is logged in is sent to
 * the backend and stored against that user.
 */
package com.example.blipy;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MyFirebaseMessagingServiceTest extends BlipyTestBase {

    @Test
    public void newTokenReachesTheServer() {
        loggedIn("+82101234567", "secret123");
        MyFirebaseMessagingService service =
                Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onNewToken("fcm-token-1");
        waitFor(() -> "fcm-token-1".equals(backend.user("+82101234567").deviceToken));
    }
}
