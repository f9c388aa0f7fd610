/*
 * Bridges the Android share sheet and the JavaScript side of a Capacitor app in both directions.
 * Incoming ACTION_SEND or ACTION_SEND_MULTIPLE intents, seen at load or through handleOnNewIntent,
 * go through procesarIntent. It copies each stream into a private cache subfolder and queues the
 * file's metadata in the static pendientes list. getSharedFiles later drains that list into one
 * reply, and the live path also fires "sharedFilesReceived" so the web layer knows to call it.
 * compartir turns local paths into FileProvider content URIs, picks one MIME type that covers them
 * all and opens the system chooser with read permission granted.
 */
package com.lanteno.sharereceiver;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Plugin "ShareReceiver", puente entre MiAp y el menú "Compartir" de Android.
 *
 * Tres funciones:
 *  1) RECIBIR: cuando otra app comparte archivos con MiAp, los copia a una
 *     caché propia y los deja pendientes para que el JS los recoja.
 *  2) AVISAR: dispara el evento "sharedFilesReceived" cuando llegan archivos
 *     nuevos con la app ya abierta.
 *  3) ENVIAR: recibe una lista de rutas de archivo y abre el menú nativo de
 *     Android ("Compartir con...") con esos archivos.
 */
@CapacitorPlugin(name = "ShareReceiver")
public class ShareReceiverPlugin extends Plugin {

    // Carpeta de caché donde se dejan los archivos recibidos por compartir
    private static final String CACHE_SUBDIR = "MiApShare";

    // Archivos recibidos aún no entregados al JS. Estático para que no se
    // pierdan si el intent llega antes de que el WebView esté listo.
    private static final List<JSObject> pendientes = new ArrayList<>();

    /**
     * Runs once when the plugin is registered and fires no event, so a share that launched the app
     * waits in pendientes until the JS side calls getSharedFiles. Any failure is swallowed so
     * plugin loading carries on.
     */
    @Override
    public void load() {
        // Si abrir la app ya es un "Compartir", procesa ese intent al arrancar
        try {
            procesarIntent(getActivity().getIntent());
        } catch (Exception ignore) {
        }
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        // Only a true result, meaning at least one file was copied and queued, fires the event.
        // The event carries no data, so listeners must call getSharedFiles to get the files.
        if (procesarIntent(intent)) {
            // Avisa al JS en vivo: hay archivos esperando recogerse
            notifyListeners("sharedFilesReceived", new JSObject());
        }
    }

    /**
     * Entrega al JS los archivos recibidos. Se vacía la lista para que no se
     * repitan.
     */
    @PluginMethod
    public void getSharedFiles(PluginCall call) {
        JSArray arr = new JSArray();
        // Copying and clearing happen under the same lock that procesarIntent uses when adding. A
        // file queued at the same moment is therefore either in this reply or kept for the next
        // one.
        synchronized (pendientes) {
            for (JSObject f : pendientes) arr.put(f);
            pendientes.clear();
        }
        JSObject res = new JSObject();
        // Resolves with files, an array whose entries hold path, name, mimeType and size as built
        // by copiarACache. The array is empty when nothing is pending.
        res.put("files", arr);
        call.resolve(res);
    }

    /**
     * El JS pide "Compartir" archivos. Uno solo va en ACTION_SEND; varios en
     * ACTION_SEND_MULTIPLE. En ambos casos se añade clip data con todos los
     * URIs.
     */
    @PluginMethod
    public void compartir(PluginCall call) {
        JSArray paths = call.getArray("files");
        String chooserTitle = call.getString("dialogTitle", "Compartir");
        String titulo = call.getString("title");
        // A missing or empty files array is rejected before any intent is built.
        if (paths == null || paths.length() == 0) {
            call.reject("No hay archivos para compartir");
            return;
        }
        try {
            ArrayList<Uri> uris = new ArrayList<>();
            String mimeComun = null;
            for (int i = 0; i < paths.length(); i++) {
                String pathOUri = paths.getString(i);
                // Acepta tanto "file:///ruta" como una ruta cruda "/storage/..."
                File f = new File(Uri.parse(pathOUri).getPath());
                // getUriForFile throws if the file lies outside the paths configured for the
                // package's .fileprovider authority. That exception lands in the catch below and
                // rejects the whole call, even if other files were fine.
                Uri content = FileProvider.getUriForFile(
                        getContext(),
                        getContext().getPackageName() + ".fileprovider",
                        f);
                uris.add(content);
                mimeComun = combinarTipos(mimeComun, tipoDe(f.getName()));
            }

            Intent share;
            // One URI goes as a single Uri extra with ACTION_SEND. Two or more go as an ArrayList
            // extra with ACTION_SEND_MULTIPLE, the form receivers read for each action.
            if (uris.size() == 1) {
                share = new Intent(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            } else {
                share = new Intent(Intent.ACTION_SEND_MULTIPLE);
                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
            share.setType(mimeComun);
            if (titulo != null && !titulo.isEmpty()) {
                share.putExtra(Intent.EXTRA_SUBJECT, titulo);
            }
            // ClipData con todos los URIs para que el permiso de lectura
            // alcance a cada uno de ellos.
            ClipData clip = ClipData.newRawUri("", uris.get(0));
            // Starts at 1 because the first URI already seeded the ClipData.
            for (int i = 1; i < uris.size(); i++) {
                clip.addItem(new ClipData.Item(uris.get(i)));
            }
            share.setClipData(clip);
            // The read flag is set on both the inner intent and the chooser, so the grant for the
            // ClipData URIs reaches whichever app the user picks.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent chooser = Intent.createChooser(share, chooserTitle);
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getActivity().startActivity(chooser);
            // Resolves as soon as the chooser starts. It reports neither the chosen app nor
            // whether the share completed.
            call.resolve();
        } catch (Exception e) {
            call.reject("No se pudo compartir: " + e.getMessage());
        }
    }

    /**
     * The extension is the text after the last dot, lowercased. Unknown extensions fall back to
     * application/octet-stream, so the result is never null, which combinarTipos relies on.
     */
    private static String tipoDe(String nombre) {
        String ext = "";
        int i = nombre.lastIndexOf('.');
        if (i >= 0) ext = nombre.substring(i + 1).toLowerCase();
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mime != null ? mime : "application/octet-stream";
    }

    private static String combinarTipos(String actual, String nuevo) {
        if (actual == null || actual.equals(nuevo)) return nuevo;
        String grupoActual = actual.split("/")[0];
        String grupoNuevo = nuevo.split("/")[0];
        if (grupoActual.equals(grupoNuevo)) return grupoActual + "/*";
        return "*/*";
    }

    /**
     * Borra los archivos de la caché de compartidos.
     */
    @PluginMethod
    public void clearCache(PluginCall call) {
        try {
            // Deletes only the direct children of the share subfolder and keeps the folder itself.
            // Failed deletes and exceptions are ignored, so the call always resolves.
            File dir = new File(getContext().getCacheDir(), CACHE_SUBDIR);
            if (dir.exists()) {
                File[] hijos = dir.listFiles();
                if (hijos != null) for (File f : hijos) f.delete();
            }
        } catch (Exception ignore) {
        }
        call.resolve();
    }

    /**
     * Lee un intent de compartir (uno o varios archivos), copia cada archivo
     * a la caché y lo añade a la lista de pendientes.
     * @return true si se añadió al menos un archivo.
     */
    private boolean procesarIntent(Intent intent) {
        // Returns false and leaves the intent untouched for a null intent, a missing action, any
        // action other than the two share actions, or a share intent carrying no stream.
        if (intent == null) return false;
        String action = intent.getAction();
        if (action == null) return false;

        List<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND.equals(action)) {
            Uri uri = getStream(intent);
            if (uri != null) uris.add(uri);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> multi = getStreams(intent);
            if (multi != null) uris.addAll(multi);
        } else {
            return false;
        }
        if (uris.isEmpty()) return false;

        // Desmarca el intent para no procesarlo dos veces
        intent.setAction(null);
        // Clearing the action just above and removing the stream here make any later call with
        // this same Intent object stop at the action check, so its files are not copied twice.
        intent.removeExtra(Intent.EXTRA_STREAM);

        boolean algo = false;
        for (Uri uri : uris) {
            // A null result means an internal file, an unreadable stream or a copy error, and only
            // that URI is skipped. The remaining URIs are still queued.
            JSObject meta = copiarACache(uri);
            if (meta != null) {
                synchronized (pendientes) {
                    pendientes.add(meta);
                    algo = true;
                }
            }
        }
        return algo;
    }

    /**
     * Copia el contenido del Uri recibido (content:// o file://) a la caché de
     * la app y devuelve un objeto con la ruta local y el nombre del archivo.
     */
    private JSObject copiarACache(Uri uri) {
        if (esArchivoInterno(uri)) return null;
        ContentResolver cr = getContext().getContentResolver();
        // When getType returns null, asegurarExtension adds nothing and mimeType is reported as an
        // empty string.
        String mime = cr.getType(uri);
        String nombre = consultarNombre(cr, uri);
        if (nombre == null || nombre.isEmpty()) {
            // Fallback name built from the current time in milliseconds, used when the provider
            // gives no name. asegurarExtension may then add an extension from the MIME type.
            nombre = "compartido_" + System.currentTimeMillis();
        }
        // Algunas apps comparten sin extensión: la sacamos del mime
        nombre = asegurarExtension(nombre, mime);

        try {
            File dir = new File(getContext().getCacheDir(), CACHE_SUBDIR);
            if (!dir.exists()) dir.mkdirs();

            // Prefijo con nanotime para que dos compartidos con el mismo
            // nombre no se sobreescriban
            File destino = new File(dir, System.nanoTime() + "_" + sanear(nombre));

            // The stored file is named nanoTime, an underscore and the sanitized name. The
            // returned name field keeps the unsanitized name.
            InputStream in = cr.openInputStream(uri);
            if (in == null) return null;
            FileOutputStream out = new FileOutputStream(destino);
            // Copies in 1 MiB chunks (1 << 20 = 1,048,576 bytes), writing only the n bytes each
            // read returned.
            byte[] buffer = new byte[1 << 20];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            out.close();

            JSObject obj = new JSObject();
            obj.put("path", "file://" + destino.getAbsolutePath());
            obj.put("name", nombre);
            obj.put("mimeType", mime != null ? mime : "");
            // size is read back from the written file, so it counts the bytes actually copied
            // rather than a size reported by the provider.
            obj.put("size", destino.length());
            return obj;
        } catch (Exception e) {
            // A failure while creating the folder, opening the stream or copying drops just this
            // item.
            return null;
        }
    }

    /**
     * Indica si un Uri file:// apunta dentro del directorio de datos de la app.
     */
    private boolean esArchivoInterno(Uri uri) {
        if (!"file".equalsIgnoreCase(uri.getScheme())) return false;
        String ruta = uri.getPath();
        // A file URI with no path, or one whose canonical path cannot be resolved, counts as
        // internal and is refused.
        if (ruta == null) return true;
        try {
            String destino = new File(ruta).getCanonicalPath();
            String base = new File(getContext().getApplicationInfo().dataDir).getCanonicalPath();
            // Canonical paths resolve .. and symlinks before the prefix test. Appending the
            // separator stops a sibling such as /data/data/pkg2 from matching the base
            // /data/data/pkg.
            return destino.equals(base) || destino.startsWith(base + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    private Uri getStream(Intent intent) {
        // API 33 added the typed getParcelableExtra overload; older releases use the untyped one.
        // getStreams below follows the same split.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        }
        return intent.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    private ArrayList<Uri> getStreams(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        }
        return intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    private String consultarNombre(ContentResolver cr, Uri uri) {
        // For file URIs the last path segment is the name. Other URIs ask the provider for
        // OpenableColumns.DISPLAY_NAME.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getLastPathSegment();
        }
        Cursor c = null;
        try {
            c = cr.query(uri, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0 && !c.isNull(idx)) {
                    return c.getString(idx);
                }
            }
        } catch (Exception ignore) {
        } finally {
            // Null is returned when the query fails, finds no row or has no DISPLAY_NAME value.
            // The cursor is closed in every case.
            if (c != null) c.close();
        }
        return null;
    }

    /**
     * A dot that is neither first nor last counts as an extension, so report.pdf is kept. A
     * trailing dot is dropped first, so "notes." with text/plain becomes notes.txt. A leading-dot
     * name such as .env with text/plain becomes .env.txt.
     */
    private String asegurarExtension(String nombre, String mime) {
        String limpio = nombre;
        int punto = limpio.lastIndexOf('.');
        if (punto > 0 && punto < limpio.length() - 1) return limpio;
        if (limpio.endsWith(".")) {
            limpio = limpio.substring(0, limpio.length() - 1);
        }
        String ext = extensionDeMime(mime);
        if (ext.isEmpty()) return limpio;
        return limpio + "." + ext;
    }

    /**
     * Exact matches are tried first. Any other image/, video/ or audio/ type falls back to jpg,
     * mp4 or mp3, and anything else returns an empty string, so asegurarExtension adds nothing.
     */
    private String extensionDeMime(String mime) {
        if (mime == null) return "";
        switch (mime) {
            case "application/pdf": return "pdf";
            case "application/msword": return "doc";
            case "application/vnd.openxmlformats-officedocument.wordprocessingml.document": return "docx";
            case "application/vnd.ms-excel": return "xls";
            case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet": return "xlsx";
            case "application/vnd.ms-powerpoint": return "ppt";
            case "application/vnd.openxmlformats-officedocument.presentationml.presentation": return "pptx";
            case "text/plain": return "txt";
            case "image/jpeg": return "jpg";
            case "image/png": return "png";
            case "image/gif": return "gif";
            case "image/heic": return "heic";
            case "image/webp": return "webp";
            case "video/mp4": return "mp4";
            case "video/3gpp": return "3gp";
            case "audio/mpeg": return "mp3";
            case "audio/mp4":
            case "audio/aac": return "m4a";
            case "audio/ogg": return "ogg";
            case "audio/opus": return "opus";
            case "audio/amr": return "amr";
            default:
                if (mime.startsWith("image/")) return "jpg";
                if (mime.startsWith("video/")) return "mp4";
                if (mime.startsWith("audio/")) return "mp3";
                return "";
        }
    }

    /**
     * Replaces each backslash, slash, colon, asterisk, question mark, double quote, angle bracket
     * and pipe with an underscore. For example, a:b/c.txt becomes a_b_c.txt.
     */
    private String sanear(String nombre) {
        // Quita caracteres problemáticos para el sistema de archivos
        return nombre.replaceAll("[\\\\/:*?\"<>|]", "_");
    }
}
