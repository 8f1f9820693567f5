// Stand-in for the player library's media player type and its listener interfaces (com.pelveren.xplayer),
// not served by any registry. The stand-in player views implement it and pass themselves to the listeners.
package com.pelveren.xplayer;

public interface IXMediaPlayer {

    interface OnPreparedListener {
        void onPrepared(IXMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IXMediaPlayer mp, int what, int extra);
    }

    interface OnCompletionListener {
        void onCompletion(IXMediaPlayer mp);
    }
}
