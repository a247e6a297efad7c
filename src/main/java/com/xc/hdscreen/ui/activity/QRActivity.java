package com.xc.hdscreen.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.ToastUtils;

import java.io.IOException;

/**
 * QR scanner: camera preview frames (NV21) are decoded on a worker thread. The text goes back to
 * the caller as "scan_result". Started for adding a device, the screen also opens the next step
 * itself: a share code "id;user;pwd" adds the shared device, anything else is taken as a serial.
 */
public class QRActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "QRActivity";
    /** SnLoginFragment's mode: only hand the text back. */
    private static final int SCAN_RESULT_MODE = 116;
    private static final int ADD_DEVICE_MODE = 0;
    private static final int REQUEST_CAMERA = 1;

    public static void startQRActivityForResult(Activity activity, int requestCode) {
        Intent i = new Intent(activity, QRActivity.class);
        i.putExtra("startMode", ADD_DEVICE_MODE);
        activity.startActivityForResult(i, requestCode);
    }

    private int startMode;
    private SurfaceHolder holder;
    private boolean hasSurface;
    private boolean askedPermission;
    private Camera camera;
    private Camera.Size previewSize;
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final QRCodeReader reader = new QRCodeReader();
    /** Main thread only: a frame is being decoded, or a code was found. */
    private boolean decoding;
    private boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr);
        startMode = getIntent().getIntExtra("startMode", ADD_DEVICE_MODE);
        TitleView titleView = (TitleView) findViewById(R.id.qr_title);
        titleView.setTitle(R.string.qr_title);
        titleView.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        holder = ((SurfaceView) findViewById(R.id.qr_preview)).getHolder();
        holder.addCallback(this);
        decodeThread = new HandlerThread("qr-decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else if (!askedPermission) {
            askedPermission = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            ToastUtils.ToastMessage(this, getString(R.string.qr_camera_error));
            finish();
        }
    }

    @Override
    protected void onPause() {
        closeCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        decodeThread.quit();
        super.onDestroy();
    }

    private void openCamera() {
        if (camera != null || done) {
            return;
        }
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "camera open failed: " + e);
            camera = null;
        }
        if (camera == null) {
            ToastUtils.ToastMessage(this, getString(R.string.qr_camera_error));
            finish();
            return;
        }
        previewSize = camera.getParameters().getPreviewSize();
        camera.setDisplayOrientation(90);
        camera.setPreviewCallback(this);
        if (hasSurface) {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            LogUtil.e(TAG, "preview failed: " + e);
        }
    }

    private void closeCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder h) {
        hasSurface = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder h) {
        hasSurface = false;
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        // Frames that come while one is decoded are dropped.
        if (decoding || done || data == null || previewSize == null) {
            return;
        }
        decoding = true;
        final int width = previewSize.width;
        final int height = previewSize.height;
        decodeHandler.post(new Runnable() {
            @Override
            public void run() {
                final String text = decode(data, width, height);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        decoding = false;
                        if (text != null && !done && !isFinishing()) {
                            onScanned(text);
                        }
                    }
                });
            }
        });
    }

    /** Decodes one NV21 frame: its first width*height bytes are the luminance plane. */
    private String decode(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    private void onScanned(String text) {
        done = true;
        closeCamera();
        Intent result = new Intent();
        result.putExtra("scan_result", text);
        setResult(RESULT_OK, result);
        if (startMode != SCAN_RESULT_MODE) {
            if (text.contains(";")) {
                // A device shared by its owner: "<device_id>;<local_user>;<local_pwd>".
                Intent i = new Intent(this, AddDeviceEditActivity.class);
                i.putExtra("tag", 1);
                i.putExtra("deviceId", text);
                startActivity(i);
            } else {
                SerialBindDeivceActivity.startSerialBindDeivceActivity(this, text, 2, "", 0, -1);
            }
        }
        finish();
    }
}
