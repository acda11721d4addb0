/*
 * Reports itself as always focused and passes only focus gains on to TextView, so behaviour that
 * TextView runs only while focused, such as marquee scrolling, keeps going when focus moves
 * elsewhere.
 */
package com.zenlevia.newmusicshaze;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }
    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    @Override
    public boolean isFocused() {
        // Claiming focus unconditionally keeps TextView's focus-dependent behaviour active.
        return true;
    }
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Focus losses are dropped so TextView never sees them; window focus is handled the same
        // way below.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }
    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
