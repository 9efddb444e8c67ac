/*
 * Lets the user turn notifications on or off and pick the notice and event categories. initViews
 * first sets the switches from the cached response, then getNotifications asks the server and
 * overwrites both the cache and the switches. The master switch only shows or hides the category
 * rows and does not change their switches. updateNotifications copies the switch states into the
 * cache, sends them with urgent forced to true, and on success fetches the stored values again.
 */
package com.example.blipy.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.blipy.R;
import com.example.blipy.helpers.ApiManager;
import com.example.blipy.helpers.IApiService;
import com.example.blipy.helpers.LanguageCashe;
import com.example.blipy.helpers.NotificationCashe;
import com.example.blipy.models.NotificationRequest;
import com.example.blipy.models.NotificationResponce;
import com.example.blipy.models.Responce;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Notification settings screen. The switch states are read from NotificationCashe on open, then
 * from the server, and are sent to the server when the fragment pauses and again when its view is
 * destroyed.
 */
public class NotificationSetup extends Fragment {

    /**
     * all is the master switch. Only notice and event have their own switches, and urgent has a
     * row but no switch.
     */
    private Switch all , notice , event ;
    private RelativeLayout urgentCont , noticeContent , eventContent ;
    private TextView title , receiveTxt , urgentTxt , noticeTxt , eventTxt , header ;

    public NotificationSetup() {
        // Required empty public constructor
    }

     @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
     }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.notification_setup_fragment , container , false);
        initViews(view);
        return view ;
    }

    private void initViews(View v){
        all = v.findViewById(R.id.all_switch);
        notice = v.findViewById(R.id.notice_switch);
        event = v.findViewById(R.id.event_switch);
        urgentCont = v.findViewById(R.id.urgent_content);
        noticeContent = v.findViewById(R.id.notice_content);
        eventContent = v.findViewById(R.id.event_content);
        header = v.findViewById(R.id.header);
        title = v.findViewById(R.id.txt);
        receiveTxt = v.findViewById(R.id.txt_1);
        urgentTxt = v.findViewById(R.id.txt_2);
        noticeTxt = v.findViewById(R.id.txt_3);
        eventTxt = v.findViewById(R.id.txt_4);
        // When the cached flag is on, the rows are shown but the master switch is left as the
        // layout sets it until the server reply arrives. When the flag is off, it is unchecked.
        if (NotificationCashe.getNotificationResponce().isNotificationOn())
            showNotifications();
        else {
            urgentCont.setVisibility(View.GONE);
            noticeContent.setVisibility(View.GONE);
            eventContent.setVisibility(View.GONE);
            all.setChecked(false);
        }
        event.setChecked(NotificationCashe.getNotificationResponce().isEvents());
        notice.setChecked(NotificationCashe.getNotificationResponce().isNotice());
        // The listener is set after the first setChecked calls, so seeding does not run it. The
        // later setChecked from the server reply does run it and updates which rows are visible.
        all.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked){
               showNotifications();
            }else {
                urgentCont.setVisibility(View.GONE);
                noticeContent.setVisibility(View.GONE);
                eventContent.setVisibility(View.GONE);
            }
        });

       setTexts();
       // The server fetch runs after the cached values are applied, so the server values win once
       // they arrive.
       getNotifications();
    }


   private void setTexts(){
      // Labels are set only when at least one language map has been loaded.
      if (!LanguageCashe.getTextMapKo().isEmpty() || !LanguageCashe.getTextMapEng().isEmpty()) {
         header.setText(LanguageCashe.getText("Notifications_Header"));
         title.setText(LanguageCashe.getText("Notifications_Title1"));
         receiveTxt.setText(LanguageCashe.getText("Notifications_ReceiveNotifications"));
         urgentTxt.setText(LanguageCashe.getText("Notifications_Urgent"));
         noticeTxt.setText(LanguageCashe.getText("Notifications_Notice"));
         eventTxt.setText(LanguageCashe.getText("Notifications_Event"));
      }
    }
    private void showNotifications(){
        urgentCont.setVisibility(View.VISIBLE);
        noticeContent.setVisibility(View.VISIBLE);
        eventContent.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen sends the current switch states.
        updateNotifications();
    }

    /**
     * The cache is updated before the request is sent, so reopening the screen shows these values
     * even if the request fails.
     */
    private void updateNotifications(){
        IApiService apiService = ApiManager.getGsonRetrofit().create(IApiService.class) ;
         NotificationCashe.getNotificationResponce().setNotificationOn(all.isChecked());
         NotificationCashe.getNotificationResponce().setEvents(event.isChecked());
         NotificationCashe.getNotificationResponce().setNotice(notice.isChecked());
        NotificationRequest request = new NotificationRequest() ;
        request.setNotificationOn(all.isChecked());
        request.setEvents(event.isChecked());
        // Urgent is always sent as true because no switch controls it.
        request.setUrgent(true);
        request.setNotice(notice.isChecked());
        apiService.updateNotifications(request).enqueue(new Callback<Responce<NotificationResponce>>() {
            @Override
            public void onResponse(Call<Responce<NotificationResponce>> call, Response<Responce<NotificationResponce>> response) {
              // Exceptions such as a null body are caught and printed, and nothing is shown to the
              // user.
              try {
                  if (response.code() == 200 ){
                      if (response.body().getStatus().equals("ok")){
                          // After a successful save, the values the server stored are fetched back
                          // into the cache and the switches.
                          getNotifications();
                      }
                  }


              }catch (Exception e){e.printStackTrace();}

            }

            @Override
            public void onFailure(Call<Responce<NotificationResponce>> call, Throwable t) {
                 t.printStackTrace();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This sends the switch states again after the one sent from onPause. The fields still
        // hold the switch objects, so their checked states can be read.
        updateNotifications();
    }

    private void getNotifications(){
        IApiService apiService = ApiManager.getGsonRetrofit().create(IApiService.class) ;
        apiService.getNotifications().enqueue(new Callback<Responce<NotificationResponce>>() {
            @Override
            public void onResponse(Call<Responce<NotificationResponce>> call, Response<Responce<NotificationResponce>> response) {
                try {
                    if (response.code() == 200 ){
                        if (response.body().getStatus().equals("ok")){
                            // The cache is updated even when the view is gone.
                            NotificationCashe.setNotificationResponce(response.body().getData());
                            // When the reply arrives after the view is destroyed, for example
                            // after the save from onDestroyView, only the cache is updated.
                            if (getView() != null) {
                                NotificationResponce data = response.body().getData();
                                all.setChecked(data.isNotificationOn());
                                event.setChecked(data.isEvents());
                                notice.setChecked(data.isNotice());
                            }

                        }
                    }

                }catch (Exception e){e.printStackTrace();}

            }

            @Override
            public void onFailure(Call<Responce<NotificationResponce>> call, Throwable t) {
                 t.printStackTrace();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
