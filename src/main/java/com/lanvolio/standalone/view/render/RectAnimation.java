package com.lanvolio.standalone.view.render;

import android.graphics.RectF;

import app.diagnostics.DisplayInfo;

import java.util.ArrayList;

/**
 * Animates a rectangle stored as left, top, right and height, and also handles scroll offsets of
 * its top.
 */
public class RectAnimation
{
    public static final int sizeLarge = (int) DisplayInfo.dpToPx( 25 );
    public static final int sizeSmall = (int) DisplayInfo.dpToPx( 16 );
    /**
     * Half the size difference, used to center a small item inside a large one.
     */
    public static final int sizeOffset = ( sizeLarge - sizeSmall ) / 2;

    public String name = null;

    public ArrayList<ThumbData> items = new ArrayList<ThumbData>();

    // Current Rect
    public float left = 0;
    public float top = 0;
    public float right = 0;
    public float height = 0;

    // Rect at start of the animation
    public float startLeft = 0;
    public float startTop = 0;
    public float startRight = 0;
    public float startHeight = 0;

    // Rect at end of the animation
    public float endLeft = 0;
    public float endTop = 0;
    public float endRight = 0;
    public float endHeight = 0;

    // Top at end of moving down
    public float scrollDownTop = 0;

    // Top at end of moving up
    public float scrollUpTop = 0;

    // Animation duration, negative when finished
    public long duration = -1;

    // Animation started on this time
    public long startTime = 0;


    // Update current coordinates
    public void updateAnimation( long now )
    {
        if ( duration < 0 )
        {
            left = endLeft;
            top = endTop;
            right = endRight;
            height = endHeight;
            return;
        }

        // A negative startTime means "start on the next update": it records the clock and shows
        // the start rect for this frame.
        if ( startTime < 0 )
        {
            startTime = now;

            left = startLeft;
            top = startTop;
            right = startRight;
            height = startHeight;
            return;
        }

        long elapsedTime_ms = now - startTime;

        // Once the time has run out, duration is set to -1 so this and all later calls snap to the
        // end rect.
        if ( duration <= elapsedTime_ms )
        {
            duration = -1;
            updateAnimation( now );
            return;
        }

        // elapsed is below duration here, so duration is positive and the fraction stays within
        // [0, 1) as long as the clock does not go backwards.
        float percentage = (float) elapsedTime_ms / (float) duration;

        interpolate( percentage );
    }


    // Interpolate between start and end rect using the percentage clamped between [0, 1]
    private void interpolate( float percentage )
    {
        left = startLeft + ( ( endLeft - startLeft ) * percentage );
        top = startTop + ( ( endTop - startTop ) * percentage );
        right = startRight + ( ( endRight - startRight ) * percentage );
        height = startHeight + ( ( endHeight - startHeight ) * percentage );
    }


    // Move the top between start and scroll position using the percentage clamped between [-1, 1]
    public void setScrollProgress( float percentage )
    {
        float clampedPercentage;

        // Positive values move toward scrollDownTop and non-positive values toward scrollUpTop;
        // both are limited to 100%. Only top changes.
        if ( percentage > 0 )
        {
            clampedPercentage = percentage > 1 ? 1 : percentage;
            top = startTop + ( ( scrollDownTop - startTop ) * clampedPercentage );
        }
        else
        {
            clampedPercentage = percentage < -1 ? -1 : percentage;
            top = startTop + ( ( scrollUpTop - startTop ) * -clampedPercentage );
        }
    }


    // Write rect to outRect parameter with translation
    public RectF fillRect( RectF outRect, float translation )
    {
        outRect.top = top + translation;
        outRect.left = left;
        outRect.right = right;
        // The height is added after the translation, so the rect keeps its size when moved.
        outRect.bottom = outRect.top + height;

        return outRect;
    }
}
