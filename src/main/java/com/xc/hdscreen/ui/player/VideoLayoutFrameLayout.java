/*
 * FrameLayout that turns two-finger pinch gestures into zoom offsets for a listener.
 * dispatchTouchEvent records the first finger on down and the second on pointer-down. On each
 * two-finger move it compares the old and new finger distance to grow or shrink running horizontal
 * and vertical offset sums, then reports the pinch centre, the negated sums and the enlarged size.
 * The measured size, refreshed on every global layout, is the base for that size, and
 * requestSwitchPage and the getmComputeLess getters compare against it. clearScroll resets the
 * zoom state.
 */
package com.xc.hdscreen.ui.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.xc.hdscreen.utils.LogUtil;

public class VideoLayoutFrameLayout extends FrameLayout {
	private final static int[] mScreenList = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384,
			32768};
	
	/**
	 * Each tag is a single distinct bit, from 1 << 0 up to 1 << 15.
	 */
	public final static int ONE_SCREEN_TAG = 1 << 0;
	public final static int TWO_SCREEN_TAG = 1 << 1;
	public final static int THR_SCREEN_TAG = 1 << 2;
	public final static int FOUR_SCREEN_TAG = 1 << 3;
	public final static int FIVE_SCREEN_TAG = 1 << 4;
	public final static int SIX_SCREEN_TAG = 1 << 5;
    public final static int SEVEN_SCREEN_TAG = 1 << 6;
    public final static int EIGHT_SCREEN_TAG = 1 << 7;
    public final static int NINE_SCREEN_TAG = 1 << 8;
    public final static int TEN_SCREEN_TAG = 1 << 9;
    public final static int ELEVEN_SCREEN_TAG = 1 << 10;
    public final static int TWELVE_SCREEN_TAG = 1 << 11;
    public final static int THIRTEEN_SCREEN_TAG = 1 << 12;
    public final static int FOURTEEN_SCREEN_TAG = 1 << 13;
    public final static int FIFTEEN_SCREEN_TAG = 1 << 14;
    public final static int SIXTEEN_SCREEN_TAG = 1 << 15;
	
	/**
	 * Bits OR-ed into mAction over one gesture and cleared on ACTION_DOWN; the end of
	 * dispatchTouchEvent reads them to decide where the event goes.
	 */
	private final static int mActionDown = 0x0001;
	private final static int mActionPointerDown = 0x0002;
	private final static int mActionUp = 0x0008;
	private final static int mActionPointerUp = 0x0004;
	
	private FrameLayoutScreenView mFrameLayoutScreenView;
	
	private int mOnePointerX = 0;
	private int mOnePointerY = 0;
	private int mTwoPointerX = 0;
	private int mTwoPointerY = 0;
	/**
	 * Accumulated zoom in pixels, clamped to zero or more only when a listener is set.
	 */
	private int mVerticalOffsetSum = 0;
	private int mHorizontalOffsetSum = 0;
	
	private int mWidth = 0;
	private int mHeight = 0;
	
	/**
	 * Zoomed size last sent to the listener: mWidth plus the horizontal sum and mHeight plus the
	 * vertical sum; 0 after clearScroll.
	 */
	private int mComputeWidth = 0;
	private int mComputeHeight = 0;
	
	private int mAction = 0;
	
	private boolean isCanScrollSmallBig = false;
	
	private int mScrollX = 0;
	private int mScrollY = 0;
	
	private int mScreenPosition = 0;

	private static final String TAG = "VideoLayoutFrameLayout";
	
	private DoubleScrollEventListener listener;
	

	public interface DoubleScrollEventListener
	{
		public void doubleScroll(float scalex,float scaley,int sumXOffset,int sumYOffset,int RealWidth,int RealHeight);
	}
	
	public void setFrameLayoutScreenView(FrameLayoutScreenView frameLayoutScreenView)
	{
		mFrameLayoutScreenView = frameLayoutScreenView;
	}
	
	public void setScreenPosition(int screenPosition)
	{
		mScreenPosition = screenPosition;
	}
	
	public void setDoubleScrollEventListener(DoubleScrollEventListener li)
	{
		listener = li;
	}
	
	public VideoLayoutFrameLayout(Context context) {
		this(context, null);
	}

	public VideoLayoutFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VideoLayoutFrameLayout(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		ViewTreeObserver obs = getViewTreeObserver();
		obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout() {
				// Kept current on each layout pass so zoom sizes use the latest measured size.
				mWidth = getMeasuredWidth();
    			mHeight = getMeasuredHeight();
			}});
	}

	public int getmComputeLessWidth() {
		// Positive when zoomed wider than the view, for example 1100 - 1000 = 100; after
		// clearScroll it is -mWidth.
		return mComputeWidth - mWidth;
	}

	public int getmComputeLessHeight() {
		return mComputeHeight - mHeight;
	}
	
	public void setScrollSmallBig(boolean isCan)
	{
		isCanScrollSmallBig = isCan;
	}

	public boolean requestSwitchPage()
	{
		// True when not zoomed beyond the view in either dimension, including right after
		// clearScroll, when both computed sizes are 0.
		if(mComputeWidth <= mWidth && mComputeHeight <= mHeight)
			return true;
		else
			return false;
	}
	
	public void clearScroll()
	{
		mComputeWidth = 0;
    	mComputeHeight = 0;
    	mHorizontalOffsetSum = 0;
    	mVerticalOffsetSum = 0;
	}

	public boolean dispatchTouchEvent(MotionEvent ev) {
		LogUtil.debugLog("VideoLayoutFrameLayout##dispatchTouchEvent action = %d,", ev.getActionMasked());
		switch(ev.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			// A new gesture clears every flag left from the previous one.
			mAction = 0;
			mAction |= mActionDown;
			mOnePointerX = (int) ev.getX();
			mOnePointerY = (int)ev.getY();
			mScrollX = (int) ev.getX();
			mScrollY = (int) ev.getY();
			LogUtil.debugLog("VideoLayoutFrameLayout##dispatchTouchEvent down mOnePointerX = %d,mOnePointerY = %d" , mOnePointerX,mOnePointerY);
			break;
		case MotionEvent.ACTION_UP:
			mAction |= mActionUp;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// Only the second finger is recorded; a third or later finger sets no flag.
			if(ev.getPointerCount() == 2)
				{
					mAction |= mActionPointerDown;
					mTwoPointerX = (int) ev.getX(1);
					mTwoPointerY = (int) ev.getY(1);
					LogUtil.debugLog("VideoLayoutFrameLayout##dispatchTouchEvent pointer_down mTwoPointerX = %d,mTwoPointerY = %d" , mTwoPointerX,mTwoPointerY);
				}
  				break;
		case MotionEvent.ACTION_MOVE:
			{
				// Returning here skips the flag check below, so with zoom disabled, moves are
				// neither handled nor passed to children.
				if(!isCanScrollSmallBig) return false;
				if(ev.getPointerCount()==2)
				{
					int mOneLastPointerX = (int) ev.getX(0);
					int mOneLastPointerY = (int) ev.getY(0);
					int mTwoLastPointerX = (int) ev.getX(1);
					int mTwoLastPointerY = (int) ev.getY(1);
					// Midpoint of the two fingers, passed to the listener as the first two
					// arguments.
					float scalex = (float)(mTwoLastPointerX + mOneLastPointerX) / 2.0f;
					float scaley = (float)(mTwoLastPointerY + mOneLastPointerY) / 2.0f;

					int mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
					LogUtil.debugLog("VideoLayoutFrameLayout##dispatchTouchEvent mOnePointerX = %d,mOnePointerY = %d,mTwoPointerX = %d,mTwoPointerY = %d" , mOnePointerX,mOnePointerY,mTwoPointerX,mTwoPointerY);  
					LogUtil.debugLog("VideoLayoutFrameLayout##dispatchTouchEvent mOneLastPointerX = %d,mOneLastPointerY = %d,mTwoLastPointerX = %d,mTwoLastPointerY = %d" , mOneLastPointerX,mOneLastPointerY,mTwoLastPointerX,mTwoLastPointerY);  
					// A move is ignored unless both fingers moved at least the touch slop on both
					// axes. The reference points are not updated then, so small moves add up until
					// they pass the slop.
					if ((Math.abs(mOnePointerX - mOneLastPointerX) < mTouchSlop && Math.abs(mTwoPointerX - mTwoLastPointerX) < mTouchSlop)||
							(Math.abs(mOnePointerY - mOneLastPointerY) < mTouchSlop && Math.abs(mTwoPointerY - mTwoLastPointerY) < mTouchSlop)) {//过滤抖动等
						return false;
					}
					
					double length = computeLength(mOnePointerX, mOnePointerY, mTwoPointerX, mTwoPointerY);
					double lengthLast = computeLength(mOneLastPointerX, mOneLastPointerY, mTwoLastPointerX, mTwoLastPointerY);
					
					LogUtil.debugLog("VideoLayoutFrameLayout##dispatchTouchEvent length = %f,lengthLast = %f", length,lengthLast);
					
					// Fingers moving apart make the new distance larger and the sums grow; moving
					// together shrinks them. Example: (100,100),(200,200) to (80,80),(220,220)
					// with a slop under 20 gives distances of about 141 and 198, so each sum gains
					// (20 + 20) / 2 = 20.
					if(length>lengthLast)
					{
						mHorizontalOffsetSum-=(Math.abs(mOnePointerX - mOneLastPointerX)+Math.abs(mTwoPointerX - mTwoLastPointerX))/2;
						mVerticalOffsetSum-=(Math.abs(mOnePointerY - mOneLastPointerY)+Math.abs(mTwoPointerY - mTwoLastPointerY))/2;
						LogUtil.debugLog("VideoLayoutFrameLayout##dispatchTouchEvent 缩小");
					} else if(length<lengthLast)
					{ 
						LogUtil.debugLog("VideoLayoutFrameLayout##dispatchTouchEvent 放大");
						mHorizontalOffsetSum+=(Math.abs(mOnePointerX - mOneLastPointerX)+Math.abs(mTwoPointerX - mTwoLastPointerX))/2;
						mVerticalOffsetSum+=(Math.abs(mOnePointerY - mOneLastPointerY)+Math.abs(mTwoPointerY - mTwoLastPointerY))/2;
					}
				
					LogUtil.debugLog("VideoLayoutFrameLayout##dispatchTouchEvent mWidth = %d,mHoffset = %d; mHeight = %d,mVoffset = %d", mWidth,mHorizontalOffsetSum,mHeight,mVerticalOffsetSum);
					if(listener != null) 
					{
						if(mHorizontalOffsetSum < 0) mHorizontalOffsetSum = 0;
						if(mVerticalOffsetSum < 0) mVerticalOffsetSum = 0;
						
						// With mWidth 1000 and a horizontal sum of 20, the listener gets offset
						// -20 and width 1020.
						mComputeWidth = Math.abs(mWidth + mHorizontalOffsetSum);
						mComputeHeight = Math.abs(mHeight+mVerticalOffsetSum);
						listener.doubleScroll(scalex,scaley,-mHorizontalOffsetSum,-mVerticalOffsetSum,mComputeWidth,mComputeHeight);
					}
					
					
					// The current positions become the reference for the next move, so each move
					// adds only its own delta.
					mOnePointerX = mOneLastPointerX;
					mOnePointerY = mOneLastPointerY;
					mTwoPointerX = mTwoLastPointerX;
					mTwoPointerY = mTwoLastPointerY;
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			mAction |= mActionPointerUp;
			break;
		default:
			break;
		}
		
		// Until a second finger goes down, the event is dispatched normally. After that, events
		// are consumed here, and once ACTION_UP is flagged, false is returned.
		if((mAction & mActionPointerDown) == 0)
			return super.dispatchTouchEvent(ev);
		else if((mAction & mActionUp) != 0)
			return false;
		else
		{
			return true;
		}
	}

	private double computeLength(int ax, int ay, int bx, int by) {
		int x = Math.abs(ax - bx);
		int y = Math.abs(ay - by);
		return Math.sqrt(x * x + y * y);
	}
}
