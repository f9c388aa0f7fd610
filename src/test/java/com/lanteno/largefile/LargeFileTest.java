/*
 * Exercises the LargeFile plugin end to end through the ConApp base. Calls go out through web;
 * activities the plugin opens are answered through conResultado and sistema; and the files under
 * test live in docs (the documents provider root), tmp or the app cache. Each test checks the
 * reply fields, the bytes written to disk, and the cases of bad parameters, cancellation and
 * missing data.
 */
package com.lanteno.largefile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.tordador.app.ConApp;
import com.tordador.app.Sistema;

import org.json.JSONArray;
import org.junit.Test;

import anfitrion.ProveedorDocumentos;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LargeFileTest extends ConApp {

    /**
     * The plugin id that every call in these tests uses.
     */
    private static final String LF = "LargeFile";

    /**
     * Seeding the random generator with n makes the content repeatable for a given size. For
     * example, bytes(16) always yields the same key, while different sizes give unrelated content.
     */
    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        new Random(n).nextBytes(b);
        return b;
    }

    private static Uri documento(File f) {
        return DocumentsContract.buildDocumentUri(ProveedorDocumentos.AUTORIDAD, ProveedorDocumentos.id(f));
    }

    /**
     * The app's cache directory, which is where the plugin is expected to write temporary and
     * imported files.
     */
    private File cache() {
        return sistema.actividad.getCacheDir();
    }

    @Test
    public void copyVideoCopiaConProgresoYRechazaSinParametros() throws Exception {
        byte[] datos = bytes(2_500_000);
        File origen = archivo(docs, "v.mp4", datos);
        // The listener is registered before the copy so its callbackId collects every copyProgress
        // event; web.de(escucha) later returns them in arrival order.
        String escucha = web.enviar(LF, "addListener", op("eventName", "copyProgress"));
        File destino = new File(tmp.getRoot(), "copia.mp4");
        JSObject r = ok(LF, "copyVideo", op("sourceUri", documento(origen).toString(), "destPath", destino.getPath()));
        assertEquals(destino.getPath(), r.getString("path"));
        assertArrayEquals(datos, Files.readAllBytes(destino.toPath()));
        List<JSObject> eventos = web.de(escucha);
        // For 2,500,000 bytes the test pins exactly three progress events, with the third
        // reporting 100.
        assertEquals(3, eventos.size());
        assertEquals(100, eventos.get(2).getJSObject("data").getInt("progress"));
        // A call that omits destPath must be rejected with this message.
        assertEquals("Parámetros inválidos", error(LF, "copyVideo", op("sourceUri", "file:///x")));
    }

    @Test
    public void bovedaCifraConCabeceraYDescifraATemporal() throws Exception {
        byte[] datos = bytes(100_000);
        // A 16-byte key, so the cipher is AES-128.
        byte[] clave = bytes(16);
        String claveB64 = Base64.encodeToString(clave, Base64.NO_WRAP);
        File origen = archivo(docs, "v.mp4", datos);
        File cifrado = new File(tmp.getRoot(), "v.mav");
        ok(LF, "copyVideoEncrypted", op("sourceUri", Uri.fromFile(origen).toString(),
                "destPath", cifrado.getPath(), "keyB64", claveB64));
        byte[] c = Files.readAllBytes(cifrado.toPath());
        // The expected layout is a 4-byte ASCII header, a 16-byte IV at offset 4, and the
        // ciphertext from offset 20. CTR adds no padding, so 100,000 input bytes give a
        // 100,020-byte file.
        assertEquals("MAV1", new String(c, 0, 4, "US-ASCII"));
        Cipher aes = Cipher.getInstance("AES/CTR/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(clave, "AES"), new IvParameterSpec(c, 4, 16));
        assertArrayEquals(datos, aes.doFinal(c, 20, c.length - 20));

        JSObject r = ok(LF, "decryptVideoToTemp", op("sourcePath", "file://" + cifrado.getPath(), "keyB64", claveB64));
        assertTrue(r.getBoolean("encrypted"));
        File temp = new File(r.getString("path"));
        assertEquals(cache(), temp.getParentFile());
        assertEquals(temp.getName(), r.getString("name"));
        assertArrayEquals(datos, Files.readAllBytes(temp.toPath()));

        // A plain file given through a local-server style URL is returned in place: encrypted is
        // false and the path is the original, with no copy made.
        r = ok(LF, "decryptVideoToTemp", op("sourcePath", "http://localhost/_capacitor_file_" + origen.getPath()));
        assertFalse(r.getBoolean("encrypted"));
        assertEquals(origen.getPath(), r.getString("path"));
        assertEquals("No existe el archivo: /no/hay.mp4", error(LF, "decryptVideoToTemp", op("sourcePath", "/no/hay.mp4")));

        // deleteTemp must remove the decrypted copy.
        ok(LF, "deleteTemp", op("path", temp.getPath()));
        assertFalse(temp.exists());
    }

    @Test
    public void openFileForEditAbreElEditorOElSelector() throws Exception {
        // The file sits in the cache, so the plugin's content URI must use the cache/ path of the
        // app's file provider.
        File f = archivo(cache(), "doc.pdf", bytes(10));
        ok(LF, "openFileForEdit", op("path", f.getPath(), "mime", "application/pdf", "package", Sistema.EDITOR));
        Intent i = sistema.abiertas().get(0);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Sistema.EDITOR, i.getPackage());
        assertEquals("content://com.tordador.app.fileprovider/cache/doc.pdf", i.getData().toString());
        int permisos = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // Both read and write grants must be set so the editor can save back to the file.
        assertEquals(permisos, i.getFlags() & permisos);
        // An uninstalled target package yields the NO_EDITOR error.
        assertEquals("NO_EDITOR", error(LF, "openFileForEdit", op("path", f.getPath(), "package", "com.no.existe")));
        ok(LF, "openFileForEdit", op("path", f.getPath()));
        Intent chooser = sistema.abiertas().get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("*/*", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getType());
    }

    @Test
    public void carpetaVigiladaSeGuardaMientrasHayPermiso() throws Exception {
        File sub = new File(docs, "Editados");
        sub.mkdirs();
        Uri arbol = DocumentsContract.buildTreeDocumentUri(ProveedorDocumentos.AUTORIDAD, ProveedorDocumentos.id(sub));
        // Cancelling the folder picker resolves with data that has no uri.
        JSObject r = conResultado(LF, "pickWatchFolder", null, Activity.RESULT_CANCELED, null, null);
        assertFalse(r.getJSObject("data").has("uri"));
        r = conResultado(LF, "pickWatchFolder", null, Activity.RESULT_OK, new Intent().setData(arbol), null);
        assertEquals(arbol.toString(), r.getJSObject("data").getString("uri"));
        assertEquals(arbol.toString(), ok(LF, "getWatchFolder", null).getString("uri"));
        // Once the persisted read grant is released, getWatchFolder must stop reporting the
        // folder, so the stored folder depends on the grant still being held.
        sistema.actividad.getContentResolver().releasePersistableUriPermission(arbol, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertFalse(ok(LF, "getWatchFolder", null).has("uri"));
    }

    @Test
    public void findEditedFileTomaLaVersionMasNuevaDesdeLaHora() throws Exception {
        long desde = System.currentTimeMillis();
        // The candidates cover several cases: case differences in name and extension, files older
        // than desde, a newer file named "informe copia", and a newer file with the wrong
        // extension. Only "informe (1).DOCX", modified at desde + 1000, is expected to be chosen.
        archivo(docs, "Informe.docx", bytes(1)).setLastModified(desde - 60_000);
        archivo(docs, "informe (1).DOCX", bytes(2)).setLastModified(desde + 1000);
        archivo(docs, "informe (2).docx", bytes(3)).setLastModified(desde - 3000);
        archivo(docs, "informe copia.docx", bytes(4)).setLastModified(desde + 9000);
        archivo(docs, "informe.pdf", bytes(5)).setLastModified(desde + 9000);
        String arbol = DocumentsContract.buildTreeDocumentUri(ProveedorDocumentos.AUTORIDAD, ".").toString();
        JSObject r = ok(LF, "findEditedFile", op("treeUri", arbol, "baseName", "informe", "ext", "docx", "sinceMillis", desde));
        assertTrue(r.getBoolean("found"));
        assertEquals("informe (1).DOCX", r.getString("name"));
        // The match is copied into the cache under MiApImport, and the copy's 2 bytes are checked
        // on disk.
        assertEquals("MiApImport/informe (1).DOCX", r.getString("cachePath"));
        assertEquals(2, r.getInt("size"));
        assertEquals(desde + 1000, r.getLong("date"));
        assertEquals(2, new File(cache(), r.getString("cachePath")).length());
        // No candidate is modified after desde + 20,000, so nothing is found.
        r = ok(LF, "findEditedFile", op("treeUri", arbol, "baseName", "informe", "ext", "docx", "sinceMillis", desde + 20_000));
        assertFalse(r.getBoolean("found"));
    }

    @Test
    public void pickDocumentDaNombreTamanoFechaYDatos() throws Exception {
        // Four bytes of text, so size must be 4 and date must equal the file's modification time;
        // data carries the content encoded.
        File f = archivo(docs, "nota.txt", "hola".getBytes());
        JSObject r = conResultado(LF, "pickDocument", null, Activity.RESULT_OK, new Intent().setData(documento(f)), null)
                .getJSObject("data");
        assertEquals("nota.txt", r.getString("name"));
        assertEquals(4, r.getInt("size"));
        assertEquals(f.lastModified(), r.getLong("date"));
        assertEquals("aG9sYQ==", r.getString("data"));
        // A cancelled pick resolves with an empty data object.
        assertEquals(0, conResultado(LF, "pickDocument", null, Activity.RESULT_CANCELED, null, null)
                .getJSObject("data").length());
    }

    @Test
    public void pickDocumentsCopiaElLoteYPurgaLosViejos() throws Exception {
        File viejo = new File(cache(), "MiApWhatsApp/1");
        viejo.mkdirs();
        // This batch folder is backdated four days (345,600,000 ms), and a new pick is expected to
        // purge it.
        viejo.setLastModified(System.currentTimeMillis() - 4L * 24 * 3600 * 1000);
        // The colon in the name is replaced in the copy's file name, as the path pattern below
        // checks (a_b.pdf under a numbered batch folder and index 0).
        File a = archivo(docs, "a:b.pdf", bytes(7));
        File b = archivo(docs, "foto.jpg", bytes(9));
        Intent datos = new Intent();
        datos.setClipData(ClipData.newRawUri("", documento(a)));
        datos.getClipData().addItem(new ClipData.Item(documento(b)));
        JSONArray files = conResultado(LF, "pickDocuments", null, Activity.RESULT_OK, datos, null)
                .getJSObject("data").getJSONArray("files");
        assertEquals(2, files.length());
        JSObject p = JSObject.fromJSONObject(files.getJSONObject(0));
        assertEquals("a:b.pdf", p.getString("name"));
        assertEquals("application/pdf", p.getString("mimeType"));
        assertEquals(7, p.getInt("size"));
        assertEquals(a.lastModified(), p.getLong("modifiedAt"));
        assertTrue(p.getString("path"), p.getString("path").matches("file://.*/MiApWhatsApp/\\d+/0/a_b\\.pdf"));
        assertEquals("image/jpeg", files.getJSONObject(1).getString("mimeType"));
        assertFalse(viejo.exists());
        // A cancelled multi-pick still returns a files array, which is empty.
        assertEquals(0, conResultado(LF, "pickDocuments", null, Activity.RESULT_CANCELED, null, null)
                .getJSObject("data").getJSONArray("files").length());
    }

    @Test
    public void heicAJpegEscribeUnJpegDeLadoMaximo4096() throws Exception {
        // A 5000×2500 image must be scaled so its longest side is 4096: 4096/5000 = 0.8192, and
        // 2500 × 0.8192 = 2048 for the height.
        Bitmap grande = Bitmap.createBitmap(5000, 2500, Bitmap.Config.ARGB_8888);
        File png = new File(tmp.getRoot(), "foto.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            grande.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A PNG input is enough to check the JPEG output, its folder in the cache and its reported
        // size.
        JSObject r = ok(LF, "heicAJpeg", op("path", "file://" + png.getPath()));
        File jpg = new File(r.getString("path"));
        assertEquals(new File(cache(), "MiApHeic"), jpg.getParentFile());
        assertEquals(jpg.length(), r.getLong("size"));
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(jpg.getPath(), o);
        assertEquals("image/jpeg", o.outMimeType);
        assertEquals(4096, o.outWidth);
        assertEquals(2048, o.outHeight);
    }

    @Test
    public void grabarVideoCamaraRecibeCopiaCancelaYRechaza() throws Exception {
        File video = archivo(docs, "grabado.mp4", bytes(1000));
        // First case: the camera writes the file into the request's EXTRA_OUTPUT and returns no
        // data intent; pedido is checked to be a video-capture request with a MiApCamara output
        // URI.
        JSObject r = conResultado(LF, "grabarVideoCamara", null, Activity.RESULT_OK, null, video).getJSObject("data");
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, pedido.getAction());
        Uri salida = pedido.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertTrue(salida.toString(), salida.toString().startsWith("content://com.tordador.app.fileprovider/cache/MiApCamara/VID_"));
        assertEquals(1000, r.getLong("size"));
        assertTrue(r.getString("path").contains("/MiApCamara/VID_"));

        // Second case: the camera returns only a data URI, and the plugin's copy must match the
        // recorded bytes.
        r = conResultado(LF, "grabarVideoCamara", null, Activity.RESULT_OK, new Intent().setData(documento(video)), null)
                .getJSObject("data");
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(new File(r.getString("path")).toPath()));

        // A cancelled recording reports cancelado and leaves MiApCamara with the two earlier
        // videos only.
        r = conResultado(LF, "grabarVideoCamara", null, Activity.RESULT_CANCELED, null, null).getJSObject("data");
        assertTrue(r.getBoolean("cancelado"));
        assertEquals(2, new File(cache(), "MiApCamara").list().length);

        // RESULT_OK with neither an output file nor a data URI must fail with this message and add
        // nothing to the folder.
        r = conResultado(LF, "grabarVideoCamara", null, Activity.RESULT_OK, null, null);
        assertEquals("La cámara no entregó el video", r.getJSObject("error").getString("message"));
        assertEquals(2, new File(cache(), "MiApCamara").list().length);
    }
}
