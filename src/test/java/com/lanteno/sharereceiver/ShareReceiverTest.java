/*
 * Tests the ShareReceiver plugin in both directions: files other apps send in, and files the app
 * sends out. intentInicial launches the app with a multiple-share intent of three URIs: one served
 * by a fake content provider, one inside the app's own data folder and one in the docs folder.
 * getSharedFiles must return copies of only the first and last, and only once. A share arriving
 * while the app is open fires sharedFilesReceived. compartir must open a chooser around a send
 * intent whose FileProvider URIs and MIME type are derived from the given files.
 */
package com.lanteno.sharereceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.getcapacitor.JSObject;
import com.tordador.app.ConApp;
import com.tordador.app.Sistema;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShareReceiverTest extends ConApp {

    private static final String SR = "ShareReceiver";

    /** Otra app que comparte una nota de voz sin extensión en el nombre. */
    public static class OtraApp extends ContentProvider {
        /**
         * Static because Robolectric builds the provider itself; intentInicial sets it before the
         * share intent exists, and openFile reads it.
         */
        static File archivo;

        @Override public boolean onCreate() { return true; }
        /**
         * The only type comes from getType, and the display name has no extension, so the expected
         * name nota de voz.ogg shows the extension being taken from audio/ogg.
         */
        @Override public String getType(Uri uri) { return "audio/ogg"; }
        /**
         * Returns one row with DISPLAY_NAME only, whatever the projection asks; with no SIZE
         * column, the size of 3 checked later equals the three bytes of the file.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[] {"nota de voz"});
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(archivo, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Called by abrir before Sistema is built, so the provider and files must be ready here;
     * checked exceptions are wrapped because this override can't throw them.
     */
    @Override
    protected Intent intentInicial() {
        try {
            OtraApp.archivo = archivo(docs, "voz", "ogg".getBytes());
            ProviderInfo info = new ProviderInfo();
            info.authority = "otra.app";
            Robolectric.buildContentProvider(OtraApp.class).create(info);
            // A file under the app's own dataDir; it must be left out, since only two files come
            // back.
            File interno = archivo(new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir),
                    "shared_prefs/secreto.xml", "x".getBytes());
            // The colon stays in the reported name but becomes _ in the copy's path.
            File externo = archivo(docs, "a:b.pdf", "pdf".getBytes());
            return Sistema.intentCompartir(Arrays.asList(Uri.parse("content://otra.app/1"),
                    Uri.fromFile(interno), Uri.fromFile(externo)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONArray compartidos() throws Exception {
        return ok(SR, "getSharedFiles", null).getJSONArray("files");
    }

    @Test
    public void unCompartidoQueAbreLaAppSeCopiaYSeEntregaUnaVez() throws Exception {
        // The activity that takes ACTION_SEND_MULTIPLE must be MainActivity in singleTask mode, so
        // a share sent while the app is open goes to the running instance.
        ActivityInfo main = sistema.actividad.getPackageManager()
                .queryIntentActivities(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png"), 0).get(0).activityInfo;
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, main.launchMode);
        assertEquals("com.tordador.app.MainActivity", main.name);

        JSONArray files = compartidos();
        assertEquals(2, files.length());
        JSONObject voz = files.getJSONObject(0);
        assertEquals("nota de voz.ogg", voz.getString("name"));
        assertEquals("audio/ogg", voz.getString("mimeType"));
        assertEquals(3, voz.getInt("size"));
        // Copies land in cache/MiApShare, named with digits, an underscore and the display name.
        assertTrue(voz.getString("path").matches("file://.*/cache/MiApShare/\\d+_nota de voz\\.ogg"));
        JSONObject pdf = files.getJSONObject(1);
        assertEquals("a:b.pdf", pdf.getString("name"));
        assertTrue(pdf.getString("path").endsWith("_a_b.pdf"));
        // A file URI carries no type, and mimeType is then an empty string, not absent.
        assertEquals("", pdf.getString("mimeType"));
        // The list is emptied once read: a second call returns nothing.
        assertEquals(0, compartidos().length());
    }

    @Test
    public void unCompartidoConLaAppAbiertaAvisaAlJs() throws Exception {
        // Las llamadas pasan en orden por el hilo de los plugins: cuando getSharedFiles contesta,
        // la escucha ya está puesta.
        String escucha = web.enviar(SR, "addListener", op("eventName", "sharedFilesReceived"));
        // This first call also drains the launch share, so the count of 1 below covers foto.jpg
        // alone.
        compartidos();
        File f = archivo(docs, "foto.jpg", "jpg".getBytes());
        // A second share intent reaches the app while it is already open.
        sistema.compartir(Sistema.intentCompartir(Arrays.asList(Uri.fromFile(f))));
        // The event only signals; the files themselves are read with getSharedFiles.
        assertNotNull(web.esperar(escucha, 5000));
        JSONArray files = compartidos();
        assertEquals(1, files.length());
        assertEquals("foto.jpg", files.getJSONObject(0).getString("name"));
    }

    @Test
    public void compartirAbreElSelectorConUrisDelProveedorYTipoComun() throws Exception {
        File cache = sistema.actividad.getCacheDir();
        File a = archivo(cache, "a.png", new byte[1]);
        File b = archivo(cache, "b.jpg", new byte[1]);
        File c = archivo(cache, "c.pdf", new byte[1]);
        Intent share = compartir(op("files", new JSONArray(Arrays.asList("file://" + a, b.getPath())),
                "dialogTitle", "Enviar", "title", "Fotos"));
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("image/*", share.getType());
        assertEquals("Fotos", share.getStringExtra(Intent.EXTRA_SUBJECT));
        ClipData clip = share.getClipData();
        assertEquals(2, clip.getItemCount());
        assertEquals("content://com.tordador.app.fileprovider/cache/b.jpg", clip.getItemAt(1).getUri().toString());
        // EXTRA_STREAM and the ClipData carry the same URIs in the same order.
        assertEquals(share.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class),
                new ArrayList<>(List.of(clip.getItemAt(0).getUri(), clip.getItemAt(1).getUri())));
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        assertEquals("*/*", compartir(op("files", new JSONArray(Arrays.asList(a.getPath(), c.getPath())))).getType());
        share = compartir(op("files", new JSONArray(Arrays.asList(c.getPath()))));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());
        // An empty list is rejected before any chooser opens.
        assertEquals("No hay archivos para compartir", error(SR, "compartir", op("files", new JSONArray())));
    }

    private Intent compartir(JSObject opciones) throws Exception {
        ok(SR, "compartir", opciones);
        // The first recorded opened intent must be the chooser, with the read grant on it as well;
        // the share intent is its EXTRA_INTENT.
        Intent chooser = sistema.abiertas().get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void clearCacheVaciaLaCarpetaDeCompartidos() throws Exception {
        compartidos();
        File dir = new File(sistema.actividad.getCacheDir(), "MiApShare");
        // The two launch copies are present after getSharedFiles, so clearCache has files to
        // remove; the folder itself stays.
        assertEquals(2, dir.list().length);
        ok(SR, "clearCache", null);
        assertEquals(0, dir.list().length);
        assertTrue(Files.isDirectory(dir.toPath()));
    }
}
