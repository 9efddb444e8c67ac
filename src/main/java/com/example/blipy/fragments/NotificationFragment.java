/*
 * Shows a paged list of notifications that lives in the shared NotificationsCashe list, which the
 * adapter is built on. initViews wires the recycler, the pull-to-refresh and an endless scroll
 * listener, and it fetches the first page only when the cache is empty. getNotifications sends a
 * skip/take request with the activity's timezone offset, hands any returned items to
 * NotificationsCashe and redraws the adapter. A refresh first resets the scroll paging and clears
 * the cache. setTexts applies localized strings and can start a refresh, and scroll moves the list
 * back to the top.
 */
package com.example.blipy.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.blipy.R;
import com.example.blipy.activities.HomeActivity;
import com.example.blipy.adapters.NotificationAdapter;
import com.example.blipy.helpers.ApiManager;
import com.example.blipy.helpers.EndlessScrollListener;
import com.example.blipy.helpers.IApiService;
import com.example.blipy.helpers.LanguageCashe;
import com.example.blipy.helpers.NotificationsCashe;
import com.example.blipy.models.NotResponce;
import com.example.blipy.models.NoteRequest;
import com.example.blipy.models.Responce;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationFragment extends Fragment {
    private RecyclerView notificationRecycler;
    private RelativeLayout emptyState ;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private NotificationAdapter notificationAdapter;
    private ImageView emptyBg;
    private TextView emptyTitle , emptyMessage , header;
     private ProgressBar smallProgres;
    /**
     * Built in initViews. On a refresh its paging state is reset and it is added to the recycler
     * again.
     */
    EndlessScrollListener scrollListener ;

    public NotificationFragment() {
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
        View view = inflater.inflate(R.layout.notification_fragment , container  ,false) ;
        initViews(view);
        return view ;
    }

     /**
      * Loads take items starting at skip. It is called with (0, 20, true) for a refresh, with (0,
      * 20, false) for the first load, and with (page - 1) * 20 from the scroll listener. The
      * response callback hides both progress indicators.
      */
     public void getNotifications(int skip , int take , boolean isRefresh){
         IApiService iApiService = ApiManager.getGsonRetrofit().create(IApiService.class) ;
         NoteRequest request = new NoteRequest() ;
         request.setSkip(skip);
         request.setTake(take);
         // The empty view is hidden during the load, and the callback shows it again if the list
         // is still empty.
         emptyState.setVisibility(View.GONE);
         // A later page shows only the small indicator so the list stays visible, while the first
         // page shows the full one.
         if (skip > 0 )
             smallProgres.setVisibility(View.VISIBLE);
         else
             progressBar.setVisibility(View.VISIBLE);
         // The host must be a HomeActivity, or this cast throws. requireActivity throws if the
         // fragment is detached.
         request.setTimezoneOffsetInMinutes(((HomeActivity)requireActivity()).getOffsetMinutes());
         iApiService.getNotificationList(request).enqueue(new Callback<Responce<NotResponce>>() {
             @Override
             public void onResponse(Call<Responce<NotResponce>> call, Response<Responce<NotResponce>> response) {
                 // An answer that arrives after the fragment has left its activity is dropped.
                 if (getActivity() == null) return;
                 if (response.code() == 200 ){
                     if (response.body().getStatus().equals("ok")){
                         try {
                             // A null or empty item list leaves the cache as it is.
                             if (response.body().getData().getItems() != null && !response.body().getData().getItems().isEmpty()) {
                                 // The cache is cleared only when the reply has items, so a
                                 // refresh that returns nothing keeps the old list on screen.
                                 if (isRefresh) {
                                     scrollListener.resetState();
                                     notificationRecycler.addOnScrollListener(scrollListener);
                                     NotificationsCashe.getItems().clear();
                                 }
                                 NotificationsCashe.setItems(response.body().getData().getItems());
                             }
                             // The adapter is redrawn even when the page brought no items.
                             notificationAdapter.notifyDataSetChanged();
                             if (NotificationsCashe.getItems().isEmpty() ){
                                     emptyState.setVisibility(View.VISIBLE);
                             }
                         }catch (Exception e){
                             emptyState.setVisibility(View.VISIBLE);
                             e.printStackTrace();
                         }
                     }else {
                         ((HomeActivity)getActivity()).showRedToast(LanguageCashe.getText("ErrMsg_ExceptionBakend"));
                     }
                 }else {
                     ((HomeActivity)getActivity()).showRedToast(LanguageCashe.getText("ErrMsg_ExceptionBakend"));

                     emptyState.setVisibility(View.VISIBLE);
                 }
                 progressBar.setVisibility(View.GONE);
                 smallProgres.setVisibility(View.GONE);

             }

             @Override
             public void onFailure(Call<Responce<NotResponce>> call, Throwable t) {
                     // On a network failure the list already shown stays, and the empty view
                     // appears only if nothing is cached.
                     if (NotificationsCashe.getItems().isEmpty()) {
                         emptyState.setVisibility(View.VISIBLE);
                     }
                 t.printStackTrace();
                 progressBar.setVisibility(View.GONE);
                 smallProgres.setVisibility(View.GONE);
             }
         });
     }

    /**
     * If this runs before onCreateView, notificationRecycler is still null, and the exception is
     * caught and printed.
     */
    public void scroll() {
        try {
            notificationRecycler.smoothScrollToPosition(0);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Labels are set only when at least one of the two language maps is loaded. Passing true also
     * reloads from the first page as a refresh.
     */
    public void setTexts( boolean refresh) {
        if (!LanguageCashe.getTextMapKo().isEmpty() || !LanguageCashe.getTextMapEng().isEmpty()) {
            header.setText(LanguageCashe.getText("Notification_Header"));
            emptyTitle.setText(LanguageCashe.getText("Notification_EmptyTitle"));
            emptyMessage.setText(LanguageCashe.getText("Notification_EmptyDiscription"));
        }
        if (refresh){
            getNotifications(0 , 20 , true);
        }
    }

    private void initViews(View v){
        notificationRecycler = v.findViewById(R.id.notification_recycler);
        // Predictive item animations are turned on so the DefaultItemAnimator set below can
        // animate changes.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return true;
            }
        };
        swipeRefreshLayout = v.findViewById(R.id.swipe);
        swipeRefreshLayout.setColorSchemeResources(R.color.mainbg_start);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner stops at once, and the fragment's own progress bar shows the
                // load instead.
                swipeRefreshLayout.setRefreshing(false);
                getNotifications(0 ,20 , true);
            }
        });
        progressBar = v.findViewById(R.id.progress_circular);
        emptyState = v.findViewById(R.id.empty_content);
        emptyBg = v.findViewById(R.id.bg_img);
        header = v.findViewById(R.id.header);
        emptyBg.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.empty_notification_bg));
        emptyTitle = v.findViewById(R.id.txt_title);
        emptyMessage = v.findViewById(R.id.txt_message);
        smallProgres = v.findViewById(R.id.progress_small);

        // The adapter is given the cached list, so what it shows depends on what
        // NotificationsCashe holds.
        notificationAdapter = new NotificationAdapter(NotificationsCashe.getItems() , getActivity());
        notificationRecycler.setLayoutManager(layoutManager);
        notificationRecycler.setItemAnimator(new DefaultItemAnimator());
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // This turns a page number into an offset of 20 items per page. For example, page
                // 1 gives skip 0 and page 3 gives skip 40.
                int pos = (page -1 )* 20 ;
                getNotifications(pos , 20 ,false  );
            }
        } ;
        notificationRecycler.addOnScrollListener(scrollListener);
        notificationRecycler.setAdapter(notificationAdapter);
        // With a non-empty cache the stored items are shown without a network call, and only a
        // pull-to-refresh fetches newer ones.
        if (NotificationsCashe.getItems() != null && !NotificationsCashe.getItems().isEmpty()){
            notificationRecycler.setAdapter(notificationAdapter);
            notificationAdapter.notifyDataSetChanged();
        }   else {
            // The refresh flag is false because the cache is already empty and there is nothing to
            // clear.
            getNotifications(0 , 20 , false);
        }
        // This applies the labels without starting a second load.
        setTexts(false);
    }

 }
