/*
 * Draws a scrolling time ruler centred on a held Calendar and turns horizontal drags into time
 * changes. toX maps any instant to a pixel at a fixed 80 dp per hour. onDraw paints recording
 * bars, local-time ticks and the centre line around that instant. onTouchEvent moves the same
 * Calendar, clamped to its day. setCalendar is ignored during a drag unless forced, so outside
 * updates cannot pull the ruler from under the finger.
 */
package com.xc.hdscreen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.xc.hdscreen.bean.TVideoFile;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A time ruler for playback: the time under the centre line is the current one, recordings are
 * drawn as bars, and dragging moves the time within its day. A drag reports the time where it ends.
 */
public class ScalePanel extends View {

    public interface OnValueChangeListener {
        /** While dragging: the time under the centre line, in hours of the day (13.5 = 13:30). */
        void onValueChange(float value);

        void onValueChangeEnd(Calendar c);
    }

    private static final long MINUTE = 60000L;
    private static final long HOUR = 60 * MINUTE;

    private final float density;
    /**
     * Scale of the ruler: 80 dp of width per hour, so 160 px per hour at density 2.
     */
    private final float pxPerHour;
    private final Paint tick = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bar = new Paint();
    private final Paint centre = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Calendar calendar = Calendar.getInstance();
    private List<TVideoFile> timeData;
    private OnValueChangeListener listener;
    private boolean dragging;
    private boolean moved;
    private float lastX;

    public ScalePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        pxPerHour = 80 * density;
        tick.setColor(Color.GRAY);
        tick.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
        tick.setTextAlign(Paint.Align.CENTER);
        bar.setColor(0x991E88E5);
        centre.setColor(Color.RED);
        centre.setStrokeWidth(2 * density);
        centre.setTextSize(tick.getTextSize());
        centre.setTextAlign(Paint.Align.CENTER);
    }

    /** Moves the ruler to c (null is ignored). While the user drags, only force moves it. */
    public void setCalendar(Calendar c, boolean force) {
        if (c == null || (dragging && !force)) {
            return;
        }
        // Cloned so later changes to the caller's Calendar do not move the ruler; touch handling
        // mutates only this copy.
        calendar = (Calendar) c.clone();
        invalidate();
    }

    /** The recordings to draw; null clears them. The caller invalidates. */
    public void setTimeData(List<TVideoFile> data) {
        timeData = data;
    }

    public void setValueChangeListener(OnValueChangeListener l) {
        listener = l;
    }

    private float toX(long t) {
        // The offset from the centre is proportional to the time difference: an instant 30 minutes
        // after the current time lands half of pxPerHour right of the centre.
        return getWidth() / 2f + (t - calendar.getTimeInMillis()) * pxPerHour / HOUR;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        long now = calendar.getTimeInMillis();
        // Half the width in time plus an hour of margin, so ticks are drawn past both edges; 800
        // px at 160 px per hour gives 2.5 h + 1 h = 3.5 h.
        long span = (long) (w / 2f / pxPerHour * HOUR) + HOUR;
        List<TVideoFile> files = timeData;
        if (files != null) {
            for (TVideoFile f : files) {
                if (f != null && f.startTime != null && f.endTime != null) {
                    canvas.drawRect(toX(f.startTime.getTimeInMillis()), h * 0.5f,
                            toX(f.endTime.getTimeInMillis()), h, bar);
                }
            }
        }
        // Ticks every 10 minutes of local time, longer ones with a label on the hour.
        TimeZone tz = calendar.getTimeZone();
        long step = 10 * MINUTE;
        long from = now - span;
        long local = from + tz.getOffset(from);
        // Subtracting the local remainder from from puts every tick on a local multiple of ten
        // minutes, so a start at local 13:47 begins ticking at 13:40.
        for (long t = from - local % step; t <= now + span; t += step) {
            // Minute of the local day, used both to pick the long hour tick and to print the
            // label's hour.
            long minuteOfDay = ((t + tz.getOffset(t)) / MINUTE) % (24 * 60);
            float x = toX(t);
            boolean hour = minuteOfDay % 60 == 0;
            canvas.drawLine(x, 0, x, (hour ? 14 : 7) * density, tick);
            if (hour) {
                canvas.drawText(String.format(Locale.US, "%02d:00", minuteOfDay / 60), x, 26 * density, tick);
            }
        }
        canvas.drawLine(w / 2f, 0, w / 2f, h, centre);
        canvas.drawText(String.format(Locale.US, "%tT", calendar), w / 2f, h * 0.5f - 4 * density, centre);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                moved = false;
                lastX = ev.getX();
                // Stops parents from taking the gesture, so every later move stays with the ruler.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - lastX;
                lastX = ev.getX();
                Calendar day = (Calendar) calendar.clone();
                day.set(Calendar.HOUR_OF_DAY, 0);
                day.set(Calendar.MINUTE, 0);
                day.set(Calendar.SECOND, 0);
                day.set(Calendar.MILLISECOND, 0);
                long start = day.getTimeInMillis();
                day.add(Calendar.DAY_OF_MONTH, 1);
                // Dragging right moves to earlier times: 40 px at 160 px per hour is a quarter
                // hour, so the time goes back 15 minutes.
                long t = calendar.getTimeInMillis() - (long) (dx / pxPerHour * HOUR);
                // Clamped between midnight and one second before the next midnight of the current
                // day, so a drag never leaves the day it started on.
                calendar.setTimeInMillis(Math.max(start, Math.min(day.getTimeInMillis() - 1000, t)));
                moved = true;
                if (listener != null) {
                    // Hours since that midnight, matching the clamp: from 0 up to just under 24.
                    listener.onValueChange((calendar.getTimeInMillis() - start) / (float) HOUR);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // A tap without movement reports nothing; the end value is a copy, so the listener
                // cannot move the ruler through it.
                if (moved && listener != null) {
                    listener.onValueChangeEnd((Calendar) calendar.clone());
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
