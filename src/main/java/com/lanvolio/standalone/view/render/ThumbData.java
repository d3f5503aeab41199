/*
 * Holds one thumbnail's bitmap and the rectangles used to animate and scroll it. loadThumbnail
 * takes the bitmap from the device thumbnail cache, or else decodes an image or grabs a video
 * frame. It scales the result to 480 by 270, stores it back in the cache and sets failed on any
 * failure. updateAnimation moves the current rect from start to end over duration,
 * setScrollProgress moves it toward the forward or back rect, and fillRect writes it out for
 * drawing.
 */
package com.lanvolio.standalone.view.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;
import app.config.DeviceDatabase;
import app.config.GlobalVars;
import app.diagnostics.BitmapLoader;
import app.diagnostics.DebugMode;
import com.lanvolio.standalone.utils.SafStorage;

public class ThumbData
{
    public Bitmap bitmap = null;

    public String durationText = null;
    public String filePath = null;
    /**
     * Each failure path of loadThumbnail sets this, and nothing here sets it back to false.
     */
    public boolean failed = false;
    public boolean selected = false;

    // Current rect
    public float x = 0, y = 0, width = 0, height = 0;

    // Rect at start of the animation
    public float startX = 0, startY = 0, startWidth = 0, startHeight = 0;

    // Rect at end of the animation
    public float endX = 0, endY = 0, endWidth = 0, endHeight = 0;

    // Rect at end of the scroll animation (moving ahead)
    public float forwardX = 0, forwardY = 0, forwardWidth = 0, forwardHeight = 0;

    // Rect at end of the scroll animation (moving back)
    public float backX = 0, backY = 0, backWidth = 0, backHeight = 0;

    // Animation duration, negative when finished
    public long duration = -1;

    // Animation started on this time
    public long startTime = 0;


    // Load the thumbnail bitmap
    public void loadThumbnail( Context context )
    {
        if ( hasBitmap() )
        {
            return;
        }

        if ( filePath == null )
        {
            return;
        }

        // A cache hit returns without saving the bitmap again and without touching failed.
        Bitmap bitmap = DeviceDatabase.getThumbnail( filePath );

        if ( bitmap != null )
        {
            this.bitmap = bitmap;
            return;
        }

        SafStorage helper = GlobalVars.getHelper( context );

        // A null durationText means filePath is a still image. Otherwise the video is opened
        // through filePath, and durationText itself is not read here.
        if ( durationText == null )
        {
            bitmap = helper.decodeSampledBitmapForPath( context, filePath, 480, 270, BitmapLoader.SCALE_MODE_FILL_KEEP_WIDTH );

            if ( bitmap == null )
            {
                if ( DebugMode.debugMode )
                {
                    Log.w( "3R_ThumbData", "Failed to load thumbnail from file: " + filePath );
                }

                failed = true;
                return;
            }
        }
        else
        {
            MediaMetadataRetriever metaData = null;
            Bitmap frame;

            try
            {
                DocumentFile videoFile = helper.findDocument( filePath );

                if ( videoFile == null )
                {
                    // Thrown so that the catch below marks the thumbnail as failed, like any other
                    // retrieval error.
                    throw new Exception( "No document file" );
                }

                metaData = new MediaMetadataRetriever();
                metaData.setDataSource( context, videoFile.getUri() );

                frame = metaData.getFrameAtTime( 1000000 );     // at 1 second

                if ( frame == null )
                {
                    if ( DebugMode.debugMode )
                    {
                        Log.w( "3R_ThumbData", "Failed to load thumbnail from file: " + filePath );
                    }

                    failed = true;
                    return;
                }
            }
            catch ( Exception e )
            {
                e.printStackTrace();

                failed = true;
                return;
            }
            finally
            {
                // The retriever holds a native decoder until it is released.
                if ( metaData != null )
                    try { metaData.release(); } catch ( Exception ignored ) { }
            }

            // By this point the finally block has already released the retriever. The frame is
            // scaled to the same target size and mode as the image path.
            bitmap = BitmapLoader.scaleBitmap( frame, 480, 270, BitmapLoader.SCALE_MODE_FILL_KEEP_WIDTH );

            if ( bitmap == null )
            {
                if ( DebugMode.debugMode )
                {
                    Log.w( "3R_ThumbData", "Failed to scale thumbnail" );
                }

                failed = true;
                return;
            }
        }

        // Only a loaded, non-null bitmap reaches this point, because both paths return earlier on
        // null.
        DeviceDatabase.saveThumbnail( filePath, bitmap );
        this.bitmap = bitmap;
    }


    // Check if bitmap loaded
    public boolean hasBitmap()
    {
        // A recycled bitmap counts as absent, so loadThumbnail loads again after the bitmap has
        // been recycled.
        return bitmap != null && !bitmap.isRecycled();
    }


    // Get left position
    public float getX()
    {
        return x;
    }


    // Release the bitmap (if loaded)
    public void releaseBitmap()
    {
        if ( bitmap != null )
        {
            // Nulling the field after recycling lets hasBitmap and loadThumbnail treat the
            // thumbnail as not loaded.
            bitmap.recycle();
            bitmap = null;
        }
    }


    // Get right position
    public float getRight()
    {
        return x + width;
    }


    // Get top position
    public float getY()
    {
        return y;
    }


    // Interpolate between start and end rect using the percentage clamped between [0, 1]
    private void interpolate( float percentage )
    {
        x = startX + ( ( endX - startX ) * percentage );
        y = startY + ( ( endY - startY ) * percentage );
        width = startWidth + ( ( endWidth - startWidth ) * percentage );
        height = startHeight + ( ( endHeight - startHeight ) * percentage );
    }


    // Update current coordinates
    public void updateAnimation( long now )
    {
        if ( duration < 0 )
        {
            x = endX;
            y = endY;
            width = endWidth;
            height = endHeight;
            return;
        }

        // Making startTime negative while duration is zero or more restarts the animation. This
        // call records now and shows the start rect.
        if ( startTime < 0 )
        {
            startTime = now;

            x = startX;
            y = startY;
            width = startWidth;
            height = startHeight;
            return;
        }

        long elapsedTime_ms = now - startTime;

        // The test is strictly less than, so a frame exactly at duration interpolates to 1. The
        // next later frame ends the animation through the duration < 0 branch.
        if ( duration < elapsedTime_ms )
        {
            duration = -1;
            updateAnimation( now );
            return;
        }

	    // For example, duration 300 and elapsed 150 give 0.5, so each value lies halfway between
	    // its start and end.
	    float percentage = (float) elapsedTime_ms / (float) duration;

        interpolate( percentage );
    }


    // Animate between start and scroll rect using the percentage clamped between [-1, 1]
    public void setScrollProgress( float percentage )
    {
        float clampedPercentage;

        // Positive progress heads for the forward rect, and zero or negative progress for the back
        // rect; both give the start rect at 0. For example, -0.5 lands halfway to the back rect
        // and 2 is clamped to the forward rect.
        if ( percentage > 0.0f )
        {
            clampedPercentage = percentage > 1 ? 1 : percentage;
            x = startX + ( ( forwardX - startX ) * clampedPercentage );
            y = startY + ( ( forwardY - startY ) * clampedPercentage );
            width = startWidth + ( ( forwardWidth - startWidth ) * clampedPercentage );
            height = startHeight + ( ( forwardHeight - startHeight ) * clampedPercentage );
        }
        else
        {
            clampedPercentage = percentage < -1 ? -1 : percentage;
            percentage = -clampedPercentage;
            x = startX + ( ( backX - startX ) * percentage );
            y = startY + ( ( backY - startY ) * percentage );
            width = startWidth + ( ( backWidth - startWidth ) * percentage );
            height = startHeight + ( ( backHeight - startHeight ) * percentage );
        }
    }


    // Get bottom position
    public float getBottom()
    {
        // y grows downward here: the top is y and the bottom is y plus height.
        return y + height;
    }


    // Write rect to outRect parameter with translation
    public void fillRect( RectF outRect, float translation )
    {
        // Insets the rect by one unit on each side and shifts it only vertically. For example x
        // 10, width 100, y 0, height 50 and translation 5 give left 11, right 109, top 6 and
        // bottom 54.
        outRect.left = x + 1;
        outRect.right = x + width - 1;
        outRect.top = y + 1 + translation;
        outRect.bottom = outRect.top + height - 2;
    }
}
