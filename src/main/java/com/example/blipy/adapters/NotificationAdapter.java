/*
 * Binds notifications into rows showing a date, HTML content and a "see post" button, which opens
 * PostDetailsFragment over HomeActivity's content frame and sends a Mixpanel event. The button
 * appears only for items whose post ID is nonzero. setItems swaps in a whole new list and redraws
 * every row.
 */
package com.example.blipy.adapters;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.example.blipy.R;
import com.example.blipy.activities.HomeActivity;
import com.example.blipy.fragments.PostDetailsFragment;
import com.example.blipy.helpers.LanguageCashe;
import com.example.blipy.models.NotificationItem;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.List;

import org.json.JSONObject;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ItemHolder> {

    private Context context;
    private List<NotificationItem> items;
    MixpanelAPI mixpanel;

    public class ItemHolder extends RecyclerView.ViewHolder {


        private TextView dateTxt;
        private TextView content;
        private FrameLayout effect;
        private Button showMore;

        public ItemHolder(View v) {
            super(v);

            dateTxt = v.findViewById(R.id.date_txt);
            content = v.findViewById(R.id.main_txt);
            showMore = v.findViewById(R.id.btn_more);
            effect = v.findViewById(R.id.effect);

        }
    }

    public NotificationAdapter(List<NotificationItem> items, Context context) {
        this.items = items;
        this.context = context;
        mixpanel = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        holder.dateTxt.setText(items.get(position).getDate());
        holder.content.setText(Html.fromHtml(items.get(position).getContentHtml()));
        holder.content.setMovementMethod(LinkMovementMethod.getInstance());
        holder.showMore.setText(LanguageCashe.getText("Notification_SeePost"));
        // A post ID of 0 marks a notification with no post, so its button is hidden; the else
        // branch shows it again on recycled rows.
        if (items.get(position).getPostId() == 0) {
            holder.showMore.setVisibility(View.GONE);
        } else {
            holder.showMore.setVisibility(View.VISIBLE);
        }
        // The fragment opens before the event is built, and the event reports favorite as false
        // whatever the post's state is.
        holder.showMore.setOnClickListener(v -> {
            openPostDetailFragment(items.get(position).getPostId());
            try {
                JSONObject props = new JSONObject();
                props.put("type", items.get(position).getCategory());
                props.put("title", items.get(position).getTitle());
                props.put("favorite", false);
                props.put("source", "Norifications");
                props.put("action", "when user taps on see post from notification");
                mixpanel.track("card_view", props);
            }catch (Exception e){
                e.printStackTrace();
            }
        });
    }


    private void openPostDetailFragment(int postId) {
        PostDetailsFragment postDetailsFragment = PostDetailsFragment.newInstance(postId);
        // The cast needs this adapter to be built with a HomeActivity as its context; any other
        // context throws ClassCastException on the first tap.
        FragmentTransaction transaction = ((HomeActivity) context).getSupportFragmentManager().beginTransaction();
        // add() keeps the current fragment underneath, and the "post" back-stack entry lets Back
        // remove the detail view.
        transaction.add(R.id.content_frame, postDetailsFragment).addToBackStack("post");
        // Allows the commit even after the activity has saved its state, where commit() would
        // throw; such a transaction can be lost if the activity is later restored.
        transaction.commitAllowingStateLoss();
    }


    /**
     * Replaces the list reference and redraws every row through notifyDataSetChanged, without
     * per-item animations.
     */
    public void setItems(List<NotificationItem> items) {
        this.items = items;
        notifyDataSetChanged();

    }
    @Override
    public int getItemCount() {

        return items.size();
    }

}
