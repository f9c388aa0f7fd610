/*
 * Runs the LargeFile plugin's video calls on MP4 resources copied into the temporary folder, using
 * the ok/error helpers and the queued enviar/esperar pair of the web layer. infoVideo must report
 * the track's mime, size, duration and HDR flag, and must fail with a fixed prefix on a missing
 * path. convertirVideoH264 must report progress by id, stop answering once cancelled, and reject
 * with the Transformer's message, leaving no vid_h264_ file in the cache folder.
 */
package com.lanteno.largefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.tordador.app.ConApp;

import org.junit.Test;

import java.io.File;
import java.io.InputStream;

public class VideoTest extends ConApp {

    private static final String LF = "LargeFile";

    /**
     * Each test reads its own copy, written from the /video/ resource into the temporary folder.
     */
    private File video(String nombre) throws Exception {
        try (InputStream in = VideoTest.class.getResourceAsStream("/video/" + nombre)) {
            return archivo(tmp.getRoot(), nombre, in.readAllBytes());
        }
    }

    @Test
    public void infoVideoDaLaPistaDeVideo() throws Exception {
        JSObject r = ok(LF, "infoVideo", op("path", "file://" + video("corto.mp4").getPath()));
        assertEquals("video/avc", r.getString("mime"));
        assertEquals(64, r.getInt("ancho"));
        assertEquals(48, r.getInt("alto"));
        assertEquals(1000, r.getInt("duracionMs"));
        assertFalse(r.getBoolean("hdr"));
        assertTrue(ok(LF, "infoVideo", op("path", video("hlg.mp4").getPath())).getBoolean("hdr"));
        assertTrue(error(LF, "infoVideo", op("path", "/no/hay.mp4")).startsWith("No se pudo leer el video: "));
    }

    @Test
    public void convertirVideoH264LlevaProgresoSeCancelaYRechazaSinCodecs() throws Exception {
        String ruta = video("corto.mp4").getPath();
        // An id with no conversion behind it reports -1, the same value the cancelled c1 must give
        // below.
        assertEquals(-1, ok(LF, "progresoConversion", op("id", "otra")).getInt("progreso"));
        // enviar only queues a call and returns its id, so the conversion, both progress queries
        // and the cancel are all sent before any answer is awaited; the assertions rely on their
        // sending order.
        String conversion = web.enviar(LF, "convertirVideoH264", op("id", "c1", "path", ruta));
        String antes = web.enviar(LF, "progresoConversion", op("id", "c1"));
        web.enviar(LF, "cancelarConversion", op("id", "c1"));
        String despues = web.enviar(LF, "progresoConversion", op("id", "c1"));
        int pct = web.esperar(antes, 5000).getJSObject("data").getInt("progreso");
        assertTrue(pct >= 0 && pct <= 100);
        assertEquals(-1, web.esperar(despues, 5000).getJSObject("data").getInt("progreso"));
        // Once cancelled, c1 never answers, so esperar gives null after its 2 second wait.
        assertNull(web.esperar(conversion, 2000));

        // Aquí no hay códecs de vídeo ni OpenGL: el Transformer rechaza con su propio mensaje.
        JSObject r = web.esperar(web.enviar(LF, "convertirVideoH264", op("id", "c2", "path", ruta)), 30000);
        assertFalse(r.toString(), r.getBoolean("success"));
        String motivo = r.getJSObject("error").getString("message");
        assertTrue(motivo, motivo.matches("Codec exception.*|Video frame processing error|Muxer error"));
        // Even a rejected conversion must remove its vid_h264_ temporary file from the cache
        // folder.
        assertEquals(0, sistema.actividad.getCacheDir().list((d, n) -> n.startsWith("vid_h264_")).length);
    }
}
