/*
 * A WebView that takes part in nested scrolling as a child, passing each NestedScrollingChild call
 * to a NestedScrollingChildHelper for touch-type scrolls. onTouchEvent turns each vertical drag
 * into a pre-scroll offered to the parent, then the view's own share, then the leftover distance,
 * and feeds the WebView a copy of the event shifted by how far the parent moved the view in the
 * window. lastY and nestedOffset carry this tracking across the events of one gesture and are
 * reset on ACTION_DOWN.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    public static final String TAG = NestedScrollWebView.class.getSimpleName();
    private NestedScrollingChildHelper scrollHelper;
    /**
     * Filled during a dispatch with how far the view moved in the window; only index 1, the
     * vertical shift, is read.
     */
    private final int[] scrollOffsetInWindow = new int[2];
    /**
     * Receives the distance the parent consumed in pre-scroll; only index 1 is read.
     */
    private final int[] scrollConsumed = new int[2];
    /**
     * Finger Y from the previous event, corrected by window shifts so the next delta is measured
     * in a steady frame.
     */
    private int lastY;
    /**
     * Total vertical window shift during the current gesture, added to each copied event.
     */
    private int nestedOffset;

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrollHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initScrollHelper();
    }

    /**
     * Both constructors call this; every delegate method below dereferences scrollHelper.
     */
    private void initScrollHelper() {
        scrollHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    // NestedScrollingChild delegate methods ///////////////////////////////////////////////////////

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return scrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return scrollHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return scrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return scrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        // Only touch-type scrolling is tracked, matching the start and stop calls below.
        return scrollHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return scrollHelper.isNestedScrollingEnabled();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean eventHandled = false;
        // The copy lets MOVE and UP shift coordinates by parent offsets without touching the
        // caller's event; it is recycled only on MOVE.
        MotionEvent trackedEvent = MotionEvent.obtain(event);
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffset = 0;
        }
        // y comes from the raw event, so lastY and dy are in view coordinates without any offset.
        int y = (int) event.getY();
        // Adding nestedOffset moves the copy into the frame of the gesture's start; it is zero on
        // DOWN.
        trackedEvent.offsetLocation(0, nestedOffset);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                // DOWN passes the original event, not the shifted copy.
                eventHandled = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // A lift, cancel or extra pointer ends the nested scroll for this gesture.
                stopNestedScroll();
                eventHandled = super.onTouchEvent(trackedEvent);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive dy means the finger moved up: lastY 500 and y 480 give dy 20.
                int dy = lastY - y;
                // NestedPreScroll
                if (dispatchNestedPreScroll(0, dy, scrollConsumed, scrollOffsetInWindow)) {
                    dy -= scrollConsumed[1];
                    trackedEvent.offsetLocation(0, scrollOffsetInWindow[1]);
                    nestedOffset += scrollOffsetInWindow[1];
                }

                int oldY = getScrollY();
                lastY = y - scrollOffsetInWindow[1];
                // Clamps at the top: with scrollY 3 and dy -10, newScrollY is 0, the view claims
                // -3 and dy keeps -7 as unconsumed.
                int newScrollY = Math.max(0, oldY + dy);
                dy -= (newScrollY - oldY);

                // NestedScroll
                if (dispatchNestedScroll(0, newScrollY - oldY, 0, dy, scrollOffsetInWindow)) {
                    lastY -= scrollOffsetInWindow[1];
                    trackedEvent.offsetLocation(0, scrollOffsetInWindow[1]);
                    nestedOffset += scrollOffsetInWindow[1];
                }
                // Actual content scrolling is left to the WebView handling the copy; the numbers
                // above only decide what the parent is told.
                eventHandled = super.onTouchEvent(trackedEvent);
                trackedEvent.recycle();
                break;
        }
        return eventHandled;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        scrollHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return scrollHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void stopNestedScroll() {
        scrollHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }
}
