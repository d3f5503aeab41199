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
    public abstract void onSurfaceReset();

    /** A channel was touched (x, y in the view). */
    public abstract void onChannelTouched(int x, int y, int channel);

    /** A channel was double tapped. */
    public abstract void onChannelDoubleTapped(int x, int y, int channel);

    /** A drag on a channel, for PTZ. */
    public abstract void onChannelDragged(float dx, float dy, int channel);

    /** A pinch on a channel, for PTZ zoom. */
    public abstract void onChannelPinched(float distance, int channel);

    /** A fling to the next (forward) or previous item. */
    public abstract void onFling(boolean forward);

    /** The touch on a channel ended. */
    public abstract void onTouchReleased(int channel);

    /** The visible channels as bit flags, -1 for all. */
    public abstract void onVisibleChannelsChanged(int visibleFlags);

    /** The user ordered the channels anew. */
    public abstract void onChannelOrderChanged(int[] order);

    public void postSurfaceReset()
    {
        final Activity host = activity;
        if (host != null)
        {
            host.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    onSurfaceReset();
                }
            });
        }
    }

    public void postChannelDoubleTapped(final float x, final float y, final int channel)
    {
        final Activity host = activity;
        if (host != null)
        {
            host.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    onChannelDoubleTapped((int) x, (int) y, channel);
                }
            });
        }
    }
}
