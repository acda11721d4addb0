/*
 * Paints a scrim drawable over the system-window inset areas of this RelativeLayout, drawn after
 * its children. The drawable comes from the ScrimInsetsFrameLayout styleable, shared with the
 * other scrim layouts; fitSystemWindows saves the insets and enables drawing, and draw paints one
 * strip per edge. Nothing extra appears until insets are delivered, or at all when no scrim is
 * set.
 */
package com.zenlevia.newmusicshaze;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

    private Drawable scrim;
    private Rect insets;
    /**
     * A single scratch Rect reused for each strip, so nothing is allocated per frame.
     */
    private Rect tempBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0); // 0 - defStyleAttr
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null){
            return;
        }

        scrim = a.getDrawable(0);
        a.recycle();

        // Drawing is disabled until fitSystemWindows provides insets to paint.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The children render first and the scrim is painted over them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int restoreCount = canvas.save();
            // Shifting by the scroll position keeps the strips fixed to the edges of the visible
            // area.
            canvas.translate(getScrollX(), getScrollY());

            // Top.
            tempBounds.set(0, 0, width, insets.top);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Bottom.
            tempBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Left.
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Right.
            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(restoreCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Stored as a copy, then drawing is enabled only if a scrim exists; returning true
        // consumes the insets.
        this.insets = new Rect(insets);
        setWillNotDraw(this.scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The drawable gets this view as callback while attached so it can trigger redraws; the
        // link is removed on detach.
        if (scrim != null) scrim.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) scrim.setCallback(null);
    }

    public static interface InsetsCallback {
    }

    public void setOnInsetsCallback(InsetsCallback callback) {
        this.insetsCallback = callback;
    }
}
