// Stand-in for SlimAdapter's SimpleLoadMoreViewCreator (net.idik.lib.slimadapter.ex.loadmore), which no
// registry here serves: builds the views a list footer shows while loading more, when nothing is left, when
// pulling for more and on error (reload() re-runs the last load). It declares no getContext(), getPadding() or
// hint getters: the app's subclasses have Kotlin properties of those names.
package net.idik.lib.slimadapter.ex.loadmore;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class SimpleLoadMoreViewCreator {

    private final Context ctx;
    private Runnable reloadAction;

    public SimpleLoadMoreViewCreator(Context context) {
        this.ctx = context;
    }

    public View createLoadingView() {
        return label("Loading...");
    }

    public View createNoMoreView() {
        return label("No more.");
    }

    public View createPullToLoadMoreView() {
        return label("Pull to load more.");
    }

    public View createErrorView() {
        View view = label("Error. Tap to retry.");
        view.setOnClickListener(v -> reload());
        return view;
    }

    /** What reload() runs: the load that failed. */
    public void setReloadAction(Runnable action) {
        this.reloadAction = action;
    }

    public void reload() {
        if (reloadAction != null) reloadAction.run();
    }

    private TextView label(String text) {
        TextView view = new TextView(ctx);
        view.setGravity(Gravity.CENTER);
        view.setText(text);
        return view;
    }
}
