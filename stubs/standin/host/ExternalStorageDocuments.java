/*
 * Serves the files under the host's external storage folder as documents. install registers the
 * provider with Robolectric and the package manager. file turns a "primary:" id into a File, id
 * turns a File back into its id, and add builds each cursor row from a File.
 */
package standin.host;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for Android's external storage documents provider (com.android.externalstorage.documents):
 * a documents provider over the primary volume, whose folder is the host's external storage folder.
 * A document id is "primary:" and the path below it. The app reaches its working folder (a tree
 * that the folder picker granted) and the standard folders (Download, KakaoTalkDownload, Mr.Patrol)
 * through it.
 */
public class ExternalStorageDocuments extends DocumentsProvider
{
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String PACKAGE = "com.android.externalstorage";
    private static final String ROOT = "primary:";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE};

    /** Puts the provider in place as the system has it, listed for DocumentsContract.PROVIDER_INTERFACE. */
    public static void install(Context context)
    {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.packageName = PACKAGE;
        info.name = ExternalStorageDocuments.class.getName();
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(ExternalStorageDocuments.class).create(info);

        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = PACKAGE;
        pm.installPackage(pkg);
        pm.addOrUpdateProvider(info);
        pm.addIntentFilterForProvider(new ComponentName(PACKAGE, info.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
    }

    private static File root()
    {
        return Environment.getExternalStorageDirectory();
    }

    private static File file(String id) throws FileNotFoundException
    {
        if (id == null || !id.startsWith(ROOT)) throw new FileNotFoundException(id);
        String path = id.substring(ROOT.length());
        return path.isEmpty() ? root() : new File(root(), path);
    }

    /** The document id of a file of the volume. */
    static String id(File file)
    {
        String path = root().toURI().relativize(file.toURI()).getPath();
        if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return ROOT + path;
    }

    /** A row of the file, with the columns that the cursor was asked for. */
    private static void add(MatrixCursor cursor, File file)
    {
        boolean dir = file.isDirectory();
        String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String type = dir ? Document.MIME_TYPE_DIR : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // Only delete, plus create for folders or write for files, is flagged here; the platform's
        // provider also flags rename and move.
        int flags = Document.FLAG_SUPPORTS_DELETE | (dir ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, id(file));
        row.add(Document.COLUMN_MIME_TYPE, type == null ? "application/octet-stream" : type);
        row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
        row.add(Document.COLUMN_FLAGS, flags);
        row.add(Document.COLUMN_SIZE, file.length());
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection)
    {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection
                : new String[] {Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS});
        // Only one root is given, with two flags; the platform's primary root also flags search
        // support and local-only storage.
        cursor.newRow().add(Root.COLUMN_ROOT_ID, "primary").add(Root.COLUMN_DOCUMENT_ID, ROOT)
                .add(Root.COLUMN_TITLE, "Internal storage")
                .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD);
        return cursor;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException
    {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        File file = file(documentId);
        if (!file.exists()) throw new FileNotFoundException(documentId);
        add(cursor, file);
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException
    {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        File[] children = file(parentDocumentId).listFiles();
        if (children != null)
        {
            for (File child : children) add(cursor, child);
        }
        return cursor;
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId)
    {
        return documentId.startsWith(parentDocumentId)
                && (parentDocumentId.endsWith(":") || documentId.length() == parentDocumentId.length()
                        || documentId.charAt(parentDocumentId.length()) == '/');
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException
    {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * A new file or folder. The name is kept as given (the system adds no extension for
     * application/octet-stream); a name that is taken gets " (1)", " (2)"... before its extension.
     */
    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException
    {
        File parent = file(parentDocumentId);
        boolean dir = Document.MIME_TYPE_DIR.equals(mimeType);
        int dot = dir ? -1 : displayName.lastIndexOf('.');
        String base = dot > 0 ? displayName.substring(0, dot) : displayName;
        String ext = dot > 0 ? displayName.substring(dot) : "";
        File made = new File(parent, displayName);
        for (int n = 1; made.exists(); n++) made = new File(parent, base + " (" + n + ")" + ext);
        try
        {
            if (!(dir ? made.mkdir() : made.createNewFile())) throw new FileNotFoundException(made.getPath());
        }
        catch (IOException e)
        {
            throw new FileNotFoundException(e.getMessage());
        }
        return id(made);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException
    {
        File file = file(documentId);
        // A folder that still holds files is not deleted, so this throws, unlike the platform's
        // provider, which empties the folder before deleting it.
        if (!file.delete()) throw new FileNotFoundException(documentId);
    }
}
