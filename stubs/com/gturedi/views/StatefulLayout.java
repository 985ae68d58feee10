// Stand-in for StatefulLayout (com.gturedi.views), which no registry here serves: a FrameLayout that shows
// its own children (content), a loading state or an error state with a retry button. The loading spinner
// carries the app's id stProgress (looked up by name, so this file needs no app R).
package com.gturedi.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class StatefulLayout extends FrameLayout {

    private final ProgressBar progress;
    private final LinearLayout loadingView;
    private final TextView loadingMessage;
    private final LinearLayout errorView;
    private final TextView errorMessage;
    private final Button retryButton;
    private Animation inAnimation;
    private Animation outAnimation;

    public StatefulLayout(Context context) {
        this(context, null);
    }

    public StatefulLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StatefulLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        progress = new ProgressBar(context);
        int progressId = context.getResources().getIdentifier("stProgress", "id", context.getPackageName());
        progress.setId(progressId != 0 ? progressId : View.generateViewId());
        progress.setVisibility(GONE);
        loadingMessage = new TextView(context);
        loadingView = column(context, progress, loadingMessage);

        errorMessage = new TextView(context);
        retryButton = new Button(context);
        retryButton.setText("Retry");
        errorView = column(context, errorMessage, retryButton);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
        addView(loadingView, params);
        addView(errorView, new LayoutParams(params));
    }

    private LinearLayout column(Context context, View... children) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        for (View child : children) column.addView(child);
        column.setVisibility(GONE);
        return column;
    }

    public void setInAnimation(Animation animation) {
        inAnimation = animation;
    }

    public void setOutAnimation(Animation animation) {
        outAnimation = animation;
    }

    public void showContent() {
        show(null);
    }

    public void showLoading() {
        showLoading("");
    }

    public void showLoading(String message) {
        loadingMessage.setText(message);
        loadingMessage.setVisibility(message == null || message.isEmpty() ? GONE : VISIBLE);
        show(loadingView);
    }

    /** Shows {@code message} and a retry button that calls {@code retry}. */
    public void showError(String message, View.OnClickListener retry) {
        errorMessage.setText(message);
        retryButton.setOnClickListener(retry);
        show(errorView);
    }

    /** Shows {@code state} (null: the content children) and hides the rest. */
    private void show(View state) {
        // the spinner itself is visible only while loading: the app checks it to tell whether loading shows
        progress.setVisibility(state == loadingView ? VISIBLE : GONE);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean isState = child == loadingView || child == errorView;
            boolean visible = state == null ? !isState : child == state;
            int visibility = visible ? VISIBLE : GONE;
            if (child.getVisibility() == visibility) continue;
            Animation animation = visible ? inAnimation : outAnimation;
            if (animation != null) child.startAnimation(animation);
            child.setVisibility(visibility);
        }
    }
}
