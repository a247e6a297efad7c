// Stand-in for the VR/fisheye renderer library: draws the last NV21 frame flat as a texture,
// panned by hDegrees (no dewarping), and serves the app's snapshot requests (StringCache flags
// cutPage, thubmills, cutDeviceBgAll, cutDeviceBg) from each frame it is handed.
package com.android.opengles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.xc.hdscreen.bean.ImageInfo;
import com.xc.hdscreen.utils.FileUtil;
import com.xc.hdscreen.utils.StringCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Calendar;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Frames come in through onFrame on the player's thread and are stored under the instance lock,
 * and onDrawFrame copies the frame and the surface and video sizes under that same lock. It then
 * fits the video's aspect into a centred viewport and uploads the Y plane and the half-size VU
 * plane as two textures for the shader to convert. Each frame is also checked against the
 * StringCache snapshot flags; take clears a flag under the class lock, so one frame serves each
 * request, and results go to the handler as ImageInfo messages. The constructor makes the new
 * renderer the static instance and numbers hwin from a static counter.
 */
public class GLFrameRenderer implements GLSurfaceView.Renderer {

    private static final String VERTEX = "attribute vec4 pos; attribute vec2 tex; varying vec2 t;"
            + "void main() { gl_Position = pos; t = tex; }";
    // NV21: a full-size Y plane, then interleaved V,U at half size (read as luminance, alpha).
    private static final String FRAGMENT = "precision mediump float; varying vec2 t;"
            + "uniform sampler2D y; uniform sampler2D vu; uniform float pan;"
            + "void main() { vec2 c = vec2(fract(t.x + pan), t.y);"
            + " float l = texture2D(y, c).r; vec4 p = texture2D(vu, c);"
            + " float v = p.r - 0.5; float u = p.a - 0.5;"
            + " gl_FragColor = vec4(l + 1.402 * v, l - 0.344 * u - 0.714 * v, l + 1.772 * u, 1.0); }";
    private static final float[] QUAD = {-1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, 1, 1, 0};

    private static GLFrameRenderer instance;
    private static long windows;

    public static float vDegrees;
    public static float hDegrees;
    /** The FH SDK window of the last renderer built. */
    public static long hwin;
    public static boolean isPlayer;

    public int displayMode;
    public int eyeMode;

    private final Handler handler;
    private int surfaceW, surfaceH;
    private int videoW, videoH;

    private byte[] frame;
    private int frameW, frameH;

    private int program;
    private final int[] textures = new int[2];
    private FloatBuffer quad;

    public GLFrameRenderer(Context ctx, GLFrameSurface surface, int surfaceW, int surfaceH, Handler handler,
                           int videoW, int videoH) {
        this.handler = handler;
        this.surfaceW = surfaceW;
        this.surfaceH = surfaceH;
        this.videoW = videoW;
        this.videoH = videoH;
        synchronized (GLFrameRenderer.class) {
            hwin = ++windows;
            instance = this;
        }
    }

    public static GLFrameRenderer getInstance() {
        return instance;
    }

    public synchronized void refreshFrameSize(int width, int height) {
        videoW = width;
        videoH = height;
    }

    /** Called by GLFrameSurface for every decoded frame, on the player's thread. */
    void onFrame(byte[] nv21, int width, int height) {
        synchronized (this) {
            frame = nv21;
            frameW = width;
            frameH = height;
        }
        serveSnapshots(nv21, width, height);
    }

    private void serveSnapshots(byte[] nv21, int width, int height) {
        StringCache cache = StringCache.getInstance();
        String p2p = Environment.getExternalStorageDirectory().getPath() + "/p2p/";
        if (take(cache, "cutPage")) {
            Object win = cache.getBusinessDate("cutWin");
            cache.saveBusinessDate("cutWin", null);
            String name = "img_" + currentTime();
            if (saveJpeg(nv21, width, height, p2p + "image/", name)) {
                ImageInfo info = imageInfo(name, "img", cache.getBusinessDate("dId"));
                if (win != null) {
                    info.setPlayerId(String.valueOf(win));
                }
                handler.sendMessage(handler.obtainMessage(7524, info));
            }
        }
        if (take(cache, "thubmills")) {
            Object name = cache.getBusinessDate("thumbName");
            if (name != null && saveJpeg(nv21, width, height, p2p + "image/", name.toString())) {
                handler.sendMessage(handler.obtainMessage(7526,
                        imageInfo(name.toString(), "thum", cache.getBusinessDate("dId"))));
            }
        }
        // Device covers shown in the device and demo lists; nothing is reported for them.
        if (take(cache, "cutDeviceBgAll") | take(cache, "cutDeviceBg")) {
            Object name = cache.getBusinessDate("deviceName");
            if (name != null) {
                saveJpeg(nv21, width, height, p2p + "demoimg/", name.toString());
            }
        }
    }

    /** Reads a true flag and clears it, so one request is served once. */
    private static boolean take(StringCache cache, String key) {
        synchronized (GLFrameRenderer.class) {
            if (Boolean.TRUE.equals(cache.getBusinessDate(key))) {
                cache.saveBusinessDate(key, null);
                return true;
            }
            return false;
        }
    }

    private static ImageInfo imageInfo(String name, String tag, Object dId) {
        ImageInfo info = new ImageInfo();
        info.setTime(name);
        info.setTag(tag);
        info.setCurrUser(StringCache.getInstance().queryCache("user_name", ""));
        if (dId != null) {
            info.setdId(dId.toString());
        }
        return info;
    }

    /** yyyy-MM-dd!HH,mm,ss, the form the album parses. */
    private static String currentTime() {
        Calendar c = Calendar.getInstance();
        return String.format("%d-%02d-%02d!%02d,%02d,%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND));
    }

    private static boolean saveJpeg(byte[] nv21, int width, int height, String dir, String name) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        YuvImage yuv = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
        if (!yuv.compressToJpeg(new Rect(0, 0, width, height), 90, jpeg) || jpeg.size() == 0) {
            // No YUV encoder on this platform: convert to RGB and encode that.
            jpeg.reset();
            Bitmap bmp = Bitmap.createBitmap(toArgb(nv21, width, height), width, height, Bitmap.Config.ARGB_8888);
            if (!bmp.compress(Bitmap.CompressFormat.JPEG, 90, jpeg)) {
                return false;
            }
        }
        FileUtil.getDir(dir);
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".jpeg"))) {
            jpeg.writeTo(out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static int[] toArgb(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        int frameSize = width * height;
        for (int j = 0; j < height; j++) {
            int uvRow = frameSize + (j >> 1) * width;
            for (int i = 0; i < width; i++) {
                int y = nv21[j * width + i] & 0xff;
                int k = uvRow + (i & ~1);
                int v = (nv21[k] & 0xff) - 128;
                int u = (nv21[k + 1] & 0xff) - 128;
                int r = clamp(y + 1.402f * v);
                int g = clamp(y - 0.344f * u - 0.714f * v);
                int b = clamp(y + 1.772f * u);
                argb[j * width + i] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }

    private static int clamp(float c) {
        return c < 0 ? 0 : c > 255 ? 255 : (int) c;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
        GLES20.glLinkProgram(program);
        GLES20.glGenTextures(2, textures, 0);
        for (int t : textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD);
    }

    private static int shader(int type, String source) {
        int s = GLES20.glCreateShader(type);
        GLES20.glShaderSource(s, source);
        GLES20.glCompileShader(s);
        return s;
    }

    @Override
    public synchronized void onSurfaceChanged(GL10 gl, int width, int height) {
        surfaceW = width;
        surfaceH = height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        byte[] f;
        int w, h, sw, sh, vw, vh;
        synchronized (this) {
            f = frame;
            w = frameW;
            h = frameH;
            sw = surfaceW;
            sh = surfaceH;
            vw = videoW > 0 ? videoW : w;
            vh = videoH > 0 ? videoH : h;
        }
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (f == null || vw == 0 || vh == 0) {
            return;
        }
        // Fit the video's aspect into the surface.
        int dw = sw, dh = sw * vh / vw;
        if (dh > sh) {
            dh = sh;
            dw = sh * vw / vh;
        }
        GLES20.glViewport((sw - dw) / 2, (sh - dh) / 2, dw, dh);
        GLES20.glUseProgram(program);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        upload(0, GLES20.GL_LUMINANCE, w, h, ByteBuffer.wrap(f, 0, w * h));
        upload(1, GLES20.GL_LUMINANCE_ALPHA, w / 2, h / 2, ByteBuffer.wrap(f, w * h, w * h / 2));
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "y"), 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "vu"), 1);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "pan"), hDegrees / 360f);
        int pos = GLES20.glGetAttribLocation(program, "pos");
        int tex = GLES20.glGetAttribLocation(program, "tex");
        quad.position(0);
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, quad);
        quad.position(2);
        GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(pos);
        GLES20.glEnableVertexAttribArray(tex);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private void upload(int unit, int format, int w, int h, ByteBuffer data) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[unit]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, w, h, 0, format, GLES20.GL_UNSIGNED_BYTE, data);
    }
}
