// Stand-in for the player library's renderer (com.pelveren.xplayer), not served by any registry: the plain view
// that XVideoView and XLiveVideoView share. It decodes nothing. It checks whether it can open the source, reports
// prepared or an error, and then "plays" for the media's duration. A dark frame with a TextView shows the state.
package com.pelveren.xplayer;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

abstract class PlayerFrame extends FrameLayout implements IXMediaPlayer, IOrientationChanged {
    private static final String TAG = "XPlayer";
    /** Play time of a source whose duration is unknown (anything but a local file with metadata). */
    static final long DEFAULT_DURATION_MS = 1000;
    private static final int TIMEOUT_MS = 3000;

    final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView stateText;
    private OnPreparedListener preparedListener;
    private OnErrorListener errorListener;
    OnCompletionListener completionListener;

    boolean live;
    String title;
    String state = "";
    private String source;
    private boolean startOnPrepared;
    private boolean startRequested;
    private boolean prepared;
    private boolean playing;
    /** Bumped by every open, reset and release so that a late open result is dropped. */
    private int generation;
    private long durationMs;
    private long positionMs;
    private long startedAt;

    private boolean landscape;
    private int portraitWidth;
    private int portraitHeight;

    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            playing = false;
            positionMs = 0;
            showState("COMPLETED");
            if (completionListener != null) {
                completionListener.onCompletion(PlayerFrame.this);
            }
        }
    };

    PlayerFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(16, 16, 16));
        stateText = new TextView(context);
        stateText.setTextColor(Color.WHITE);
        stateText.setGravity(Gravity.CENTER);
        addView(stateText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        showState("");
    }

    public void setDataSource(String url) {
        source = url;
    }

    public void setStartOnPrepared(boolean start) {
        startOnPrepared = start;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    /** Stops playback and drops the source; a view that was playing reports the stop. */
    public void reset() {
        boolean wasPlaying = playing;
        clear();
        if (wasPlaying) {
            onStopped();
        }
    }

    public void release() {
        clear();
    }

    private void clear() {
        generation++;
        handler.removeCallbacks(completion);
        source = null;
        prepared = playing = startRequested = false;
        positionMs = 0;
        showState("");
    }

    /** Checks the source on a background thread; the result is posted to the main looper. */
    void openAsync() {
        final int gen = ++generation;
        final String url = source;
        prepared = playing = false;
        handler.removeCallbacks(completion);
        showState("LOADING");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean ok = canOpen(url);
                final long duration = ok ? localDuration(url) : 0;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (gen == generation) {
                            opened(url, ok, duration);
                        }
                    }
                });
            }
        }, TAG).start();
    }

    private void opened(String url, boolean ok, long duration) {
        if (!ok) {
            Log.e(TAG, "cannot open " + url);
            showState("ERROR");
            if (errorListener != null) {
                errorListener.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
            return;
        }
        prepared = true;
        durationMs = duration > 0 ? duration : DEFAULT_DURATION_MS;
        positionMs = 0;
        showState("READY");
        if (preparedListener != null) {
            preparedListener.onPrepared(this);
        }
        if (startOnPrepared || startRequested) {
            start();
        }
    }

    /** Starts or resumes; before the source is prepared it only notes that playback is wanted. */
    void start() {
        if (!prepared) {
            startRequested = true;
            return;
        }
        if (playing) {
            return;
        }
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        if (!live) {
            handler.postDelayed(completion, durationMs - positionMs);
        }
        showState(live ? "LIVE" : "PLAYING");
        onStarted();
    }

    void pauseInternal() {
        startRequested = false;
        if (!playing) {
            return;
        }
        playing = false;
        positionMs += SystemClock.uptimeMillis() - startedAt;
        handler.removeCallbacks(completion);
        showState("PAUSED");
        onStopped();
    }

    boolean playing() {
        return playing;
    }

    boolean landscape() {
        return landscape;
    }

    /** Called when playback starts or stops (pause, or reset while playing). */
    void onStarted() {
    }

    void onStopped() {
    }

    void showState(String state) {
        this.state = state;
        stateText.setText(title == null ? state : title + "\n" + state);
    }

    /** Landscape fills the parent; the portrait size is kept to be restored. */
    @Override
    public void onLandscapeOrientation() {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null || landscape) {
            landscape = true;
            return;
        }
        landscape = true;
        portraitWidth = lp.width;
        portraitHeight = lp.height;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        setLayoutParams(lp);
    }

    /**
     * Portrait restores the size it had before landscape. A height left at 0 (the live views are added so)
     * becomes a 16:9 frame of the width, see onMeasure.
     */
    @Override
    public void onPortraitOrientation() {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null) {
            if (landscape) {
                lp.width = portraitWidth;
                lp.height = portraitHeight;
            }
            if (lp.height == 0) {
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            setLayoutParams(lp);
        }
        landscape = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!landscape && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int height = MeasureSpec.getSize(widthMeasureSpec) * 9 / 16;
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * A local path or file:// URL that exists, an http(s) URL answering below 400, or an rtsp:// URL whose
     * host answers an HTTP GET on "/" (the stand-in has no RTSP; HttpURLConnection follows the JVM proxy).
     */
    static boolean canOpen(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        if (url.startsWith("/") || url.startsWith("file://")) {
            return new File(localPath(url)).exists();
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return answers(url, false);
        }
        if (url.startsWith("rtsp://")) {
            return answers("http://" + Uri.parse(url).getHost() + "/", true);
        }
        return false;
    }

    private static String localPath(String url) {
        return url.startsWith("file://") ? Uri.parse(url).getPath() : url;
    }

    private static boolean answers(String url, boolean anyStatus) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            int code = conn.getResponseCode();
            return anyStatus || code < 400;
        } catch (IOException e) {
            Log.e(TAG, url + ": " + e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** Duration in ms from the file's metadata, or 0 when it is not a local file or has none. */
    private static long localDuration(String url) {
        if (!url.startsWith("/") && !url.startsWith("file://")) {
            return 0;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(localPath(url));
            String d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return d == null ? 0 : Long.parseLong(d);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }
}
