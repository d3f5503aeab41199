/*
 * Instead of a camera, a daemon thread feeds the builder-linked detector the standin.camera
 * picture every 200 ms; the holder is ignored, so no preview appears.
 */
package standin.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the camera behind Play services' CameraSource: once started it sends the picture of
 * the image file that the setting standin.camera names to the source's detector, a frame every
 * 200 ms, until it is stopped.
 */
@Implements(value = CameraSource.class, isInAndroidSdk = false)
public class ShadowCameraSource
{
    public static final String SETTING = "standin.camera";

    static final Map<CameraSource, Detector<?>> DETECTORS = new WeakHashMap<>();

    @RealObject private CameraSource realSource;
    private volatile Thread frames;

    @Implementation
    protected CameraSource start(SurfaceHolder holder)
    {
        final Detector<?> detector;
        synchronized (DETECTORS)
        {
            detector = DETECTORS.get(realSource);
        }
        String path = System.getProperty(SETTING);
        final Bitmap picture = path == null ? null : BitmapFactory.decodeFile(path);
        // No detector or unreadable picture: nothing starts, yet the source is returned.
        if (detector == null || picture == null)
        {
            return realSource;
        }
        frames = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Frame frame = new Frame.Builder().setBitmap(picture).build();
                while (frames == Thread.currentThread())
                {
                    detector.receiveFrame(frame);
                    try
                    {
                        Thread.sleep(200);
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }
            }
        }, "CameraStandIn");
        frames.setDaemon(true);
        frames.start();
        return realSource;
    }

    @Implementation
    protected void stop()
    {
        Thread t = frames;
        frames = null;
        if (t != null) t.interrupt();
    }

    @Implementation
    protected void release()
    {
        stop();
    }

    /** Notes which detector a built source feeds: the builder's field of type Detector. */
    static void remember(CameraSource source, Object builder)
    {
        for (Field field : builder.getClass().getDeclaredFields())
        {
            if (Detector.class.isAssignableFrom(field.getType()))
            {
                try
                {
                    field.setAccessible(true);
                    synchronized (DETECTORS)
                    {
                        DETECTORS.put(source, (Detector<?>) field.get(builder));
                    }
                }
                catch (IllegalAccessException e)
                {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
