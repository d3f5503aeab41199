package com.lanvolio.standalone.view;

import android.app.Activity;

/**
 * What RenderView and its channel layouts tell the screen that shows them: touches and gestures
 * on a channel, the visible channels and a new channel order. The post* methods come from other
 * threads and hand the call to the UI thread of {@link #activity}.
 */
public abstract class TimelineBridge
{
    public Activity activity;

    public TimelineBridge(Activity activity)
    {
        this.activity = activity;
    }

    /** The render surface was made again. */
    public abstract void reset();

    /** A channel was touched (x, y in the view). */
    public abstract void setTime(int x, int y, int channel);

    /** A channel was double tapped. */
    public abstract void setCursorTimeNow(int x, int y, int channel);

    /** A drag on a channel, for PTZ. */
    public abstract void scrollBy(float dx, float dy, int channel);

    /** A pinch on a channel, for PTZ zoom. */
    public abstract void zoomAt(float distance, int channel);

    /** A fling to the next (forward) or previous item. */
    public abstract void setScrubbing(boolean forward);

    /** The touch on a channel ended. */
    public abstract void selectChannel(int channel);

    /** The visible channels as bit flags, -1 for all. */
    public abstract void setChannelCount(int visibleFlags);

    /** The user ordered the channels anew. */
    public abstract void getTimeFields(int[] order);

    public void postReset()
    {
        final Activity host = activity;
        if (host != null)
        {
            host.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    reset();
                }
            });
        }
    }

    public void postCursorTime(final float x, final float y, final int channel)
    {
        final Activity host = activity;
        if (host != null)
        {
            host.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    setCursorTimeNow((int) x, (int) y, channel);
                }
            });
        }
    }
}
