// Stand-in for GSYVideoPlayer's StandardGSYVideoPlayer (com.shuyu.gsyvideoplayer.video), which no registry here
// serves: the player with controls. It finds its controls in the inflated layout by the app's id names (start,
// fullscreen, back, title, thumb, loading, layout_top, layout_bottom, bottom_progressbar, surface_container,
// current, total, progress, lock_screen); a missing one, or one of another view type, stays null. The start
// button plays/pauses/resumes, the full-screen button goes full screen, back (in full screen) comes back.
package com.shuyu.gsyvideoplayer.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.utils.CommonUtil;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer;

public class StandardGSYVideoPlayer extends GSYVideoPlayer {
    // set in init(), which runs inside the super constructor: no field initialisers here
    protected View mStartButton;
    protected ImageView mFullscreenButton;
    protected ImageView mBackButton;
    protected TextView mTitleTextView;
    protected RelativeLayout mThumbImageViewLayout;
    protected View mThumbImageView;
    protected View mLoadingProgressBar;
    protected ViewGroup mTopContainer;
    protected ViewGroup mBottomContainer;
    protected ProgressBar mBottomProgressBar;
    protected ViewGroup mTextureViewContainer;
    protected TextView mCurrentTimeTextView;
    protected TextView mTotalTimeTextView;
    protected SeekBar mProgressBar;
    protected ImageView mLockScreen;
    protected boolean mShowFullAnimation;
    protected boolean mAutoFullWithSize;

    public StandardGSYVideoPlayer(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    public StandardGSYVideoPlayer(Context context) {
        super(context);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** No layout of its own: subclasses give theirs. */
    @Override
    public int getLayoutId() {
        // The library's standard player returns its own standard layout id here rather than 0.
        return 0;
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        mStartButton = find("start", View.class);
        mFullscreenButton = find("fullscreen", ImageView.class);
        mBackButton = find("back", ImageView.class);
        mTitleTextView = find("title", TextView.class);
        mThumbImageViewLayout = find("thumb", RelativeLayout.class);
        mLoadingProgressBar = find("loading", View.class);
        mTopContainer = find("layout_top", ViewGroup.class);
        mBottomContainer = find("layout_bottom", ViewGroup.class);
        mBottomProgressBar = find("bottom_progressbar", ProgressBar.class);
        mTextureViewContainer = find("surface_container", ViewGroup.class);
        mCurrentTimeTextView = find("current", TextView.class);
        mTotalTimeTextView = find("total", TextView.class);
        mProgressBar = find("progress", SeekBar.class);
        mLockScreen = find("lock_screen", ImageView.class);

        if (mStartButton != null) mStartButton.setOnClickListener(v -> clickStart());
        if (mFullscreenButton != null) {
            mFullscreenButton.setOnClickListener(v -> startWindowFullscreen(getContext(), false, true));
        }
        if (mBackButton != null) mBackButton.setOnClickListener(v -> onBackFullscreen());
    }

    private <T extends View> T find(String idName, Class<T> type) {
        int id = getResources().getIdentifier(idName, "id", getContext().getPackageName());
        View view = id == 0 ? null : findViewById(id);
        return type.isInstance(view) ? type.cast(view) : null;
    }

    private void clickStart() {
        switch (mCurrentState) {
            case CURRENT_STATE_PLAYING:
            case CURRENT_STATE_PLAYING_BUFFERING_START:
                onVideoPause();
                if (mVideoAllCallBack != null) mVideoAllCallBack.onClickStop(mUrl);
                break;
            case CURRENT_STATE_PAUSE:
                onVideoResume();
                if (mVideoAllCallBack != null) mVideoAllCallBack.onClickResume(mUrl);
                break;
            case CURRENT_STATE_PREPAREING:
                break;
            default:
                if (mVideoAllCallBack != null) mVideoAllCallBack.onClickStartIcon(mUrl);
                startPlayLogic();
                break;
        }
    }

    public ImageView getFullscreenButton() {
        return mFullscreenButton;
    }

    public ImageView getBackButton() {
        return mBackButton;
    }

    public TextView getTitleTextView() {
        return mTitleTextView;
    }

    public View getStartButton() {
        return mStartButton;
    }

    /** Puts {@code view} (the cover image) into the thumb layout. */
    public void setThumbImageView(View view) {
        mThumbImageView = view;
        if (mThumbImageViewLayout == null || view == null) return;
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        mThumbImageViewLayout.removeAllViews();
        mThumbImageViewLayout.addView(view, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setShowFullAnimation(boolean showFullAnimation) {
        // This flag and the one below are only stored in this stub; in GSYVideoPlayer they control
        // the full-screen animation and choosing full-screen orientation from the video's size.
        mShowFullAnimation = showFullAnimation;
    }

    public void setAutoFullWithSize(boolean autoFullWithSize) {
        mAutoFullWithSize = autoFullWithSize;
    }

    private static void show(View view, boolean visible) {
        if (view != null) view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void showControls(boolean start, boolean loading, boolean thumb, boolean bottom) {
        show(mStartButton, start);
        show(mLoadingProgressBar, loading);
        show(mThumbImageViewLayout, thumb);
        show(mTopContainer, bottom);
        show(mBottomContainer, bottom);
        show(mBottomProgressBar, !bottom);
    }

    @Override
    protected void changeUiToNormal() {
        showControls(true, false, true, false);
    }

    @Override
    protected void changeUiToPreparingShow() {
        showControls(false, true, true, true);
    }

    @Override
    protected void changeUiToPlayingShow() {
        showControls(true, false, false, true);
    }

    @Override
    protected void changeUiToPlayingBufferingShow() {
        showControls(false, true, false, true);
    }

    @Override
    protected void changeUiToPauseShow() {
        showControls(true, false, false, true);
    }

    @Override
    protected void changeUiToCompleteShow() {
        showControls(true, false, true, true);
    }

    @Override
    protected void changeUiToError() {
        showControls(true, false, true, false);
    }

    /** Shows the play progress (0-100) and the current and total time (ms). */
    protected void setProgressAndTime(int progress, int secProgress, int currentTime, int totalTime, boolean forceChange) {
        if (mProgressBar != null) {
            mProgressBar.setProgress(progress);
            mProgressBar.setSecondaryProgress(secProgress);
        }
        if (mBottomProgressBar != null) {
            mBottomProgressBar.setProgress(progress);
            mBottomProgressBar.setSecondaryProgress(secProgress);
        }
        if (mCurrentTimeTextView != null) mCurrentTimeTextView.setText(CommonUtil.stringForTime(currentTime));
        if (mTotalTimeTextView != null) mTotalTimeTextView.setText(CommonUtil.stringForTime(totalTime));
    }
}
