/*
 * Receives Firebase Cloud Messaging callbacks and passes them on to Intercom and the app's
 * backend. An incoming data message goes to the Intercom push client only when that client
 * recognises it as its own. A refreshed registration token is posted to the backend through
 * Retrofit and also registered with Intercom.
 */
package com.example.blipy;

import com.example.blipy.helpers.ApiManager;
import com.example.blipy.helpers.IApiService;
import com.example.blipy.models.FirebaseRequest;
import com.example.blipy.models.Responce;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.intercom.android.sdk.push.IntercomPushClient;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * A single client instance serves both callbacks for the life of the service.
     */
    private final IntercomPushClient intercomPushClient = new IntercomPushClient();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Any failure while reading or handling a push is printed and swallowed, so a bad payload
        // cannot throw out of the messaging callback.
        try {
            Map<String, String> data = remoteMessage.getData();
            if (intercomPushClient.isIntercomPush(data)) {
                intercomPushClient.handlePush(getApplication(), data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onNewToken(String s) {
        // The backend request is asynchronous, so the Intercom registration below runs at once
        // without waiting for it.
        saveFireBaseToken(s);
        intercomPushClient.sendTokenToIntercom(getApplication(), s);

    }

    private void saveFireBaseToken(String firebaseToken) {
        IApiService apiService = ApiManager.getGsonRetrofit().create(IApiService.class);
        FirebaseRequest request = new FirebaseRequest();
        request.setFireBaseToken(firebaseToken);
        // enqueue delivers the result later on a callback. A non-200 code or a status other than
        // "ok" gets no retry. A missing body or status throws inside the try and is only printed.
        apiService.saveFirebaseToken(request).enqueue(new Callback<Responce<Object>>() {
            @Override
            public void onResponse(final Call<Responce<Object>> call, final Response<Responce<Object>> response) {
                try {
                    if (response.code() == 200) {
                        if (response.body().getStatus().equals("ok")) {

                        }
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }

            }


            @Override
            public void onFailure(final Call<Responce<Object>> call, final Throwable t) {
                t.printStackTrace();

            }
        });
    }

}
