// Stand-in for the player library's orientation callback interface (com.pelveren.xplayer), not served by any registry.
package com.pelveren.xplayer;

public interface IOrientationChanged {
    void onLandscapeOrientation();

    void onPortraitOrientation();
}
