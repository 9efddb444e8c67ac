/*
 * Binds news-feed items into rows. Each row has HTML body text that collapses behind a "see more"
 * control, a gradient-coloured label, a banner image loaded by Glide and a favourite toggle built
 * from two Lottie views. A tap on the toggle sets the item's favourite flag in the list at once,
 * plays the matching animation, sends a Mixpanel event and posts the new state through setFavorite
 * without checking the reply. Every bind also sends a "card_view" event, so a row that scrolls
 * back into view is tracked again.
 */
package com.example.blipy.adapters;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.example.blipy.R;
import com.example.blipy.helpers.ApiManager;
import com.example.blipy.helpers.ExpandableTextView;
import com.example.blipy.helpers.IApiService;
import com.example.blipy.helpers.LanguageCashe;
import com.example.blipy.models.FeedItems;
import com.example.blipy.models.Responce;
import com.example.blipy.models.SetfavRequest;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.santalu.aspectratioimageview.AspectRatioImageView;

import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewsFeedAdapter extends RecyclerView.Adapter<NewsFeedAdapter.ItemHolder> {

    private Context context;
    /**
     * Held by reference, not copied; favourite taps write into these same FeedItems objects.
     */
    private List<FeedItems> items;

    MixpanelAPI mixpanel;
    /**
     * Holds one row's views. The two Lottie views fill and unfill are shown one at a time and act
     * as the add-favourite and remove-favourite buttons.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {


        private ExpandableTextView contentTxt;
        private AspectRatioImageView bannerImage;
        private TextView date;
        private FrameLayout effect;
        private Button seeMore;
        private TextView title;
        LottieAnimationView fill;
        private LinearLayout seeMore_content;
        private TextView seeMoreTxt;
        private LottieAnimationView animationView;
        LottieAnimationView unfill;
        public ItemHolder(View v) {
            super(v);

            seeMore = v.findViewById(R.id.btn_more);
            contentTxt = v.findViewById(R.id.main_txt);
            bannerImage = v.findViewById(R.id.banner_image);
            date = v.findViewById(R.id.date_txt);

            effect = v.findViewById(R.id.effect);
            title = v.findViewById(R.id.feed_title);
            seeMore_content = v.findViewById(R.id.see_more_content);
            seeMoreTxt = v.findViewById(R.id.txt_see_more);
            animationView = v.findViewById(R.id.bg_img_animation);
            fill = v.findViewById(R.id.fill);
            unfill = v.findViewById(R.id.unfill);
        }
    }

    public NewsFeedAdapter(List<FeedItems> items, Context context) {
        this.items = items;
        this.context = context;
        // Stored once per adapter and used by every bind and tap in it.
        mixpanel = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_item, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        // Html.fromHtml turns the item's HTML into styled text, and LinkMovementMethod makes the
        // links in it tappable.
        holder.contentTxt.setText(Html.fromHtml(items.get(position).getContentHtml()));
        holder.contentTxt.setMovementMethod(LinkMovementMethod.getInstance());
        holder.date.setText(items.get(position).getDate());
        holder.title.setText(items.get(position).getTitle());
        holder.seeMoreTxt.setText(LanguageCashe.getText("Button_SeeMore"));
        // The gradient runs from the first colour to the second across the measured label width,
        // e.g. 0 to 120 px across and 0 to the text size down for a 120 px label. CLAMP keeps the
        // end colours beyond those bounds.
        float width = holder.seeMoreTxt.getPaint().measureText(holder.seeMoreTxt.getText().toString());
        Shader textShader = new LinearGradient(0, 0, width, holder.seeMoreTxt.getTextSize(),
                new int[]{Color.parseColor("#92DA7F"), Color.parseColor("#40BCA1")},
                null, Shader.TileMode.CLAMP);
        holder.seeMoreTxt.getPaint().setShader(textShader);
        // Re-enabled on every bind because a recycled row may have been disabled by a tap whose
        // end listener is removed further down before it could run.
        holder.fill.setEnabled(true);
        holder.unfill.setEnabled(true);
        // Every bind starts collapsed, so a recycled row does not stay expanded from its previous
        // item.
        holder.contentTxt.collapse();

        // Expanding is one-way: the control hides itself, and nothing here collapses the text
        // again until the row is rebound.
        holder.seeMore_content.setOnClickListener(v -> {
            holder.contentTxt.expand();
            holder.seeMore_content .setVisibility(View.GONE);

        });
        // post() waits until the text has been laid out, when getLineCount is valid. Bodies under
        // 3 lines hide the control, so 2 lines hide it and 3 show it. The VISIBLE branch also
        // brings back a control that an earlier expand hid on a recycled row.
        holder.contentTxt.post(() -> {
            if (holder.contentTxt.getLineCount() < 3) {
                holder.seeMore_content.setVisibility(View.GONE);
            } else {
                holder.seeMore_content.setVisibility(View.VISIBLE);
            }

        });




        // Reset both views before choosing one so a recycled row never shows the previous item's
        // animation state; a running toggle animation and its end listeners are dropped. An item
        // already marked favourite shows "unfill", so tapping it removes the mark.
        holder.fill.removeAllAnimatorListeners();
        holder.unfill.removeAllAnimatorListeners();
        holder.fill.cancelAnimation();
        holder.unfill.cancelAnimation();
        holder.fill.setVisibility(View.GONE);
        holder.unfill.setVisibility(View.GONE);
        holder.fill.setProgress(0f);
        holder.unfill.setProgress(0f);
        if (items.get(position).isFavorite()) {
            holder.fill.setVisibility(View.GONE);
            holder.fill.setProgress(0f);
            holder.unfill.setVisibility(View.VISIBLE);
        } else {
            holder.fill.setVisibility(View.VISIBLE);
            holder.unfill.setVisibility(View.GONE);
            holder.unfill.setProgress(0f);
        }
        // A tap on either view disables both until the animation ends, so a second tap cannot
        // start the opposite toggle mid-animation.
        holder.fill.setOnClickListener(v -> {
            holder.fill.setEnabled(false);
            holder.unfill.setEnabled(false);
            // The flag is set in the list before the request is sent and is kept whatever the
            // server replies, so the row shows the new state at once.
            items.get(position).setFavorite(true);
            holder.fill.playAnimation();
            try {
                JSONObject props = new JSONObject();
                props.put("type", items.get(position).getCategory());
                props.put("title", items.get(position).getTitle());
                // Already true at this point, because the flag was set above.
                props.put("favorite", items.get(position).isFavorite());
                props.put("source", "Feed");
                props.put("action", "card as favorite");

                mixpanel.track("card_action", props);
            }catch (Exception e){
                e.printStackTrace();
            }
            setFavorite(items.get(position).getId(), true);
            // A new listener is added on every tap; the next bind removes them. Each one only
            // resets visibility and enabled state, so running several of them at once gives the
            // same result.
            holder.fill.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                     holder.unfill.setProgress(0f);
                     holder.fill.setVisibility(View.GONE);
                     holder.unfill.setVisibility(View.VISIBLE);
                    holder.fill.setEnabled(true);
                    holder.unfill.setEnabled(true);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });


        });


        holder.unfill.setOnClickListener(v -> {
            holder.fill.setEnabled(false);
            holder.unfill.setEnabled(false);
            items.get(position).setFavorite(false);
            // Unlike the fill handler, this one adds its end listener after playAnimation(); both
            // steps run on the main thread, so the listener is attached before the animation can
            // end.
            holder.unfill.playAnimation();
            // As with the fill listener, one listener is added per tap, and the next bind removes
            // them all.
            holder.unfill.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                   holder.fill.setProgress(0f);
                   holder.unfill.setVisibility(View.GONE);
                   holder.fill.setVisibility(View.VISIBLE);
                    holder.fill.setEnabled(true);
                    holder.unfill.setEnabled(true);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            try {
                JSONObject js = new JSONObject();
                js.put("type", items.get(position).getCategory());
                js.put("title", items.get(position).getTitle());
                // Reads false, because the flag was cleared before tracking.
                js.put("favorite", items.get(position).isFavorite());
                js.put("source", "Feed");
                js.put("action", "card as unfavorite");
                mixpanel.track("card_action", js);
            }catch (Exception e){
                e.printStackTrace();
            }
            setFavorite(items.get(position).getId(), false);
        });


        // Unlike the tap events, this one carries the card ID, and it records the favourite flag
        // as it stands at bind time.
        try {
            JSONObject props = new JSONObject();
            props.put("type", items.get(position).getCategory());
            props.put("title", items.get(position).getTitle());
            props.put("favorite", items.get(position).isFavorite());
            props.put("source", "Feed");
            props.put("card_id", items.get(position).getId());
            mixpanel.track("card_view", props);
        }catch (Exception e){
            e.printStackTrace();
        }



        // The animationView placeholder stays visible until the image is ready; it also stays if
        // loading fails, because onLoadFailed only returns false.
        Glide.with(context)
                .load(items.get(position).getLogoUrl())
                .centerCrop()
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false leaves the failure to Glide's default handling.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        holder.animationView.setVisibility(View.GONE);
                        // Returning false lets Glide still put the drawable into bannerImage; this
                        // listener only hides the placeholder.
                        return false;
                    }
                })
                .into(holder.bannerImage);

    }



    /**
     * The reply body is ignored and a failure is only printed, so the list and the server can
     * differ with nothing on screen to show it.
     */
    private void setFavorite(int postId, boolean fav) {
        IApiService apiService = ApiManager.getGsonRetrofit().create(IApiService.class);
        SetfavRequest request = new SetfavRequest();
        request.setPostId(postId);
        request.setFavorite(fav);
        Call<Responce<Object>> call = apiService.setFavorite(request);
        call.enqueue(new Callback<Responce<Object>>() {
            @Override
            public void onResponse(Call<Responce<Object>> call, Response<Responce<Object>> response) {
            }

            @Override
            public void onFailure(Call<Responce<Object>> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    @Override
    public int getItemCount() {

        return items.size() ;
    }

}
