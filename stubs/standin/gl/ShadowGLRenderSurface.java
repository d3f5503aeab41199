package standin.gl;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the GL renderer's host: there is no EGL here, so GLSurfaceView starts no GL thread.
 * Instead the renderer is driven on the main looper: onSurfaceCreated once the view has a size,
 * onSurfaceChanged with the view's size, and onDrawFrame for each render request (at most every 16 ms,
 * and every 16 ms in continuous mode) while the view is resumed; queued events run there too. GLES calls stay
 * no-ops.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLRenderSurface extends ShadowSurfaceView
{
    @RealObject private GLSurfaceView view;
    private GLSurfaceView.Renderer renderer;
    private int mode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean paused, created, scheduled;
    private int width, height;
    private long lastFrame = -16;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable draw = new Runnable()
    {
        @Override
        public void run()
        {
            scheduled = false;
            drawFrame();
        }
    };

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer)
    {
        this.renderer = renderer;
    }

    @Implementation
    protected void setRenderMode(int mode)
    {
        this.mode = mode;
        schedule(0);
    }

    @Implementation
    protected int getRenderMode()
    {
        return mode;
    }

    @Implementation
    protected void requestRender()
    {
        schedule(0);
    }

    @Implementation
    protected void queueEvent(Runnable event)
    {
        handler.post(event);
    }

    @Implementation
    protected void onPause()
    {
        paused = true;
    }

    @Implementation
    protected void onResume()
    {
        paused = false;
        schedule(0);
    }

    @Implementation
    protected void surfaceCreated(SurfaceHolder holder)
    {
        created = false;
        schedule(0);
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
    {
        schedule(0);
    }

    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder)
    {
        created = false;
    }

    public boolean isDrawing()
    {
        return renderer != null && !paused;
    }

    /** Frames come at most every 16 ms, as with the display's refresh. */
    private void schedule(long delay)
    {
        if (!scheduled)
        {
            scheduled = true;
            long wait = Math.max(delay, lastFrame + 16 - SystemClock.uptimeMillis());
            handler.postDelayed(draw, Math.max(wait, 0));
        }
    }

    private void drawFrame()
    {
        if (renderer == null || paused || !view.isAttachedToWindow() || view.getWidth() == 0)
        {
            return;
        }
        if (!created)
        {
            created = true;
            width = 0;
            renderer.onSurfaceCreated(null, null);
        }
        if (width != view.getWidth() || height != view.getHeight())
        {
            width = view.getWidth();
            height = view.getHeight();
            renderer.onSurfaceChanged(null, width, height);
        }
        lastFrame = SystemClock.uptimeMillis();
        renderer.onDrawFrame(null);
        if (mode == GLSurfaceView.RENDERMODE_CONTINUOUSLY)
        {
            schedule(16);
        }
    }
}
