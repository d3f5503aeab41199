/*
 * Shows a horizontally swipeable gallery of image and video pages on an OpenGL ES 2.0 surface,
 * with panning, fling, pinch zoom and double-tap zoom. Touch handling on the UI thread writes
 * shared fields such as velocityX, velocityY, scrollOffset, zooming and pinchDistance, and
 * onDrawFrame reads them on the GL thread, where updateAnimation and updateZoom advance them
 * before the previous, current and next pages are drawn as textured quads. Pages load lazily:
 * requestLoad sends file and video pages to a background HandlerThread, which reads a bitmap and
 * queues applyBitmap on the GL thread to upload it into a texture slot taken from textureSlots.
 * setCurrentPage keeps the current page and its two neighbours marked preload and releases pages
 * that leave that window. Rendering switches to continuous mode while anything moves and back to
 * when-dirty mode once a frame finds everything still.
 */
package com.lanvolio.standalone.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.media.MediaMetadataRetriever;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import app.config.GlobalVars;
import app.diagnostics.BitmapLoader;
import app.diagnostics.DebugMode;
import com.lanvolio.standalone.utils.SafStorage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
    GL surface view to support image scaling and flinging.
    Uses single quad (rectangle or trianglestrip) and two triangles.
 */
public class GalleryView extends GLSurfaceView implements GLSurfaceView.Renderer
{
    /** Listener for gallery events */
    public abstract static class PageListener
    {
        /**
         * Activity whose UI thread receives the callbacks; onDetachedFromWindow sets it to null,
         * after which postTap and postPageSelected do nothing.
         */
        Activity        activity = null;

        public PageListener( Activity activity ) { this.activity = activity; }

        /**
         * Boxes the coordinates and the page into the runnable's values array, and run unboxes
         * them in the same order, 0, 1 and 2, before calling onPageTapped on the UI thread.
         */
        private void    postTap( float x, float y, ImagePage pageData )
        {
            if( this.activity != null )
            {
                this.activity.runOnUiThread(
                                    new ArgsRunnable<Object>( x, y, pageData )
                        {
                            public void run()
                            {
                                PageListener.this.onPageTapped(
                                                (Float)this.values[ 0 ],
                                                (Float)this.values[ 1 ],
                                                (ImagePage)this.values[ 2 ] );
                            }
                        } );
            }
        }

        /** Invokes on ui thread - when page tapped */
        public abstract void    onPageTapped( float x, float y, ImagePage pageData );
        /** Invokes on ui thread - when page selected */
        public abstract void    onPageSelected( int index );

        /**
         * setCurrentPage can run on the GL thread, from updateFling inside onDrawFrame, so the
         * index is handed to the UI thread before onPageSelected is called.
         */
        private void    postPageSelected( int index )
        {
            if( this.activity != null )
            {
                this.activity.runOnUiThread(
                        new ArgsRunnable<Integer>( index )
                {
                    public void run()
                    {
                        GalleryView.PageListener.this.onPageSelected(
                                this.value );

                        this.value = null;
                    }
                } );
            }
        }
    }

    /** Single gallery page */
    public class ImagePage
    {
        /**
         * Path or document name given to imageLoader; when null or empty, requestLoad queues
         * nothing for the page.
         */
        public                  String          source;
        /**
         * When above zero, requestLoad decodes the page from app resources instead of source; only
         * the set*Resource methods set it, for the icon pages.
         */
        private                 int             resourceId;
        public                  long            creationTime;
        /**
         * Selects loadVideoFrame over loadFromFile on the loader thread, pins maxScale to fitScale
         * so the frame cannot be zoomed past fit, and adds the play icon when drawn.
         */
        public                  boolean         video;

                                /**
                                 * A non-null buffer is what isLoaded tests; uploadTexture sets it
                                 * on the GL thread and the runnable queued by release clears it
                                 * there.
                                 */
                                FloatBuffer     texCoordBuffer;  // 8     * 4    = 32
                                /**
                                 * Four xyz vertices in strip order, rewritten on every draw by
                                 * updateVertexBuffer so the same page can be drawn at different
                                 * scroll offsets.
                                 */
                                FloatBuffer     vertexBuffer;    // 3 * 4 * 4    = 48
                                                                 // total :       80
                                int             textureIndex;
                                int             [] textureHandles;
                                /**
                                 * Size of the source as read from its bounds, not of the decoded
                                 * texture; scale maps it to screen pixels, so a downscaled texture
                                 * still fills the full-size quad.
                                 */
                                int             imageWidth;
                                int             imageHeight;
                                /**
                                 * Screen position in pixels of the quad's top-left corner before
                                 * rotation; clampPosition keeps it inside the allowed range for
                                 * the current scale.
                                 */
                                float           offsetX;
                                float           offsetY;
                                /**
                                 * zoomAt skips a page at scale 0, and clampPosition treats it like
                                 * an unsized page.
                                 */
                                float           scale;           // 0 = invisible ( memory released )
                                float           rotation;
                                /**
                                 * Largest scale at which the whole image fits the view; maxScale
                                 * is six times it for images and equal to it for video frames.
                                 */
                                float           fitScale;
                                float           maxScale;
                                /**
                                 * Set by setCurrentPage for the current page and its neighbours;
                                 * while it is set, release keeps the texture unless forced, and
                                 * when it is cleared, loadFromFile and applyBitmap discard their
                                 * bitmap.
                                 */
                                boolean         preload;
        /**
         * Stops requestLoad and loadFromResource from starting a second load while one is in
         * flight.
         */
        private                 boolean         loading;
        /**
         * Makes drawPageOrPlaceholder show the no-image icon instead of requesting the load again;
         * release and uploadTexture clear it.
         */
        private                 boolean         failed;

        /*
            +---------+
            | 0     2 |
            |  \   /  |
            |    X    |  0-2
            |  /   \  |  |\|
            | 1     3 |  1-3
            +---------+
         */
        public                  ImagePage()
        {
            this.source = null;
            this.resourceId = 0;
            this.creationTime = 0;
            this.video = false;
            this.textureIndex = -1;
            this.textureHandles = null;
            this.imageWidth = 0;
            this.imageHeight = 0;
            this.offsetX = 0;
            this.offsetY = 0;
            this.scale = 0.0f;
            this.rotation = 0.0f;
            this.fitScale = 1.0f;
            this.maxScale = 1.0f;
            this.preload = false;
            this.loading = false;
            this.failed = false;

            // Builds the vertex buffer at once so it exists before the first draw; with zero size
            // and scale all four corners sit at the origin.
            this.updateVertexBuffer( 0, 0 );
        }
        public                  boolean         hasFailed() { return this.failed; }

        /** Compute quad position + rotation */
        private float []        computeQuad( float offsetX, float offsetY )
        {
            // Displayed size in pixels; the rotation turns about the quad centre, so a 200 by 100
            // image at scale 0.5 turns about (50, 25).
            float w = (float)this.imageWidth * scale;
            float h = (float)this.imageHeight * scale;

            float cos = (float)Math.cos( this.rotation );
            float sin = (float)Math.sin( this.rotation );

            PointF  p00 = new PointF( 0, 0 );
            PointF  p10 = new PointF( w, 0 );
            PointF  p11 = new PointF( w, h );
            PointF  p01 = new PointF( 0, h );

            float   cx  = w * 0.5f;
            float   cy  = h * 0.5f;

            this.rotatePoint( p00, cx, cy, cos, sin, offsetX, offsetY );
            this.rotatePoint( p10, cx, cy, cos, sin, offsetX, offsetY );
            this.rotatePoint( p11, cx, cy, cos, sin, offsetX, offsetY );
            this.rotatePoint( p01, cx, cy, cos, sin, offsetX, offsetY );

            // Corners are emitted as top-left, bottom-left, top-right, bottom-right, the strip
            // order 0, 1, 2, 3 in the diagram, which matches the UV order set in uploadTexture.
            float []    coord = { p00.x, p00.y, 0.0f,
                                  p01.x, p01.y, 0.0f,
                                  p10.x, p10.y, 0.0f,
                                  p11.x, p11.y, 0.0f };

            return coord;
        }

        /** Rotate point around cx,cy and move it to the page offset */
        private void            rotatePoint( PointF pt, float cx, float cy, float cos, float sin, float x, float y )
        {
            // Rotates about the centre, then adds the page offset and the per-draw offset; with
            // rotation 0 the corner (w, 0) ends at offsetX + w + x.
            float   px = pt.x - cx;
            float   py = pt.y - cy;

            pt.x = (px * cos - py * sin);
            pt.y = (px * sin + py * cos);

            pt.x += this.offsetX + cx + x;
            pt.y += this.offsetY + cy + y;
        }

        /** Panning image. Returns residual velocity X when hit limit */
        private float           panBy( float x, float y )
        {
            // Velocities hold finger distance with the sign used by onScroll, positive when the
            // finger moves left, so subtracting moves the image with the finger. The overflow
            // returned becomes the page scroll step in updateFling.
            this.offsetX -= x;
            this.offsetY -= y;

            return this.clampPosition();
        }

        /** Zoom to x,y */
        private void            zoomAt( float level, float x, float y )
        {
            // Pages not yet sized, and a requested level of 0, leave the page untouched.
            if( this.scale != 0.0f && level != 0.0f )
            {
                // Clamp level between fit and max scale
                if( level < this.fitScale )
                    level = this.fitScale;
                if( level > this.maxScale )
                    level = this.maxScale;

                // Scales the vector from the pivot to the offset by the scale ratio so the image
                // point under x,y stays put; with offsetX 0, pivot 100 and scale 1 going to 2,
                // offsetX becomes -100 and image pixel 100 is still at screen 100.
                float   tx = this.offsetX - x;
                float   ty = this.offsetY - y;

                // Scale, back to origin ( x,y )
                float   s = level / this.scale;
                tx *= s;
                ty *= s;

                this.offsetX = tx + x;
                this.offsetY = ty + y;

                this.scale = level;

                this.clampPosition();
            }
        }

        /**
         * Clamps the offset into [sX1, sX2] and [sY1, sY2] and returns the horizontal overflow cut
         * off, which panBy passes on to updateFling for page scrolling.
         */
        private float           clampPosition()
        {
            float   sX1, sX2;
            float   sY1, sY2;

            // Get maximum allowed position
            float   w = (float)this.imageWidth * this.scale;
            float   h = (float)this.imageHeight * this.scale;

            // With no size or scale the displayed size is taken as the view size, so both ranges
            // collapse to 0 and the offset is pinned at the origin.
            if( this.imageWidth == 0 || this.imageHeight == 0 || this.scale == 0.0f )
            {
                w = (float)viewWidth;
                h = (float)viewHeight;
            }

            sX1 = (float)viewWidth - w; // Min
            sX2 = 0.0f;                 // Max

            sY1 = (float)viewHeight - h;
            sY2 = 0.0f;

            // An image narrower than the view is centred on that axis; a view 1080 wide and an
            // image shown 540 wide give sX1 = sX2 = 270.
            if( w < (float)viewWidth)
            {
                sX1 = sX2 = ( viewWidth - w ) * 0.5f;
            }
            if( h < (float)viewHeight)
            {
                sY1 = sY2 = ( viewHeight - h ) * 0.5f;
            }

            // Measured before the limits below zero the velocity; motion counts as horizontal only
            // when the X speed exceeds three times the Y speed.
            boolean horizontalFling = Math.abs( GalleryView.this.velocityX ) >
                    Math.abs( GalleryView.this.velocityY ) * 3.0f;

            // If x is out of limit - stop it and get the overflow
            float   overflowX = 0.0f;

            // Hitting a horizontal limit stops the fling on that axis. The part of the offset past
            // the limit is kept as overflow. Past the left edge it is the positive distance beyond
            // sX2. Past the right edge it is the negative distance beyond sX1.
            if( this.offsetX > sX2 )
            {
                GalleryView.this.velocityX = 0;
                overflowX = this.offsetX - sX2;
                this.offsetX = sX2;
            }
            else if( this.offsetX < sX1 )
            {
                overflowX = this.offsetX - sX1;
                GalleryView.this.velocityX = 0;
                this.offsetX = sX1;
            }

            // If YY is out of limit - stop it
            if( this.offsetY > sY2 )
            {
                this.offsetY = sY2;
                GalleryView.this.velocityY = 0;
            }
            else if( this.offsetY < sY1 )
            {
                this.offsetY = sY1;
                GalleryView.this.velocityY = 0;
            }

            // Diagonal or vertical motion against an edge only stops there; just near-horizontal
            // motion hands the overflow on to page scrolling.
            if( !horizontalFling )
                overflowX = 0;

            return overflowX;
        }

        /** Update texture moveable quad (rendering) */
        private void            updateVertexBuffer( float x, float y )
        {
            // The direct buffer is made once in native order, as GLES needs for client arrays, and
            // refilled each call; release sets it to null and the next call makes it again.
            float   [] coord = this.computeQuad( x, y );

            if( this.vertexBuffer == null )
            {
                // Create vertex buffer
                ByteBuffer  vb = ByteBuffer.allocateDirect(coord.length * 4 );
                vb.order(ByteOrder.nativeOrder() );
                this.vertexBuffer = vb.asFloatBuffer();
            }

            // put advances the position, so it is reset to 0 afterwards or glVertexAttribPointer
            // would read from the end of the data.
            this.vertexBuffer.position(0 );
            this.vertexBuffer.put( coord );
            this.vertexBuffer.position(0 );
        }

        /** Fit to current view in landscape or portrait */
        private void            updateFitScale()
        {
            // Pages with no size yet keep their scales; this runs again once a load or
            // onSurfaceChanged gives both sizes.
            if( this.imageWidth > 0 && this.imageHeight > 0 )
            {
                // An exact compare marks a page that was showing fitted so that it stays fitted
                // after a resize or rotation.
                boolean wasFitToScreen = (this.scale == this.fitScale);

                float s1 = (float)GalleryView.this.viewWidth / (float)this.imageWidth;
                float s2 = (float)GalleryView.this.viewHeight / (float)this.imageHeight;
                // For a view of 1080 by 1920 and an image of 4000 by 3000, s1 is 0.27 and s2 0.64,
                // so fitScale is 0.27 and an image's maxScale is 1.62.
                this.fitScale = s1 < s2 ? s1 : s2;

                if( this.video )
                    this.maxScale = this.fitScale;
                else
                    this.maxScale = this.fitScale * 6.0f;

                // A freshly loaded page has scale 0, which is below fitScale, so it starts fitted;
                // a zoomed page keeps its zoom within the new range.
                if( this.scale < this.fitScale || wasFitToScreen )
                    this.scale = this.fitScale;
                else if( this.scale > this.maxScale )
                    this.scale = this.maxScale;

                this.clampPosition();
            }
        }

        /** Zoom relative to the current scale */
        private void            zoomByFactor( float factor, float x, float y )
        {
            this.zoomAt( factor * this.scale, x, y );
        }

        /**
         * Stays true after release until the GL thread runs the queued cleanup, even though scale
         * is already 0 by then.
         */
        public                  boolean         isLoaded() { return (this.texCoordBuffer != null); }

        /** Release texture and buffer */
        private void            release( boolean force )
        {
            // Icon pages and pages in the preload window keep their texture unless force is set;
            // removeCurrentPage forces it.
            if( !this.preload || force )
            {
                // Free texture
                this.failed = false;
                this.loading = false;
                this.imageWidth = 0;
                this.imageHeight = 0;
                this.scale = 0.0f;
                this.fitScale = 1.0f;
                this.maxScale = 1.0f;
                // The handle and slot are copied into the list because textureHandles and
                // textureIndex are reset just below, before the queued runnable runs on the GL
                // thread.
                if( this.textureHandles != null )
                {
                    ArrayList<Integer>
                        handles = new ArrayList<>();
                    handles.add( Integer.valueOf( this.textureHandles[ 0 ] ) );
                    handles.add( Integer.valueOf( this.textureIndex ) );

                    GalleryView.this.queueEvent( new ArgsRunnable<List<Integer>>( handles )
                    {
                        @Override
                        public void run()
                        {
                            int []  textures = { this.value.get( 0 ).intValue() };

                            // Buffers are dropped on the GL thread, where drawPage reads them, so
                            // a draw is not interrupted halfway by this cleanup.
                            if( ImagePage.this.texCoordBuffer != null )
                            {
                                ImagePage.this.texCoordBuffer.clear();
                                ImagePage.this.texCoordBuffer = null;
                            }

                            if( ImagePage.this.vertexBuffer != null )
                            {
                                ImagePage.this.vertexBuffer.clear();
                                ImagePage.this.vertexBuffer = null;
                            }

                            GLES20.glDeleteTextures( 1, textures, 0 );

                            // The slot is freed only after its texture is deleted, and on the GL
                            // thread where allocTextureSlot also runs.
                            GalleryView.this.releaseTextureSlot(
                                    this.value.get( 1 ).intValue() );
                        }
                    } );
                }
                this.textureHandles = null;
                this.textureIndex = -1;
            }
        }

        /**
         * Runs on the loader thread, reads one frame of the video as the page bitmap, and queues
         * it to the GL thread like loadFromFile does.
         */
        private void            loadVideoFrame()
        {
            // A missing document or one that cannot be read as a video fails the page.
            androidx.documentfile.provider.DocumentFile df = GalleryView.this.imageLoader.findDocument(
                    this.source );

            if( df == null )
            {
                this.failed = true;
                this.loading = false;
            }
            else
            {
                // Get thumbnail
                MediaMetadataRetriever
                    mdr = new MediaMetadataRetriever();

                // Get 1st frame, 1 sec seek
                Bitmap  bmp = null;
                try
                {
                    mdr.setDataSource( GalleryView.this.getContext(), df.getUri() );
                    // getFrameAtTime takes microseconds, so 1000000 asks for the frame near the
                    // one-second mark.
                    bmp = mdr.getFrameAtTime( 1000000 );
                }
                catch( RuntimeException e )
                {
                    if( DebugMode.debugMode )
                        Log.w( "DS_RenderView", "Failed to read video: " + e.getMessage() );
                }
                finally
                {
                    // The retriever holds a native decoder until it is released.
                    try { mdr.release(); } catch( Exception ignored ) { }
                }

                // The size is set here on the loader thread, before the upload is queued, so
                // updateFitScale has it when applyBitmap runs.
                if( bmp != null )
                {
                    this.imageWidth = bmp.getWidth();
                    this.imageHeight = bmp.getHeight();

                    // Upload bitmap
                    GalleryView.this.queueEvent( new ArgsRunnable<Bitmap>( bmp )
                    {
                        public void run()
                        {
                            ImagePage.this.applyBitmap( this.value );
                            this.value = null;
                        }
                    } );
                }
                else
                {
                    if( DebugMode.debugMode )
                        Log.w( "DS_RenderView", "Failed to get video thumbnail" );

                    this.failed = true;
                    this.loading = false;
                }
            }
        }

        /** Upload loaded bitmap if the page is still wanted */
        private void            applyBitmap( Bitmap bmp )
        {
            // The page left the preload window while loading, so the bitmap is recycled unused;
            // failed stays false so the page can load again later.
            if( !this.preload )
            {
                this.loading = false;
                if( bmp != null )
                    bmp.recycle();

                return;
            }
            // A null bitmap, from a failed decode, fails the page, which then shows the broken
            // image instead of loading again.
            if( bmp != null && !bmp.isRecycled() )
            {
                // Upload bitmap
                this.uploadTexture( bmp );
                bmp.recycle();

                // If uploadTexture returned early, the page stays unloaded and not failed, so the
                // next draw requests it again.
                this.updateFitScale();

                // Switches to continuous rendering so the new texture shows even if the loop had
                // gone idle.
                if( !GalleryView.this.detached && GalleryView.this.resumed )
                    GalleryView.this.setRenderMode( GLSurfaceView.RENDERMODE_CONTINUOUSLY );
            }
            else
            {
                this.failed = true;
            }
            this.loading = false;
        }

        /** Upload bitmap - must in OGL thread ! */
        private void            uploadTexture( Bitmap bmp )
        {
            // A paused view or a lost surface skips the upload, leaving the page unloaded.
            if( !GalleryView.this.surfaceReady || !GalleryView.this.resumed )
            {
                Log.w( "DS_RenderView", "GLES may paused..." );
                return;
            }
            this.failed = false;

            // The slot number is also the texture unit: slot 3 binds on GL_TEXTURE3 and drawPage
            // sets the sampler to 3, so no bind is needed per draw.
            this.textureIndex = GalleryView.this.allocTextureSlot();
            if( this.textureIndex < 0 )
            {
                Log.w( "DS_RenderView", "No empty texture slot" );
                return;
            }

            // Set UV
            float[] textureCoords = {
                    0.0f, 0.0f,      //
                    0.0f, 1.0f,      //
                    1.0f, 0.0f,      //
                    1.0f, 1.0f       //
            };

            // UVs pair with the four vertices from computeQuad in the same order, mapping the
            // whole bitmap onto the quad.
            ByteBuffer  bb = ByteBuffer.allocateDirect( textureCoords.length * 4 );
            bb.order(ByteOrder.nativeOrder() );
            this.texCoordBuffer = bb.asFloatBuffer();
            this.texCoordBuffer.put( textureCoords );
            this.texCoordBuffer.position(0 );

            // Upload as new texture
            this.textureHandles = new int[ 1 ];

            GLES20.glGenTextures( 1, this.textureHandles, 0 );

            // Bind texture to unit
            GLES20.glActiveTexture( GalleryView.getTextureUnit(
                                                this.textureIndex ) );
            GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, this.textureHandles[ 0 ] );

            // Load texture
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MIN_FILTER,
                    GalleryView.this.mipmapSupported ? GLES20.GL_LINEAR_MIPMAP_LINEAR : GLES20.GL_LINEAR );
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MAG_FILTER,
                    GLES20.GL_LINEAR );

            GLUtils.texImage2D( GLES20.GL_TEXTURE_2D, 0, bmp, 0 );

            if( GalleryView.this.mipmapSupported )
            {
                // Generate mip-map
                GLES20.glHint( GLES20.GL_GENERATE_MIPMAP_HINT, GLES20.GL_NICEST );
                GLES20.glGenerateMipmap( GLES20.GL_TEXTURE_2D );
            }
        }

        /** Can call multiple times */
        private void            loadFromResource()
        {
            // Decodes on the calling thread; the shown callers reach it from runnables queued to
            // the GL thread, which uploadTexture needs. The isLoaded and loading checks make a
            // repeated call a no-op.
            if( !this.isLoaded() && !this.loading && this.resourceId >= 1 )
            {
                this.loading = true;

                // The size comes from the resource bounds; the icons are then drawn at scale 1,
                // their native pixel size.
                BitmapFactory.Options   opt = BitmapLoader.getResourceBounds(
                        this.resourceId );

                this.imageWidth = opt.outWidth;
                this.imageHeight = opt.outHeight;

                Bitmap  bmp = BitmapFactory.decodeResource(
                        GalleryView.this.getResources(), this.resourceId );

                if( bmp != null && !bmp.isRecycled() )
                {
                    this.uploadTexture( bmp );
                    bmp.recycle();

                    this.updateFitScale();

                    if( !GalleryView.this.detached && GalleryView.this.resumed )
                        GalleryView.this.setRenderMode( GLSurfaceView.RENDERMODE_CONTINUOUSLY );
                }
                // A failed decode only clears loading, without setting failed, so a later call
                // tries the resource again.
                this.loading = false;
            }
        }

        /**
         * Runs on the loader thread: reads the bounds, works out a decode size within the GL
         * limits, decodes, and queues applyBitmap to the GL thread.
         */
        private void            loadFromFile()
        {
            // Load bitmap
            this.loading = true;

            BitmapFactory.Options   bo = GalleryView.this.imageLoader.readBitmapOptionsForPath(
                                            GalleryView.this.getContext(),
                                            this.source );

            // Bounds that cannot be read fail the page at once, with nothing queued to the GL
            // thread.
            if( bo != null )
            {
                this.imageWidth = bo.outWidth;
                this.imageHeight = bo.outHeight;

                int newWidth = this.imageWidth;
                int newHeight = this.imageHeight;

                // Downscale to max supported resolution (resize)
                if( newWidth > GalleryView.this.maxTextureSize )
                {
                    float   scale = (float)newHeight / (float)newWidth;
                    newWidth = GalleryView.this.maxTextureSize;
                    newHeight = (int)((float)newWidth * scale);
                }
                if( newHeight > GalleryView.this.maxTextureSize )
                {
                    float   scale = (float)newWidth / (float)newHeight;
                    newHeight = GalleryView.this.maxTextureSize;
                    newWidth = (int)((float)newHeight * scale);
                }

                // Round the texture size up to even
                if( (newWidth & 1) != 0 )
                    newWidth++;

                if( (newHeight & 1) != 0 )
                    newHeight++;

                // Read bitmap with new size
                Bitmap bmp;
                // With NPOT textures the computed size is requested; without them a square
                // power-of-two size is built from the larger original side.
                if( GalleryView.this.npotSupported )
                {
                    bmp = GalleryView.this.imageLoader.decodeSampledBitmapForPath(
                            GalleryView.this.getContext(),
                            this.source, newWidth, newHeight, BitmapLoader.SCALE_MODE_FILL_KEEP_WIDTH );
                }
                else
                {
                    int max = ( this.imageWidth > this.imageHeight ) ?
                            this.imageWidth : this.imageHeight;
                    // Doubles from 16 until it covers the larger side; a side of 3000 passes 2048
                    // and stops at 4096, then the GL limit caps it.
                    int po2 = 16;

                    while( max > po2 )
                        po2 <<= 1;

                    if( po2 > GalleryView.this.maxTextureSize )
                        po2 = GalleryView.this.maxTextureSize;

                    bmp = GalleryView.this.imageLoader.decodeSampledBitmapForPath(
                            GalleryView.this.getContext(),
                            this.source, po2, po2, BitmapLoader.SCALE_MODE_FILL_KEEP_WIDTH );
                }
                // A null bitmap is only logged here; it is still queued, and applyBitmap then
                // marks the page failed.
                if( bmp == null )
                {
                    int errorCode = BitmapLoader.getLastError();

                    if( DebugMode.debugMode )
                        Log.w( "DS_RenderView", "Failed to load image: " +
                                BitmapLoader.getErrorName(errorCode ) );

                }
                // After detach or when the page left the preload window, the bitmap is dropped
                // instead of queued.
                if( GalleryView.this.detached || !this.preload )
                {
                    this.loading = false;
                    if( bmp != null )
                        bmp.recycle();

                    return;
                }

                // Upload bitmap
                GalleryView.this.queueEvent( new ArgsRunnable<Bitmap>( bmp )
                {
                    public void run()
                    {
                        ImagePage.this.applyBitmap( this.value );
                        this.value = null;
                    }
                } );
            }
            else
            {
                this.failed = true;
                this.loading = false;
            }
        }

        /** View size has been set/changed or queue loading */
        private void            requestLoad()
        {
            // Without a view size nothing loads; onSurfaceChanged calls this for every page once
            // the size is known.
            if( GalleryView.this.viewWidth < 1 || GalleryView.this.viewHeight < 1 )
                return;

            if( this.resourceId > 0 )
            {
                // Load from resource
                this.loadFromResource();

                return;
            }

            // loading is set before the message is sent, so the draw calls that come before the
            // result arrive do not queue duplicates.
            if( !this.isLoaded() && this.preload && !this.loading && this.source != null && !this.source.isEmpty() )
            {
                this.loading = true;

                // Queue loading
                if( GalleryView.this.loadHandler != null )
                {
                    Message msg = Message.obtain();
                    msg.what = MESSAGE_LOAD_IMAGE;
                    // The page travels in msg.obj and the loader callback casts it back.
                    msg.obj = this;

                    GalleryView.this.loadHandler.sendMessage( msg );
                }
            }
        }

        private void            handlePinch( MotionEvent event )
        {
            // Distance between the first two pointers, scaled by pinchFactor; its ratio to the
            // previous move's distance is the zoom step.
            float   dx = event.getX( 0 ) - event.getX( 1 );
            float   dy = event.getY( 0 ) - event.getY( 1 );

            float   distance = (float)Math.sqrt( dx * dx + dy * dy );

            distance *= GalleryView.this.pinchFactor;

            // getX() is the first pointer's position, so the zoom pivots around that finger.
            float   x = event.getX();
            float   y = event.getY();

            // The first move after pinchDistance is reset only records the distance; fingers going
            // from 400 to 440 pixels apart then give a factor of 1.1.
            if( GalleryView.this.pinchDistance != 0 )
            {
                float   factor = distance / GalleryView.this.pinchDistance;

                // The step is clamped to 0.1 to 2 per move, and zoomAt then clamps the result
                // between fitScale and maxScale.
                if( factor > 2.0f )
                    factor = 2.0f;
                if( factor < 0.1f )
                    factor = 0.1f;

                this.zoomByFactor( factor, x, y );
            }

            GalleryView.this.pinchDistance = distance;
        }
    }

    /**
     * what value of the messages that the loader handler treats as load requests, with the page in
     * msg.obj.
     */
    private static final    int             MESSAGE_LOAD_IMAGE = 35975168;
    // Axis lock states: AXIS_VERTICAL clears vertical velocity, AXIS_HORIZONTAL clears horizontal velocity
    private static final    int             AXIS_BOTH = 33513472;
    private static final    int             AXIS_HORIZONTAL = 33513473;
    private static final    int             AXIS_VERTICAL = 33513474;
    /**
     * Pixel-space orthographic projection, view matrix and their product, built in
     * onSurfaceChanged and uploaded as uMVPMatrix by setShader.
     */
    private                 final float
                                            projectionMatrix[] = new float[ 16 ];
    private                 final float
                                            viewMatrix[] = new float[ 16 ];
    private                 final float
                                            mvpMatrix[] = new float[ 16 ];
    // Number of created threads
    private static          int             threadCounter = 0;
    // In-use flags of the texture units
    private                 boolean         [] textureSlots = null;
    /**
     * Default until onSurfaceCreated reads GL_MAX_TEXTURE_SIZE from the context.
     */
    private                 int             maxTextureSize = 4096;
    /**
     * Program last made current; setShader skips its work when asked for the same one, and -1
     * means none in this context.
     */
    private                 int             currentProgram = -1;
    private                 int             program = -1;
    private                 int             positionAttrib = -1;
    private                 int             texCoordAttrib = -1;
    private                 int             textureUniform = -1;

    /**
     * Red, green and blue in 0 to 1, passed to glClearColor every frame, so a change shows on the
     * next draw.
     */
    private                 float           backgroundColor[] = { 0.0f, 0.0f, 0.0f };

    private                 PageListener    listener = null;
    /**
     * Bound to the loader thread's looper; set to null on detach, which stops requestLoad from
     * queuing.
     */
    private                 Handler         loadHandler = null;
    private                 GestureDetector gestureDetector = null;
    private                 ArrayList<ImagePage>
                                            pages = null;

    /**
     * Set in onSurfaceChanged; while 0, requestLoad loads nothing and clampPosition pins offsets
     * to the origin.
     */
    private                 int             viewWidth = 0;
    private                 int             viewHeight = 0;
    /**
     * Starts below any valid index, so onTouchEvent ignores touches until a page is selected;
     * setCurrentPage(-100, true) from onSurfaceChanged clamps to 0 when pages exist.
     */
    private                 int             currentIndex = -100;
    /**
     * -1 while dragging toward the next page, 1 toward the previous, 0 when unset; checkPageSwitch
     * switches only in a direction that agrees.
     */
    private                 int             scrollDirection = 0;
    /**
     * 0 means undecided; onScroll picks an axis state once per gesture when axisLock is on, and a
     * new single-finger down resets it.
     */
    private                 int             gestureAxis = 0;
    /**
     * Resource ids are kept so onSurfaceChanged can load the icons again after a new GL context.
     */
    private                 int             progressResId = com.emw.arnix.R.drawable.progress_108;
    private                 int             noImageResId = android.R.drawable.ic_menu_report_image;
    private                 int             playImageResId = com.emw.arnix.R.drawable.movie_play_large;

    // Touch position and movement
    private                 float           velocityX = 0.0f;
    /**
     * Pixels per frame; positive values move the content left or up, and updateFling decays both
     * by five percent per frame.
     */
    private                 float           velocityY = 0.0f;
    private                 float           focusX = -1.0f;
    private                 float           focusY = -1.0f;
    // Flinging velocity
    private                 float           swipeVelocity = 0.0f;
    /**
     * Minimum swipe speed in pixels per frame that checkPageSwitch needs to change page.
     */
    private                 float           swipeThreshold = 20.0f;     // pixel
    /**
     * Horizontal shift of the current page in pixels; positive reveals the previous page on the
     * left, negative the next on the right.
     */
    private                 float           scrollOffset = 0.0f;
    /**
     * Smallest step per frame with which snapBack returns scrollOffset to 0.
     */
    private                 float           minSnapOffset = 40.0f;      // pixel
    /** Distance between pages (anti edge cut between pages) */
    private                 float           pageGap = 20.0f;
    // Pinch gesture - distance between 2 pointer-id
    private                 float           pinchDistance = 0.0f;
    private                 float           pinchFactor = 0.1f;
    // Zoom gesture
    private                 float           zoomPivotX = 0.0f;
    private                 float           zoomPivotY = 0.0f;
    /**
     * Scale that updateZoom eases the current page toward, set by onDoubleTap.
     */
    private                 float           zoomTarget = 1.0f;

    // State
    private                 boolean         detached = false;
    private                 boolean         surfaceReady = false;
    private                 boolean         resumed = false;
    private                 boolean         npotSupported = false;
    private                 boolean         mipmapSupported = false;
    private                 boolean         multiTouch = false;
    private                 boolean         flinging = false;
    /**
     * Cleared at the start of each frame and set when the spinner is drawn, keeping rendering
     * continuous while anything is loading.
     */
    private                 boolean         progressActive = false;
    private                 boolean         scrolling = false;
    /**
     * When true, onScroll fixes each gesture to the axis state it picks from the first movement.
     */
    private                 boolean         axisLock = false;
    /**
     * Keeps recenterPage running on later frames until both axes settle.
     */
    private                 boolean         recentering = false;
    private                 boolean         zooming = false;
    private                 boolean         pinching = false;

    /**
     * Icon pages are not in pages; they are drawn centred at scale 1 over or instead of a page.
     */
    private                 ImagePage       noImagePage = null;
    private                 ImagePage       progressPage = null;
    private                 ImagePage       playPage = null;

    /**
     * Helper from GlobalVars used for bounds, sampled decoding and document lookup.
     */
    private                 SafStorage      imageLoader = null;

    public                  GalleryView(Context context )
    {
        this( context, null );
    }

    public                  GalleryView( Context context, AttributeSet attrs )
    {
        super( context, attrs );

        this.initView();
    }

    private void            initView()
    {
        // Requests a GLES 2 context and a config without a depth buffer; both must come before
        // setRenderer.
        this.setEGLContextClientVersion( 2 );
        this.setEGLConfigChooser( false );

        this.imageLoader = GlobalVars.getHelper( this.getContext() );

        // The loader thread starts before any page exists, so requestLoad has a handler from the
        // first load.
        this.initLoaderThread();

        this.pages = new ArrayList<>();
        this.gestureDetector = new GestureDetector( this.getContext(), new GestureListener() );
        this.gestureDetector.setOnDoubleTapListener( new DoubleTapListener() );

        this.setFocusable( false );
        // GLSurfaceView needs setRenderer before setRenderMode, which starts in when-dirty mode
        // until something moves.
        this.setRenderer( this );
        this.setRenderMode( GLSurfaceView.RENDERMODE_WHEN_DIRTY );
    }

    private void            initLoaderThread()
    {
        // Each view gets its own loader thread; the static counter gives the threads distinct
        // names.
        HandlerThread   runner = new HandlerThread( "DS_RenderView" + threadCounter++ );
        runner.start();

        this.loadHandler = new Handler( runner.getLooper(), new android.os.Handler.Callback()
                                    {
                                        @Override
                                        public boolean handleMessage( Message msg )
                                        {
                                            if( msg.what == MESSAGE_LOAD_IMAGE )
                                            {
                                                // Source image file
                                                ImagePage   page = (ImagePage)msg.obj;

                                                if( page != null )
                                                {
                                                    // Runs on the loader thread, so the decoding inside
                                                    // stays off both the UI and GL threads.
                                                    if( page.video )
                                                        page.loadVideoFrame();
                                                    else
                                                        page.loadFromFile();
                                                }
                                            }
                                            return GalleryView.this.detached;
                                        }
                                    } );
    }

    @Override
    protected void          onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Set first so loadFromFile and applyBitmap, on the other threads, drop their bitmaps from
        // now on.
        this.detached = true;
        this.surfaceReady = false;

        // Calls GLSurfaceView.onPause directly, skipping this class's override, which would change
        // visibility and render mode.
        super.onPause();

        if( this.loadHandler != null )
        {
            // Message 0 does not match the load case. The handler reference is dropped so no new
            // loads are queued, and the loader thread ends once its queue is done.
            this.loadHandler.sendEmptyMessage( 0 );
            this.loadHandler.getLooper().quitSafely();
            this.loadHandler = null;
        }

        // Clearing activity makes any later postTap or postPageSelected from the old listener do
        // nothing.
        if( this.listener != null )
        {
            this.listener.activity = null;
            this.listener = null;
        }

        this.gestureDetector = null;
        this.noImagePage = null;
        this.progressPage = null;
        this.playPage = null;

        if( this.pages != null )
            this.pages.clear();
    }

    /** Animate from velocity decay. */
    private void            updateAnimation()
    {
        // Only one motion runs per frame, in this order: end of a fling, snap back when the finger
        // is off and pages are offset, velocity decay, then recentering.
        if( this.flinging )
        {
            this.checkPageSwitch();
            this.recentering = false;
        }
        else if( this.scrollOffset != 0.0f && !this.scrolling )
        {
            this.snapBack();
        }
        else if( this.velocityX != 0.0f || this.velocityY != 0.0f )
        {
            this.updateFling();
        }
        else if( this.recentering )
        {
            this.recenterPage();
        }
    }

    /** Animate zoom gesture */
    private void            updateZoom()
    {
        if( !this.zooming )
            return;

        // Zoom animation is abandoned while pages are scrolled sideways.
        if( this.scrollOffset != 0.0f )
        {
            this.zooming = false;
            this.pinching = false;
            return;
        }

        ImagePage   page = this.getMainPageImageData();
        if( page != null && page.scale != 0.0f )
        {
            // Below target the scale grows by a factor of 1 minus a quarter of delta, so 0.5
            // toward 1 gives 0.5625; above target it shrinks fifteen percent per frame; within
            // 0.001 it snaps to the target and stops.
            float   delta = (page.scale - this.zoomTarget);
            if( delta < -0.001f )
            {
                page.zoomAt( page.scale * ( 1.0f - delta * 0.25f ), this.zoomPivotX, this.zoomPivotY );
            }
            else if( delta > 0.001f )
            {
                page.zoomAt( page.scale * ( 0.85f ), this.zoomPivotX, this.zoomPivotY );
            }
            else
            {
                page.zoomAt( this.zoomTarget, this.zoomPivotX, this.zoomPivotY );
                this.zooming = false;
            }
        }
    }

    /** Fling ended - switch page ? */
    private void            checkPageSwitch()
    {
        // Runs once per fling, on the frame after onFling. Dragged to -300 and flung left faster
        // than the threshold, the next page is selected and setCurrentPage adds 1100 for a width
        // of 1080, leaving 800 for snapBack to bring to 0.
        this.flinging = false;

        if( this.scrollOffset < 0.0f &&
                this.swipeVelocity > this.swipeThreshold && this.scrollDirection <=0 )
        {
            // Next
            this.setCurrentPage( this.currentIndex + 1, false );
        }
        else if( this.scrollOffset > 0.0f &&
                this.swipeVelocity < -this.swipeThreshold && this.scrollDirection >= 0 )
        {
            // Previous
            this.setCurrentPage( this.currentIndex - 1, false );
        }
    }

    private void            recenterPage()
    {
        // Each frame moves the offset halfway toward focusX and focusY times the scale; an axis
        // locks when under one pixel away or when clampPosition moves it.
        ImagePage page = this.getMainPageImageData();

        float   x = this.focusX;
        float   y = this.focusY;

        if( page != null )
        {
            boolean lockX, lockY;

            // x,y must be map to original image size
            x *= page.scale;
            // With focusX 100, scale 2 and offsetX 0, x is 200 and the offset gains 100; the next
            // frame gains 50, and so on.
            y *= page.scale;

            x -= page.offsetX;
            y -= page.offsetY;

            if( x < 1.0f && x > -1.0f )
            {
                lockX = true;
            }
            else
            {
                lockX = false;
                x *= 0.5f;
            }
            if( y < 1.0f && y > -1.0f )
            {
                lockY = true;
            }
            else
            {
                lockY = false;
                y *= 0.5f;
            }

            page.offsetX += x;
            page.offsetY += y;

            float   ox = page.offsetX;
            float   oy = page.offsetY;

            page.clampPosition();

            // Stop when the position hit a limit
            if( page.offsetX != ox )
                lockX = true;

            if( page.offsetY != oy )
                lockY = true;

            // Continues while either axis is still moving or a zoom is animating.
            this.recentering = !lockX || !lockY || this.zooming;
        }
    }

    /**  Draw progress icon */
    private void            drawProgressIcon( float scrollOffset )
    {
        // progressActive keeps onDrawFrame in continuous mode so the spinner keeps turning.
        if( this.progressPage != null && this.progressPage.isLoaded() )
        {
            this.progressActive = true;

            // Centres the icon at its native size; a view 1080 wide and an icon 216 wide give 432.
            this.progressPage.offsetX = (float)( this.viewWidth - this.progressPage.imageWidth ) * 0.5f;
            this.progressPage.offsetY = (float)( this.viewHeight - this.progressPage.imageHeight ) * 0.5f;

            // 5 degree per frame
            this.progressPage.rotation += 0.08726646f;
            this.progressPage.scale = 1.0f;
            // Wraps the angle to stay within one turn.
            if( this.progressPage.rotation > (float)Math.PI * 2 )
                this.progressPage.rotation -= (float)Math.PI * 2;

            this.drawPage( this.progressPage, scrollOffset );
        }
    }

    /** Draw no image icon */
    private void            drawNoImageIcon( float scrollOffset )
    {
        if( this.noImagePage != null && this.noImagePage.isLoaded() )
        {
            this.noImagePage.offsetX = (float)( this.viewWidth - this.noImagePage.imageWidth ) * 0.5f;
            this.noImagePage.offsetY = (float)( this.viewHeight - this.noImagePage.imageHeight ) * 0.5f;
            this.noImagePage.scale = 1.0f;

            this.drawPage( this.noImagePage, scrollOffset );
        }
    }

    private void            drawPlayIcon( float scrollOffset )
    {
        if( this.playPage != null && this.playPage.isLoaded() )
        {
            this.playPage.offsetX = (float)( this.viewWidth - this.playPage.imageWidth ) * 0.5f;
            this.playPage.offsetY = (float)( this.viewHeight - this.playPage.imageHeight ) * 0.5f;
            this.playPage.scale = 1.0f;

            this.drawPage( this.playPage, scrollOffset );
        }
    }

    /** Draw the page, or a failure / loading icon. Always returns true */
    private boolean         drawPageOrPlaceholder( float offsetX, ImagePage page )
    {
        // A page that is loaded and has a scale is drawn; a failed one shows the no-image icon;
        // any other shows the spinner and asks for its load.
        if( page != null && page.scale != 0.0f && page.isLoaded() )
        {
            this.drawPage( page, offsetX );
        }
        else if( page != null )
        {
            if( page.hasFailed() )
            {
                // Image failed (not found)
                this.drawNoImageIcon( offsetX );
            }
            else
            {
                // Page hasn't been loaded
                this.drawProgressIcon( offsetX );
                // Called on every draw of an unloaded page; requestLoad's loading flag keeps this
                // to one queued load.
                page.requestLoad();
            }
        }

        // Video pages get the play icon on top whatever their load state.
        if( page != null && page.video )
            this.drawPlayIcon( offsetX );

        return true;
    }

    /**
     * @param page image data
     * @param offsetX horizontal scroll offset
     */
    private void            drawPage( ImagePage page, float offsetX )
    {
        // Skips a page with no texture coordinates, such as an icon whose upload did not happen.
        if( page.texCoordBuffer == null )
            return;

        // Vertices are rebuilt from the page offset plus the scroll offset, so the same page draws
        // correctly as main or neighbour.
        page.updateVertexBuffer( offsetX, 0 );

        this.setShader( this.program );

        // Blending lets transparent parts of icons show what is beneath; it is switched off again
        // after the draw.
        GLES20.glBlendFunc( GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA );
        GLES20.glEnable( GLES20.GL_BLEND );

        // Prepare the triangle data
        GLES20.glVertexAttribPointer( this.positionAttrib, 3,
                GLES20.GL_FLOAT, false, 0, page.vertexBuffer);

        GLES20.glVertexAttribPointer( this.texCoordAttrib, 2,
                GLES20.GL_FLOAT, false, 0, page.texCoordBuffer );

        // The sampler reads the unit the texture was bound on in uploadTexture, which is why no
        // glBindTexture is needed here.
        GLES20.glUniform1i( this.textureUniform, page.textureIndex );

        // Draw the quad
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, page.vertexBuffer.limit() / 3 );

        GLES20.glDisable( GLES20.GL_BLEND );
    }

    /** Draw current gallery page */
    private void            drawMainPage()
    {
        ImagePage page = this.getMainPageImageData();
        if( page == null )
        {
            return;
        }
        // With transition animation
        this.drawPageOrPlaceholder( this.scrollOffset, page );
    }

    private void            drawPrevPage()
    {
        // The previous page appears only once the offset uncovers more than the gap; with width
        // 1080, gap 20 and offset 300 it is drawn at -800, ending 20 pixels left of the current
        // page.
        if( this.scrollOffset < this.pageGap )
            return;

        int index =  (this.currentIndex - 1);
        if( index < 0 )
            return;

        float   offset = this.scrollOffset - (float)this.viewWidth - this.pageGap;

        ImagePage   page = this.pages.get( index );

        this.drawPageOrPlaceholder( offset, page );
    }

    private void            drawNextPage()
    {
        // Mirrors drawPrevPage; an offset of -300 draws the next page at 800.
        if( this.scrollOffset > -this.pageGap )
            return;

        int index =  (this.currentIndex + 1);

        float   offset = this.scrollOffset + (float)this.viewWidth + this.pageGap;

        if( index < this.pages.size() )
        {
            ImagePage   page = this.pages.get( index );

            this.drawPageOrPlaceholder( offset, page );
        }
    }

    /** Reset page offset, no page switch */
    private void            snapBack()
    {
        // Step per frame is the larger of the swipe speed and minSnapOffset; an offset of 800 with
        // no speed takes 20 frames of 40 pixels, and the last step lands on 0.
        float   velX = this.swipeVelocity > 0 ? this.swipeVelocity : -this.swipeVelocity;
        velX = velX < this.minSnapOffset ? this.minSnapOffset : velX;

        if( this.scrollOffset > velX )
            this.scrollOffset -= velX;
        else if( this.scrollOffset < -velX )
            this.scrollOffset += velX;
        else
        {
            this.swipeVelocity = 0.0f;
            this.scrollOffset = 0.0f;
        }
        // Velocities are zeroed so the image does not pan while the pages snap back.
        this.velocityX = 0.0f;
        this.velocityY = 0.0f;
        this.recentering = false;
    }

    /** Decay velocity, then pan the image or scroll the pages */
    private void            updateFling()
    {
        float   dx = 0.0f;
        // With a decay of 0.95 per frame, a velocity of 50 falls below 1 after about 77 frames and
        // is then zeroed below.
        float   k = 0.95f;

        this.velocityX *= k;
        this.velocityY *= k;

        // swipeVelocity mirrors velocityX so checkPageSwitch and snapBack see the latest drag
        // speed.
        this.swipeVelocity = this.velocityX;

        if( this.scrollOffset != 0.0f )
        {
            dx = -this.swipeVelocity;
        }
        else
        {
            // Drag Panning
            ImagePage   page = this.getMainPageImageData();

            if( page != null )
            {
                // When the pan hits an image edge, the overflow becomes the page scroll step:
                // dragging right past the left edge gives a positive dx and reveals the previous
                // page.
                dx = page.panBy( this.velocityX, this.velocityY );
            }
            this.scrollDirection = 0;
            this.swipeVelocity = 0.0f;
        }

        if( this.velocityX < 1.0f && this.velocityX > -1.0f &&
                        this.velocityY < 1.0f && this.velocityY > -1.0f )
        {
            // Reset
            this.velocityX = 0.0f;
            this.velocityY = 0.0f;
        }

        // With fewer than two pages nothing scrolls sideways.
        if( this.pages.size() < 2 )
            dx = 0.0f;

        // Page scrolling follows only a finger that is down; after release snapBack or
        // checkPageSwitch takes over.
        if( dx != 0.0f && this.scrolling )
        {
            // Scroll page
            boolean ofs1 = (this.scrollOffset > 0.0f);
            boolean ofs2 = (this.scrollOffset < 0.0f);

            this.scrollOffset += dx;

            // Both flags change only when the sign flips, as when 30 plus -50 gives -20; the
            // offset is then reset so one step cannot cross from one neighbour's side to the
            // other.
            if( ofs1 != (this.scrollOffset > 0.0f) && ofs2 != (this.scrollOffset < 0.0f) )
            {
                // Both sides
                this.scrollOffset = 0.0f;
                this.scrollDirection = 0;
                return;
            }
            // The direction is fixed by the first non-zero offset of the drag.
            if( this.scrollDirection == 0 )
                this.scrollDirection = (this.scrollOffset > 0.0f) ? 1 : -1;

            // Past half the width plus the gap, 560 for a width of 1080, the page switches
            // mid-drag and setCurrentPage shifts the offset by 1100, so -570 becomes 530 and the
            // drag carries on.
            if( this.scrollOffset < -((float)(this.viewWidth >> 1 ) + this.pageGap ) )
            {
                this.scrollDirection = -1;
                this.setCurrentPage( this.currentIndex + 1, false );
            }
            else if( this.scrollOffset > (float)(this.viewWidth >> 1 ) + this.pageGap )
            {
                this.scrollDirection = 1;
                this.setCurrentPage( this.currentIndex - 1, false );
            }
        }
        this.recentering = false;
    }

    private void            setShader( int value )
    {
        // Re-selecting the current program costs nothing; onSurfaceCreated resets currentProgram
        // so a new context is set up again.
        if( this.currentProgram == value )
            return;

        // The arrays of the old program are disabled before its attribute locations are replaced.
        if( this.currentProgram != -1 )
        {
            GLES20.glDisableVertexAttribArray( this.positionAttrib );
            GLES20.glDisableVertexAttribArray( this.texCoordAttrib );
        }

        GLES20.glUseProgram( value);
        this.currentProgram = value;

        // Set matrix
        GLES20.glUniformMatrix4fv( GLES20.glGetUniformLocation( value, "uMVPMatrix"), 1, false, this.mvpMatrix, 0 );

        // Prepare the triangle data
        this.positionAttrib = GLES20.glGetAttribLocation(value, "vPosition");
        GLES20.glEnableVertexAttribArray( this.positionAttrib );

        // Texture coordinates and the sampler are looked up only for the textured program, the one
        // drawPage uses.
        if( value == this.program )
        {
            this.texCoordAttrib = GLES20.glGetAttribLocation( value, "a_texCoord" );
            GLES20.glEnableVertexAttribArray( this.texCoordAttrib );

            this.textureUniform = GLES20.glGetUniformLocation( value, "s_texture" );
        }
    }

    /**
     * Turns detector callbacks into velocity changes: onScroll builds a smoothed drag velocity,
     * onFling sets the fling velocity and marks the fling for checkPageSwitch.
     */
    private class           GestureListener implements GestureDetector.OnGestureListener
    {
        @Override
        public boolean      onDown( MotionEvent e )
        {
            // Stop any movement
            if( GalleryView.this.velocityX != 0 || GalleryView.this.velocityY != 0 )
            {
                GalleryView.this.velocityX = 0;
                GalleryView.this.velocityY = 0;
            }

            return false;
        }

        @Override
        public boolean      onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY )
        {
            // Do flinging
            if( !GalleryView.this.multiTouch )
            {
                // Detector velocities are pixels per second; negating and scaling by 0.01 gives
                // pixels per frame with onScroll's sign, so a fling at -3000 becomes 30.
                GalleryView.this.velocityX = -velocityX * 0.01f;
                GalleryView.this.velocityY = -velocityY * 0.01f;
            }
            if( GalleryView.this.gestureAxis == AXIS_VERTICAL )
            {
                GalleryView.this.velocityY = 0;
            }
            else if( GalleryView.this.gestureAxis == AXIS_HORIZONTAL )
            {
                GalleryView.this.velocityX = 0;
            }

            // Ends the drag so updateAnimation runs checkPageSwitch on the next frame.
            GalleryView.this.flinging = true;
            GalleryView.this.scrolling = false;

            return false;
        }

        @Override
        public void         onLongPress( MotionEvent e )
        {

        }

        @Override
        public boolean      onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY )
        {
            // Move screen
            if( !GalleryView.this.multiTouch )
            {
                GalleryView.this.scrolling = true;
                // Weighted average of the old value and twice the new distance; starting from 0 a
                // distance of 12 gives 7.92, and a steady distance d settles near 0.985 d.
                GalleryView.this.velocityX = ( GalleryView.this.velocityX + distanceX + distanceX ) * 0.33f;
                GalleryView.this.velocityY = ( GalleryView.this.velocityY + distanceY + distanceY ) * 0.33f;

                if( GalleryView.this.axisLock && GalleryView.this.gestureAxis == 0 )
                {
                    float   x = GalleryView.this.velocityX < 0 ? -GalleryView.this.velocityX : GalleryView.this.velocityX;
                    float   y = GalleryView.this.velocityY < 0 ? -GalleryView.this.velocityY : GalleryView.this.velocityY;
                    // A ratio over two picks a state; velocities of 10 and 3 choose AXIS_VERTICAL,
                    // which clears the vertical velocity and leaves horizontal motion only.
                    if( x > y * 2.0f )
                        GalleryView.this.gestureAxis = AXIS_VERTICAL;
                    else if( y > x * 2.0f )
                        GalleryView.this.gestureAxis = AXIS_HORIZONTAL;
                    else
                        GalleryView.this.gestureAxis = AXIS_BOTH;
                }
                if( GalleryView.this.gestureAxis == AXIS_VERTICAL )
                {
                    GalleryView.this.velocityY = 0;
                }
                else if( GalleryView.this.gestureAxis == AXIS_HORIZONTAL )
                {
                    GalleryView.this.velocityX = 0;
                }
            }
            return false;
        }

        @Override
        public void         onShowPress( MotionEvent e )
        {

        }

        @Override
        public boolean      onSingleTapUp( MotionEvent e )
        {

            return false;
        }
    }

    /**
     * Single taps report hits on the play icon to the listener; double taps start an animated zoom
     * that updateZoom runs.
     */
    private class           DoubleTapListener implements GestureDetector.OnDoubleTapListener
    {
        @Override
        public boolean      onSingleTapConfirmed( MotionEvent e )
        {
            // Taps during a sideways scroll are ignored.
            if( GalleryView.this.scrollOffset != 0.0f )
                return false;

            ImagePage   page = GalleryView.this.getMainPageImageData();

            if( page != null && page.video )
            {
                // Hit box of the centred play icon with exclusive edges; a view 1080 wide and an
                // icon 200 wide accept X from 440 to 640.
                float   x1 = (float)( GalleryView.this.viewWidth - GalleryView.this.playPage.imageWidth ) * 0.5f;
                float   y1 = (float)( GalleryView.this.viewHeight - GalleryView.this.playPage.imageHeight ) * 0.5f;
                float   x2 = x1 + GalleryView.this.playPage.imageWidth;
                float   y2 = y1 + GalleryView.this.playPage.imageHeight;

                if( x1 < e.getX() && e.getX() < x2 && y1 < e.getY() && e.getY() < y2 )
                {
                    // Tap on the play icon
                    if( GalleryView.this.listener != null )
                        GalleryView.this.listener.postTap( e.getX(), e.getY(), page );
                }
            }

            return false;
        }

        @Override
        public boolean      onDoubleTap( MotionEvent e )
        {
            ImagePage   page = GalleryView.this.getMainPageImageData();

            if( page != null )
            {
                // Cycles the zoom: below 1:1 goes to 1:1 when maxScale allows it, otherwise to
                // maxScale, and at maxScale back to fit; with fit 0.27 and max 1.62, taps give
                // 1.0, 1.62, then 0.27.
                if( page.maxScale >= 1.0f && page.scale < 1.0f )
                {
                    GalleryView.this.zoomPivotX = e.getX();
                    GalleryView.this.zoomPivotY = e.getY();
                    GalleryView.this.zoomTarget = 1.0f;
                }
                else if( page.scale != page.maxScale )
                {
                    GalleryView.this.zoomPivotX = e.getX();
                    GalleryView.this.zoomPivotY = e.getY();
                    GalleryView.this.zoomTarget = page.maxScale;
                }
                else
                {
                    GalleryView.this.zoomPivotX = e.getX();
                    GalleryView.this.zoomPivotY = e.getY();
                    GalleryView.this.zoomTarget = page.fitScale;
                }
                GalleryView.this.zooming = true;
            }

            return false;
        }

        @Override
        public boolean      onDoubleTapEvent( MotionEvent e )
        {
            return false;
        }
    }

    /* ******* Extended API *********************************************** */

    /** Maps a texture slot index to its GL texture unit */
    public static int       getTextureUnit( int index )
    {
        // Slots 0 to 31 map to their GL unit constants; any other index returns -1.
        switch( index )
        {
            case 0:     return GLES20.GL_TEXTURE0;
            case 1:     return GLES20.GL_TEXTURE1;
            case 2:     return GLES20.GL_TEXTURE2;
            case 3:     return GLES20.GL_TEXTURE3;
            case 4:     return GLES20.GL_TEXTURE4;
            case 5:     return GLES20.GL_TEXTURE5;
            case 6:     return GLES20.GL_TEXTURE6;
            case 7:     return GLES20.GL_TEXTURE7;
            case 8:     return GLES20.GL_TEXTURE8;
            case 9:     return GLES20.GL_TEXTURE9;
            case 10:    return GLES20.GL_TEXTURE10;
            case 11:    return GLES20.GL_TEXTURE11;
            case 12:    return GLES20.GL_TEXTURE12;
            case 13:    return GLES20.GL_TEXTURE13;
            case 14:    return GLES20.GL_TEXTURE14;
            case 15:    return GLES20.GL_TEXTURE15;
            case 16:    return GLES20.GL_TEXTURE16;
            case 17:    return GLES20.GL_TEXTURE17;
            case 18:    return GLES20.GL_TEXTURE18;
            case 19:    return GLES20.GL_TEXTURE19;
            case 20:    return GLES20.GL_TEXTURE20;
            case 21:    return GLES20.GL_TEXTURE21;
            case 22:    return GLES20.GL_TEXTURE22;
            case 23:    return GLES20.GL_TEXTURE23;
            case 24:    return GLES20.GL_TEXTURE24;
            case 25:    return GLES20.GL_TEXTURE25;
            case 26:    return GLES20.GL_TEXTURE26;
            case 27:    return GLES20.GL_TEXTURE27;
            case 28:    return GLES20.GL_TEXTURE28;
            case 29:    return GLES20.GL_TEXTURE29;
            case 30:    return GLES20.GL_TEXTURE30;
            case 31:    return GLES20.GL_TEXTURE31;
        }

        return -1;
    }

    /**
     * Claims the first free texture slot, or returns -1 when none is free
     */
    public                  int             allocTextureSlot()
    {
        // First-fit search over the slots built in onSurfaceCreated, one per GL texture image
        // unit, so at most that many pages and icons hold textures at once.
        for( int n = 0; n < this.textureSlots.length; n++ )
        {
            if( !this.textureSlots[ n ] )
            {
                this.textureSlots[ n ] = true;

                return n;
            }
        }
        return -1;
    }

    private void            releaseTextureSlot( int index )
    {
        // Indices out of range, including -1 for a page without a slot, are ignored.
        if( -1 < index && index < this.textureSlots.length )
        {
            this.textureSlots[ index ] = false;
        }
    }

    public                  ImagePage       getPage( int index )
    {
        if( -1 < index && index < this.pages.size() )
            return this.pages.get( index );

        return null;
    }

    public                  ImagePage       getMainPageImageData()
    {
        if( -1 < this.currentIndex && this.currentIndex < this.pages.size() )
            return this.pages.get( this.currentIndex );

        return null;
    }

    public                  int             getCurrentPageIndex() { return this.currentIndex; }

    public                  ImagePage       getCurrentPage()
    {
        if( 0 <= this.currentIndex && this.currentIndex < this.pages.size() )
            return this.pages.get( this.currentIndex );

        if( DebugMode.debugMode )
            Log.v( "DS_RenderView", "Ignore delete - out of bound" );

        return null;
    }

    public                  ImagePage       removeCurrentPage()
    {
        if( 0 <= this.currentIndex && this.currentIndex < this.pages.size() )
        {
            // Release is forced because the page leaves the list whatever its preload flag; its GL
            // cleanup is queued to the GL thread.
            ImagePage   page = this.pages.remove( this.currentIndex );
            page.release( true );

            // Selecting the same index moves to the page after the removed one; removing the last
            // of five pages clamps the index from 4 to 3, and the forced flag clears the offset
            // this causes.
            this.setCurrentPage( this.currentIndex, true );

            return page;
        }

        if( DebugMode.debugMode )
            Log.v( "DS_RenderView", "Ignore delete - out of bound" );

        return null;
    }

    public                  void            setOnGalleryViewListener( PageListener value )
    {
        this.listener = value;
    }

    @Override
    public                  void            setBackgroundColor( int value )
    {
        // Passes the whole shifted int and lets setBackgroundRgb mask the low byte; 0xFF336699
        // gives 0.2, 0.4 and 0.6, and alpha is dropped.
        this.setBackgroundRgb( value >> 16, value >> 8, value );
    }

    public                  void            setBackgroundRgb( int red, int green, int blue )
    {
        this.backgroundColor[ 0 ] = (float)( (red & 0xff) ) / 255.0f;
        this.backgroundColor[ 1 ] = (float)( (green & 0xff) ) / 255.0f;
        this.backgroundColor[ 2 ] = (float)( (blue & 0xff) ) / 255.0f;
    }

    /** Progress icon */
    public                  void            setProgressResource( final int resId )
    {
        // The icon page is made on first use and its resource id kept so onSurfaceChanged can
        // reload it for a new context.
        if( this.progressPage == null )
            this.progressPage = new ImagePage();

        this.progressPage.resourceId = resId;
        this.progressResId = resId;

        // Without a surface the load waits until onSurfaceChanged calls this method again.
        if( this.surfaceReady )
        {
            this.queueEvent( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Runs on the GL thread, where loadFromResource must upload.
                                    GalleryView.this.progressPage.release( false );

                                    GalleryView.this.progressPage.loadFromResource();
                                }
                            } );
        }
    }

    public                  void            setNoImageResource( final int resId )
    {
        if( this.noImagePage == null )
            this.noImagePage = new ImagePage();

        this.noImagePage.resourceId = resId;
        this.noImageResId = resId;

        if( this.surfaceReady )
        {
            this.queueEvent( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    GalleryView.this.noImagePage.release( false );

                                    GalleryView.this.noImagePage.loadFromResource();
                                }
                            } );
        }
    }

    public void             setPlayImageResource( final int resId )
    {
        if( this.playPage == null )
            this.playPage = new ImagePage();

        this.playPage.resourceId = resId;
        this.playImageResId = resId;

        if( this.surfaceReady )
        {
            this.queueEvent( new Runnable()
            {
                @Override
                public void run()
                {
                    GalleryView.this.playPage.release( false );

                    GalleryView.this.playPage.loadFromResource();
                }
            } );
        }
    }

    /** Append a new empty page */
    public ImagePage        addPage()
    {
        // The page starts empty; the caller fills source and video, and it loads once
        // setCurrentPage puts it in the preload window.
        ImagePage   page = new ImagePage();

        this.pages.add( page );

        return page;
    }

    /** Set current page; forced (or a jump over several pages) skips the swipe animation */
    public                  void            setCurrentPage( int index, boolean forced )
    {
        // Distance is taken from the requested index before clamping, so a jump of more than one
        // page skips the animation.
        int distance = this.currentIndex - index;
        if( distance < 0 )
            distance = -distance;

        int pageIndex = index;
        // Indices out of range are clamped to the ends; with no pages the call returns without
        // changing anything.
        if( pageIndex < 0 )
        {
            if( this.pages.size() <= 0 )
                return;

            pageIndex = 0;
        }
        else if( pageIndex >= this.pages.size() )
        {
            if( this.pages.size() <= 0 )
                return;

            pageIndex = this.pages.size() - 1;
        }

        // Compensate gap in offset
        if( this.currentIndex < pageIndex )
        {
            // This shifts the scroll offset so the newly current page stays where it was drawn as
            // a neighbour. For a width of 1080 and a gap of 20, the offset grows by 1100. The
            // offset is reset further down when the jump is forced or spans more than one page.
            this.scrollOffset += (float)this.viewWidth + this.pageGap;
        }
        else if( this.currentIndex > pageIndex )
        {
            this.scrollOffset -= (float)this.viewWidth + this.pageGap;
        }

        // Release old page memory
        for( int i = this.currentIndex - 1; i < this.currentIndex + 2; i++ )
        {
            if( -1  < i && i < this.pages.size() && (i < pageIndex - 1 || pageIndex + 1 < i) )
            {
                this.pages.get( i ).preload = false;
                this.pages.get( i ).release( false );
            }
        }

        // The new page and its two neighbours become preload and are asked to load.
        for( int i = pageIndex - 1; i < pageIndex + 2; i++ )
        {
            if( -1 < i && i < this.pages.size() && pageIndex - 2 < i && i < pageIndex + 2 )
            {
                this.pages.get( i ).preload = true;
                this.pages.get( i ).requestLoad();
            }
        }

        if( forced || distance > 1 )
        {
            this.scrollOffset = 0.0f;
            this.swipeVelocity = 0.0f;
        }

        this.currentIndex = pageIndex;

        // The listener hears about the new index on the UI thread, even when the index did not
        // change.
        if( this.listener != null )
            this.listener.postPageSelected( this.currentIndex );

        // Continuous rendering lets the offset animate back to 0.
        if( !this.detached && this.resumed )
            this.setRenderMode( GLSurfaceView.RENDERMODE_CONTINUOUSLY );
    }

    public                  int             getTotalPageCount()
    {
        return ( this.pages == null ) ? 0 : this.pages.size();
    }

    /**
     *
     * Render gallery to OpenGL ES
     *
     */
    @Override
    public                  void            onSurfaceCreated( GL10 gl, EGLConfig config )
    {
        // Marks the surface usable for uploadTexture and the set*Resource methods.
        this.surfaceReady = true;
        // A new context has no program in use, even if its new program gets the old id.
        this.currentProgram = -1;

        // Find max texture size
        int []  iArray = new int[ 1 ];

        GLES20.glGetIntegerv( GLES20.GL_MAX_TEXTURE_SIZE, iArray, 0 );
        this.maxTextureSize = iArray[ 0 ];

        GLES20.glGetIntegerv( GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, iArray, 0 );
        // Slot count follows the texture image units of this context, and every slot starts free.
        this.textureSlots = new boolean[ iArray[ 0 ] ];
        for( int n = 0; n < this.textureSlots.length; n++ )
            this.textureSlots[ n ] = false;

        String ext = GLES20.glGetString( GLES20.GL_EXTENSIONS );
        if( ext != null )
        {
            // NPOT support picks the decode path in loadFromFile; mipmapSupported is true when the
            // 3D-texture extension is listed or NPOT is not.
            this.npotSupported = ext.contains( "GL_OES_texture_npot" );
            this.mipmapSupported = ext.contains( "GL_OES_texture_3D" ) || !this.npotSupported;
        }

        if( this.maxTextureSize >= 1 && this.textureSlots.length >= 1 )
        {
            Log.i( "DS_RenderView", "Use GLES 2.0" );
            Log.v( "DS_RenderView", "NPOT texture " + (this.npotSupported ? "" : "not ") +
                    "support (with" + (!this.mipmapSupported ? "out" : "") + " mip-map)" );
            Log.v( "DS_RenderView", "Allow " + this.maxTextureSize + " px, " +
                    this.textureSlots.length + " textures" );
        }
        else
        {
            Log.e( "DS_RenderView", "Unable to use GLES 2.0" );
        }

        // Clear colour is set here and again on every frame.
        GLES20.glClearColor( this.backgroundColor[ 0 ], this.backgroundColor[ 1 ], this.backgroundColor[ 2 ], 0.0f );

        // Shaders pass vertex positions through the MVP matrix and sample one texture with the
        // interpolated coordinates.
        final String    vertexShader =
                "uniform mat4 uMVPMatrix;"
                        + "attribute vec4 vPosition;" +
                        "attribute vec2 a_texCoord;" +
                        "varying vec2 v_texCoord;" +
                        "void main() {" +
                        "    gl_Position = uMVPMatrix * vPosition;" +
                        "    v_texCoord = a_texCoord;" +
                        "}";

        final String    fragmentShader =
                "precision mediump float;" +
                        "varying vec2 v_texCoord;" +
                        "uniform sampler2D s_texture;" +
                        "void main() {" +
                        "    gl_FragColor = texture2D(s_texture, v_texCoord);" +
                        "}";

        // The linked program is used by setShader through program.
        int vsHandle = this.compileShader( GLES20.GL_VERTEX_SHADER, vertexShader );
        int fsHandle = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader );

        this.program = GLES20.glCreateProgram();
        GLES20.glAttachShader(this.program, vsHandle );
        GLES20.glAttachShader(this.program, fsHandle );
        GLES20.glLinkProgram(this.program );
    }

    @Override
    public                  void            onSurfaceChanged( GL10 gl, int width, int height )
    {
        // Zero-sized surfaces are ignored, keeping the old size and matrices.
        if( width < 1 || height < 1 )
            return;

        // Set the OpenGL viewport to the same size as the surface.
        GLES20.glViewport( 0, 0, width, height );

        // Orthographic projection in pixels
        for( int n = 0; n < 16; n++ )
        {
            this.projectionMatrix[ n ] = 0;
            this.mvpMatrix[ n ] = 0;
            this.viewMatrix[ n ] = 0;
        }

        // Left 0, right width, bottom height, top 0 makes GL coordinates equal touch pixels with Y
        // growing downward; the camera sits at z 1 so quads at z 0 fall inside the 0 to 50 depth
        // range.
        Matrix.orthoM( this.projectionMatrix, 0, 0.0f, width, height, 0.0f, 0.0f, 50.0f );
        Matrix.setLookAtM( this.viewMatrix, 0, 0.0f, 0.0f,  1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f );

        Matrix.multiplyMM( this.mvpMatrix, 0, this.projectionMatrix, 0, this.viewMatrix, 0 );

        // setShader uploads the matrix only on a program change, so a program already current gets
        // the new matrix here.
        int currShader = this.currentProgram;
        if( currShader != -1 )
        {
            int mvpMatrixHandle = GLES20.glGetUniformLocation( currShader, "uMVPMatrix" );

            // Pass in the combined matrix.
            GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, this.mvpMatrix, 0 );
        }

        this.viewWidth = width;
        this.viewHeight = height;

        // Re-selects the page to clamp the index and refresh the preload window now that loads can
        // start.
        this.setCurrentPage( this.currentIndex, true );

        // Update the page fit-scale, and request loading image file
        if( this.pages != null )
        {
            // Fit scale is recomputed for the new size, and pages that were fitted stay fitted
            // after a rotation.
            for( ImagePage page : this.pages )
            {
                page.updateFitScale();
                page.requestLoad();
            }
        }

        // Icons are reloaded when missing, as after a new GL context.
        if( this.progressResId > 0 &&
                (this.progressPage == null || !this.progressPage.isLoaded() ) )
            this.setProgressResource( this.progressResId );
        if( this.noImageResId > 0 &&
                (this.noImagePage == null || !this.noImagePage.isLoaded() ) )
            this.setNoImageResource( this.noImageResId );
        if( this.playImageResId > 0 &&
                            (this.playPage == null || !this.playPage.isLoaded() ) )
            this.setPlayImageResource( this.playImageResId );
    }

    @Override
    public                  void            onDrawFrame( GL10 gl )
    {
        // Update image fling and drag animation
        this.updateAnimation();

        // Update image zoom animation
        this.updateZoom();

        // Cleared here so only a spinner drawn this frame keeps rendering going.
        this.progressActive = false;

        // Redraw background color
        GLES20.glClearColor( this.backgroundColor[ 0 ], this.backgroundColor[ 1 ], this.backgroundColor[ 2 ], 0.0f );
        GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT );

        // Draw texture
        this.drawPrevPage();
        this.drawMainPage();
        this.drawNextPage();

        // When nothing moves, rendering goes to when-dirty mode so idle frames stop.
        boolean render = this.progressActive || this.scrolling || this.pinching ||
                this.recentering || this.zooming ||
                this.velocityX != 0.0f || this.velocityY != 0.0f || this.scrollOffset != 0.0f;

        if( !render )
        {
            // Set to idle state
            this.setRenderMode( GLSurfaceView.RENDERMODE_WHEN_DIRTY );
        }
    }

    @Override
    public void             onPause()
    {
        // GLSurfaceView.onPause is not called here, so the GL thread is not paused; the flag stops
        // uploads and the view is hidden.
        this.resumed = false;
        this.setRenderMode( GLSurfaceView.RENDERMODE_WHEN_DIRTY );
        this.setVisibility( GONE );
    }

    @Override
    public void             onResume()
    {
        // Resumes continuous rendering and shows the view again.
        this.resumed = true;
        this.setRenderMode( GLSurfaceView.RENDERMODE_CONTINUOUSLY );
        this.setVisibility( VISIBLE );

        // Reset gesture state
        this.scrolling = false;
        this.pinching = false;
    }

    @Override
    @SuppressLint( "ClickableViewAccessibility" )
    public                  boolean         onTouchEvent( MotionEvent event )
    {
        // With no selected page the event goes to the default handling.
        if( this.currentIndex < 0 )
        {
            if( DebugMode.debugMode )
                Log.i( "DS_RenderView", "No index" );

            return super.onTouchEvent( event );
        }

        // Renders continuously while touched so gestures show at once.
        this.setRenderMode( RENDERMODE_CONTINUOUSLY );

        // Multiple touch with different pointer-id; the masked action drops the pointer index
        switch( event.getActionMasked() )
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                // A second finger enters pinch mode and resets pinchDistance so the first move
                // only records it.
                if( event.getPointerCount() > 1 )
                {
                    this.multiTouch = true;
                    this.zooming = false;
                    this.pinchDistance = 0;
                }
                else
                {
                    // A single finger starts a new gesture, so the axis is chosen again.
                    this.multiTouch = false;
                    this.gestureAxis = 0;
                }
            }
            break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            {
                // Lifting any finger ends the pinch and any zoom animation; the drag ends too.
                if( this.multiTouch )
                {
                    this.pinchDistance = 0.0f;
                    this.pinching = false;
                    this.zooming = false;
                }
                this.scrolling = false;
            }
            break;
            case MotionEvent.ACTION_MOVE:
            {
                // Pinching is allowed only while the pages are not shifted sideways.
                if( this.scrollOffset == 0.0f && event.getPointerCount() > 1 )
                {
                    this.multiTouch = true;
                    this.pinching = true;
                    this.zooming = false;

                    ImagePage   page = this.getMainPageImageData();
                    if( page != null )
                        page.handlePinch( event );
                }
            }
            break;
        }

        // The detector sees every event after the cases above; onScroll and onFling ignore finger
        // motion while multiTouch is set.
        this.gestureDetector.onTouchEvent( event );

        // Returning true keeps the rest of the gesture's events coming to this view.
        return true;
    }

    /**
     *  Create and compile a shader of the given type
     */
    private int compileShader( final int type, final String shaderCode )
    {
        // Create a vertex shader type (GLES20.GL_VERTEX_SHADER)
        // or a fragment shader type (GLES20.GL_FRAGMENT_SHADER)
        int shaderHandle = GLES20.glCreateShader( type );

        // Pass in the shader source.
        GLES20.glShaderSource(shaderHandle, shaderCode );

        // Compile the shader.
        GLES20.glCompileShader(shaderHandle );

        return shaderHandle;
    }
}
