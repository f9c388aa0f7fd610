/*
 * Stand-in del anfitrión: en un teléfono, ContentResolver.query(uri, proyección, selección, args,
 * orden) llega al DocumentsProvider con los argumentos en un Bundle. Robolectric llama en su lugar
 * la forma antigua, que DocumentsProvider rechaza; esta sombra la pasa a la forma con Bundle.
 */
package anfitrion;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(DocumentsProvider.class)
public class SombraDocumentsProvider {

    @RealObject
    private DocumentsProvider real;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return real.query(uri, projection,
                ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }
}
