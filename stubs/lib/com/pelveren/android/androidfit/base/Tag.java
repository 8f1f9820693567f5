// Stand-in for the maker's shared log tag (com.pelveren.android.androidfit.base.Tag), not served by any registry.
package com.pelveren.android.androidfit.base;

public class Tag {
    public static String TAG = "AndroidFit";
}
