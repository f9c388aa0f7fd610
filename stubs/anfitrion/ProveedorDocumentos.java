/*
 * Stand-in del anfitrión: el proveedor de almacenamiento del teléfono, del que salen los
 * selectores de documentos y los árboles de carpetas. Es un DocumentsProvider sobre una carpeta
 * local (raiz): el id de un documento es su ruta relativa a ella, y "." es la propia raíz. Cubre
 * lo que la app usa: filas de documentos e hijos, abrir un documento y si un documento está
 * dentro de un árbol.
 */
package anfitrion;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

public class ProveedorDocumentos extends DocumentsProvider {

    public static final String AUTORIDAD = "com.android.externalstorage.documents";

    private static final String[] COLUMNAS = {
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE,
            Document.COLUMN_LAST_MODIFIED, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS
    };

    /** La carpeta local que hace de almacenamiento. */
    public static File raiz;

    @Override
    public boolean onCreate() { return true; }

    @Override
    public Cursor queryRoots(String[] projection) { return new MatrixCursor(columnas(projection)); }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor c = new MatrixCursor(columnas(projection));
        fila(c, archivo(documentId));
        return c;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        MatrixCursor c = new MatrixCursor(columnas(projection));
        File[] hijos = archivo(parentDocumentId).listFiles();
        if (hijos != null) for (File h : hijos) fila(c, h);
        return c;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(archivo(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        String padre = ".".equals(parentDocumentId) ? "" : parentDocumentId + "/";
        return !".".equals(documentId) && documentId.startsWith(padre) && !documentId.contains("..");
    }

    /** El id de un archivo de la carpeta. */
    public static String id(File f) {
        String base = raiz.getAbsolutePath();
        String ruta = f.getAbsolutePath();
        return ruta.equals(base) ? "." : ruta.substring(base.length() + 1);
    }

    private static File archivo(String documentId) throws FileNotFoundException {
        File f = ".".equals(documentId) ? raiz : new File(raiz, documentId);
        if (documentId.contains("..") || !f.exists()) throw new FileNotFoundException(documentId);
        return f;
    }

    private static String[] columnas(String[] projection) { return projection != null ? projection : COLUMNAS; }

    private static void fila(MatrixCursor c, File f) {
        MatrixCursor.RowBuilder fila = c.newRow();
        fila.add(Document.COLUMN_DOCUMENT_ID, id(f));
        fila.add(Document.COLUMN_DISPLAY_NAME, f.getName());
        fila.add(Document.COLUMN_SIZE, f.isDirectory() ? null : f.length());
        fila.add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
        fila.add(Document.COLUMN_MIME_TYPE, tipo(f));
        fila.add(Document.COLUMN_FLAGS, f.isDirectory() ? 0 : Document.FLAG_SUPPORTS_WRITE);
    }

    private static String tipo(File f) {
        if (f.isDirectory()) return Document.MIME_TYPE_DIR;
        String n = f.getName();
        String ext = n.substring(n.lastIndexOf('.') + 1).toLowerCase();
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mime != null ? mime : "application/octet-stream";
    }
}
