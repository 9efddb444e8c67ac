/*
 * Shows a paged feed of posts in a RecyclerView that reads the shared FeedsCashe list, with
 * pull-to-refresh, a favorites-only toggle and a banner that announces new posts. getPosts builds
 * a PostRequest from an offset, a count, the favorites flag and the activity's timezone offset,
 * then sends it through Retrofit. On success it clears or fills FeedsCashe and tells the adapter
 * to redraw. Scrolling asks for later blocks of 20, while refresh, a language change and the
 * toggle ask again from offset zero. A Handler asks for the new-post count 20 seconds after each
 * answer while the view exists, and shows the banner when the count is positive.
 */
package com.example.blipy.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.example.blipy.R;
import com.example.blipy.activities.HomeActivity;
import com.example.blipy.adapters.NewsFeedAdapter;
import com.example.blipy.helpers.ApiManager;
import com.example.blipy.helpers.BlipyApplication;
import com.example.blipy.helpers.EndlessScrollListener;
import com.example.blipy.helpers.FeedsCashe;
import com.example.blipy.helpers.IApiService;
import com.example.blipy.helpers.LanguageCashe;
import com.example.blipy.models.PostRequest;
import com.example.blipy.models.PostResponce;
import com.example.blipy.models.Responce;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PostFragment extends Fragment implements View.OnClickListener {
    private RecyclerView feedRecycler;
    private NewsFeedAdapter newsFeedAdapter;
    private TextView emptyTitle, newPostsTxt, emptyMessage, header;
    private RelativeLayout emptyState, showFav;
    private LinearLayout newPostsContent;
    private ProgressBar progressBar, smallProgres;
    /**
     * Shared by the onLoadMore callback and getPosts, which calls resetState on it whenever the
     * list starts over from the first block.
     */
    EndlessScrollListener scrollListener;
    private SwipeRefreshLayout swipeRefreshLayout;
    private boolean isrefreshProgres;
    /**
     * Sent as the favorite filter in every PostRequest; the heart views toggle it and a tap on the
     * new-posts banner clears it.
     */
    private boolean isFavSelected;

    /*follow Animation */
    private LottieAnimationView fill, unfill;
    /**
     * A Handler built with no arguments uses the looper of the thread that creates the fragment,
     * so poll runs on that thread.
     */
    private final Handler pollHandler = new Handler();
    /**
     * A single Runnable instance, so that removeCallbacks cancels exactly the pending poll.
     */
    private final Runnable poll = () -> checkUpdate();


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.post_fragment, container, false);
        // Views are bound before polling starts, because checkUpdate changes newPostsContent.
        initViews(v);
        getNewPosts();
        return v;
    }

    private void initViews(View v) {

        feedRecycler = v.findViewById(R.id.feed_recycler);
        LinearLayoutManager mlayoutManager = new LinearLayoutManager(getContext()) {
            // Returning true lets the item animator run predictive animations for items that move
            // into or out of view.
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return true;
            }
        };

        /* follow Animation */
        fill = v.findViewById(R.id.fill);
        unfill = v.findViewById(R.id.unfill);
        unfill.setOnClickListener(this);
        fill.setOnClickListener(this);


        newPostsContent = v.findViewById(R.id.new_post_content);
        newPostsContent.setOnClickListener(this);
        newPostsTxt = v.findViewById(R.id.new_posts_txt);

        header = v.findViewById(R.id.header);
        emptyTitle = v.findViewById(R.id.txt_title);
        emptyMessage = v.findViewById(R.id.txt_message);
        progressBar = v.findViewById(R.id.progress_circular);

        feedRecycler.setLayoutManager(mlayoutManager);
        emptyState = v.findViewById(R.id.empty_content);
        showFav = v.findViewById(R.id.show_fav);
        showFav.setOnClickListener(this);
        smallProgres = v.findViewById(R.id.progress_small);
        swipeRefreshLayout = v.findViewById(R.id.swipe);
        swipeRefreshLayout.setColorSchemeResources(R.color.mainbg_start);
        // Retain an instance so that you can call `resetState()` for fresh searches
        scrollListener = new EndlessScrollListener(mlayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Triggered only when new data needs to be appended to the list
                getPosts(--page * 20, 20, false, false);
            }
        };

        // The adapter reads the list from FeedsCashe.getItems(); getPosts changes that cache and
        // then calls notifyDataSetChanged to update the screen.
        newsFeedAdapter = new NewsFeedAdapter(FeedsCashe.getItems(), getActivity().getBaseContext());
        feedRecycler.setItemAnimator(new DefaultItemAnimator());
        feedRecycler.addOnScrollListener(scrollListener);
        feedRecycler.setAdapter(newsFeedAdapter);

        // isRefresh clears the cache before the new first block is stored, and hideProgress keeps
        // the center spinner hidden because the swipe indicator is already showing.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            getPosts(0, 20, true, true);
            newPostsContent.setVisibility(View.GONE);
        });

        // A feed already in the cache is shown without a request; otherwise the first block is
        // loaded, and because skip is 0 the full-size progressBar appears.
        if (FeedsCashe.getItems() != null && !FeedsCashe.getItems().isEmpty()) {
            feedRecycler.setAdapter(newsFeedAdapter);
            newsFeedAdapter.notifyDataSetChanged();
        } else {
            getPosts(0, 20, false, false);
        }

        setTexts(false);
        // Both animations return to their first frame, and only one of the two views is left
        // visible.
        fill.setProgress(0);
        unfill.setProgress(0);
        if (isFavSelected) {
            unfill.setVisibility(View.VISIBLE);
            fill.setVisibility(View.GONE);

        } else {
            fill.setVisibility(View.VISIBLE);
            unfill.setVisibility(View.GONE);
        }

    }

    public void setTexts(boolean isLangChanged) {

        // Texts are set only when at least one language map has entries; otherwise the layout
        // keeps its own texts.
        if (!LanguageCashe.getTextMapKo().isEmpty() || !LanguageCashe.getTextMapEng().isEmpty()) {
            header.setText(LanguageCashe.getText("Feed_Header"));
            emptyTitle.setText(LanguageCashe.getText("Feed_EmptyTitle"));
            emptyMessage.setText(LanguageCashe.getText("Feed_EmptyDiscription"));
            newPostsTxt.setText(LanguageCashe.getText("Feed_NewPost"));
        }
        // After a language change the first block is loaded again with isRefresh set, so the cache
        // is replaced.
        if (isLangChanged)
            getPosts(0, 20, true, false);
    }

    private void getNewPosts() {
        // This polls for new posts 20 seconds after the view is created. checkUpdate schedules the
        // next poll only from a response while the view exists, so a network failure ends the
        // polling. One poll at most is pending, and destroying the view cancels it.
        pollHandler.removeCallbacks(poll);
        pollHandler.postDelayed(poll, 20000);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        pollHandler.removeCallbacks(poll);
    }


    public void scroll() {
        // Exceptions are caught and printed, for example a NullPointerException if this runs
        // before initViews has set feedRecycler.
        try {
            feedRecycler.smoothScrollToPosition(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void checkUpdate() {
        ApiManager.getGsonRetrofit().create(IApiService.class).getNewPostCount().enqueue(new Callback<Responce<Integer>>() {
            @Override
            public void onResponse(Call<Responce<Integer>> call, Response<Responce<Integer>> response) {
                try {
                    // The next poll is queued before the body is read, so it is still queued if
                    // reading the body throws; once getView returns null the chain stops.
                    if (getView() != null) getNewPosts();
                    // A null body makes this throw a NullPointerException, which the catch below
                    // prints.
                    if (response.code() == 200 && response.body().getStatus().equals("ok")) {
                        if (response.body().getData() > 0) {
                            // The banner is only shown here; swipe refresh, the favorites toggle
                            // and a tap on the banner hide it.
                            newPostsContent.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<Responce<Integer>> call, Throwable t) {
              t.printStackTrace();
            }
        });
    }

    /**
     * skip is the number of posts to pass over and take is how many to return; isRefresh replaces
     * the cache instead of keeping it.
     */
    private void getPosts(int skip, int take, boolean isRefresh, boolean hideProgress) {


        IApiService postService =
                ApiManager.getGsonRetrofit().create(IApiService.class);
        PostRequest postRequest = new PostRequest();
        postRequest.setSkip(skip);
        postRequest.setFavorite(isFavSelected);
        postRequest.setTake(take);
        // The empty state stays hidden until an answer shows there is nothing to list.
        emptyState.setVisibility(View.GONE);
        /* timezone offset */
        postRequest.setTimezoneOffsetInMinutes(((HomeActivity) requireActivity()).getOffsetMinutes());
        // Later blocks show the small spinner and the first block shows the large one;
        // hideProgress then hides the large one again.
        if (skip > 0)
            smallProgres.setVisibility(View.VISIBLE);
        else
            progressBar.setVisibility(View.VISIBLE);
        if (hideProgress)
            progressBar.setVisibility(View.GONE);
        postService.getPosts(postRequest).enqueue(new Callback<Responce<PostResponce>>() {
            @Override
            public void onResponse(Call<Responce<PostResponce>> call, Response<Responce<PostResponce>> response) {
                // An answer that arrives after the fragment has left its activity is dropped.
                if (getActivity() == null) return;
                if (response.code() == 200) {
                    if (response.body().getStatus().equals("ok")) {
                        // A first block in favorites mode clears the cache and resets paging even
                        // when the answer has no items, so an empty favorites list reaches the
                        // empty state.
                        if (isFavSelected && skip == 0) {
                            scrollListener.resetState();
                            feedRecycler.addOnScrollListener(scrollListener);
                            FeedsCashe.getItems().clear();
                        }
                        if (response.body().getData().getItems() != null && !response.body().getData().getItems().isEmpty()) {

                            // Clearing happens only when items came back, so a refresh with an
                            // empty answer keeps the old feed on screen.
                            if (isRefresh) {
                                scrollListener.resetState();
                                feedRecycler.addOnScrollListener(scrollListener);
                                FeedsCashe.getItems().clear();
                            }

                            FeedsCashe.setItems(response.body().getData().getItems());

                        } else {
                            // The empty state appears only when nothing at all is cached.
                            if (FeedsCashe.getItems().isEmpty())
                                emptyState.setVisibility(View.VISIBLE);

                        }
                        newsFeedAdapter.notifyDataSetChanged();

                    } else {
                        ((HomeActivity) getActivity()).showRedToast(LanguageCashe.getText("ErrMsg_ExceptionBakend"));
                    }
                } else {
                    ((HomeActivity) getActivity()).showRedToast(LanguageCashe.getText("ErrMsg_ExceptionBakend"));
                    if (FeedsCashe.getItems().isEmpty()) {
                        emptyState.setVisibility(View.VISIBLE);
                    }
                }
                // Every answer that reaches this point stops all three indicators, whatever its
                // status.
                swipeRefreshLayout.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                smallProgres.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<Responce<PostResponce>> call, Throwable t) {
                // A network failure keeps the cached posts and shows the empty state only when the
                // cache is empty.
                if (FeedsCashe.getItems().isEmpty()) {
                    emptyState.setVisibility(View.VISIBLE);
                }
                t.printStackTrace();
                swipeRefreshLayout.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                smallProgres.setVisibility(View.GONE);

            }
        });
    }

    public boolean scrollOnBack() {

        // The return value tells the caller whether the back press was used: at position 2 or
        // beyond the list scrolls to the top and returns true, while at position 1 it returns
        // false.
        if (((LinearLayoutManager) feedRecycler.getLayoutManager()).findFirstVisibleItemPosition() >= 2) {
            feedRecycler.smoothScrollToPosition(0);
            return true;
        } else
            return false;
    }


    public String getLng() {
        // Reads "language" from the preferences file named by R.string.pref2 and returns the
        // default given here when the key is absent.
        SharedPreferences sharedPrefs2 = BlipyApplication.getAppContext().getSharedPreferences(BlipyApplication.getAppContext().getString(R.string.pref2), Context.MODE_PRIVATE);
        return sharedPrefs2.getString("language", "");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.unfill:
            // Both heart views share this branch, so a tap on either flips isFavSelected and swaps
            // which view is visible.
            case R.id.fill:
                if (isFavSelected) {
                    unfill.playAnimation();
                    unfill.setVisibility(View.VISIBLE);
                    fill.setVisibility(View.GONE);
                    fill.setProgress(0);
                    isFavSelected = false;
                } else {
                    // Turning favorites on hides the new-posts banner.
                    newPostsContent.setVisibility(View.GONE);
                    fill.playAnimation();
                    fill.setVisibility(View.VISIBLE);
                    unfill.setVisibility(View.GONE);
                    unfill.setProgress(0);
                    isFavSelected = true;
                }
                // Each toggle reloads the first block with isRefresh set, so the cache holds only
                // posts that match the new filter.
                getPosts(0, 20, true, false);
                break;
            case R.id.new_post_content:
                try {
                    // A tap on the banner leaves favorites mode first, so the reload below fetches
                    // the full feed.
                    if (isFavSelected) {
                        unfill.playAnimation();
                        unfill.setVisibility(View.VISIBLE);
                        fill.setVisibility(View.GONE);
                        isFavSelected = false;
                    }
                    feedRecycler.smoothScrollToPosition(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                newPostsContent.setVisibility(View.GONE);
                getPosts(0, 20, true, false);
                break;
        }
    }
}
