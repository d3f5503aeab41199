package standin.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the system's folder picker (ACTION_OPEN_DOCUMENT_TREE): it answers as the system
 * does, with the tree URI of the external storage documents provider for the folder that the
 * setting standin.folder names (a path on this machine, made if missing), granted to the app; it
 * cancels when none is set. The host's primary storage volume, which the app asks for the picker's
 * intent, is put in place first: its folder is the one that standin.volume names, else the host's
 * external storage folder when the chosen folder lies in it, else the chosen folder's parent.
 * A chosen folder that is the volume's folder itself is the volume's root.
 */
public final class FolderPicker
{
    public static final String SETTING = "standin.folder";
    public static final String VOLUME = "standin.volume";

    private FolderPicker() {}

    public static void installPrimaryVolume(Context context)
    {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        ShadowStorageManager shadow = shadowOf(sm);
        if (!sm.getStorageVolumes().isEmpty())
        {
            return;
        }
        File volumeFolder = volumeFolder();
        if (volumeFolder != null)
        {
            volumeFolder.mkdirs();
            ShadowEnvironment.setExternalStorageDirectory(volumeFolder.toPath());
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
        return new Intent().setData(treeUri(folder)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
    }

    /** The primary volume's folder that the settings ask for, or null for the host's own. */
    private static File volumeFolder()
    {
        String volume = System.getProperty(VOLUME);
        if (volume != null && !volume.isEmpty())
        {
            return normalized(new File(volume));
        }
        String path = System.getProperty(SETTING);
        if (path == null || path.isEmpty() || normalized(new File(path)).toPath()
                .startsWith(normalized(Environment.getExternalStorageDirectory()).toPath()))
        {
            return null;
        }
        return normalized(new File(path)).getParentFile();
    }

    private static File normalized(File file)
    {
        return file.getAbsoluteFile().toPath().normalize().toFile();
    }

    /** The tree URI of a folder of the primary volume, as the system's picker gives it. */
    public static Uri treeUri(File folder)
    {
        return DocumentsContract.buildTreeDocumentUri(ExternalStorageDocuments.AUTHORITY,
                ExternalStorageDocuments.id(normalized(folder)));
    }

    /** The result code that goes with the answer. */
    public static int resultCode(Intent answer)
    {
        return answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
    }
}
