/*
 * Draws a three-hour window of the day centred on the cursor second. Each channel row holds record
 * segments, then event segments drawn over them, given as minute pairs, under hour ticks and a
 * centre line. The cursor is either live, read from the clock on each frame and redrawn every
 * second, or a fixed second set by setTime, setCursorTime or a drag. A drag turns pixels into
 * seconds and clamps to the day. While scrubbing, setCursorTime is ignored so playback updates do
 * not move the time under the finger. pauseDrawing stops all drawing until refresh.
 */
package com.lanvolio.standalone.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.Locale;

/**
 * A day's timeline under the player: one bar a channel with its recorded minutes and its event
 * minutes, and a cursor in the middle at the time shown. Dragging moves the day under the cursor
 * (onTimeScrolled while dragging, onTimeSelected on release). setTime(24, 0, 0) puts the cursor at
 * the present for live view.
 */
public class TimelineView extends View
{
    /**
     * All three are called from onTouchEvent, and the second values lie in 0 to 86399.
     */
    public interface TimelineListener
    {
        void onTimeScrolled(int secondOfDay);
        void onTimeSelected(int secondOfDay);
        void onScrubbingChanged(boolean scrubbing);
    }

    private static final int DAY = 24 * 3600;
    private static final int SPAN = 3 * 3600; // seconds across the view

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Keyed by channel; each array holds start and end minutes of the day in pairs.
     */
    private final SparseArray<int[]> records = new SparseArray<>();
    private final SparseArray<int[]> events = new SparseArray<>();
    private TimelineListener listener = null;
    private int channelCount = 0;
    /**
     * Volatile because setCursorTime may write it from another thread while onDraw reads it.
     */
    private volatile int cursor = 0;
    private volatile boolean live = true;
    /**
     * While false, onDraw draws nothing and setCursorTime skips its redraw request.
     */
    private boolean drawing = true;
    private boolean scrubbing = false;
    private float lastX = 0;

    public TimelineView(Context context)
    {
        super(context);
    }

    public TimelineView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setOnTimelineListener(TimelineListener listener)
    {
        this.listener = listener;
    }

    public void pauseDrawing()
    {
        drawing = false;
    }

    public void refresh()
    {
        drawing = true;
        invalidate();
    }

    public void setChannelCount(int count)
    {
        // Only rows 0 to count-1 are drawn; data stored for higher channels is kept but not shown.
        channelCount = count;
        invalidate();
    }

    /** Drops the record and event data. */
    public void reset()
    {
        records.clear();
        events.clear();
        invalidate();
    }

    public void setRecordData(int channel, int[] segments)
    {
        // For example, {60, 90} covers 01:00 to 01:30. A trailing unpaired value is skipped by
        // drawSegments.
        records.put(channel, segments);
        invalidate();
    }

    public void setEventData(int channel, int[] segments)
    {
        events.put(channel, segments);
        invalidate();
    }

    /** Moves the cursor; 24:00:00 follows the present. */
    public void setTime(int hour, int minute, int second)
    {
        // Any hour of 24 or more switches to live mode, and then minute and second are ignored and
        // the stored cursor keeps its old value.
        live = hour >= 24;
        if (!live)
        {
            cursor = hour * 3600 + minute * 60 + second;
        }
        invalidate();
    }

    /** The time of the frame shown; may come from any thread. */
    public void setCursorTime(int hour, int minute, int second)
    {
        // A drag in progress takes precedence over times reported from playback.
        if (scrubbing)
        {
            return;
        }
        live = false;
        cursor = hour * 3600 + minute * 60 + second;
        if (drawing)
        {
            // postInvalidate is used because this call may run off the UI thread.
            postInvalidate();
        }
    }

    /** Writes the cursor's hour, minute and second into fields[3..5]. */
    public void getTimeFields(int[] fields)
    {
        // Only indexes 3 to 5 are written, so the array needs at least six slots. For example,
        // second 45296 gives 12, 34 and 56.
        int time = getCursorSecond();
        fields[3] = time / 3600;
        fields[4] = time / 60 % 60;
        fields[5] = time % 60;
    }

    private int getCursorSecond()
    {
        if (live)
        {
            // In live mode the time is recomputed on each call, so every redraw moves with the
            // clock.
            Calendar now = Calendar.getInstance();
            return now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
        }
        return cursor;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // With a width of 1080 this is 10800 / 1080 = 10 seconds per pixel. With zero width it is
        // 0, and moves do not change the cursor.
        float secondsPerPixel = getWidth() > 0 ? (float) SPAN / getWidth() : 0;
        switch (event.getActionMasked())
        {
        case MotionEvent.ACTION_DOWN:
            lastX = event.getX();
            // The shown time is frozen into cursor so the drag starts from it. live stays true
            // until a real move.
            cursor = getCursorSecond();
            scrubbing = true;
            if (listener != null) listener.onScrubbingChanged(true);
            return true;
        case MotionEvent.ACTION_MOVE:
            live = false;
            // Dragging right moves earlier times under the cursor. For example, 30 px right at 10
            // s/px subtracts 300 s, clamped to 0..86399.
            cursor = Math.max(0, Math.min(DAY - 1, cursor - (int) ((event.getX() - lastX) * secondsPerPixel)));
            lastX = event.getX();
            if (listener != null) listener.onTimeScrolled(cursor);
            invalidate();
            return true;
        case MotionEvent.ACTION_UP:
            scrubbing = false;
            if (listener != null)
            {
                // A tap without a move leaves live true, so no time is selected.
                if (!live) listener.onTimeSelected(cursor);
                listener.onScrubbingChanged(false);
            }
            return true;
        // A cancelled gesture keeps the cursor where it is but reports no selection.
        case MotionEvent.ACTION_CANCEL:
            scrubbing = false;
            if (listener != null) listener.onScrubbingChanged(false);
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        int width = getWidth(), height = getHeight();
        if (!drawing || width == 0 || height == 0)
        {
            return;
        }
        // With the centre at 43200 and a width of 1080, start is 37800 and the scale is 0.1 px/s,
        // so the 11:00 tick lands at 180 px.
        int center = getCursorSecond();
        float pixelsPerSecond = (float) width / SPAN;
        float start = center - SPAN / 2f;

        canvas.drawColor(Color.rgb(0x22, 0x22, 0x22));
        // rows is at least 1, which keeps rowHeight finite. Rows fill 60% of the height, starting
        // 35% down.
        int rows = Math.max(channelCount, 1);
        float rowHeight = height * 0.6f / rows;
        for (int ch = 0; ch < channelCount; ch++)
        {
            float top = height * 0.35f + ch * rowHeight;
            drawSegments(canvas, records.get(ch), Color.rgb(0x2e, 0x8b, 0x57), start, pixelsPerSecond, top, rowHeight);
            drawSegments(canvas, events.get(ch), Color.rgb(0xe0, 0x40, 0x40), start, pixelsPerSecond, top, rowHeight);
        }

        paint.setColor(Color.LTGRAY);
        paint.setTextSize(height * 0.2f);
        // Hour 24 is included so the end of the day also gets a tick.
        for (int hour = 0; hour <= 24; hour++)
        {
            float x = (hour * 3600 - start) * pixelsPerSecond;
            if (x >= 0 && x <= width)
            {
                canvas.drawLine(x, 0, x, height * 0.3f, paint);
                canvas.drawText(String.format(Locale.US, "%02d:00", hour), x + 4, height * 0.25f, paint);
            }
        }

        paint.setColor(Color.YELLOW);
        paint.setStrokeWidth(3);
        canvas.drawLine(width / 2f, 0, width / 2f, height, paint);
        paint.setStrokeWidth(0);
        // In live mode the view asks for a new frame every second so the cursor keeps up with the
        // clock.
        if (drawing && live)
        {
            postInvalidateDelayed(1000);
        }
    }

    private void drawSegments(Canvas canvas, int[] segments, int color, float start, float scale, float top, float height)
    {
        if (segments == null)
        {
            return;
        }
        paint.setColor(color);
        for (int i = 0; i + 1 < segments.length; i += 2)
        {
            // Minutes are turned into seconds and then into pixels from the window start; parts
            // outside the view fall off the canvas.
            float left = (segments[i] * 60 - start) * scale;
            float right = (segments[i + 1] * 60 - start) * scale;
            // Each bar takes 80% of its row, leaving a gap between channels.
            canvas.drawRect(left, top, right, top + height * 0.8f, paint);
        }
    }
}
