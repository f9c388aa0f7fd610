/*
 * Converts a video file to an MP4 with H.264 video and AAC audio. If the short side is larger than
 * 1080 it is scaled down to 1080, and HDR is tone-mapped to SDR. Each conversion is tracked by an
 * id the caller chooses. MediaExtractor reads the input on the caller's thread to find its short
 * side, then a runnable posted to the main looper builds and starts the Transformer. Two static
 * maps keyed by id hold the running Transformer and the last known percentage. They are read and
 * written only in main-looper runnables and in the Transformer listener. Progress queries and
 * cancellation are posted too, so they run after any start for the same id that was posted before
 * them.
 */
package com.lanteno.largefile;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.effect.Presentation;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.EditedMediaItemSequence;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

/**
 * Convierte un vídeo a MP4 con vídeo H.264 y audio AAC, reduciendo el lado menor a 1080 si es
 * mayor (sin ampliar) y pasando HDR a SDR. Todo el ciclo del Transformer corre en el hilo
 * principal (sus callbacks y operaciones son main-thread); la API pública es thread-safe
 * (postea al hilo principal). Progreso consultable por id; cancelable.
 */
public class ConversorVideo {

    /** Resolución menor a partir de la cual se reescala (lado corto). */
    private static final int LADO_MENOR_OBJETIVO = 1080;

    /**
     * Completion callback. listo gets the output path on success and error gets a message on
     * failure, both from the Transformer listener or the posted start runnable.
     */
    public interface Resultado {
        void listo(String rutaSalida);
        void error(String mensaje);
    }

    /**
     * Main-looper handler that every touch of a Transformer or of the two maps goes through.
     */
    private static final Handler principal = new Handler(Looper.getMainLooper());
    /**
     * Transformers still running, keyed by conversion id. The entry is removed on completion,
     * error, failed start or cancellation.
     */
    private static final Map<String, Transformer> activos = new HashMap<>();
    /**
     * Last known percentage per id. Success leaves 100 here so later queries still see completion,
     * while error and cancel remove it so queries then get -1.
     */
    private static final Map<String, Integer> progreso = new HashMap<>();

    /** Inspecciona las pistas de vídeo del MP4 con MediaExtractor (no requiere instanciar un decoder). */
    public static Map<String, Object> info(String rutaEntrada) throws Exception {
        // The extractor is released in finally, whether a track is found, none is found, or
        // setDataSource throws; that exception reaches the caller.
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(rutaEntrada);
            Map<String, Object> resultado = new HashMap<>();
            // Only the first track whose MIME starts with video/ is reported. A missing width,
            // height or duration key becomes 0.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat formato = extractor.getTrackFormat(i);
                String mime = formato.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    resultado.put("mime", mime);
                    resultado.put("ancho", formato.containsKey(MediaFormat.KEY_WIDTH) ? formato.getInteger(MediaFormat.KEY_WIDTH) : 0);
                    resultado.put("alto", formato.containsKey(MediaFormat.KEY_HEIGHT) ? formato.getInteger(MediaFormat.KEY_HEIGHT) : 0);
                    long duracionUs = formato.containsKey(MediaFormat.KEY_DURATION) ? formato.getLong(MediaFormat.KEY_DURATION) : 0L;
                    // MediaFormat gives duration in microseconds, and integer division turns it
                    // into milliseconds: 12,345,678 us gives 12345 ms.
                    resultado.put("duracionMs", duracionUs / 1000);
                    boolean hdr = false;
                    if (formato.containsKey(MediaFormat.KEY_COLOR_TRANSFER)) {
                        int transfer = formato.getInteger(MediaFormat.KEY_COLOR_TRANSFER);
                        // HDR is flagged only for HLG or ST 2084 transfer. A missing key or any
                        // other transfer counts as not HDR.
                        hdr = transfer == MediaFormat.COLOR_TRANSFER_HLG || transfer == MediaFormat.COLOR_TRANSFER_ST2084;
                    }
                    resultado.put("hdr", hdr);
                    return resultado;
                }
            }
            // With no video track the map holds only an empty mime, without size keys.
            resultado.put("mime", "");
            return resultado;
        } finally {
            extractor.release();
        }
    }

    /** Convierte entrada→salida. */
    public static void convertir(Context context, String id, String rutaEntrada, String rutaSalida, Resultado cb) {
        // Stays 0 when inspection throws or reports no size, which keeps the scaling step off.
        int ladoMenor = 0;
        try {
            Map<String, Object> d = info(rutaEntrada);
            int ancho = d.containsKey("ancho") ? (Integer) d.get("ancho") : 0;
            int alto = d.containsKey("alto") ? (Integer) d.get("alto") : 0;
            // Example: 3840x2160 gives 2160, above 1080, so it is scaled, while 1280x720 gives 720
            // and is kept. min ignores orientation, so portrait sources behave the same.
            ladoMenor = Math.min(ancho, alto);
        } catch (Exception ignore) {
            // Si no se pudo inspeccionar, se convierte sin reescalado.
        }
        final int ladoMenorFinal = ladoMenor;

        // Building, starting and listening to the Transformer all happen on the main looper from
        // here on, while the file inspection above stays on the caller's thread.
        principal.post(() -> {
            try {
                File salida = new File(rutaSalida);
                if (salida.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    salida.delete();
                }

                List<Effect> videoEfectos = new ArrayList<>();
                // Escala al lado corto 1080 solo si el origen es mayor (no amplía).
                if (ladoMenorFinal > LADO_MENOR_OBJETIVO) {
                    // Scales so the short side becomes 1080 and keeps the aspect ratio, so
                    // 3840x2160 becomes 1920x1080.
                    videoEfectos.add(Presentation.createForShortSide(LADO_MENOR_OBJETIVO));
                }

                // The audio effect list is empty, and the video list holds the scaling step or
                // nothing.
                EditedMediaItem item = new EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(new File(rutaEntrada))))
                        .setEffects(new Effects(Collections.emptyList(), videoEfectos))
                        .build();

                Composition composicion = new Composition.Builder(
                        new EditedMediaItemSequence.Builder(item).build())
                        .setHdrMode(Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL)
                        .build();

                Transformer transformer = new Transformer.Builder(context)
                        .setVideoMimeType(MimeTypes.VIDEO_H264)
                        .setAudioMimeType(MimeTypes.AUDIO_AAC)
                        .addListener(new Transformer.Listener() {
                            @Override
                            public void onCompleted(Composition composicion, ExportResult resultado) {
                                // On success the id leaves the active map but keeps 100 in
                                // progreso, and then the caller gets the output path.
                                activos.remove(id);
                                progreso.put(id, 100);
                                cb.listo(rutaSalida);
                            }

                            @Override
                            public void onError(Composition composicion, ExportResult resultado, ExportException e) {
                                // On failure both entries for the id are dropped and the partial
                                // output is deleted before the caller is told.
                                activos.remove(id);
                                progreso.remove(id);
                                // Borra el parcial para no dejar basura (cancelación o fallo).
                                File parcial = new File(rutaSalida);
                                if (parcial.exists()) {
                                    //noinspection ResultOfMethodCallIgnored
                                    parcial.delete();
                                }
                                // A null exception message is replaced by a fixed text, so error
                                // never receives null.
                                cb.error(e.getMessage() != null ? e.getMessage() : "No se pudo convertir el video");
                            }
                        })
                        .build();

                // Registered before start, so a progress query or cancel posted later finds this
                // Transformer. Progress reads 0 until the Transformer reports a value.
                activos.put(id, transformer);
                progreso.put(id, 0);
                transformer.start(composicion, rutaSalida);
            } catch (Exception e) {
                // Any exception while building or starting clears the id and reports through the
                // same error callback.
                activos.remove(id);
                progreso.remove(id);
                cb.error(e.getMessage() != null ? e.getMessage() : "No se pudo iniciar la conversión");
            }
        });
    }

    /** Devuelve el porcentaje actual (0..100), -1 si no se conoce — vía callback (no bloquea el hilo). */
    public static void progreso(String id, IntConsumer cb) {
        // Runs on the main looper, where the Transformer lives, and delivers the answer through cb
        // instead of returning it.
        principal.post(() -> {
            Transformer transformer = activos.get(id);
            if (transformer != null) {
                ProgressHolder holder = new ProgressHolder();
                // The stored value is refreshed only when progress is available; otherwise the
                // last stored value, such as 0 right after start, is reported.
                if (transformer.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) {
                    progreso.put(id, holder.progress);
                }
            }
            Integer valor = progreso.get(id);
            // -1 means the id is unknown: never started, failed, or cancelled.
            cb.accept(valor == null ? -1 : valor);
        });
    }

    /** Cancela la exportación en curso y borra el parcial. */
    public static void cancelar(final String id, final String rutaSalida) {
        principal.post(() -> {
            // Removing the id before cancel makes later progress queries answer -1 right away.
            Transformer transformer = activos.remove(id);
            progreso.remove(id);
            if (transformer != null) {
                transformer.cancel();
            }
            // The partial file is deleted even if no Transformer was running for the id. A null
            // path skips this step.
            if (rutaSalida != null) {
                File parcial = new File(rutaSalida);
                if (parcial.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    parcial.delete();
                }
            }
        });
    }
}
