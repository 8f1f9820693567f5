// Stand-in for the player library's live view (com.pelveren.xplayer.XLiveVideoView), not served by any registry.
// A plain view (see PlayerFrame) that opens the camera's live stream URL and shows "LIVE" while it plays.
package com.pelveren.xplayer;

import android.content.Context;

public class XLiveVideoView extends PlayerFrame {

    public XLiveVideoView(Context context) {
        super(context, null);
        live = true;
    }

    /** Drops the current stream and starts over on url, starting when prepared as asked. */
    public void recreatePlayer(String url, boolean startOnPrepared) {
        release();
        setDataSource(url);
        setStartOnPrepared(startOnPrepared);
    }

    public void prepare() {
        openAsync();
    }
}
