/*
 * Tells a single listener when the app as a whole comes to the foreground or goes to the
 * background. It does this by counting activities that are started but not yet stopped, inside one
 * lifecycle callback registered on the Application. register stores the listener and installs that
 * callback; unRegister removes the callback but leaves the listener set.
 */
package com.tortetec.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class AppFrontBackUtil {

    private OnAppStatusListener mOnAppStatusListener;
    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        // onFront fires on the step from 0 to 1 and onBack on the step back to 0; a new activity
        // is started before the previous one stops, so moving between screens never brings the
        // count to zero.
        private int activityStartCount = 0;

        @Override
        public void onActivityCreated(Activity activity , Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            activityStartCount++;
            if (activityStartCount == 1){
                if (mOnAppStatusListener != null){
                    mOnAppStatusListener.onFront();
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            activityStartCount--;
            if (activityStartCount == 0){
                if (mOnAppStatusListener != null){
                    mOnAppStatusListener.onBack();
                }
            }

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity , Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    /**
     * A null listener is accepted; both callbacks check it before calling.
     */
    public void register(Application application, OnAppStatusListener onAppStatusListener){
        mOnAppStatusListener = onAppStatusListener ;
        application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    public void unRegister(Application application){
        application.unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    public interface OnAppStatusListener{
        void onFront();
        void onBack();
    }
}
