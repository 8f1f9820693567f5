// Stand-in for the player library's video player view (com.pelveren.xplayer.XVideoView), not served by any
// registry. A plain view (see PlayerFrame) that plays one file or URL and reports play, stop and completion.
package com.pelveren.xplayer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.AttributeSet;

public class XVideoView extends PlayerFrame {

    public interface OnStopListener {
        void onStop();
    }

    public interface OnPlayListener {
        void onPlay();
    }

    private OnStopListener stopListener;
    private OnPlayListener playListener;

    public XVideoView(Context context) {
        this(context, null);
    }

    public XVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A live source never completes; whether the source is local is taken from its URL. */
    public void init(boolean isLive, boolean isLocal) {
        live = isLive;
    }

    public void setTitle(String title) {
        this.title = title;
        showState(state);
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnStopListener(OnStopListener listener) {
        stopListener = listener;
    }

    public void setOnPlayListener(OnPlayListener listener) {
        playListener = listener;
    }

    public void prepareAsync() {
        openAsync();
    }

    public boolean isPlaying() {
        return playing();
    }

    public void play() {
        start();
    }

    public void pause() {
        pauseInternal();
    }

    @Override
    void onStarted() {
        if (playListener != null) {
            playListener.onPlay();
        }
    }

    @Override
    void onStopped() {
        if (stopListener != null) {
            stopListener.onStop();
        }
    }

    /** In landscape, back returns to portrait (the host is told, as on a rotation) and is consumed. */
    public boolean onBackPressed() {
        if (!landscape()) {
            return false;
        }
        Context context = getContext();
        if (context instanceof Activity) {
            ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (context instanceof IOrientationChanged) {
            ((IOrientationChanged) context).onPortraitOrientation();
        } else {
            onPortraitOrientation();
        }
        return true;
    }
}
