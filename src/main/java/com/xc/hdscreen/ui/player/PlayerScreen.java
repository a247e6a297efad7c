/*
 * Wraps one cell of the multi-screen player. init looks up the PTZ buttons, the video container,
 * the add button, progress bar, title, record icon and quality label inside the given layout and
 * wires touch, click and two-finger scroll listeners. Clicks and PTZ touches are forwarded to a
 * ScreenClickListener; play puts a GLPlayView into the video container, and reset or closePlay
 * return the cell to its empty look. doubleScroll finds the DevicePlayer key whose view is this
 * cell's glView and passes it scaled coordinates, using the container size that a layout listener
 * keeps current.
 */
package com.xc.hdscreen.ui.player;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.view.GLPlayView;

import java.util.Map;

public class PlayerScreen implements VideoLayoutFrameLayout.DoubleScrollEventListener, View.OnTouchListener {
    private final static String TAG = "Screen";
    private LinearLayout screen;
    private View ptzLayout;
    /**
     * The six PTZ buttons; each uses this class as its touch listener and is handled in onTouch.
     */
    private ImageView enlage, ensmall, turnLeft, turnRight, turnUp, turnDown;
    private VideoLayoutFrameLayout videoLayout;
    private ImageView addActionImg;
    private ImageView recordStatusImg;
    private ProgressBar loadingBar;
    private TextView videoTitle;
    private ScreenClickListener listener;
    private int id;
    private int mPhoneScreenWidth;
    private GLPlayView glView;
    /**
     * Last measured size of videoLayout, refreshed on every global layout pass; 0 until the first
     * pass.
     */
    private int width;
    private int height;
    public static final int ONE_SCREEN_SIZE = 0;
    public static final int TWO_SCREEN_SIZE = 1;
    public static final int THR_SCREEN_SIZE = 2;
    public static final int FOUR_SCREEN_SIZE = 3;
    private int ID;
    private int type = 0;
    /**
     * Time of the previous click on videoLayout; starting at 0 makes the first click far too late
     * to count as a double-click.
     */
    private long doubleClickTime = 0;
    private TextView videoQuality;
    private DevicePlayer devicePlayer;
    /**
     * With a null view nothing is set up, devicePlayer included.
     */
    public PlayerScreen(View view,DevicePlayer devicePlayer) {
        if (view != null) {
            init(view);
            this.devicePlayer = devicePlayer;
        }
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * GONE rather than INVISIBLE, so the hidden PTZ layout takes no space.
     */
    public void showPtz(boolean isShow) {
        ptzLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    public boolean ptzIsShowing() {
        return ptzLayout.getVisibility() == View.VISIBLE;
    }

    public void showBDHD(boolean isShow) {
        videoQuality.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    public void setAddActionImgResource(int resourceID) {
        addActionImg.setImageResource(resourceID);
    }

    /**
     * The view is cast to LinearLayout and must contain every id looked up here; the PTZ buttons
     * are searched only inside ptzLayout.
     */
    private void init(View view) {

        if (view != null) {
            // Pixel width of the default display, read once when the cell is built.
            WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);

            mPhoneScreenWidth = dm.widthPixels;

            screen = (LinearLayout) view;
            ptzLayout = view.findViewById(R.id.ptz_layout);
            enlage = (ImageView)ptzLayout.findViewById(R.id.enlarge);
            enlage.setOnTouchListener(this);
            turnUp = (ImageView)ptzLayout.findViewById(R.id.turnTop);
            turnUp.setOnTouchListener(this);
            ensmall= (ImageView)ptzLayout.findViewById(R.id.norrow);
            ensmall.setOnTouchListener(this);
            turnLeft = (ImageView)ptzLayout.findViewById(R.id.trunLeft);
            turnLeft.setOnTouchListener(this);
            turnDown = (ImageView)ptzLayout.findViewById(R.id.trunDowm);
            turnDown.setOnTouchListener(this);
            turnRight = (ImageView)ptzLayout.findViewById(R.id.trunRight);
            turnRight.setOnTouchListener(this);
            videoLayout = (VideoLayoutFrameLayout) view.findViewById(R.id.video_layout1);
            // video_layout is hidden and video_layout1 shown, so the cell always plays into
            // video_layout1.
            View videoHideLayout = view.findViewById(R.id.video_layout);
            videoHideLayout.setVisibility(View.GONE);
            videoLayout.setVisibility(View.VISIBLE);
            addActionImg = (ImageView) view.findViewById(R.id.add_video_img);
            loadingBar = (ProgressBar) view.findViewById(R.id.videoprogress);
            videoTitle = (TextView) view.findViewById(R.id.video_item_title);
            recordStatusImg = (ImageView) view.findViewById(R.id.play_status_img);
            videoQuality = (TextView) view.findViewById(R.id.video_quality);
            // The listener is never removed, so width and height follow every later layout change
            // of the container.
            ViewTreeObserver viewObs = videoLayout.getViewTreeObserver();
            viewObs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    width = videoLayout.getMeasuredWidth();
                    height = videoLayout.getMeasuredHeight();
                }
            });

            addActionImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtil.debugLog(TAG + "add" + "img click");
                    if (listener != null) {
                        listener.addImgClickListener(PlayerScreen.this);
                    }
                }
            });

            videoLayout.setDoubleScrollEventListener(this);

            // Every tap selects the cell; a tap less than 250 ms after the previous one also
            // reports a double-click. Example: taps at 1000 and 1200 ms differ by 200, so the
            // second also calls screenDoubleClickListener.
            videoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtil.debugLog(TAG + "video" + " click");
                    if (listener != null) {
                        listener.chooseScreenListener(PlayerScreen.this);
                    }

                    long time = System.currentTimeMillis();
                    if (time - doubleClickTime < 250 && listener != null) {
                        listener.screenDoubleClickListener(PlayerScreen.this);
                    }
                    doubleClickTime = time;

                }
            });
        }
    }

    /**
     * Values other than 0, 1 and 2 leave the label's text as it is.
     */
    public void setStreamText(int type) {
        switch (type) {
            case 0:
                videoQuality.setText("");
                break;
            case 1:
                videoQuality.setText("");
                break;
            case 2:
                videoQuality.setText("");
                break;
        }
    }

    /**
     * A null listener is ignored, so the previous listener stays in place.
     */
    public void setScreenClickListener(ScreenClickListener listener) {
        LogUtil.debugLog(TAG + "set" + "click");
        if (listener != null) {
            this.listener = listener;
        }
    }

    /**
     * Replaces the click handlers installed by init with ones using a 350 ms double-click
     * threshold; taps 300 ms apart count as a double-click here but not with init's handler.
     */
    public void setClick() {
        addActionImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.debugLog(TAG + "add" + "img click");
                if (listener != null) {
                    listener.addImgClickListener(PlayerScreen.this);
                }
            }
        });
        videoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.debugLog(TAG + "video" + " click");
                if (listener != null) {
                    listener.chooseScreenListener(PlayerScreen.this);
                }

                long time = System.currentTimeMillis();
                if (time - doubleClickTime < 350 && listener != null) {
                    listener.screenDoubleClickListener(PlayerScreen.this);
                }
                doubleClickTime = time;
            }
        });
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getID() {
        return ID;
    }

    public void setID(int id) {
        this.ID = id;
    }

    public LinearLayout getScreen() {
        return screen;
    }



    public VideoLayoutFrameLayout getVideoLayout() {
        return videoLayout;
    }

    public ImageView getAddActionImg() {
        return addActionImg;
    }

    public ProgressBar getLoadingBar() {
        return loadingBar;
    }

    public TextView getVideoTitle() {
        return videoTitle;
    }

    public ImageView getRecordStatusImg() {
        return recordStatusImg;
    }


    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public GLPlayView getGlView() {
        return glView;
    }

    /**
     * Removes the video view, shows the add button, hides the spinner and PTZ, restores the
     * default title and idle record icon, and drops glView so doubleScroll no longer finds a
     * match.
     */
    public void reset() {
        if (videoLayout.getChildCount() > 0) {
            videoLayout.removeAllViews();
        }
        addActionImg.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.GONE);
        videoTitle.setText(R.string.setPlayInfo);
        recordStatusImg.setImageResource(R.drawable.icon_video_nor_3x);
        glView = null;
        showPtz(false);
        setStreamText(2);
    }

    /**
     * Switches the cell background between the selected and unselected shapes.
     */
    public void showChooseShape(boolean isShow) {
        if (isShow) {
            screen.setBackgroundResource(R.drawable.video_item_shape_two);
        } else {
            screen.setBackgroundResource(R.drawable.video_item_shape_one);
        }
    }

    /**
     * A null view is ignored. A View can have only one parent, so it is detached from its old
     * parent before addView, which would otherwise throw; removeAllViews on that parent also
     * removes any of its other children.
     */
    public void play(GLPlayView view) {
        if (view != null) {
            addActionImg.setVisibility(View.GONE);
            if (videoLayout.getChildCount() > 0) {
                videoLayout.removeAllViews();
            }
            System.out.println("#######create ...........................");
            ViewGroup viewGroup = (ViewGroup)view.getParent();
            if (viewGroup != null){
                viewGroup.removeAllViews();
            }
            videoLayout.addView(view);
            glView = view;
        }
    }

    public void closePlay() {
        reset();
    }

    public void setTitle(String deviceName) {
        videoTitle.setText(deviceName);
    }

    /**
     * Returned trimmed, so surrounding spaces in the label are not part of the result.
     */
    public String getTitleString() {
        return videoTitle.getText().toString().trim();
    }

    /**
     * Showing the spinner hides the add button, but hiding it does not bring the button back.
     */
    public void showLoadingBar(boolean isShow) {
        if (isShow) {
            loadingBar.setVisibility(View.VISIBLE);
            addActionImg.setVisibility(View.GONE);
        } else {
            loadingBar.setVisibility(View.GONE);
        }
    }

    public void showRecordingImg(boolean isShow) {
        if (isShow) {
            recordStatusImg.setImageResource(R.drawable.icon_video_play_3x);
        } else {
            recordStatusImg.setImageResource(R.drawable.icon_video_nor_3x);
        }
    }

    /**
     * Callbacks all receive this screen; in scale, action is 0 when a PTZ button is pressed and 1
     * when it is released, as sent by onTouch.
     */
    public interface ScreenClickListener {
        void screenDoubleClickListener(PlayerScreen s);

        void chooseScreenListener(PlayerScreen s);

        void addImgClickListener(PlayerScreen s);

        void directChangeStream(int screenPos);
        // 按钮移动事件  type :0 镜头放大， 1 镜头缩小， 2 镜头向上 3 镜头向下 4 镜头向左 5 镜头向右
        void scale(int type , int action);

    }

    /**
     * Does nothing until play has set glView. The matching key is found by identity on the map's
     * values and the loop returns at the first hit. Example: xValue 640 with a config width of
     * 1280 and width 1920 gives 640 / 1280 * 1920 = 960.
     */
    @Override
    public void doubleScroll(float xValue, float yValue, int width, int height, int deltaX, int deltaY) {
         if(glView != null){
            Map<Integer,GLPlayView> res  = devicePlayer.getViews();
            if(res != null){
                for(Map.Entry<Integer,GLPlayView> e :res.entrySet()){
                    if(e.getValue() == glView){
                        int ID = e.getKey();
                        devicePlayer.changedScreenXY(ID, (int)(xValue/devicePlayer.getConfig(ID).getWidth()*width),
                                (int)(yValue/devicePlayer.getConfig(ID).getHeight()*height), deltaX, deltaY);
                         return;
                    }
                }
            }
         }
    }

    /**
     * Action 0 is ACTION_DOWN and 1 is ACTION_UP: a press sends scale(type, 0) and shows the
     * pressed image, a release sends scale(type, 1) and restores the normal one, and other actions
     * are ignored. Returning true consumes the gesture, which is needed for the button to receive
     * its ACTION_UP after ACTION_DOWN.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId())
        {
            case R.id.enlarge:
                if (event.getAction() == 0 && (listener != null))
                {
                    listener.scale(0,0);
                    enlage.setBackgroundResource(R.drawable.ptz_a11);
                }

                if (event.getAction() == 1 && (listener != null)) {
                    listener.scale(0,1);
                    enlage.setBackgroundResource(R.drawable.ptz_a1);
                }
                break;
            case R.id.norrow:
                if (event.getAction() == 0 && (listener != null)){
                    listener.scale(1,0);
                    ensmall.setBackgroundResource(R.drawable.ptz_a22);
                }

                if (event.getAction() == 1 && (listener != null))
                {
                    listener.scale(1,1);
                    ensmall.setBackgroundResource(R.drawable.ptz_a2);
                }
                break;
            case R.id.trunDowm:
                if (event.getAction() == 0 && (listener != null))
                {
                    listener.scale(3,0);
                    turnDown.setBackgroundResource(R.drawable.ptz_down1);
                }

                if (event.getAction() == 1 && (listener != null))
                {
                    listener.scale(3,1);
                    turnDown.setBackgroundResource(R.drawable.ptz_down);
                }
                break;
            case R.id.trunLeft:
                if (event.getAction() == 0 && (listener != null))
                {
                    listener.scale(4,0);
                    turnLeft.setBackgroundResource(R.drawable.ptz_left1);
                }

                if (event.getAction() == 1 && (listener != null))
                {
                    listener.scale(4,1);
                    turnLeft.setBackgroundResource(R.drawable.ptz_left);
                }
                break;
            case R.id.trunRight:
                if (event.getAction() == 0 && (listener != null)){
                    listener.scale(5,0);
                    turnRight.setBackgroundResource(R.drawable.ptz_right1);
                }


                if (event.getAction() == 1 && (listener != null))
                {
                    listener.scale(5,1);
                    turnRight.setBackgroundResource(R.drawable.ptz_right);
                }
                break;
            case R.id.turnTop:
                if (event.getAction() == 0 && (listener != null))
                {
                    listener.scale(2,0);
                    turnUp.setBackgroundResource(R.drawable.ptz_top1);
                }

                if (event.getAction() == 1 && (listener != null))
                {
                    listener.scale(2,1);
                    turnUp.setBackgroundResource(R.drawable.ptz_top);
                }
                break;
            default:
                break;
        }
        return true;
    }
}
