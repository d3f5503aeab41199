/*
 * Keeps up to ten text lines and paints them, outlined, into a lazily created 1024 by 512 bitmap,
 * then stretches a quad over part of a sprite to show it. addLine appends a line and drops the
 * oldest once all ten slots are used. redraw repaints whatever is stored, and recycle frees the
 * bitmap so the next redraw allocates a new one.
 */
package com.lanvolio.standalone.view.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

public class TextLines
{
    private Canvas canvas;
    private Bitmap bitmap = null;

    private String[] lines = new String[10];
    private TextPaint fillPaint = new TextPaint();
    private TextPaint strokePaint;
    public QuadBuffers quad = new QuadBuffers();

    public int trackIndex;


    // Constructor
    public TextLines()
    {
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setColor(0xFFFFFFFF);
        this.fillPaint.setTextSize(40);

        this.strokePaint = new TextPaint();
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setColor(0xFF000000);
        this.strokePaint.setTextSize(40);
        this.strokePaint.setStrokeWidth(6);
        this.strokePaint.setStyle(Paint.Style.STROKE);
    }

    // Recycle bitmap
    public void recycle()
    {
        clearLines();

        if ( this.bitmap != null )
        {
            this.bitmap.recycle();
            this.bitmap = null;
        }
    }


    // Clear all text lines
    public void clearLines()
    {
        for ( int i = 0; i < 10; i++ )
        {
            this.lines[i] = null;
        }
    }


    // Get text bitmap
    public Bitmap getBitmap()
    {
        return this.bitmap;
    }


    // Redraw text bitmap
    public void redraw()
    {
        if ( this.bitmap == null )
        {
            this.bitmap = Bitmap.createBitmap( 1024, 512, Bitmap.Config.ARGB_8888 );
            this.canvas = new Canvas( this.bitmap );
        }

        this.bitmap.eraseColor( 0 );

        // The first baseline sits one ascent down, so the first line is drawn inside the bitmap.
        // Later lines are 51 pixels apart.
        int y = (int) Math.ceil( -this.fillPaint.ascent() );

        for ( int i = 0; i < 10; i++ )
        {
            if ( this.lines[i] == null )
            {
                // Lines sit contiguously from slot 0, because addLine fills the first null slot
                // and clearLines nulls every slot. The first null therefore ends the list.
                break;
            }

            this.canvas.drawText( this.lines[i], 5, y, this.strokePaint );
            this.canvas.drawText( this.lines[i], 5, y, this.fillPaint );

            y += 51;
        }
    }


    // Update quad
    public void updateQuad( SpriteItem sprite, float offset )
    {
        // offset is the fraction of the sprite's height cut from the bottom: 0 covers the whole
        // sprite and 0.5 only its upper half.
        float height = ( sprite.getTop() - sprite.getBottom() ) * offset;

        this.quad.setVertices( sprite.getLeft(), sprite.getBottom() + height, sprite.getRight(), sprite.getTop() );
    }


    // Add a new line
    public void addLine( String line )
    {
        for ( int i = 0; i < 10; i++ )
        {
            if ( this.lines[i] == null )
            {
                this.lines[i] = line;
                return;
            }
        }

        // All ten slots are in use, so slots 1 to 9 shift down one, slot 0 is discarded and the
        // new line goes last.
        System.arraycopy( this.lines, 1, this.lines, 0, 9 );
        this.lines[9] = line;
    }
}
