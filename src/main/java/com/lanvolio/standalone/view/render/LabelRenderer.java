/*
 * Draws one line of outlined text into a lazily created 512 by 64 bitmap and places the quad that
 * shows it relative to a sprite's quad. Callers set text and call render to repaint; the quad
 * methods set its vertices from the sprite's edges or pick a slice of the texture.
 */
package com.lanvolio.standalone.view.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

public class LabelRenderer
{
    public QuadBuffers quad = new QuadBuffers();

    public String text = null;

    public int hour = 0;
    public int minute = 0;
    public int second = 0;

    private Canvas canvas = null;
    private Bitmap bitmap = null;

    private TextPaint fillPaint = new TextPaint();
    private TextPaint strokePaint;

    public int trackIndex;


    // Constructor
    public LabelRenderer()
    {
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setColor(0xFFFFFFFF);
        this.fillPaint.setTextSize(60);

        this.strokePaint = new TextPaint();
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setColor(0xFF000000);
        this.strokePaint.setTextSize(60);
        this.strokePaint.setStrokeWidth(8);
        this.strokePaint.setStyle(Paint.Style.STROKE);
    }

    public void updateQuad( SpriteItem sprite, float offset )
    {
        float width = sprite.getRight() - sprite.getLeft();
        float height = sprite.getTop() - sprite.getBottom();

        float x1 = sprite.getLeft() + width * 0.040f;
        float y1 = sprite.getBottom() + height * 0.039f - offset * height;

        float x2 = x1 + width * 0.55f;
        // The strip's height comes from the sprite's width, not its height, so the quad keeps a
        // 0.55 to 0.07 width-to-height ratio.
        float y2 = y1 + width * 0.07f;

        this.quad.setVertices( x1, y1, x2, y2 );
    }

    public void resetQuad()
    {
        this.quad.setTexCoords( 0, 0, 1, 1 );
    }

    public void render()
    {
        if ( this.text == null || this.text.isEmpty() )
        {
            return;
        }

        if ( this.bitmap == null )
        {
            this.bitmap = Bitmap.createBitmap( 512, 64, Bitmap.Config.ARGB_8888 );
            this.canvas = new Canvas( this.bitmap );
        }

        this.bitmap.eraseColor( 0 );

        // The black stroke goes down first and the white fill over it, leaving a dark outline
        // around each glyph; 47 is the baseline inside the 64-pixel-high bitmap.
        this.canvas.drawText( this.text, 0, 47, this.strokePaint );
        this.canvas.drawText( this.text, 0, 47, this.fillPaint );
    }

    public void updateQuadScaled( SpriteItem sprite, float offset, float scale )
    {
        float width = sprite.getRight() - sprite.getLeft();
        float height = ( sprite.getTop() - sprite.getBottom() ) * scale;
        float left = sprite.getLeft();
        float unit = width * 0.040f;
        // Positions are in units of 4% of the sprite width, counted from the sprite's left edge.
        // For example offset 0 and width 100 give unit 4, x1 = left + 64 and x2 = left + 68.8.
        float column = offset + 16;

        float x1 = left + unit * column;
        float y1 = sprite.getBottom() - height;

        float x2 = left + unit * ( column + 1.2f );
        float y2 = y1 + unit * 2.5f;

        this.quad.setVertices( x1, y1, x2, y2 );
    }

    public void setFrameIndex( int index )
    {
        float left = 0.625f;
        float right = 0.6875f;

        // A negative index keeps the default span 0.625 to 0.6875, the same slice as index 10.
        // Otherwise index i spans i/16 to (i+1)/16, so 3 gives 0.1875 to 0.25.
        if ( index >= 0 )
        {
            left = ( 1.0f / 16.0f ) * index;
            right = left + ( 1.0f / 16.0f );
        }

        this.quad.setTexCoords( left, 0, right, 1 );
    }


    // Get label bitmap
    public Bitmap getBitmap()
    {
        return bitmap;
    }
}
