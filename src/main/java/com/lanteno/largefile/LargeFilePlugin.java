/*
 * Bridges the app's web layer to Android file operations as a Capacitor plugin. It streams content
 * URIs into app files, optionally AES-CTR encrypted behind a clear header (a four-byte marker plus
 * a random 16-byte IV), and decryptVideoToTemp reverses this into the cache directory. Other
 * methods launch external activities (editor, folder and document pickers, video camera) and
 * finish the pending PluginCall in the matching @ActivityCallback. A tree URI persisted in
 * SharedPreferences links pickWatchFolder, getWatchFolder and findEditedFile. HEIC-to-JPEG
 * conversion and video info, conversion, progress and cancel calls complete it; the video ones
 * pass a caller-chosen id to ConversorVideo.
 */
package com.lanteno.largefile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Plugin de archivos grandes:
 *   - copyVideo: copia vía streaming (reporta copyProgress).
 *   - copyVideoEncrypted / decryptVideoToTemp: bóveda cifrada (cabecera MAV1 + IV).
 *   - watchFolder (SAF persistente) + findEditedFile: detectar el
 *     "Guardar como" de un editor en la carpeta elegida vía OPEN_DOCUMENT_TREE.
 */
@CapacitorPlugin(name = "LargeFile")
public class LargeFilePlugin extends Plugin {

    /**
     * Written in clear at the start of every encrypted file. decryptVideoToTemp compares a file's
     * first four bytes with it to decide between decrypting and returning the file unchanged.
     */
    private static final byte[] MAGIC = new byte[] {'M', 'A', 'V', '1'};
    /**
     * AES block size, the IV length that AES/CTR requires. With the marker, the clear header is 4
     * + 16 = 20 bytes, so the ciphertext starts at byte 20.
     */
    private static final int IV_LEN = 16;
    /**
     * Preferences file and key that hold the chosen watch folder's tree URI as a string.
     * watchFolderResult writes it and getWatchFolder reads it.
     */
    private static final String PREFS = "miap_prefs";
    private static final String KEY_TREE = "watch_tree_uri";

    /**
     * Copies in 1 MiB chunks, so the video is never held whole in memory. It emits one
     * copyProgress event per chunk read, so the same percentage can repeat.
     */
    @PluginMethod
    public void copyVideo(PluginCall call) {
        String sourceUri = call.getString("sourceUri");
        String destPath = call.getString("destPath");
        if (sourceUri == null || destPath == null) { call.reject("Parámetros inválidos"); return; }
        try {
            Uri src = Uri.parse(sourceUri);
            ContentResolver cr = getContext().getContentResolver();
            InputStream in = cr.openInputStream(src);
            if (in == null) { call.reject("No se pudo abrir el archivo de origen"); return; }
            FileOutputStream out = new FileOutputStream(new File(destPath));
            byte[] buf = new byte[1024 * 1024];
            int n;
            long copiado = 0;
            long total = -1;
            // The source length comes from an asset file descriptor. If that fails, or the
            // provider reports an unknown length (-1), total stays non-positive and no progress
            // events are sent, but the copy still runs.
            try (AssetFileDescriptor afd = cr.openAssetFileDescriptor(src, "r")) { total = afd.getLength(); } catch (Exception ignored) {}
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                copiado += n;
                if (total > 0) {
                    // The multiplication is done in long before dividing. For example, 524,288,000
                    // bytes copied of 1,048,576,000 gives 52,428,800,000 / 1,048,576,000 = 50.
                    int pct = (int) ((copiado * 100) / total);
                    JSObject ev = new JSObject(); ev.put("progress", pct);
                    notifyListeners("copyProgress", ev);
                }
            }
            // The call resolves only after both streams close, so the returned path points at a
            // complete file.
            in.close(); out.close();
            JSObject ret = new JSObject(); ret.put("path", destPath); call.resolve(ret);
        } catch (Exception e) { call.reject("Error copiando video", e); }
    }

    /**
     * Same streaming copy as copyVideo, but the output is the marker, then the IV, then the
     * ciphertext. CTR adds no padding, so the file is exactly 20 bytes longer than the source.
     */
    @PluginMethod
    public void copyVideoEncrypted(PluginCall call) {
        String sourceUri = call.getString("sourceUri");
        String destPath = call.getString("destPath");
        String keyB64 = call.getString("keyB64");
        if (sourceUri == null || destPath == null || keyB64 == null) { call.reject("Parámetros inválidos"); return; }
        try {
            // The decoded key must be 16, 24 or 32 bytes for AES. Any other length makes
            // cipher.init throw, and the outer catch rejects the call.
            byte[] keyData = Base64.decode(keyB64, Base64.NO_WRAP);
            SecretKeySpec key = new SecretKeySpec(keyData, "AES");
            byte[] iv = new byte[IV_LEN];
            // A fresh random IV per file keeps the CTR keystream from repeating across files
            // encrypted with the same key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));

            Uri src = Uri.parse(sourceUri);
            ContentResolver cr = getContext().getContentResolver();
            InputStream in = cr.openInputStream(src);
            if (in == null) { call.reject("No se pudo abrir el archivo de origen"); return; }
            FileOutputStream out = new FileOutputStream(new File(destPath));
            // The header is written straight to the file stream before the cipher wrapper exists,
            // so it stays unencrypted and can be read back before a cipher is built.
            out.write(MAGIC);
            out.write(iv);
            CipherOutputStream cos = new CipherOutputStream(out, cipher);
            byte[] buf = new byte[1024 * 1024];
            int n; long copiado = 0; long total = -1;
            // Progress counts plaintext bytes read from the source, against the source's own
            // length.
            try (AssetFileDescriptor afd = cr.openAssetFileDescriptor(src, "r")) { total = afd.getLength(); } catch (Exception ignored) {}
            while ((n = in.read(buf)) != -1) {
                cos.write(buf, 0, n);
                copiado += n;
                if (total > 0) {
                    int pct = (int) ((copiado * 100) / total);
                    JSObject ev = new JSObject(); ev.put("progress", pct);
                    notifyListeners("copyProgress", ev);
                }
            }
            // Closing the cipher stream flushes its last output and also closes the underlying
            // file stream.
            cos.close();
            in.close();
            JSObject ret = new JSObject(); ret.put("path", destPath); call.resolve(ret);
        } catch (Exception e) { call.reject("Error cifrando video", e); }
    }

    /**
     * Accepts paths in any form normalizePath handles. Files without the marker are returned as
     * they are. Marked files are decrypted to a new cache file, and the key is only used on that
     * branch.
     */
    @PluginMethod
    public void decryptVideoToTemp(PluginCall call) {
        String sourcePath = call.getString("sourcePath");
        String keyB64 = call.getString("keyB64");
        if (sourcePath == null) { call.reject("Parámetros inválidos"); return; }
        try {
            String path = normalizePath(sourcePath);
            File f = new File(path);
            if (!f.exists()) { call.reject("No existe el archivo: " + path); return; }
            FileInputStream fis = new FileInputStream(f);
            byte[] magic = new byte[MAGIC.length];
            // readFully is used because one read may return fewer than four bytes. A file shorter
            // than four bytes gives r < 4 and is treated as not encrypted.
            int r = readFully(fis, magic);
            boolean encrypted = r == MAGIC.length && magic[0] == MAGIC[0] && magic[1] == MAGIC[1]
                    && magic[2] == MAGIC[2] && magic[3] == MAGIC[3];
            // No copy is made on this branch. The returned path and URI refer to the source file
            // itself, with encrypted set to false.
            if (!encrypted) {
                fis.close();
                JSObject ret = new JSObject();
                ret.put("path", path);
                ret.put("uri", Uri.fromFile(f).toString());
                ret.put("encrypted", false);
                call.resolve(ret);
                return;
            }
            byte[] iv = new byte[IV_LEN];
            // Reads the 16 bytes after the marker, leaving the stream at byte 20, where the
            // ciphertext begins.
            readFully(fis, iv);
            byte[] keyData = Base64.decode(keyB64, Base64.NO_WRAP);
            SecretKeySpec key = new SecretKeySpec(keyData, "AES");
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            // CTR decryption with the same key and IV regenerates the keystream used for
            // encryption, so the plaintext is recovered byte for byte.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            CipherInputStream cin = new CipherInputStream(fis, cipher);
            // The temp name is built from the current time and always ends in .mp4, whatever the
            // content.
            String tempName = "vid_" + System.currentTimeMillis() + ".mp4";
            File tempFile = new File(getContext().getCacheDir(), tempName);
            FileOutputStream fos = new FileOutputStream(tempFile);
            byte[] buf = new byte[1024 * 1024];
            int n;
            while ((n = cin.read(buf)) != -1) fos.write(buf, 0, n);
            cin.close(); fos.close();
            JSObject ret = new JSObject();
            ret.put("path", tempFile.getAbsolutePath());
            ret.put("uri", Uri.fromFile(tempFile).toString());
            ret.put("name", tempName);
            ret.put("encrypted", true);
            call.resolve(ret);
        } catch (Exception e) { call.reject("Error descifrando video", e); }
    }

    /**
     * Always resolves, even with no path, a missing file or an exception. The result of delete is
     * not checked.
     */
    @PluginMethod
    public void deleteTemp(PluginCall call) {
        String p = call.getString("path");
        try {
            if (p != null) {
                File f = new File(p);
                if (f.exists()) f.delete();
            }
            call.resolve();
        } catch (Exception e) { call.resolve(); }
    }

    /**
     * Opens an existing local file in another app with read and write grants, either in a named
     * package or through a chooser. The call resolves as soon as the activity starts, not when
     * editing ends.
     */
    @PluginMethod
    public void openFileForEdit(PluginCall call) {
        String path = call.getString("path");
        String mime = call.getString("mime");
        String pkg = call.getString("package");
        if (path == null) { call.reject("Parámetros inválidos"); return; }
        try {
            path = normalizePath(path);
            File f = new File(path);
            if (!f.exists()) { call.reject("No existe el archivo: " + path); return; }
            // The authority is the app package plus ".fileprovider", which must match a provider
            // declared by the app. getUriForFile throws for files outside that provider's
            // configured paths, and the outer catch rejects.
            Uri uri = FileProvider.getUriForFile(
                    getContext(), getContext().getPackageName() + ".fileprovider", f);
            String type = (mime == null || mime.isEmpty()) ? "*/*" : mime;
            Intent view = new Intent(Intent.ACTION_VIEW);
            view.setDataAndType(uri, type);
            // The write grant lets the editor save back into the same file through the content
            // URI.
            view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Contexto para el intent: la Activity si existe; si no, el del
            // plugin (exige FLAG_ACTIVITY_NEW_TASK).
            Context startCtx = getActivity();
            Context ctx = startCtx != null ? startCtx : getContext();
            if (startCtx == null) view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With a package set, a missing or uninstalled editor surfaces as
            // ActivityNotFoundException. The call is rejected with the fixed code NO_EDITOR, which
            // the caller can match.
            if (pkg != null && !pkg.isEmpty()) {
                // Editor directo — sin selector.
                view.setPackage(pkg);
                try {
                    ctx.startActivity(view);
                } catch (ActivityNotFoundException e) {
                    call.reject("NO_EDITOR");
                    return;
                }
            } else {
                // Sin paquete fijo: el usuario elige la app para abrir y editar.
                Intent chooser = Intent.createChooser(view, "Abrir documento con…");
                // The chooser is the intent actually started, so it needs the new-task flag and
                // the grant flags on itself, not only on the wrapped view intent.
                if (startCtx == null) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                ctx.startActivity(chooser);
            }
            call.resolve();
        } catch (Exception e) { call.reject("No se pudo abrir para editar", e); }
    }

    /**
     * Opens the system folder picker. The persistable flag allows watchFolderResult to keep access
     * after restarts. The result goes to the callback whose name is passed here.
     */
    @PluginMethod
    public void pickWatchFolder(PluginCall call) {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            startActivityForResult(call, intent, "watchFolderResult");
        } catch (Exception e) { call.reject("No se pudo abrir el selector de carpeta", e); }
    }

    /**
     * Handles the folder picker result. A null call leaves nothing to resolve, so the callback
     * returns. A cancel resolves an empty object instead of rejecting.
     */
    @ActivityCallback
    private void watchFolderResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        try {
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                Uri uri = result.getData().getData();
                // The grant is persisted before the URI is saved. getWatchFolder only returns a
                // stored URI while a matching persisted read permission exists.
                getContext().getContentResolver().takePersistableUriPermission(
                        uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // apply() writes the preference asynchronously, and the call resolves without
                // waiting for the write.
                getPrefs().edit().putString(KEY_TREE, uri.toString()).apply();
                JSObject ret = new JSObject();
                ret.put("uri", uri.toString());
                call.resolve(ret);
            } else {
                call.resolve(new JSObject()); // cancelado, sin uri
            }
        } catch (Exception e) { call.reject("No se pudo guardar la carpeta", e); }
    }

    /**
     * Returns the stored folder only if its read grant still appears in the persisted permissions.
     * Otherwise, including after revocation, it returns an empty object.
     */
    @PluginMethod
    public void getWatchFolder(PluginCall call) {
        JSObject ret = new JSObject();
        String uri = getPrefs().getString(KEY_TREE, null);
        if (uri != null && hasPersistedPermission(uri)) ret.put("uri", uri);
        call.resolve(ret); // sin uri = sin carpeta válida
    }

    /**
     * Scans the watch folder for the newest file named baseName.ext or "baseName (n).ext" modified
     * since sinceMillis. It copies that file into cache/MiApImport and reports its cache-relative
     * path.
     */
    @PluginMethod
    public void findEditedFile(PluginCall call) {
        String treeUri = call.getString("treeUri");
        String baseName = call.getString("baseName");
        String ext = call.getString("ext");
        // JavaScript numbers arrive as doubles, so the timestamp is read with optDouble and
        // defaults to 0 when absent.
        double sinceD = call.getData().optDouble("sinceMillis", 0d);
        if (treeUri == null || baseName == null || ext == null) {
            call.reject("Parámetros inválidos"); return;
        }
        Cursor cursor = null;
        try {
            ContentResolver cr = getContext().getContentResolver();
            Uri tree = Uri.parse(treeUri);
            String treeDocId = DocumentsContract.getTreeDocumentId(tree);
            // Lists only the direct children of the tree root. Files in subfolders are not
            // considered.
            Uri listUri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, treeDocId);
            cursor = cr.query(listUri, new String[] {
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                    DocumentsContract.Document.COLUMN_SIZE
            }, null, null, null);
            // Example: sinceMillis 1,000,000 gives since 995,000, so a file stamped 996,000 still
            // qualifies. With the default 0, since is -5000, and any file with a positive date
            // passes.
            long since = (long) sinceD - 5000; // 5 s de margen
            String bestId = null, bestName = null;
            long bestDate = -1, bestSize = 0;
            while (cursor != null && cursor.moveToNext()) {
                String docId = cursor.getString(0);
                String name = cursor.getString(1);
                long date = cursor.isNull(2) ? 0 : cursor.getLong(2);
                long size = cursor.isNull(3) ? 0 : cursor.getLong(3);
                // Rows with no name, or with a null or zero date, are skipped.
                if (name == null || date <= 0 || date < since) continue;
                // The comparison is strict, so among files with equal newest dates the first row
                // returned by the provider wins.
                if (nombreCoincide(name, baseName, ext) && date > bestDate) {
                    bestId = docId; bestName = name; bestDate = date; bestSize = size;
                }
            }
            if (bestId == null) {
                JSObject nf = new JSObject(); nf.put("found", false);
                call.resolve(nf);
                return;
            }
            // Copiar el archivo encontrado al caché (MiApImport/).
            Uri docUri = DocumentsContract.buildDocumentUriUsingTree(tree, bestId);
            File cacheDir = new File(getContext().getCacheDir(), "MiApImport");
            if (!cacheDir.exists()) cacheDir.mkdirs();
            // The name comes from the provider. The canonical containment check rejects names that
            // resolve outside MiApImport, such as ones containing "..".
            File outFile = new File(cacheDir, bestName);
            if (!dentroDe(cacheDir, outFile)) {
                call.reject("Nombre de archivo inválido: " + bestName);
                return;
            }
            InputStream in = cr.openInputStream(docUri);
            if (in == null) { call.reject("No se pudo leer el archivo encontrado"); return; }
            // An existing cache file with the same name is overwritten.
            FileOutputStream fos = new FileOutputStream(outFile);
            byte[] buf = new byte[1024 * 1024]; int n;
            while ((n = in.read(buf)) != -1) fos.write(buf, 0, n);
            in.close(); fos.close();
            JSObject ret = new JSObject();
            ret.put("found", true);
            // The path is relative to the app cache directory, not absolute.
            ret.put("cachePath", "MiApImport/" + bestName);
            ret.put("name", bestName);
            ret.put("size", bestSize);
            ret.put("date", bestDate);
            call.resolve(ret);
        } catch (Exception e) { call.reject("Error buscando el archivo editado", e); }
        finally { if (cursor != null) cursor.close(); }
    }

    /**
     * Single-file picker. On API 26 and above it suggests the Download folder of primary storage
     * as the starting point. If building that hint fails, the picker still opens without it.
     */
    @PluginMethod
    public void pickDocument(PluginCall call) {
        String mime = call.getString("mime");
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType((mime == null || mime.isEmpty()) ? "*/*" : mime);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                            DocumentsContract.buildDocumentUri(
                                    "com.android.externalstorage.documents", "primary:Download"));
                } catch (Exception ignored) {}
            }
            startActivityForResult(call, intent, "pickDocumentResult");
        } catch (Exception e) { call.reject("No se pudo abrir el selector", e); }
    }

    /**
     * Reads the picked document's metadata, then its full bytes. Each column may be missing (index
     * -1) or null, and the defaults are then a null name, size 0 and date 0.
     */
    @ActivityCallback
    private void pickDocumentResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        try {
            if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
                call.resolve(new JSObject()); // cancelado: sin data
                return;
            }
            Uri uri = result.getData().getData();
            ContentResolver cr = getContext().getContentResolver();
            String name = null; long size = 0; long date = 0;
            Cursor c = cr.query(uri, null, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        int iName = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        int iSize = c.getColumnIndex(OpenableColumns.SIZE);
                        int iDate = c.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
                        if (iName >= 0) name = c.getString(iName);
                        if (iSize >= 0 && !c.isNull(iSize)) size = c.getLong(iSize);
                        if (iDate >= 0 && !c.isNull(iDate)) date = c.getLong(iDate);
                    }
                } finally { c.close(); }
            }
            // The whole document is buffered in memory and returned as Base64, which is 4/3 of the
            // size. For example, 3,000,000 bytes become a 4,000,000-character string.
            InputStream in = cr.openInputStream(uri);
            if (in == null) { call.reject("No se pudo leer el documento"); return; }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) baos.write(buf, 0, n);
            in.close();
            byte[] data = baos.toByteArray();
            JSObject ret = new JSObject();
            ret.put("name", name);
            // If the provider reports no size or 0, the byte count actually read is used instead.
            ret.put("size", size > 0 ? size : data.length);
            ret.put("date", date);
            ret.put("data", Base64.encodeToString(data, Base64.NO_WRAP));
            call.resolve(ret);
        } catch (Exception e) { call.reject("No se pudo leer el documento", e); }
    }

    // --- ELEGIR DOCUMENTOS DE WHATSAPP ---
    // Selector de múltiples archivos que abre en la carpeta de documentos de
    // WhatsApp; cada archivo se copia a caché en pickDocumentsResult.
    @PluginMethod
    public void pickDocuments(PluginCall call) {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            // With multiple selection, the picked items come back in the result's ClipData, not
            // only in getData().
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                            DocumentsContract.buildDocumentUri(
                                    "com.android.externalstorage.documents",
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                                            ? "primary:Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Documents"
                                            : "primary:WhatsApp/Media/WhatsApp Documents"));
                } catch (Exception ignored) {}
            }
            startActivityForResult(call, intent, "pickDocumentsResult");
        } catch (Exception e) { call.reject("No se pudo abrir el selector", e); }
    }

    // Borrado recursivo de un archivo o carpeta
    private static void borrarTodo(File f) {
        // listFiles returns null for plain files, which ends the recursion. Children are deleted
        // first because File.delete fails on a non-empty directory.
        File[] hijos = f.listFiles();
        if (hijos != null) {
            for (File h : hijos) borrarTodo(h);
        }
        f.delete();
    }

    /**
     * Handles the multi-document picker result. It copies every picked URI into its own folder
     * under cache/MiApWhatsApp and resolves with a list of file descriptors. A cancel resolves an
     * empty list.
     */
    @ActivityCallback
    private void pickDocumentsResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        // Cancelado: lista vacía
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            JSObject vacio = new JSObject();
            vacio.put("files", new JSArray());
            call.resolve(vacio);
            return;
        }
        final List<Uri> uris = new ArrayList<>();
        final Intent data = result.getData();
        // ClipData holds the items when several were picked. A single pick may arrive only as
        // getData(), hence the fallback.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                uris.add(data.getClipData().getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        // Copying runs on a new thread so the activity callback returns at once. The call is
        // resolved or rejected from that thread.
        new Thread(() -> {
            try {
                ContentResolver cr = getContext().getContentResolver();
                // Purga de caché MiApWhatsApp
                File raiz = new File(getContext().getCacheDir(), "MiApWhatsApp");
                File[] viejos = raiz.listFiles();
                // The cutoff is 3 days, or 259,200,000 ms. Only top-level batch entries whose own
                // lastModified falls before it are removed, together with their contents.
                long corte = System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000;
                if (viejos != null) {
                    for (File v : viejos) {
                        if (v.lastModified() < corte) borrarTodo(v);
                    }
                }
                // Subcarpeta del lote actual
                File loteDir = new File(raiz, String.valueOf(System.currentTimeMillis()));
                loteDir.mkdirs();
                JSArray lista = new JSArray();
                int idx = 0;
                for (Uri uri : uris) {
                    // Nombre y fecha desde la fila del Content URI
                    String nombre = null; long fecha = 0;
                    Cursor c = cr.query(uri, null, null, null, null);
                    if (c != null) {
                        try {
                            if (c.moveToFirst()) {
                                int iName = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                int iDate = c.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
                                if (iName >= 0) nombre = c.getString(iName);
                                if (iDate >= 0 && !c.isNull(iDate)) fecha = c.getLong(iDate);
                            }
                        } finally { c.close(); }
                    }
                    // Fallback si no viene el nombre
                    if (nombre == null || nombre.isEmpty()) {
                        nombre = "documento_" + System.currentTimeMillis();
                    }
                    // Nombre sin caracteres no válidos en archivos
                    String seguroN = nombre.replaceAll("[\\\\/:*?\"<>|]", "_");
                    // Each file gets its own numbered subfolder, so two picks both named "a.pdf"
                    // land in 0/a.pdf and 1/a.pdf instead of overwriting each other.
                    File sub = new File(loteDir, String.valueOf(idx++));
                    sub.mkdirs();
                    File destino = new File(sub, seguroN);
                    InputStream in = cr.openInputStream(uri);
                    try (FileOutputStream out = new FileOutputStream(destino)) {
                        // Sin flujo de origen: queda el archivo vacío y se omite de la lista
                        if (in == null) continue;
                        byte[] buffer = new byte[1024 * 1024];
                        int n;
                        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
                    } finally {
                        if (in != null) in.close();
                    }
                    String mime = cr.getType(uri);
                    JSObject item = new JSObject();
                    item.put("path", "file://" + destino.getAbsolutePath());
                    item.put("name", nombre);
                    // The size is taken from the copied file on disk, not from provider metadata.
                    item.put("size", destino.length());
                    item.put("mimeType", mime != null ? mime : "application/octet-stream");
                    item.put("modifiedAt", fecha);
                    lista.put(item);
                }
                JSObject ret = new JSObject();
                ret.put("files", lista);
                call.resolve(ret);
            } catch (Exception e) {
                // Any exception rejects the whole batch. Files copied before the failure stay in
                // the cache.
                call.reject("No se pudieron leer los documentos", e);
            }
        }).start();
    }

    /**
     * Decodes a HEIC image from a content URI or a local path and writes it as a JPEG into
     * cache/MiApHeic. ImageDecoder exists only from API 28 (P), so older devices get the
     * HEIC_NO_SOPORTADO code.
     */
    @PluginMethod
    public void heicAJpeg(PluginCall call) {
        String path = call.getString("path");
        if (path == null) { call.reject("Parámetros inválidos"); return; }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            call.reject("HEIC_NO_SOPORTADO");
            return;
        }
        try {
            ImageDecoder.Source source;
            if (path.startsWith("content://")) {
                source = ImageDecoder.createSource(
                        getContext().getContentResolver(), Uri.parse(path));
            } else {
                source = ImageDecoder.createSource(new File(normalizePath(path)));
            }
            android.graphics.Bitmap bmp = ImageDecoder.decodeBitmap(source, (decoder, info, src) -> {
                // Requests a software-backed bitmap from the decoder.
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                int w = info.getSize().getWidth();
                int h = info.getSize().getHeight();
                int max = Math.max(w, h);
                // Caps the longer side at 4096 while keeping the aspect ratio. For example,
                // 6000x4000 gives escala 0.68267 and a target of 4096x2731.
                if (max > 4096) {
                    float escala = 4096f / max;
                    decoder.setTargetSize(Math.round(w * escala), Math.round(h * escala));
                }
            });
            File dir = new File(getContext().getCacheDir(), "MiApHeic");
            if (!dir.exists()) dir.mkdirs();
            File salida = new File(dir, "heic_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream fos = new FileOutputStream(salida);
            // Compresses at JPEG quality 90. recycle afterwards releases the decoded pixels once
            // the file is written.
            bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, fos);
            fos.close();
            bmp.recycle();
            JSObject ret = new JSObject();
            ret.put("path", salida.getAbsolutePath());
            ret.put("size", salida.length());
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("No se pudo convertir la foto HEIC", e);
        }
    }

    // --- GRABAR VIDEO NATIVO ---
    // Camino a .mp4 de la última grabación pedida
    private String videoCamaraSalida;

    /**
     * Launches the camera app to record into a fresh file under cache/MiApCamara. Files there
     * older than 24 hours (86,400,000 ms) are deleted first.
     */
    @PluginMethod
    public void grabarVideoCamara(PluginCall call) {
        try {
            // Carpeta volcado con purga
            File dir = new File(getContext().getCacheDir(), "MiApCamara");
            if (!dir.exists()) dir.mkdirs();
            File[] viejos = dir.listFiles();
            if (viejos != null) {
                long corte = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
                for (File v : viejos) {
                    if (v.lastModified() < corte) v.delete();
                }
            }
            File salida = new File(dir, "VID_" + System.currentTimeMillis() + ".mp4");
            // The path is kept in a field because the result callback receives only the call and
            // the result. A second recording request before the first returns replaces it.
            videoCamaraSalida = salida.getAbsolutePath();
            Uri out = FileProvider.getUriForFile(
                    getContext(), getContext().getPackageName() + ".fileprovider", salida);
            Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // EXTRA_OUTPUT tells the camera app to write into this content URI.
            i.putExtra(MediaStore.EXTRA_OUTPUT, out);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The URI is also set as ClipData so that the read and write grant flags, which apply
            // to the intent's data and ClipData URIs, cover it for the camera app.
            i.setClipData(android.content.ClipData.newRawUri("", out));
            startActivityForResult(call, i, "grabarVideoCamaraResult");
        } catch (ActivityNotFoundException e) {
            call.reject("No se encontró una app de cámara para grabar video");
        } catch (Exception e) {
            call.reject("No se pudo abrir la cámara: " + e.getMessage());
        }
    }

    /**
     * Checks that the camera actually produced video in the stored file. If the file is empty, it
     * copies from the URI returned in the result data. Cancels and failures delete the file. A
     * cancel resolves with cancelado true.
     */
    @ActivityCallback
    private void grabarVideoCamaraResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        File salida = videoCamaraSalida != null ? new File(videoCamaraSalida) : null;
        try {
            if (result.getResultCode() != Activity.RESULT_OK || salida == null) {
                // Cancelado: borrar placeholder si existe
                if (salida != null) salida.delete();
                JSObject cancel = new JSObject();
                cancel.put("cancelado", true);
                call.resolve(cancel);
                return;
            }
            // Si EXTRA_OUTPUT quedó vacío, copiar desde la URI devuelta en data
            if ((!salida.exists() || salida.length() == 0)
                    && result.getData() != null && result.getData().getData() != null) {
                try (InputStream in = getContext().getContentResolver()
                             .openInputStream(result.getData().getData());
                     FileOutputStream fos = new FileOutputStream(salida)) {
                    if (in != null) {
                        byte[] buf = new byte[1024 * 1024];
                        int n;
                        while ((n = in.read(buf)) != -1) fos.write(buf, 0, n);
                    }
                }
            }
            // The final check covers both paths. An empty or missing file is deleted and the call
            // is rejected.
            if (!salida.exists() || salida.length() == 0) {
                salida.delete();
                call.reject("La cámara no entregó el video");
                return;
            }
            JSObject ret = new JSObject();
            ret.put("path", salida.getAbsolutePath());
            ret.put("size", salida.length());
            call.resolve(ret);
        } catch (Exception e) {
            // On any exception the partial output is removed before rejecting.
            if (salida != null) salida.delete();
            call.reject("No se pudo recibir el video: " + e.getMessage());
        }
    }

    /**
     * Reads the video info on a new thread and copies every key and value of the returned map into
     * the response unchanged.
     */
    @PluginMethod
    public void infoVideo(PluginCall call) {
        String path = call.getString("path");
        if (path == null) { call.reject("Falta path"); return; }
        new Thread(() -> {
            try {
                java.util.Map<String, Object> info = ConversorVideo.info(normalizePath(path));
                JSObject ret = new JSObject();
                for (java.util.Map.Entry<String, Object> e : info.entrySet()) {
                    ret.put(e.getKey(), e.getValue());
                }
                call.resolve(ret);
            } catch (Exception e) {
                call.reject("No se pudo leer el video: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Passes the caller's id, the normalized source path and a timestamped destination under the
     * cache directory to ConversorVideo. The call resolves from listo with the output path, or
     * rejects from error with the given reason.
     */
    @PluginMethod
    public void convertirVideoH264(PluginCall call) {
        String id = call.getString("id");
        String path = call.getString("path");
        if (id == null || path == null) { call.reject("Faltan datos"); return; }
        File dest = new File(getContext().getCacheDir(),
                "vid_h264_" + System.currentTimeMillis() + ".mp4");
        ConversorVideo.convertir(getContext(), id, normalizePath(path),
                dest.getAbsolutePath(), new ConversorVideo.Resultado() {
                    @Override
                    public void listo(String salida) {
                        JSObject ret = new JSObject();
                        ret.put("salida", salida);
                        call.resolve(ret);
                    }

                    @Override
                    public void error(String motivo) {
                        call.reject(motivo);
                    }
                });
    }

    /**
     * Resolves with the value ConversorVideo hands to the callback for this id, under the key
     * progreso.
     */
    @PluginMethod
    public void progresoConversion(PluginCall call) {
        String id = call.getString("id");
        if (id == null) { call.reject("Falta id"); return; }
        ConversorVideo.progreso(id, pct -> {
            JSObject ret = new JSObject();
            ret.put("progreso", pct);
            call.resolve(ret);
        });
    }

    /**
     * Always resolves. Without an id, nothing is cancelled.
     */
    @PluginMethod
    public void cancelarConversion(PluginCall call) {
        String id = call.getString("id");
        if (id != null) ConversorVideo.cancelar(id, null);
        call.resolve();
    }

    private String normalizePath(String path) {
        // Rutas tipo /_capacitor_file_/...: quitar el prefijo
        int idx = path.indexOf("_capacitor_file_");
        if (idx >= 0) path = path.substring(idx + "_capacitor_file_".length());
        if (path.startsWith("file://")) path = path.substring("file://".length());
        // If decoding fails, the path is returned as it was before decoding.
        try { path = java.net.URLDecoder.decode(path, "UTF-8"); } catch (Exception ignored) {}
        return path;
    }

    /**
     * Private-mode preferences, readable only by this app.
     */
    private SharedPreferences getPrefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** ¿seguimos teniendo el permiso de lectura persistido de la carpeta? */
    private boolean hasPersistedPermission(String uri) {
        // Matches the exact URI string against every persisted grant and needs read access. Any
        // exception counts as no permission.
        try {
            List<UriPermission> lista = getContext().getContentResolver().getPersistedUriPermissions();
            for (UriPermission p : lista) {
                if (p.getUri().toString().equals(uri) && p.isReadPermission()) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * true si fileName es candidato del mismo archivo:
     *   baseName.ext exacto, o "baseName (1).ext", "baseName (2).ext"...
     * Nombre y extensión se comparan sin distinguir mayúsculas.
     */
    private boolean nombreCoincide(String fileName, String baseName, String ext) {
        // Example with baseName "informe" and ext "docx": "Informe (2).DOCX" splits into "Informe
        // (2)" and "DOCX", the suffix is stripped, and it matches. "informe (1) (2).docx" loses
        // only " (2)" and fails. A name with no dot fails at once.
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) return false;
        String nombre = fileName.substring(0, dot);
        String fileExt = fileName.substring(dot + 1);
        if (!fileExt.equalsIgnoreCase(ext)) return false;
        // quitar sufijo " (n)" antes de comparar con la base
        String sinSufijo = nombre.replaceAll("\\s\\(\\d+\\)$", "");
        return sinSufijo.equalsIgnoreCase(baseName);
    }

    /** true si archivo queda dentro de la carpeta base. */
    private static boolean dentroDe(File base, File archivo) throws java.io.IOException {
        // Canonical paths resolve ".." and symlinks. The appended separator keeps a sibling such
        // as "MiApImportX" from passing, and the base folder itself does not count as inside.
        String basePath = base.getCanonicalPath();
        String filePath = archivo.getCanonicalPath();
        return filePath.startsWith(basePath + File.separator);
    }

    private int readFully(InputStream in, byte[] buf) throws Exception {
        // A single read may return fewer bytes than asked, so this loops until the buffer is full
        // or the stream ends. A return value below buf.length means end of stream was reached.
        int total = 0;
        while (total < buf.length) {
            int r = in.read(buf, total, buf.length - total);
            if (r < 0) break;
            total += r;
        }
        return total;
    }
}
