/*
 * Draws the ImageView normally into an offscreen layer, then clears every pixel outside the
 * largest centred circle that fits the view, so only a round image is left when the layer is
 * merged back. The paint and path are reused across frames, but the path is rebuilt on each draw
 * because the size can change.
 */
package com.xc.hdscreen.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose content, whatever Drawable it holds (bitmaps, Glide's drawables and their
 * cross-fades), is shown inside a circle: everything outside it is cleared. Without a scaleType in
 * XML it crops to fill the circle.
 */
public class CircleImageView extends ImageView {
    private final Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path outside = new Path();

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A scaleType set in XML is kept; otherwise the image is cropped to fill the view.
        if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "scaleType") == null) {
            setScaleType(ScaleType.CENTER_CROP);
        }
        // CLEAR erases whatever the path covers, so this paint makes pixels transparent instead of
        // drawing a colour.
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // The layer is needed so that CLEAR erases only this view's own pixels, not what is drawn
        // beneath it.
        int layer = canvas.saveLayer(0, 0, w, h, null);
        super.onDraw(canvas);
        outside.reset();
        // Inverse fill covers everything outside the circle; for a 100x60 view the centre is
        // (50,30) and the radius 30, so the strips to the left and right and the corners are
        // cleared.
        outside.setFillType(Path.FillType.INVERSE_WINDING);
        outside.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        canvas.drawPath(outside, clear);
        canvas.restoreToCount(layer);
    }
}
