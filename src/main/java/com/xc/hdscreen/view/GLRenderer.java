/*
 * Passes one player's newest NV21 frame from the player's thread to the GL thread: setFrame copies
 * the bytes and marks them fresh, and onDrawFrame, under the same lock, uploads a fresh frame into
 * two textures once and then draws it through the shader. The viewport map is static and keyed by
 * player id, so renderVideo can run from any thread and the next draw uses it. GL objects are made
 * in onSurfaceCreated, which runs before any draw on each new context.
 */
package com.xc.hdscreen.view;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the latest NV21 frame of one player: Y and interleaved VU planes go to two textures and a
 * shader turns them into RGB. The viewport of each player (digital zoom and pan) is kept here by
 * player id, and takes effect on the next draw.
 */
public class GLRenderer implements GLSurfaceView.Renderer {

    /**
     * Shared by all renderers and read on the GL thread while other threads write it, hence the
     * concurrent map.
     */
    private static final Map<Integer, int[]> viewports = new ConcurrentHashMap<Integer, int[]>();

    private static final String VERTEX =
            "attribute vec4 pos; attribute vec2 tex; varying vec2 t;"
            + "void main() { gl_Position = pos; t = tex; }";
    /**
     * A LUMINANCE_ALPHA texel puts its first byte in r, g and b and its second in a, so vu.r is V
     * and vu.a is U; subtracting 0.5 centres them like the 128 in GLPlayView.
     */
    private static final String FRAGMENT =
            "precision mediump float; varying vec2 t; uniform sampler2D ty; uniform sampler2D tvu;"
            + "void main() { float y = texture2D(ty, t).r; vec4 vu = texture2D(tvu, t);"
            + " float v = vu.r - 0.5; float u = vu.a - 0.5;"
            + " gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0); }";
    // x, y, s, t for a full-screen strip; texture rows run top-down like the frame.
    private static final float[] QUAD = {-1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, 1, 1, 0};

    private final int playerId;
    private byte[] frame;
    private int frameW, frameH;
    /**
     * True when the textures are older than frame; guarded by this, together with frame.
     */
    private boolean fresh;
    private int surfaceW, surfaceH;
    private int program;
    /**
     * Texture 0 holds the Y plane, texture 1 the VU plane.
     */
    private final int[] textures = new int[2];
    private FloatBuffer quad;

    GLRenderer(int playerId) {
        this.playerId = playerId;
    }

    /** Sets where the player's picture is drawn on its surface, in GL viewport coordinates. */
    public static void renderVideo(int playerId, int x, int y, int width, int height) {
        // x and y count from the bottom-left; for a w×h surface, (-w/2, -h/2, 2w, 2h) shows the
        // centre half of the picture at twice the size.
        viewports.put(playerId, new int[] {x, y, width, height});
    }

    /** Copies the frame, so the caller may reuse its buffer. */
    synchronized void setFrame(byte[] nv21, int width, int height) {
        // 640×480 gives 307200 Y bytes plus 153600 VU bytes, 460800 in all; nv21 must hold at
        // least that.
        int size = width * height * 3 / 2;
        if (frame == null || frame.length != size) {
            frame = new byte[size];
        }
        System.arraycopy(nv21, 0, frame, 0, size);
        frameW = width;
        frameH = height;
        // Frames set between two draws replace each other; only the last is uploaded.
        fresh = true;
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
            // Without mipmaps the filters must be plain ones, and ES 2.0 needs clamping for
            // textures whose sides are not powers of two.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        // GL reads vertex pointers from direct, native-order memory.
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD).position(0);
        synchronized (this) {
            fresh = frame != null; // a new context has empty textures
        }
    }

    private static int shader(int type, String source) {
        int s = GLES20.glCreateShader(type);
        GLES20.glShaderSource(s, source);
        GLES20.glCompileShader(s);
        return s;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        surfaceW = width;
        surfaceH = height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The surface is cleared every draw, so it is black before the first frame and around a
        // viewport smaller than it.
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        synchronized (this) {
            if (frame == null) {
                return;
            }
            if (fresh) {
                // Rows need not be multiples of 4 bytes: width 6 gives 6-byte Y rows and 3
                // two-byte VU texels per row.
                GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
                int ySize = frameW * frameH;
                upload(textures[0], GLES20.GL_LUMINANCE, frameW, frameH, ByteBuffer.wrap(frame, 0, ySize));
                // 640×480 gives a 320×240 VU texture of 153600 bytes, ySize / 2; slice starts the
                // buffer at the VU plane.
                upload(textures[1], GLES20.GL_LUMINANCE_ALPHA, frameW / 2, frameH / 2,
                        ByteBuffer.wrap(frame, ySize, ySize / 2).slice());
                fresh = false;
            }
        }
        // Read outside the lock; the map is safe to read concurrently.
        int[] v = viewports.get(playerId);
        // A missing or empty viewport falls back to the whole surface.
        if (v == null || v[2] <= 0 || v[3] <= 0) {
            v = new int[] {0, 0, surfaceW, surfaceH};
        }
        GLES20.glViewport(v[0], v[1], v[2], v[3]);
        GLES20.glUseProgram(program);
        int pos = GLES20.glGetAttribLocation(program, "pos");
        int tex = GLES20.glGetAttribLocation(program, "tex");
        quad.position(0);
        // Each vertex is 4 floats, 16 bytes; pos starts at float 0 and tex at float 2, set through
        // the buffer position.
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, quad);
        quad.position(2);
        GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(pos);
        GLES20.glEnableVertexAttribArray(tex);
        // Unit 0 gets Y and unit 1 gets VU, matching the sampler uniforms set below.
        for (int i = 0; i < 2; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
        }
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "ty"), 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "tvu"), 1);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private static void upload(int texture, int format, int w, int h, ByteBuffer data) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // Each upload reallocates the texture, so a change of frame size needs no extra step.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, w, h, 0, format, GLES20.GL_UNSIGNED_BYTE, data);
    }
}
