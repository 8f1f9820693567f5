/*
 * TextView whose only change is the isFocused override; its three constructors pass straight to
 * AppCompatTextView, so it works in code or inflated from XML.
 */
package com.tortetec;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class MarqueeTextView extends AppCompatTextView {

    public MarqueeTextView(Context context) {
        super(context);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Always reports focus so the marquee keeps scrolling.
    @Override
    public boolean isFocused() {
        return true;
    }
}
