/*
 * Holds a sprite's center and size and animates them from a start rect to an end rect. Each frame,
 * updateAnimation interpolates by elapsed time and calls setQuad, which maps center and size
 * through an origin and scale into quad vertices. The edge getters read bounds back from those
 * vertices.
 */
package com.lanvolio.standalone.view.render;

public class SpriteItem
{
	public QuadBuffers quad = new QuadBuffers();

    // Width
    private float width = 0.0f;

    // Height
    private float height = 0.0f;

    // Center X coordinate
    private float x = 0.0f;

    // Center Y coordinate
    private float y = 0.0f;

    public int zOrder = 0;
    public int trackIndex = -1;
    public int frameWidth = 0;
    public int frameHeight = 0;
    public int lastFrameWidth = 0;
    public int lastFrameHeight = 0;
    /**
     * isVisible also needs this to be below zero, so a sprite with a positive size stays hidden
     * while settleCount is zero or more.
     */
    public int settleCount = 0;

    public float startX = 0.0f;
    public float startY = 0.0f;
    public float startWidth = 0.0f;
    public float startHeight = 0.0f;

    public float endX = 0.0f;
    public float endY = 0.0f;
    public float endWidth = 0.0f;
    public float endHeight = 0.0f;

    public long duration = 0;
    /**
     * A negative startTime makes the next updateAnimation take the current time as the start. A
     * negative duration means the animation has finished and the end rect is used.
     */
    public long startTime = 0;
    public long delay = 0;


    // Whether the sprite is visible
    public boolean isVisible()
    {
        // Visible only when the size is positive and settleCount is negative.
        return this.width > 0.0f && this.height > 0.0f && this.settleCount < 0;
    }


    // Get left position
    public float getLeft()
    {
        return this.quad.getVertex( 0 );
    }


    // Get right position
    public float getRight()
    {
        return this.quad.getVertex( 3 );
    }


    // Get bottom position
    public float getBottom()
    {
        return this.quad.getVertex( 1 );
    }


    // Get top position
    public float getTop()
    {
        return this.quad.getVertex( 7 );
    }


    // Get height
    public float getHeight()
    {
        return height;
    }


    // Get width
    public float getWidth()
    {
        return width;
    }


    // Get X coordinate
    public float getX()
    {
        return x;
    }


    // Get Y coordinate
    public float getY()
    {
        return y;
    }


    // Update current coordinates
    public float updateAnimation( long now, float originX, float originY, float scale )
    {
        // Returns the progress fraction. It is 1 once the animation has finished, 0 on a starting
        // call with no delay, and otherwise elapsed time over duration.
        if ( duration < 0 )
        {
            x = endX;
            y = endY;
            width = endWidth;
            height = endHeight;
            setQuad( originX, originY, scale );
            return 1;
        }

        if ( startTime < 0 )
        {
            startTime = now;

            x = startX;
            y = startY;
            width = startWidth;
            height = startHeight;

            if ( delay <= 0 )
            {
                setQuad( originX, originY, scale );
                return 0;
            }
            else if ( now - startTime < delay )
            {
                // A delay pushes the start into the future: now 1000 and delay 200 give startTime
                // 1200. Setting delay to -1 makes later restarts take the no-delay path.
                startTime += delay;
                delay = -1;
            }
        }

        long elapsedTime_ms = now - startTime;

        // Finishing recurses once into the duration < 0 branch, which snaps to the end rect and
        // returns 1.
        if ( duration < elapsedTime_ms )
        {
            duration = -1;
            return updateAnimation( now, originX, originY, scale );
        }

        // During the delay elapsed time is negative; the sprite holds its start state until the
        // delay is over.
        if ( elapsedTime_ms < 0 )
            elapsedTime_ms = 0;

        float percentage = (float) elapsedTime_ms / (float) duration;

        x = startX + ( ( endX - startX ) * percentage );
        y = startY + ( ( endY - startY ) * percentage );
        width = startWidth + ( ( endWidth - startWidth ) * percentage );
        height = startHeight + ( ( endHeight - startHeight ) * percentage );

        setQuad( originX, originY, scale );

        return percentage;
    }


    // Set quad position
    public void setQuad( float originX, float originY, float scale )
    {
        float xPixels = x;
        float yPixels = y;
        float widthPixels = width;
        float heightPixels = height;

        xPixels = originX + ( xPixels * scale );
        yPixels = originY + ( yPixels * scale );
        // Width and height become half extents. For example x 10, width 4, origin 100 and scale 2
        // give center 120 and half width 4, so x1 is 116 and x2 is 124.
        widthPixels *= 0.5f * scale;
        heightPixels *= 0.5f * scale;

        quad.setVertices( xPixels - widthPixels, yPixels - heightPixels, xPixels + widthPixels, yPixels + heightPixels );
    }
}
