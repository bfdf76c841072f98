/*
 * Paints a drawable over the edge strips of a RelativeLayout that lie under system windows, using
 * the same styleable as the frame-layout variant. The constructors read the drawable and switch
 * drawing off. fitSystemWindows keeps a copy of the insets, switches drawing back on when a
 * drawable exists and schedules a redraw, and draw then paints four strips on top of the children.
 */
package com.mivorio.dev137436.app255810;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Custom RelativeLayout that draws a scrim in the insets areas when the
 * {@link #fitSystemWindows(android.graphics.Rect)} gets called.
 *
 * The scrim drawable is read from the ScrimInsetsFrameLayout styleable attributes.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {

    private Drawable scrimDrawable;
    private Rect scrimBounds = new Rect();
    /**
     * Null until fitSystemWindows first runs, and draw paints nothing while it is null.
     */
    private Rect systemInsets;
    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrim(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrim(context, attrs, defStyle);
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    private void initScrim(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(
                attrs, AppAttributes.Styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }
        // Takes index 0 of the styleable array; it stays null when the attribute is unset, and
        // draw and the attach and detach steps then skip it.
        scrimDrawable = a.getDrawable(0);
        a.recycle();
        // Drawing stays off until insets arrive, since there is nothing to paint before then.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        // The side strips span only between the top and bottom strips, so corners are painted
        // once; for a 1080 by 1920 view with insets top 63, bottom 0, left 0 and right 0, the top
        // strip is (0,0,1080,63) and the bottom and side strips are empty.
        if (systemInsets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Offsets by the scroll position so the strips stay at the visible edges when content
            // scrolls; restoreToCount below undoes this.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, systemInsets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - systemInsets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left
            scrimBounds.set(0, systemInsets.top, systemInsets.left, height - systemInsets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right
            scrimBounds.set(width - systemInsets.right, systemInsets.top, width,
                    height - systemInsets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        systemInsets = new Rect(insets);
        // With no drawable the view keeps skipping its own drawing.
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Lets the drawable ask this view to redraw; detaching clears it so the drawable stops
            // pointing at a detached view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }


    /**
     * Callback type accepted by {@link #setOnInsetsCallback(InsetsCallback)}.
     */

    public interface InsetsCallback {

    }
}
