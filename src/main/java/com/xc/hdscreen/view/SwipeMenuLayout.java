/*
 * Keeps content and menu buttons in one horizontal strip and shows the menu by scrolling this view
 * itself: scrollX 0 is closed, menuWidth is fully open. onLayout fixes menuWidth, touch handling
 * drags scrollX within that range, and on release the Scroller animates to either end.
 * computeScroll applies each animation frame. Interception and onTouchEvent share the down
 * position and the dragging flag.
 */
package com.xc.hdscreen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A list row: the first child is the content, the following children are the menu buttons laid
 * out to its right. Swiping left reveals them; a release past half the menu opens it fully,
 * otherwise it closes. A tap on the content of an open row closes it.
 */
public class SwipeMenuLayout extends ViewGroup {
    private final int touchSlop;
    private final Scroller scroller;
    private boolean swipeEnable = true;
    private boolean dragging;
    private float downX, downY, lastX;
    private int menuWidth;

    public SwipeMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scroller = new Scroller(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View content = getChildAt(0);
        // The content gets the parent's constraints; its height then fixes the height of every
        // menu button and of the row.
        measureChild(content, widthMeasureSpec, heightMeasureSpec);
        int h = content.getMeasuredHeight();
        for (int i = 1; i < getChildCount(); i++) {
            View menu = getChildAt(i);
            // Each menu takes its own layout width, measured as if unbounded, and exactly the
            // content's height.
            menu.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, menu.getLayoutParams().width),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(resolveSize(content.getMeasuredWidth(), widthMeasureSpec), h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // The content always spans the whole row, so the menus start just off its right
                // edge.
                int w = i == 0 ? getWidth() : child.getMeasuredWidth();
                child.layout(x, 0, x + w, child.getMeasuredHeight());
                x += w;
            }
        }
        // Total width of the visible menus: a 1080 px row with two 200 px buttons ends at x =
        // 1480, giving menuWidth 400.
        menuWidth = x - getWidth();
    }

    public void smoothClose() {
        scroller.startScroll(getScrollX(), 0, -getScrollX(), 0);
        invalidate();
    }

    private void smoothOpen() {
        scroller.startScroll(getScrollX(), 0, menuWidth - getScrollX(), 0);
        invalidate();
    }

    /** Turns swiping on or off; turning it off closes the row at once. */
    public void setSwipeEnable(boolean enable) {
        swipeEnable = enable;
        if (!enable) {
            scroller.abortAnimation();
            scrollTo(0, 0);
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            // Asks for another frame until the Scroller reports the animation finished.
            postInvalidate();
        }
    }

    /** Starts a drag once the finger has moved sideways more than the touch slop. */
    private boolean startsDrag(MotionEvent ev) {
        float dx = ev.getX() - downX;
        // Needs more than the slop sideways and more sideways than vertical movement: dx 20, dy 5
        // with slop 8 starts a drag, while dx 20, dy 30 does not. Once set, dragging stays true
        // until the gesture ends.
        if (!dragging && swipeEnable && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
            dragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                // Every gesture starts undragged; startsDrag decides afresh on the moves.
                dragging = false;
                // A new touch stops an open or close animation where it is. On an open row the
                // content then shows at x below width minus scrollX, for example 680 for width
                // 1080 and scrollX 400.
                scroller.abortAnimation();
                // On an open row, a touch on the content belongs to the row (it closes it).
                return getScrollX() > 0 && ev.getX() < getWidth() - getScrollX();
            case MotionEvent.ACTION_MOVE:
                return startsDrag(ev);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                // Claims the gesture so later moves and the up arrive here, also when no child
                // took the down.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (startsDrag(ev)) {
                    // Moving the finger left raises scrollX and reveals more menu; the result is
                    // clamped to the open range.
                    int x = getScrollX() + (int) (lastX - ev.getX());
                    scrollTo(Math.max(0, Math.min(menuWidth, x)), 0);
                }
                // Updated even before a drag starts, so scrolling follows the finger from where
                // the drag began, not from the down.
                lastX = ev.getX();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Opens only when more than half the menu shows: with menuWidth 400, scrollX 201
                // opens and 200 closes. A release without a drag closes, which is how a tap on the
                // content of an open row closes it.
                if (dragging && getScrollX() > menuWidth / 2) {
                    smoothOpen();
                } else {
                    smoothClose();
                }
                dragging = false;
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
