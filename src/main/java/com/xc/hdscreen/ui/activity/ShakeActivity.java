/*
 * Shake-to-search screen for devices on the local network. An accelerometer listener watches for a
 * strong shake. When one is found, it starts the animation and a worker thread vibrates twice,
 * waits, calls the native local-device query and parses its JSON into LocalDevice objects. The
 * worker then posts a message to a main-looper handler, which either shows a bottom popup with the
 * device count or shows a "no device" toast. Tapping the popup sends the found list to
 * SearchResultActivity. The searchs list, isShake and timeMills are shared between the sensor
 * callback, the worker thread and the handler. All sensor work is gated on info being null.
 */
package com.xc.hdscreen.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.Vibrator;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.bean.EqupInfo;
import com.xc.hdscreen.bean.LocalDevice;
import com.xc.hdscreen.ui.dialog.BottomPopupWindow;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.ToastUtils;
import com.xc.p2pVideo.NativeMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShakeActivity extends BaseActivity implements SensorEventListener {

    /**
     * Message code that the worker thread sends to MyHandler once a search has finished.
     */
    private static final int SEARCHOVER = 20170328;
    private RelativeLayout activityShake;
    private ImageView shakeImg;
    private CardView shakeHasDevice;//找到设备
    private TitleView shakeTitle;
    private AnimationDrawable animationDrawable;
    /**
     * Replaced by the worker thread, then read by the handler (for the count) and by the popup
     * click (to pass the list on).
     */
    private List<LocalDevice> searchs = new ArrayList<>();
    /**
     * Stays true from the start of a shake until the vibration sequence ends, so further shakes in
     * that time are ignored.
     */
    private boolean isShake = false;
    /**
     * Set by the worker thread after the vibrations. onSensorChanged requires 2000 ms to have
     * passed since this time before it accepts another shake.
     */
    private long timeMills = 0;
    private Vibrator vibrator = null;
    /**
     * Bound to the main looper, so handleMessage runs on the UI thread and can touch views that
     * the worker thread must not touch.
     */
    private MyHandler handler = new MyHandler(Looper.getMainLooper());
    private BottomPopupWindow bottomPopupWindow;
    private Context context;
    private EqupInfo info;
    private SensorManager sensorManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shake);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        context = this;
        initView();
        initMenuDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers the listener only while info is null; onPause uses the same test, so
        // registering and unregistering stay paired.
        if (null == info) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        if (null == info) {
            sensorManager.unregisterListener(this);
        }
    }

    private void initView() {
        shakeTitle = (TitleView) findViewById(R.id.shake_title);
        shakeTitle.setTitle(R.string.shake_add_device);
        shakeTitle.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShakeActivity.this.finish();
            }
        });
        shakeImg = (ImageView) findViewById(R.id.shake_img);
        shakeHasDevice = (CardView) findViewById(R.id.shake_has_device);
        activityShake = (RelativeLayout) findViewById(R.id.activity_shake);
        // Sets the animation list as the image and stops it, so a still frame shows until a shake
        // starts it.
        shakeImg.setBackgroundDrawable(null);
        shakeImg.setImageResource(R.drawable.shake_animation);
        animationDrawable = (AnimationDrawable) shakeImg.getDrawable();
        animationDrawable.stop();
    }

    private void initMenuDialog() {
        bottomPopupWindow = new BottomPopupWindow(this);
        bottomPopupWindow.setShakeHasDeviceClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animationDrawable.stop();
                bottomPopupWindow.dismiss();
                // The result list is only passed on when at least one device was found; a copy
                // goes into the Intent, as the list is cleared right after.
                if (searchs.size() >= 1) {
                    searchStatus(false);
                    Intent i = new Intent(context, SearchResultActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("searchs", new ArrayList<Parcelable>(searchs));
                    i.putExtras(bundle);
                    startActivity(i);
                    searchs.clear();
                }
            }
        });
    }

    /**
     * true shows the popup at the bottom centre of the root layout and fills in the current device
     * count; false dismisses it.
     */
    private void searchStatus(boolean isSearch) {
        if (isSearch) {
            if (null != bottomPopupWindow) {
                bottomPopupWindow.showAtLocation((View) findViewById(R.id.activity_shake), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
            bottomPopupWindow.setShakeDeviceText(String.valueOf(searchs.size()));
        } else {
            bottomPopupWindow.dismiss();
        }
    }
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (null == info) {
            int sensorType = sensorEvent.sensor.getType();
            float[] values = sensorEvent.values;
            // A shake is accepted only if all of these hold: at least 2000 ms since timeMills, the
            // event is from the accelerometer, any one axis reads above 17 in magnitude, and no
            // shake is already running. For example, values (3, 18.5, 9.8) pass on the second
            // axis, while a phone lying still (about 9.8 on one axis) does not.
            if ((System.currentTimeMillis() - timeMills) >= 2000 && sensorType == Sensor.TYPE_ACCELEROMETER && (Math.abs(values[0]) > 17 || Math.abs(values[1]) > 17 || Math.abs(values[2]) > 17) && !isShake) {
                animationDrawable.start();
                isShake = true;
                // The sleeps and the native search run off the UI thread. Vibration and the
                // isShake reset are posted back with runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    vibrator.vibrate(200);
                                }
                            });
                            // Two 200 ms vibrations start 600 ms apart. isShake is cleared about
                            // 1.1 s after the shake.
                            Thread.sleep(600);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    vibrator.vibrate(200);
                                }
                            });
                            Thread.sleep(500);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    isShake = false;
                                }
                            });
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The cooldown counts from here, after the vibrations, rather than from
                        // the moment of the shake.
                        timeMills = System.currentTimeMillis();
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Replaces the shared list with a new one. searchLocalDevices clears the
                        // old list first, which also empties any copy still held as the same
                        // reference.
                        searchs = searchLocalDevices();
                        LogUtil.debugLog("searchs_result = %s", searchs.toString());
                        Message m = new Message();
                        m.what = SEARCHOVER;
                        // Hands control back to the UI thread; MyHandler decides there whether to
                        // show the popup or the toast.
                        handler.sendMessage(m);
                    }
                }).start();
            }
        }

    }

    /**
     * Left empty; the interface requires it, but accuracy is not used.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    class MyHandler extends Handler {
        private MyHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SEARCHOVER:
                    // An empty result stops the animation, hides the popup and shows a "no device"
                    // toast; otherwise, unless the screen is closing, the popup appears with the
                    // device count.
                    if (searchs.size() < 1) {
                        animationDrawable.stop();
                        searchStatus(false);
                        ToastUtils.showToast(context, getResources().getString(R.string.findnodevice), Toast.LENGTH_SHORT);
                    } else {
                        animationDrawable.stop();
                        if (!isFinishing()) {
                            searchStatus(true);
                        }
                    }
                    break;
                default:
                    // Any other message only stops the animation.
                    animationDrawable.stop();
            }
        }
    }

    /**
     * Clears the shared list first. While info is set, it returns that emptied list without
     * searching. Otherwise it returns a new list: empty if the native call gives an empty string,
     * or else parsed by asyncDevice.
     */
    private List<LocalDevice> searchLocalDevices() {
        searchs.clear();
        if (null != info) {
            return searchs;
        } else {
            List<LocalDevice> search = new ArrayList<>();
            //获取局域网内的所有的设备
            String deviceDetail = NativeMediaPlayer.JniGetLocalDevices();
            if (!TextUtils.isEmpty(deviceDetail)) {
                search = asyncDevice(deviceDetail);
            }
            return search;
        }
    }

    /**
     * Expects an object with a "devices" array and turns each entry into a LocalDevice, skipping
     * entries whose parse returns null. Any exception is printed and the devices parsed so far are
     * returned. For example, three entries whose second parses to null give two devices, and a
     * missing "devices" key throws at once and gives an empty list.
     */
    protected List<LocalDevice> asyncDevice(String deviceDetail) {
        List<LocalDevice> search = new ArrayList<>();
        try {
            JSONObject obj = new JSONObject(deviceDetail);
            JSONArray array = obj.getJSONArray("devices");
            LocalDevice device;
            for (int i = 0; i < array.length(); i++) {
                device = LocalDevice.parse(array.optJSONObject(i));
                if (null != device) {
                    search.add(device);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return search;
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();

    }
}
