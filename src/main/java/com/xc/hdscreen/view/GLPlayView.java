/*
 * Connects one player's frames to the screen and to snapshot files: renderFrame passes each frame
 * to the GLRenderer, asks for one redraw, then checks the StringCache flags and writes JPEGs from
 * the same bytes on the calling thread. Flags are tested and cleared under one class-wide lock, so
 * with several players exactly one serves a request. Results go back as ImageInfo messages on the
 * handler given at construction.
 */
package com.xc.hdscreen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Handler;

import com.xc.hdscreen.bean.ImageInfo;
import com.xc.hdscreen.utils.StringCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The video surface of one player. The media player hands it NV21 frames through renderFrame;
 * its GLRenderer draws the latest one. Snapshots requested through StringCache are taken from the
 * frames handed in, in plain Java:
 * <ul>
 * <li>cutPage: a photo /p2p/image/img_&lt;time&gt;.jpeg, then message 7524 with its ImageInfo;</li>
 * <li>thubmills + thumbName: a record thumbnail /p2p/image/&lt;thumbName&gt;.jpeg, then 7526;</li>
 * <li>cutDeviceBgAll / cutDeviceBg + deviceName: the device cover /p2p/demoimg/&lt;deviceName&gt;.jpeg.</li>
 * </ul>
 * All but cutDeviceBg (the demo's, which has one player) apply only to the player in cutWin, when
 * that is set. A flag is cleared once served.
 */
public class GLPlayView extends GLSurfaceView {
    /**
     * The handler tells photo and thumbnail results apart by these codes.
     */
    static final int MSG_PHOTO = 7524;
    static final int MSG_THUMB = 7526;

    private final int playerId;
    private final Handler handler;
    private final String deviceId;
    private final GLRenderer renderer;

    public GLPlayView(Context ctx, int playerId, int width, int height, Handler handler, String deviceId) {
        super(ctx);
        this.playerId = playerId;
        this.handler = handler;
        this.deviceId = deviceId;
        // Registers a viewport covering the given size before the renderer is made; later
        // renderVideo calls for this id zoom or pan.
        GLRenderer.renderVideo(playerId, 0, 0, width, height);
        renderer = new GLRenderer(playerId);
        // GLSurfaceView requires the ES version to be set before setRenderer.
        setEGLContextClientVersion(2);
        setRenderer(renderer);
        // Draws only when requestRender is called, so each frame handed in causes one draw.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /** Takes the next frame (NV21, width x height) to show, and serves pending snapshots from it. */
    public void renderFrame(byte[] nv21, int width, int height) {
        renderer.setFrame(nv21, width, height);
        requestRender();
        // Snapshots are encoded and written here, on the thread that hands in frames, before
        // renderFrame returns.
        StringCache cache = StringCache.getInstance();
        String ext = Environment.getExternalStorageDirectory().getPath();
        if (take(cache, "cutPage", true)) {
            String name = "img_" + new SimpleDateFormat("yyyy-MM-dd!HH,mm,ss", Locale.US).format(new Date());
            if (writeJpeg(nv21, width, height, new File(ext + "/p2p/image/" + name + ".jpeg"))) {
                // The message is sent only if the file was written; a failed write still clears
                // the flag.
                post(MSG_PHOTO, "img", name);
            }
        }
        if (take(cache, "thubmills", true)) {
            // A missing thumbName clears the flag and writes nothing.
            String name = (String) cache.getBusinessDate("thumbName");
            if (name != null && writeJpeg(nv21, width, height, new File(ext + "/p2p/image/" + name + ".jpeg"))) {
                post(MSG_THUMB, "thum", name);
            }
        }
        // A plain | evaluates both calls, so one frame clears both flags; cutDeviceBg ignores
        // cutWin.
        if (take(cache, "cutDeviceBgAll", true) | take(cache, "cutDeviceBg", false)) {
            Object name = cache.getBusinessDate("deviceName");
            if (name != null) {
                // No message follows the cover image, and a failed write goes unreported.
                writeJpeg(nv21, width, height, new File(ext + "/p2p/demoimg/" + name + ".jpeg"));
            }
        }
    }

    /** Clears the flag and returns true if it is set for this player. */
    private boolean take(StringCache cache, String key, boolean ownWindowOnly) {
        synchronized (GLPlayView.class) {
            // Only Boolean TRUE counts as a request; false, a missing key or another type does
            // not.
            if (!Boolean.TRUE.equals(cache.getBusinessDate(key))) {
                return false;
            }
            Object win = cache.getBusinessDate("cutWin");
            // playerId is boxed to Integer, so cutWin must be stored as an Integer to match; a
            // null cutWin lets any player serve.
            if (ownWindowOnly && win != null && !win.equals(playerId)) {
                return false;
            }
            cache.saveBusinessDate(key, false);
            return true;
        }
    }

    private void post(int what, String tag, String name) {
        ImageInfo info = new ImageInfo();
        info.setTag(tag);
        // An empty name is used when no user_name is stored.
        info.setCurrUser(StringCache.getInstance().queryCache("user_name", ""));
        info.setdId(deviceId);
        // The file name without .jpeg goes in the time field.
        info.setTime(name);
        info.setPlayerId(String.valueOf(playerId));
        handler.obtainMessage(what, info).sendToTarget();
    }

    private static boolean writeJpeg(byte[] nv21, int w, int h, File file) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!new YuvImage(nv21, ImageFormat.NV21, w, h, null).compressToJpeg(new Rect(0, 0, w, h), 90, out)) {
            // Hosts without YuvImage's encoder (Robolectric): convert in Java, encode as a Bitmap.
            out.reset();
            Bitmap bitmap = Bitmap.createBitmap(toArgb(nv21, w, h), w, h, Bitmap.Config.ARGB_8888);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                return false;
            }
        }
        file.getParentFile().mkdirs();
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                out.writeTo(fos);
            } finally {
                fos.close();
            }
            return true;
        } catch (IOException e) {
            // An unwritable file, such as when storage is unavailable, gives false.
            return false;
        }
    }

    private static int[] toArgb(byte[] nv21, int w, int h) {
        int[] argb = new int[w * h];
        for (int j = 0; j < h; j++) {
            // Each VU row serves two pixel rows and is w bytes long; with w=4 and h=4 the Y plane
            // fills bytes 0 to 15, and row j=3 reads VU from byte 20.
            int vu = w * h + (j >> 1) * w;
            for (int i = 0; i < w; i++) {
                int y = nv21[j * w + i] & 0xff;
                // i & ~1 picks the pair of the even column, so pixels 2 and 3 share V at vu+2 and
                // U at vu+3.
                int v = (nv21[vu + (i & ~1)] & 0xff) - 128;
                int u = (nv21[vu + (i & ~1) + 1] & 0xff) - 128;
                // Uses the same coefficients as the shader in GLRenderer, so snapshots get the
                // same colour conversion as the screen.
                int r = clamp(y + (int) (1.402f * v));
                int g = clamp(y - (int) (0.344f * u + 0.714f * v));
                int b = clamp(y + (int) (1.772f * u));
                argb[j * w + i] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }

    private static int clamp(int c) {
        // Example: y=250 with v=10 gives 264 for red, clamped to 255.
        return c < 0 ? 0 : (c > 255 ? 255 : c);
    }
}
