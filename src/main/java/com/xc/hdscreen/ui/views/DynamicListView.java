/*
 * The header's top padding follows the finger: it starts at minus the header's own height, which
 * hides it, and grows as the list is dragged down from the top. Releasing past the header's height
 * calls the refresh listener. The footer calls the more listener when it is tapped or, if enabled,
 * when scrolling stops at the last row. Both paths go through start, which sets busy and posts
 * finish. finishBusy, reached by that timeout, by a data change in the adapter or by the listener
 * returning false, hides the header and resets both rows. No new pull or load can begin while busy
 * is set.
 */
package com.xc.hdscreen.ui.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;

/**
 * A ListView with a pull-to-refresh header (always at position 0) and, once a more-listener is set,
 * a "load more" footer. Callers never report that their work is done, so the busy state ends when
 * the adapter's data changes or after BUSY_MS, whichever comes first.
 */
public class DynamicListView extends ListView implements AbsListView.OnScrollListener {

    public interface DynamicListViewListener {
        /** Returns true while the work goes on; false ends the busy state at once. */
        boolean onRefreshOrMore(DynamicListView view, boolean isRefresh);
    }

    /**
     * This is the fallback end of the busy state, in milliseconds.
     */
    private static final long BUSY_MS = 3000;

    private final View header;
    private final int headerHeight;
    private View footer;
    private DynamicListViewListener refreshListener;
    private DynamicListViewListener moreListener;
    private boolean doMoreWhenBottom = true;
    private boolean busy;
    /**
     * The Y position of the touch where pulling began, or -1 while no pull is under way.
     */
    private float downY = -1;
    /**
     * Half the distance dragged since downY, in pixels, and never below 0.
     */
    private int pull;
    /**
     * The adapter is kept so the observer can be removed from it when another adapter is set.
     */
    private ListAdapter adapter;

    /**
     * Any notifyDataSetChanged on the adapter ends the busy state.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            finishBusy();
        }
    };

    private final Runnable finish = new Runnable() {
        @Override
        public void run() {
            finishBusy();
        }
    };

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = inflateRow(R.string.views_pull_to_refresh);
        // The header is measured without limits once, so headerHeight is its natural height before
        // it is hidden.
        header.measure(0, 0);
        headerHeight = header.getMeasuredHeight();
        // A negative top padding equal to its height pushes the header fully out of view.
        header.setPadding(0, -headerHeight, 0, 0);
        // The header is not selectable and always sits at position 0.
        addHeaderView(header, null, false);
        setOnScrollListener(this);
    }

    private View inflateRow(int text) {
        // The row is inflated with the list as parent to get layout params, but it is not
        // attached.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.view_dynamic_list_item, this, false);
        setRow(v, text, false);
        return v;
    }

    private static void setRow(View row, int text, boolean progress) {
        ((TextView) row.findViewById(R.id.view_dynamic_text)).setText(text);
        row.findViewById(R.id.view_dynamic_progress).setVisibility(progress ? VISIBLE : GONE);
    }

    public void setOnRefreshListener(DynamicListViewListener l) {
        refreshListener = l;
    }

    public void setOnMoreListener(DynamicListViewListener l) {
        moreListener = l;
        // Only one footer is ever added; a later call just replaces the listener.
        if (footer == null) {
            footer = inflateRow(R.string.views_load_more);
            footer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadMore();
                }
            });
            addFooterView(footer, null, false);
        }
    }

    /** With true, reaching the bottom loads more by itself; with false the footer must be tapped. */
    public void setDoMoreWhenBottom(boolean doMore) {
        doMoreWhenBottom = doMore;
    }

    @Override
    public void setAdapter(ListAdapter a) {
        // The observer moves to the new adapter, so changes in the old adapter no longer end the
        // busy state.
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = a;
        if (a != null) {
            a.registerDataSetObserver(observer);
        }
        super.setAdapter(a);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!busy && refreshListener != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // The list counts as at the top only when row 0 is showing and its top has not
                    // scrolled above the list.
                    boolean atTop = getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
                    // A pull starts at the first down or move event seen at the top, so a drag
                    // that reaches the top partway through begins counting from there.
                    if (downY < 0 && atTop) {
                        downY = ev.getY();
                    }
                    if (downY >= 0) {
                        // For example, dragging 200 px down gives a pull of 100; with headerHeight
                        // 80 the padding becomes 20, and the label reads release to refresh.
                        pull = Math.max(0, (int) (ev.getY() - downY) / 2);
                        header.setPadding(0, pull - headerHeight, 0, 0);
                        setRow(header, pull > headerHeight ? R.string.views_release_to_refresh : R.string.views_pull_to_refresh, false);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A release counts only when the pull went past the header height, the same
                    // test that the label uses.
                    boolean release = downY >= 0 && pull > headerHeight;
                    downY = -1;
                    pull = 0;
                    if (release) {
                        // The header is shown at its full height while the refresh runs.
                        header.setPadding(0, 0, 0, 0);
                        setRow(header, R.string.views_refreshing, true);
                        start(refreshListener, true);
                    } else {
                        header.setPadding(0, -headerHeight, 0, 0);
                    }
                    break;
            }
        }
        // Every event still reaches ListView, so the list keeps scrolling during a pull.
        return super.onTouchEvent(ev);
    }

    private void loadMore() {
        // A tap or scroll while busy, or before a more listener exists, does nothing.
        if (!busy && moreListener != null) {
            setRow(footer, R.string.views_loading, true);
            start(moreListener, false);
        }
    }

    private void start(DynamicListViewListener l, boolean isRefresh) {
        busy = true;
        // The timeout is posted before the listener runs, so a listener that returns false has it
        // removed again in finishBusy.
        postDelayed(finish, BUSY_MS);
        if (!l.onRefreshOrMore(this, isRefresh)) {
            finishBusy();
        }
    }

    private void finishBusy() {
        // Several paths can end the same piece of work, and only the first one has any effect.
        if (!busy) {
            return;
        }
        busy = false;
        // The pending timeout is dropped so it cannot cut a later busy state short.
        removeCallbacks(finish);
        header.setPadding(0, -headerHeight, 0, 0);
        setRow(header, R.string.views_pull_to_refresh, false);
        if (footer != null) {
            setRow(footer, R.string.views_load_more, false);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int state) {
        if (state == SCROLL_STATE_IDLE && doMoreWhenBottom && footer != null
                && getLastVisiblePosition() == getCount() - 1) {
            loadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int first, int visible, int total) {
    }
}
