/*
 * Lets the user reorder a ListView by long-pressing a row and dragging a floating snapshot of it.
 * setListView wraps the list in a FrameLayout that takes over touch events once it holds a
 * snapshot. It moves the snapshot with the finger, and each time the drag covers a row height it
 * calls offsetData and shifts the adapter's hidden position. The adapter must implement
 * ScrollItemAdapterInterface. The activity and the inner layout keep separate drag flags and
 * snapshots, copied across through setStatus and setResource.
 */
package com.xc.hdscreen.ui.activity;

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

import com.xc.hdscreen.base.BaseActivity;

/**
 * Activity whose list items can be reordered by long press and drag.
 */

public abstract class BaseScrollItemListActivity extends BaseActivity {

    /**
     * 列表数据交换方法，此方法表示交换给定的position指向的itemData，向上[负值纵向偏移]或向下[正值纵向偏移]一行重新排序。该方法需要实现者在子类中
     * 完成数据的交换操作
     * @param positionSelect 需要进行移动的当前Item的position
     * @param offset 数据排序后的指向偏移量
     */
    abstract void offsetData(int positionSelect,int offset);

    private ListView listView;
    /**
     * True from the first accepted long press until the drag ends; the inner layout keeps its own
     * copy.
     */
    private boolean scrollStatus = false;
    private ScrollItemAdapterInterface adapterInterface;
    /**
     * Snapshot of the dragged row; null until the second long press.
     */
    private Bitmap scrollBitmapItem;
    private ScrollItenGroupLayout parentLayout;

    /**
     * Does nothing unless the list already has an adapter, and throws if that adapter does not
     * implement ScrollItemAdapterInterface. When the list has a parent and layout params, it is
     * moved into a new ScrollItenGroupLayout at the same index with the same params, so the
     * overlay covers the list exactly.
     */
    public void setListView( ListView listView) {
        if (listView != null && listView.getAdapter() != null){
            BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
            if (adapter instanceof ScrollItemAdapterInterface){
                adapterInterface = (ScrollItemAdapterInterface) adapter;
            }else {
                throw new IllegalArgumentException("This adapter should extends ScrollItemAdapterInterface.");
            }
            this.listView = listView;
            if (listView.getParent() != null){
                ViewGroup viewGroup = (ViewGroup) listView.getParent();
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) listView.getLayoutParams();
                if (lp != null) {
                    int index = viewGroup.indexOfChild(listView);
                    viewGroup.removeView(listView);
                    parentLayout = new ScrollItenGroupLayout(this);
                    parentLayout.addView(listView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    viewGroup.addView(parentLayout, index, lp);
                }
            }
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    boolean handleResult = false;
                    if (view != null && parent.getAdapter() != null && (parent.getAdapter() instanceof ScrollItemAdapterInterface)){
                        adapterInterface = (ScrollItemAdapterInterface) parent.getAdapter();
                        // A drag takes two long presses. The first asks the adapter to enter
                        // scroll mode; a refusal resets everything but still consumes the press.
                        // The second snapshots the pressed row and hides it in the adapter.
                        if (!scrollStatus){
                           boolean cont =  adapterInterface.setScrollStatus(true,position);
                           if (!cont){
                               clear();
                               return true;
                           }
                           scrollStatus = true;
                           // With no snapshot yet, the overlay keeps passing touches to the list
                           // until the second long press.
                           scrollBitmapItem = null;
                           if (parentLayout != null){
                               parentLayout.setStatus(scrollStatus);
                               parentLayout.setResource(scrollBitmapItem);
                           }
                           handleResult = true;
                        }else {
                            if (scrollBitmapItem == null) {
                                scrollBitmapItem = getCacheBitmapFromView(view);
                                adapterInterface.setInvisiblePosition(position);
                                if (parentLayout != null) {
                                    parentLayout.setStatus(scrollStatus);
                                    parentLayout.setResource(scrollBitmapItem);
                                }
                            }
                            handleResult = true;
                        }
                    }
                    return handleResult;
                }
            });
        }
    }

    /**
     * Resets the adapter to no scroll and no hidden row (-1 means none), plus the activity's own
     * drag state.
     */
    public void clear(){
        if (adapterInterface != null){
            adapterInterface.setScrollStatus(false,-1);
            adapterInterface.setInvisiblePosition(-1);
        }
        scrollStatus = false;
        scrollBitmapItem = null;
    }

    class ScrollItenGroupLayout extends FrameLayout{

        private Context ctx;
        private final static String TAG = "ScrollItenGroupLayout";
        private ImageView scrollImgView;
        private boolean scrollStatus = false;
        private Bitmap scrollBitmapItem;
        private int y = 0;
        private int lastY = 0;
        private int sunY = 0;

        public ScrollItenGroupLayout(@NonNull Context context) {
            this(context,null);
        }

        public ScrollItenGroupLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
            ctx = context;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            boolean handleResult = false;
            // Only intercepts once a snapshot is set; otherwise events reach the list as usual.
            if (scrollStatus && scrollBitmapItem != null) {
                int position = -1;
                switch (ev.getAction()) {
                    // DOWN falls through to MOVE, so the running offset is reset and the press
                    // point becomes the starting y.
                    case MotionEvent.ACTION_DOWN:
                        lastY = 0;
                        sunY = 0;
                    case MotionEvent.ACTION_MOVE:
                        y = (int) ev.getY();
                        // A lastY of 0 marks the first point, which adds no distance.
                        if ( lastY != 0 ){
                            sunY += (y - lastY);
                        }
                        lastY = y;
                        int itemHeight = scrollBitmapItem.getHeight();
                        // With rows 100 px high, a sunY of -230 gives temp -2, so the row moves up
                        // two places; the leftover 30 px is dropped when sunY is reset.
                        if ((Math.abs(sunY) >= itemHeight) && adapterInterface != null){
                            position = adapterInterface.getInvisiblePosition();
                            if (position != -1 ){
                              int temp = sunY / itemHeight;
                                BaseScrollItemListActivity.this.offsetData(position, temp);
                                adapterInterface.setInvisiblePosition(position + temp);
                            }
                            sunY = 0;
                        }
                        // Redrawn on every DOWN and MOVE so the snapshot follows the finger.
                        viewPosition(scrollBitmapItem.getWidth(),scrollBitmapItem.getHeight(),y,scrollBitmapItem);
                        break;
                    case MotionEvent.ACTION_UP:
                        viewComplete();
                        lastY = 0;
                        sunY = 0;
                        break;
                }
                handleResult = true;
            }
            else {
                handleResult = super.dispatchTouchEvent(ev);
            }
            return handleResult;
        }

        /**
         * Replaces the floating image on each call, centred on y: with y 300 and h 100 the top
         * margin is 250.
         */
        public void viewPosition(int w, int h, int y , Bitmap img){
            Log.d(TAG, "viewPosition: y = "+y);
            if ( scrollImgView != null ){
                removeView(scrollImgView);
            }
            LayoutParams lp = new LayoutParams(w,h);
            lp.topMargin = y - h / 2;
          scrollImgView = new ImageView(ctx);
            scrollImgView.setLayoutParams(lp);
            scrollImgView.setImageBitmap(img);
            addView(scrollImgView);
        }

        /**
         * Ends the drag by removing the image, recycling the snapshot and resetting activity and
         * adapter state. The inner scrollStatus stays true, but with no snapshot
         * dispatchTouchEvent passes events through again.
         */
        public void viewComplete(){
            if (scrollImgView != null){
                removeView(scrollImgView);
            }
            scrollImgView = null;
            if (!scrollBitmapItem.isRecycled()){
                scrollBitmapItem.recycle();
            }
            scrollBitmapItem = null ;
            clear();
            if (adapterInterface != null) {
                adapterInterface.setInvisiblePosition(-1);
            }
        }

       public void setResource(Bitmap img){
            this.scrollBitmapItem = img;
        }

        public void setStatus(boolean status){
            this.scrollStatus = status;
        }

    }

    /**
     * Adapter side of the drag: setScrollStatus returns false to refuse a drag, and an invisible
     * position of -1 means no row is hidden.
     */
    public interface ScrollItemAdapterInterface{
        boolean setScrollStatus(boolean scrollStatus,int invisblePosition);
        void setInvisiblePosition(int posi);
        int getInvisiblePosition();
    }

    /**
     * Copies the drawing cache into a new bitmap before turning the cache off, so the snapshot
     * outlives the cache; returns null when the view produced no cache.
     */
    private static Bitmap getCacheBitmapFromView(View view) {
        final boolean drawingCacheEnabled = true;
        view.setDrawingCacheEnabled(drawingCacheEnabled);
        view.buildDrawingCache(drawingCacheEnabled);
        final Bitmap drawingCache = view.getDrawingCache();
        Bitmap bitmap = null;
        if (drawingCache != null) {
            bitmap = Bitmap.createBitmap(drawingCache);
            view.setDrawingCacheEnabled(false);
        }
        return bitmap;
    }
}
