package standin.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the system's folder picker (ACTION_OPEN_DOCUMENT_TREE): it answers with the folder
 * that the setting standin.folder names (a path on this machine), made if missing, or cancels when
 * none is set. The host's primary storage volume, which the app asks for the picker's intent, is
 * put in place first.
 */
public final class FolderPicker
{
    public static final String SETTING = "standin.folder";

    private FolderPicker() {}

    public static void installPrimaryVolume(Context context)
    {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        ShadowStorageManager shadow = shadowOf(sm);
        if (!sm.getStorageVolumes().isEmpty())
        {
            return;
        }
        StorageVolume volume = ReflectionHelpers.callConstructor(StorageVolume.class,
                ClassParameter.from(String.class, "emulated"),
                ClassParameter.from(File.class, Environment.getExternalStorageDirectory()),
                ClassParameter.from(File.class, Environment.getExternalStorageDirectory()),
                ClassParameter.from(String.class, "Internal storage"),
                ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(long.class, 0L),
                ClassParameter.from(UserHandle.class, UserHandle.getUserHandleForUid(0)),
                ClassParameter.from(java.util.UUID.class, null), ClassParameter.from(String.class, "primary"),
                ClassParameter.from(String.class, Environment.MEDIA_MOUNTED));
        shadow.addStorageVolume(volume);
    }

    public static boolean handles(Intent request)
    {
        return request != null && Intent.ACTION_OPEN_DOCUMENT_TREE.equals(request.getAction());
    }

    /** The picker's answer: the folder of the setting, or null when the user cancels. */
    public static Intent answer(Intent request)
    {
        String path = System.getProperty(SETTING);
        if (path == null || path.isEmpty())
        {
            return null;
        }
        File folder = new File(path);
        folder.mkdirs();
        return new Intent().setData(Uri.fromFile(folder));
    }

    /** The result code that goes with the answer. */
    public static int resultCode(Intent answer)
    {
        return answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
    }
}
