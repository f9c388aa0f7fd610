/*
 * Stand-in del anfitrión: en un teléfono, MediaExtractor lo resuelve el marco multimedia nativo.
 * Bajo Robolectric no conoce ningún archivo; esta sombra pasa el trabajo a MediaExtractorCompat
 * (androidx.media3:media3-inspector), que lee el contenedor de verdad. Solo los miembros que
 * ConversorVideo llama.
 */
package anfitrion;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import androidx.media3.inspector.MediaExtractorCompat;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

@Implements(MediaExtractor.class)
public class SombraMediaExtractor {

    private final MediaExtractorCompat lector = new MediaExtractorCompat(RuntimeEnvironment.getApplication());

    @Implementation
    protected void setDataSource(String path) throws IOException {
        lector.setDataSource(path);
    }

    @Implementation
    protected int getTrackCount() {
        return lector.getTrackCount();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return lector.getTrackFormat(index);
    }

    @Implementation
    protected void release() {
        lector.release();
    }
}
