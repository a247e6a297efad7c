/*
 * Adds long-press drag reordering to a ListView whose adapter implements
 * ScrollItemAdapterInterface. setListView puts a ScrollItenGroupLayout where the list was and
 * installs a long-click listener. The listener asks the adapter to enter scroll status, snapshots
 * the pressed row into a bitmap and marks that position invisible. While a drag is active, the
 * wrapper consumes touches and draws the snapshot under the finger. Each time the vertical
 * movement reaches one row height, it calls offsetData and moves the invisible position; on
 * release it removes the snapshot, resets state and calls sortComplete.
 */
package com.xc.hdscreen.ui.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseFragment;
import com.xc.hdscreen.ui.activity.BaseScrollItemListActivity;
import com.xc.hdscreen.utils.LogUtil;

public abstract class BaseScrollitemListFragment extends BaseFragment {

    /**
     * The list's adapter seen through the scroll interface; replaced on each long click and read
     * by the inner layout to get and move the invisible position.
     */
    private BaseScrollItemListActivity.ScrollItemAdapterInterface adapterInterface;

    /**
     * Fragment-side copies of the snapshot and drag flag; the listener pushes them into
     * parentLayout with setStatus and setResource, and clear resets them.
     */
    private Bitmap scrollBitmapItem;
    private boolean scrollStatus = false;

    private ListView listView;

    /**
     * Does nothing when the list is null or has no adapter, so the adapter must be set first; a
     * non-BaseAdapter adapter fails with ClassCastException before the interface check.
     */
    public void setListView(ListView listView) {
        if (listView != null) {
            if (listView.getAdapter() != null) {
                BaseAdapter adapter = (BaseAdapter) listView.getAdapter();

                if (!(adapter instanceof BaseScrollItemListActivity.ScrollItemAdapterInterface))
                    throw new IllegalArgumentException("This adapter should extends ScrollItemAdapterInterface.");

                adapterInterface = (BaseScrollItemListActivity.ScrollItemAdapterInterface) adapter;

                this.listView = listView;

                // The list is wrapped only when it has a parent and layout params; otherwise
                // parentLayout is not set here, and a long press can enter scroll status with no
                // floating snapshot.
                if (listView.getParent() != null) {
                    ViewGroup parentView = (ViewGroup) listView.getParent();

                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) listView.getLayoutParams();

                    if (params != null) {
                        // The index is kept so the wrapper takes the list's place in its parent's
                        // child order and reuses its original params.
                        int index = parentView.indexOfChild(listView);
                        parentView.removeView(listView);

                        parentLayout = new ScrollItenGroupLayout(listView.getContext());

                        parentLayout.addView(listView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        parentView.addView(parentLayout, index, params);
                    }
                }

                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        if (view != null && parent.getAdapter() != null) {

                            if (parent.getAdapter() instanceof BaseScrollItemListActivity.ScrollItemAdapterInterface) {

                                LogUtil.debugLog("baseScrollitemlistfg##long click position = %d", position);

                                adapterInterface = (BaseScrollItemListActivity.ScrollItemAdapterInterface) parent.getAdapter();

                                // A drag starts only when none is active; a long press during a
                                // drag falls through to return false.
                                if (!scrollStatus) {
                                    // The adapter can refuse the drag, in which case state is
                                    // reset and the long click is still consumed.
                                    boolean cont = adapterInterface.setScrollStatus(!scrollStatus, position);
                                    if (!cont) {
                                        clear();
                                        return true;
                                    }

                                    scrollStatus = true;

                                    // Status is pushed with a null bitmap first, so the layout
                                    // keeps passing touches through until the snapshot is ready.
                                    scrollBitmapItem = null;

                                    if (parentLayout != null) {
                                        parentLayout.setStatus(scrollStatus);
                                        parentLayout.setResource(scrollBitmapItem);
                                    }

                                    // if there is parent view and center line, then will get special view group layout from view id: R.id.group_layout
                                    if (scrollBitmapItem == null) {
                                        View common = view.findViewById(R.id.group_layout);

                                        // Only the group_layout child is snapshotted when it and
                                        // line_center are both visible; otherwise the whole row is
                                        // captured.
                                        if (common != null && common.getVisibility() == View.VISIBLE) {
                                            View lineCenter = view.findViewById(R.id.line_center);

                                            if (lineCenter != null && lineCenter.getVisibility() == View.VISIBLE)
                                                scrollBitmapItem = getCacheBitmapFromView(view.findViewById(R.id.group_layout));
                                            else
                                                scrollBitmapItem = getCacheBitmapFromView(view);
                                        } else {
                                            scrollBitmapItem = getCacheBitmapFromView(view);
                                        }

                                        // Hiding the pressed row lets the floating snapshot stand
                                        // in for it while dragging.
                                        adapterInterface.setInvisiblePosition(position);

                                        if (parentLayout != null) {
                                            parentLayout.setStatus(scrollStatus);
                                            parentLayout.setResource(scrollBitmapItem);
                                        }
                                    }

                                    return true;
                                }
                            }
                        }
                        // Returning false leaves the long press to the list's default handling.
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Uses -1 to mean no position; parentLayout is not touched here, but it stays passive once its
     * own bitmap is null.
     */
    public void clear() {
        if (adapterInterface != null) {
            adapterInterface.setScrollStatus(false, -1);
            adapterInterface.setInvisiblePosition(-1);
        }

        scrollStatus = false;

        scrollBitmapItem = null;
    }

    /**
     * Copies the drawing cache with createBitmap so the result outlives the cache, then disables
     * caching; returns null when no cache could be built.
     */
    private static Bitmap getCacheBitmapFromView(View view) {
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache(true);

        Bitmap drawingCache = view.getDrawingCache();
        Bitmap bitmap = null;
        if (drawingCache != null) {
            bitmap = Bitmap.createBitmap(drawingCache);
            view.setDrawingCacheEnabled(false);
        }
        return bitmap;
    }

    /**
     * Ends a drag through viewComplete without calling sortComplete.
     */
    public void cancel() {
        if (parentLayout != null) {
            parentLayout.viewComplete();
        }
    }

    /**
     * Called after the finger is lifted on an active drag.
     */
    abstract void sortComplete();

    /**
     * Moves the data item at position by offset rows; returning false ends the drag.
     */
    abstract boolean offsetData(int position, int offset);

    /**
     * Stays null until setListView wraps the list.
     */
    private ScrollItenGroupLayout parentLayout;

    /**
     * Inner class so it can read adapterInterface and call offsetData, sortComplete and clear on
     * the fragment.
     */
    class ScrollItenGroupLayout extends FrameLayout {

        private static final String TAG = "ScrollItenGroupLayout";

        private Context ctx;

        private Bitmap scrollBitmapItem;
        private boolean scrollStatus = false;

        private ImageView scrollImgView;

        public void setResource(Bitmap scrollBitmapItem) {
            this.scrollBitmapItem = scrollBitmapItem;
        }

        public void setStatus(boolean scrollStatus) {
            this.scrollStatus = scrollStatus;
        }

        public ScrollItenGroupLayout(@NonNull Context context) {
            this(context, null);
        }

        public ScrollItenGroupLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);

            ctx = context;
        }

        /**
         * y is the current finger Y, lastY the previous sample with 0 meaning none, and sunY the
         * movement summed since the last row step.
         */
        private int y = 0, lastY = 0, sunY = 0;

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // While dragging with a snapshot, every event is consumed so the list beneath does not
            // scroll.
            if (scrollStatus && scrollBitmapItem != null) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastY = 0;
                        sunY = 0;
                        // falls through to handle the down position like a move
                    case MotionEvent.ACTION_MOVE:

                        y = (int) ev.getY();

                        // The first sample after a reset only records lastY and adds no movement.
                        if (lastY != 0) {
                            sunY = sunY + (y - lastY);
                        }

                        lastY = y;

                        int oneHeight = scrollBitmapItem.getHeight();

                        // With a row height of 80 and sunY of -170, offset is -2 because integer
                        // division truncates toward zero; the invisible position p becomes p-2 and
                        // the leftover 10 pixels are dropped when sunY resets.
                        if (Math.abs(sunY) >= oneHeight) {

                            if (adapterInterface != null) {
                                int invisiblePosition = adapterInterface.getInvisiblePosition();

                                if (invisiblePosition != -1) {
                                    int offset = sunY / oneHeight;

                                    boolean result = offsetData(invisiblePosition, offset);

                                    // A refused move ends the drag, and break skips drawing the
                                    // snapshot.
                                    if (!result) {
                                        viewComplete();
                                        lastY = 0;
                                        sunY = 0;
                                        break;
                                    }

                                    adapterInterface.setInvisiblePosition(invisiblePosition + offset);
                                } else {
                                    viewComplete();
                                    lastY = 0;
                                    sunY = 0;
                                    break;
                                }

                                // The sum is reset only after a row step has been handled.
                                sunY = 0;
                            }
                        }
                        // Redraws the snapshot centred on the finger after every down or move.
                        viewPosition(scrollBitmapItem.getWidth(), scrollBitmapItem.getHeight(), y, scrollBitmapItem);

                        break;

                    // Other actions, such as cancel, are consumed here but change nothing.
                    case MotionEvent.ACTION_UP:
                        if (scrollBitmapItem != null) {
                            viewComplete();
                            sortComplete();
                        }

                        lastY = 0;
                        sunY = 0;
                        break;
                }

                return true;
            }

            return super.dispatchTouchEvent(ev);
        }

        /**
         * A fresh ImageView replaces the old one on each call; a topMargin of y - h/2 centres it
         * on y, so h=80 and y=300 give a top of 260.
         */
        public void viewPosition(int w, int h, int y, Bitmap img) {

            Log.d(TAG, "viewPosition: y = " + y);

            if (scrollImgView != null)
                removeView(scrollImgView);

            LayoutParams lp = new LayoutParams(w, h);
            lp.topMargin = y - h / 2;

            scrollImgView = new ImageView(ctx);
            scrollImgView.setLayoutParams(lp);
            scrollImgView.setImageBitmap(img);

            addView(scrollImgView);
        }

        /**
         * Recycles the snapshot, which is the same bitmap the fragment holds, then clear nulls the
         * fragment's reference as well.
         */
        public void viewComplete() {
            if (scrollImgView != null)
                removeView(scrollImgView);

            scrollImgView = null;

            if (scrollBitmapItem != null && !scrollBitmapItem.isRecycled())
                scrollBitmapItem.recycle();

            scrollBitmapItem = null;

            clear();

            if (adapterInterface != null) {
                adapterInterface.setInvisiblePosition(-1);
            }
        }
    }
}
