// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer.video.base), which no registry here serves: adds full
// screen. startWindowFullscreen puts a new player of the same class (its (Context, Boolean) constructor) over
// the Activity's content; onBackFullscreen takes it away again and calls resolveNormalVideoShow.
package com.shuyu.gsyvideoplayer.video.base;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public abstract class GSYBaseVideoPlayer extends GSYVideoView {
    /** The full-screen copy while one is shown (on the small player). */
    protected GSYBaseVideoPlayer mFullPlayer;
    /** The small player this full-screen copy came from (on the full-screen player). */
    protected GSYBaseVideoPlayer mOriginPlayer;

    public GSYBaseVideoPlayer(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    public GSYBaseVideoPlayer(Context context) {
        super(context);
    }

    public GSYBaseVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The player on screen: the full-screen copy while it shows, else this one. */
    public GSYBaseVideoPlayer getCurrentPlayer() {
        return mFullPlayer != null ? mFullPlayer : this;
    }

    /** Shows a full-screen copy of this player; null when there is no Activity or the class has no fitting constructor. */
    public GSYBaseVideoPlayer startWindowFullscreen(Context context, boolean actionBar, boolean statusBar) {
        ViewGroup content = contentView(context);
        if (content == null || mFullPlayer != null) return mFullPlayer;
        GSYBaseVideoPlayer full = newFullPlayer(context);
        if (full == null) return null;
        full.mOriginPlayer = this;
        full.mUrl = mUrl;
        full.mPlayTag = mPlayTag;
        full.mPlayPosition = mPlayPosition;
        full.mVideoAllCallBack = mVideoAllCallBack;
        full.setIfCurrentIsFullscreen(true);
        full.setStateAndUi(mCurrentState);
        content.addView(full, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mFullPlayer = full;
        if (mVideoAllCallBack != null) mVideoAllCallBack.onEnterFullscreen(mUrl);
        return full;
    }

    /** Leaves full screen (called on either player). */
    protected void onBackFullscreen() {
        if (mOriginPlayer != null) {
            mOriginPlayer.onBackFullscreen();
            return;
        }
        GSYBaseVideoPlayer full = mFullPlayer;
        if (full == null) return;
        mFullPlayer = null;
        ViewGroup parent = (ViewGroup) full.getParent();
        if (parent != null) parent.removeView(full);
        full.mOriginPlayer = null;
        setStateAndUi(full.mCurrentState);
        resolveNormalVideoShow(null, parent, full instanceof GSYVideoPlayer ? (GSYVideoPlayer) full : null);
        if (mVideoAllCallBack != null) mVideoAllCallBack.onQuitFullscreen(mUrl);
    }

    /** Called on the small player once the full-screen one is gone. */
    protected void resolveNormalVideoShow(View oldF, ViewGroup vp, GSYVideoPlayer gsyVideoPlayer) {
        setIfCurrentIsFullscreen(false);
    }

    private GSYBaseVideoPlayer newFullPlayer(Context context) {
        Class<?>[][] signatures = {{Context.class, boolean.class}, {Context.class, Boolean.class}};
        for (Class<?>[] signature : signatures) {
            try {
                return (GSYBaseVideoPlayer) getClass().getConstructor(signature).newInstance(context, true);
            } catch (NoSuchMethodException e) {
                // try the next form
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create the full-screen player", e);
            }
        }
        return null;
    }

    private static ViewGroup contentView(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (ViewGroup) ((Activity) context).findViewById(android.R.id.content) : null;
    }
}
