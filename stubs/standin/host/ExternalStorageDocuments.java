package standin.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Stand-in for Android's external storage documents provider (com.android.externalstorage.documents),
 * through which the app finds the standard folders (Download, KakaoTalkDownload, Mr.Patrol) of the
 * primary volume. The volume is the external storage folder of the host; a document id is
 * "primary:" and the path below it.
 */
public class ExternalStorageDocuments extends ContentProvider
{
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String ROOT = "primary:";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE};

    /** Puts the provider in place, as the system has it. */
    public static void install(Context context)
    {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        Robolectric.buildContentProvider(ExternalStorageDocuments.class).create(info);
    }

    private static File root()
    {
        return Environment.getExternalStorageDirectory();
    }

    private static File file(String id) throws FileNotFoundException
    {
        if (!id.startsWith(ROOT)) throw new FileNotFoundException(id);
        String path = id.substring(ROOT.length());
        return path.isEmpty() ? root() : new File(root(), path);
    }

    private static String id(File file)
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

    /** The document that a document, tree or children URI names. */
    private static String documentOf(Uri uri)
    {
        return DocumentsContract.isTreeUri(uri) && uri.getPathSegments().size() < 4
                ? DocumentsContract.getTreeDocumentId(uri) : DocumentsContract.getDocumentId(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        try
        {
            File file = file(documentOf(uri));
            List<String> path = uri.getPathSegments();
            if ("children".equals(path.get(path.size() - 1)))
            {
                File[] children = file.listFiles();
                if (children != null)
                {
                    for (File child : children) add(cursor, child);
                }
            }
            else if (file.exists())
            {
                add(cursor, file);
            }
        }
        catch (FileNotFoundException e)
        {
            // an id of another volume: no rows
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri)
    {
        try
        {
            File file = file(documentOf(uri));
            if (!file.exists()) return null;
            if (file.isDirectory()) return Document.MIME_TYPE_DIR;
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(file.getName()));
            return type == null ? "application/octet-stream" : type;
        }
        catch (FileNotFoundException e)
        {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        return ParcelFileDescriptor.open(file(documentOf(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    /** Creating and deleting documents, as DocumentsContract asks for them. */
    @Override
    public Bundle call(String method, String arg, Bundle extras)
    {
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
        Bundle result = new Bundle();
        try
        {
            File file = file(documentOf(uri));
            if ("android:createDocument".equals(method))
            {
                File made = new File(file, extras.getString(Document.COLUMN_DISPLAY_NAME));
                boolean ok = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                        ? made.mkdirs() : made.createNewFile();
                if (!ok && !made.exists()) return null;
                result.putParcelable(DocumentsContract.EXTRA_URI,
                        DocumentsContract.buildDocumentUriUsingTree(uri, id(made)));
            }
            else if ("android:deleteDocument".equals(method))
            {
                if (!file.delete()) return null;
            }
        }
        catch (IOException e)
        {
            return null;
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
