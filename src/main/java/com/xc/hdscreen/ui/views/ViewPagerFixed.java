/*
 * Wraps both touch entry points of ViewPager in the same catch, so an IllegalArgumentException
 * from either one becomes an unhandled event instead of a crash.
 */
package com.xc.hdscreen.ui.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager for zoomable pages: a multi-touch gesture on a page can leave the pager with a
 * pointer index that no longer exists, and ViewPager then throws IllegalArgumentException. That
 * event is dropped instead.
 */
public class ViewPagerFixed extends ViewPager {

    public ViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Returning false reports the event as not handled, and the gesture continues with the
            // next event.
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Returning false leaves the event to the page, so the page's own gesture keeps
            // receiving it.
            return false;
        }
    }
}
