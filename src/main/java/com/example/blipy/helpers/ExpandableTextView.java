/*
 * Text view that starts limited to three lines and animates its height between that and the full
 * text. expand() checks the current state first, so it toggles. It computes a target height,
 * animates the layout height from the current one, and switches the max-lines limit as the
 * animation starts. When the animation ends it returns to wrap_content.
 */
package com.example.blipy.helpers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.appcompat.widget.AppCompatTextView;

public class ExpandableTextView extends AppCompatTextView implements View.OnClickListener
{
    private final int COLLAPSED_MAX_LINES = 3;
    private ValueAnimator mAnimator;

    public ExpandableTextView(Context context)
    {
        super(context);
        init();
    }

    public ExpandableTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public ExpandableTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        this.setMaxLines(COLLAPSED_MAX_LINES);
        this.setOnClickListener(this);
        initAnimator();
    }

    public boolean isCollapsed()
    {
        // Any limit other than Integer.MAX_VALUE, including the initial three lines, counts as
        // collapsed.
        return Integer.MAX_VALUE != this.getMaxLines();
    }

    public void expand()
    {
        // Ignoring calls during a run keeps the limit and target height from being switched
        // halfway.
        if (mAnimator.isRunning())
            return;
        // Needs a laid-out view, since animateTo reads getLayout().
        int targetHeight = animateTo();
        int currentHeight = this.getHeight();
        mAnimator.setIntValues(currentHeight, targetHeight);
        this.animatorStart();
    }
    public void collapse()
    {
        this.setMaxLines(COLLAPSED_MAX_LINES);
    }

    /**
     * Height the view should reach after toggling. When collapsed, this is the full text height;
     * otherwise it is the bottom of the third line plus the layout's bottom padding. Top and
     * bottom compound padding is added in both cases: a third line ending at 48 px plus 16 px of
     * padding gives 64.
     */
    private int animateTo()
    {
        int bottom;
        int padding;

        if (this.isCollapsed())
        {
            bottom = this.getLayout().getHeight();
            padding = this.getPaddingHeight();
        }
        else
        {
            bottom = this.getLayout().getLineBottom(COLLAPSED_MAX_LINES - 1) + this.getLayout().getBottomPadding();
            padding = this.getPaddingHeight();
        }

        return bottom + padding;
    }

    private int getPaddingHeight()
    {
        return this.getCompoundPaddingBottom() + this.getCompoundPaddingTop();
    }

    private void animatorStart()
    {
        mAnimator.start();
    }

    private void updateHeight(int height)
    {
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        layoutParams.height = height;
        this.setLayoutParams(layoutParams);
    }

    private void initAnimator()
    {
        // Placeholder values; expand replaces them with setIntValues before each start.
        mAnimator = ValueAnimator.ofInt(-1, -1).setDuration(700);

        //change the speed of animate
        mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mAnimator.addUpdateListener(animation -> updateHeight((Integer) animation.getAnimatedValue()));
        mAnimator.addListener(new AnimatorListenerAdapter()
        {
            @SuppressLint("NewApi")
            @Override
            public void onAnimationStart(Animator animation)
            {
                // The limit flips at the start, so the full text is drawn while the view grows and
                // the three-line cut applies while it shrinks.
                if (isCollapsed())
                {
                    setMaxLines(Integer.MAX_VALUE);
                }
                else
                {
                    setMaxLines(COLLAPSED_MAX_LINES);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Releases the fixed pixel height so later text or width changes size the view
                // again.
                setWrapContent();
            }
        });
    }

    private void setWrapContent()
    {
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        this.setLayoutParams(layoutParams);
    }

    @Override
    public void onClick(View v)
    {

    }
}
