/*
 * Turns raw scroll offsets into edge events: each onScrollChanged works out whether the view is at
 * its left or right end and calls the listener only when that state flips. Every touch passing
 * through the bar is reported as down or up before normal dispatch. The two flags hold the last
 * reported state between calls.
 */
package com.xc.hdscreen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that reports reaching and leaving its ends (for edge arrows) and the
 * touch down and up on it.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

    public interface IScrollStateListener {
        void onScrollMostRight();

        void onScrollMostLeft();

        void onScrollFromMostLeft();

        void onScrollFromMostRight();

        /** A finger touches the bar (its buttons included). */
        void onScrollDown();

        /** The touch on the bar ended. */
        void onScrollUp();
    }

    private IScrollStateListener listener;
    /**
     * Starts true because a fresh scroll view sits at offset 0, so no left-edge event fires before
     * the first move away from it.
     */
    private boolean atLeft = true;
    private boolean atRight;

    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollStateListener(IScrollStateListener l) {
        listener = l;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener == null || getChildCount() == 0) {
            return;
        }
        boolean left = l <= 0;
        // At the right end once the visible window reaches the child's width: with width 400 and a
        // child 1000 wide, l 600 counts as right.
        boolean right = l + getWidth() >= getChildAt(0).getWidth();
        if (left != atLeft) {
            if (left) {
                listener.onScrollMostLeft();
            } else {
                listener.onScrollFromMostLeft();
            }
        }
        if (right != atRight) {
            if (right) {
                listener.onScrollMostRight();
            } else {
                listener.onScrollFromMostRight();
            }
        }
        atLeft = left;
        atRight = right;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (listener != null) {
            int action = ev.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                listener.onScrollDown();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                listener.onScrollUp();
            }
        }
        // The listener runs before super, so touches that a child button consumes are reported as
        // well.
        return super.dispatchTouchEvent(ev);
    }
}
