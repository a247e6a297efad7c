// Stand-in for the VR renderer library's surface: a GLSurfaceView that takes decoded NV21 frames
// (renderFrame), pans the picture by touch drag and, while isRun, turns it slowly (runSmooth).
package com.android.opengles;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

public class GLFrameSurface extends GLSurfaceView {

    /** Auto-rotation on or off; runSmooth turns while it is true. */
    public volatile boolean isRun;

    private volatile GLFrameRenderer frameRenderer;
    private Thread smooth;
    private boolean touchListening = true;
    private float lastX;

    public GLFrameSurface(Context context) {
        super(context);
        setEGLContextClientVersion(2);
    }

    @Override
    public void setRenderer(Renderer renderer) {
        super.setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        if (renderer instanceof GLFrameRenderer) {
            frameRenderer = (GLFrameRenderer) renderer;
        }
    }

    /** One decoded frame from the player; dropped until a renderer is set. */
    public void renderFrame(byte[] nv21, int width, int height) {
        GLFrameRenderer r = frameRenderer;
        if (r != null) {
            r.onFrame(nv21, width, height);
            requestRender();
        }
    }

    /** Turns the view about one degree every 40 ms until isRun is cleared. */
    public void runSmooth() {
        if (smooth != null && smooth.isAlive()) {
            return;
        }
        smooth = new Thread(() -> {
            while (isRun) {
                GLFrameRenderer.hDegrees = (GLFrameRenderer.hDegrees + 1f) % 360f;
                if (frameRenderer != null) {
                    requestRender();
                }
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "GLFrameSurface-smooth");
        smooth.start();
    }

    /** Stops the rotation and the touch panning (the surface is being dropped). */
    public void unRigisterListener() {
        isRun = false;
        touchListening = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchListening || getWidth() == 0) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // A drag across the whole width turns the view half round.
            float d = (lastX - event.getX()) * 180f / getWidth();
            GLFrameRenderer.hDegrees = ((GLFrameRenderer.hDegrees + d) % 360f + 360f) % 360f;
            if (frameRenderer != null) {
                requestRender();
            }
        }
        lastX = event.getX();
        return true;
    }
}
