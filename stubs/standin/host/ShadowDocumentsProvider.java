package standin.host;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the platform's query path to a documents provider. On a phone a query with a
 * selection reaches the provider as a query with arguments (ContentResolver makes the bundle);
 * Robolectric's resolver calls the old form, which a DocumentsProvider refuses. This hands it on
 * as the platform does.
 */
@Implements(DocumentsProvider.class)
public class ShadowDocumentsProvider
{
    @RealObject
    private DocumentsProvider realProvider;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return realProvider.query(uri, projection,
                ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }
}
