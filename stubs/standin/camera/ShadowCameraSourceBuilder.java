/*
 * Builds normally, then records the builder's detector for the new source, for ShadowCameraSource.
 */
package standin.camera;

import com.google.android.gms.vision.CameraSource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/** Part of the camera stand-in: links each CameraSource that a builder makes to its detector. */
@Implements(value = CameraSource.Builder.class, isInAndroidSdk = false)
public class ShadowCameraSourceBuilder
{
    @RealObject private CameraSource.Builder realBuilder;

    @Implementation
    protected CameraSource build()
    {
        CameraSource source = reflector(BuilderReflector.class, realBuilder).build();
        ShadowCameraSource.remember(source, realBuilder);
        return source;
    }

    @ForType(CameraSource.Builder.class)
    interface BuilderReflector
    {
        @Direct
        CameraSource build();
    }
}
