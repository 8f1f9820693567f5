/*
 * Base fragment of the live-view pages. It receives the orientation callbacks that MainActivity
 * forwards and applies BaseActivity's orientation rule to itself through checkScreenOrientation.
 * The window itself (fullscreen on landscape) is handled by the activity.
 */
package com.tortetec.base;

import android.content.res.Configuration;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.pelveren.xplayer.IOrientationChanged;

public class BaseFragment extends Fragment implements IOrientationChanged {
    private static final String TAG = "BaseFragment";

    public BaseFragment() {
    }

    /**
     * Landscape calls onLandscapeOrientation, portrait calls onPortraitOrientation, any other
     * value calls neither. Needs the fragment attached, since it reads the resources.
     */
    public void checkScreenOrientation() {
        int screenOrientation = getResources().getConfiguration().orientation;
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // land
            onLandscapeOrientation();
        } else if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            // port
            onPortraitOrientation();
        }
    }

    @Override
    public void onLandscapeOrientation() {
        Log.e(TAG, "onLandscapeOrientation:" + getClass().getSimpleName());
    }

    @Override
    public void onPortraitOrientation() {
        Log.e(TAG, "onPortraitOrientation:" + getClass().getSimpleName());
    }
}
