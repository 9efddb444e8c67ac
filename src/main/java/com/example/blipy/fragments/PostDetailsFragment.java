/*
 * Loads one post by its id and fills in the title, date, HTML body and banner image. onCreate
 * reads the id, and onCreateView binds the views and starts getPostById. The callback fills the
 * views, loads the banner with Glide and hides the Lottie animation once the image is ready, then
 * reports the view through trackCardView. Error replies and failures show a toast, and the host
 * activity must be a BaseActivity.
 */
package com.example.blipy.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.example.blipy.R;
import com.example.blipy.activities.BaseActivity;
import com.example.blipy.helpers.ApiManager;
import com.example.blipy.helpers.IApiService;
import com.example.blipy.helpers.LanguageCashe;
import com.example.blipy.models.FeedItems;
import com.example.blipy.models.Responce;
import com.santalu.aspectratioimageview.AspectRatioImageView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows a single post loaded by its id. newInstance keeps the id in the arguments, so a fragment
 * recreated by the system loads the same post.
 */
public class PostDetailsFragment extends Fragment {
    private TextView contentTxt , date , header ,title ;
    private AspectRatioImageView bannerImage ;
    /**
     * Read from the arguments in onCreate. getInt gives 0 if the key is absent.
     */
    private int id ;
    private LottieAnimationView animationView ;


    public static PostDetailsFragment newInstance(int id ){
         PostDetailsFragment fragment = new PostDetailsFragment() ;
         Bundle args = new Bundle() ;
         args.putInt("id", id) ;
         fragment.setArguments(args) ;
         return fragment ;
    }

    public PostDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must have been built through newInstance, because getArguments() returns
        // null otherwise and this call throws.
        id = getArguments().getInt("id") ;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.post_detail , container ,false) ;
        contentTxt = v.findViewById(R.id.main_txt);
        bannerImage = v.findViewById(R.id.banner_image);
        date = v.findViewById(R.id.date_txt);
        header = v.findViewById(R.id.header);
        title = v.findViewById(R.id.feed_title);
        animationView = v.findViewById(R.id.bg_img_animation);
        // The request starts after every view field is assigned, so the callback can fill them.
        getPostById();
        return v ;
    }

    private void getPostById(){
        IApiService apiService = ApiManager.getGsonRetrofit().create(IApiService.class) ;
        // The post with this id is requested, and the reply is handled asynchronously in the
        // callback below.
        apiService.getPostById(id).enqueue(new Callback<Responce<FeedItems>>() {
            @Override
            public void onResponse(Call<Responce<FeedItems>> call, final Response<Responce<FeedItems>> response) {
                // An answer that arrives after the fragment has left its activity is dropped.
                if (getActivity() == null) return;
                try{
                    if (response.code() == 200 ){
                        if (response.body().getStatus().equals("ok")){
                            // The post body arrives as HTML. LinkMovementMethod makes the links in
                            // it tappable.
                            contentTxt.setText(Html.fromHtml(response.body().getData().getContentHtml()));
                            contentTxt.setMovementMethod(LinkMovementMethod.getInstance());
                            date.setText(response.body().getData().getDate());
                            title.setText(response.body().getData().getTitle());
                            Glide.with(getActivity().getBaseContext())
                                    .load(response.body().getData().getLogoUrl())
                                    .centerCrop()
                                    .listener(new RequestListener<Drawable>() {
                                        @Override
                                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                            // The animation is hidden only once an image has
                                            // loaded, so it stays visible if loading fails.
                                            animationView .setVisibility(View.GONE);
                                            return false;
                                        }
                                    })
                                    .into(bannerImage);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The screen header also shows the post title.
                                    header.setText(response.body().getData().getTitle());
                                }
                            });

                            ((BaseActivity)getActivity()).trackCardView(response.body().getData().getCategory(),
                                    response.body().getData().getTitle(),response.body().getData().isFavorite(),"Norifications",""+response.body().getData().getId());
                        }else {
                            ((BaseActivity)getActivity()).showToast(LanguageCashe.getText("ErrMsg_ExceptionBakend"));
                        }
                    }else {
                        ((BaseActivity)getActivity()).showToast(LanguageCashe.getText("ErrMsg_ExceptionBakend"));
                    }
                }catch (Exception e){
                    // Any exception while filling the views is printed, and no toast is shown.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<Responce<FeedItems>> call, Throwable t) {
                // As in onResponse, a failure after the fragment has left its activity is ignored.
                if (getActivity() == null) return;
                ((BaseActivity)getActivity()).showToast(LanguageCashe.getText("ErrMsg_ExceptionBakend"));
                t.printStackTrace();
            }
        });
    }
}
