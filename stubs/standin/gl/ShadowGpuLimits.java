package standin.gl;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Part of the GL renderer stand-in: the limits that a GPU reports (Robolectric reports 0), those
 * of a common phone GPU: 4096-pixel textures, 8 texture units, non-power-of-two textures.
 */
@Implements(GLES20.class)
public class ShadowGpuLimits extends ShadowGLES20
{
    @Implementation
    protected static void glGetIntegerv(int name, int[] values, int offset)
    {
        switch (name)
        {
        case GLES20.GL_MAX_TEXTURE_SIZE:
            values[offset] = 4096;
            break;
        case GLES20.GL_MAX_TEXTURE_IMAGE_UNITS:
            values[offset] = 8;
            break;
        default:
            values[offset] = 0;
            break;
        }
    }

    @Implementation
    protected static String glGetString(int name)
    {
        return name == GLES20.GL_EXTENSIONS ? "GL_OES_texture_npot" : "";
    }
}
