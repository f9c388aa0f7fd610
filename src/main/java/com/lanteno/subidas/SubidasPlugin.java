/*
 * Bridges the app's JavaScript to Android for scheduled uploads: it keeps a single wake-up alarm
 * aimed at AlarmaSubidas, drives the ServicioSubidas foreground notification, asks about the
 * charger, and copies files into the app's files directory off the main thread. A static reference
 * to the loaded plugin lets static code send events to JS. load sets that reference and
 * handleOnDestroy clears it, so the event methods report false whenever no bridge is alive. Both
 * notification channels are created on every load, but only when they do not exist yet.
 */
package com.lanteno.subidas;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Puente para que JS inicie/actualice/termine el servicio de subidas, programe la
 * alarma de subida y copie archivos a la zona propia de la app.
 */
@CapacitorPlugin(name = "Subidas")
public class SubidasPlugin extends Plugin {

    /**
     * Channel id for upload progress, which crearCanal registers with low importance.
     */
    static final String CANAL = "miap_subidas";
    // Aviso cuando llega la hora y el teléfono no está cargando.
    static final String CANAL_AVISO = "miap_subidas_aviso";

    /**
     * Shared by the static event methods. It is null before the first load and after this instance
     * is destroyed.
     */
    private static SubidasPlugin instancia;

    @Override
    public void load() {
        instancia = this;
        crearCanal(getContext());
    }

    @Override
    protected void handleOnDestroy() {
        // The identity check means that destroying an older instance after a newer load leaves the
        // newer reference in place.
        if (instancia == this) instancia = null;
    }

    /** Avisa a JS de que ha llegado la hora de subir; false si no hay puente activo. */
    static boolean avisarHora() {
        // The field is read once into a local, so a clear that happens between the null check and
        // notifyListeners cannot cause a NullPointerException.
        SubidasPlugin p = instancia;
        if (p == null || p.getBridge() == null) return false;
        // Passing true asks Capacitor to keep the event for listeners that register later.
        p.notifyListeners("horaDeSubir", new JSObject(), true);
        return true;
    }

    /** Pasa a JS la acción elegida sobre la subida; false si no hay puente activo. */
    static boolean avisarAccion(String accion) {
        SubidasPlugin p = instancia;
        if (p == null || p.getBridge() == null) return false;
        JSObject data = new JSObject();
        data.put("accion", accion);
        p.notifyListeners("accionSubida", data, true);
        return true;
    }

    static void crearCanal(Context ctx) {
        // Notification channels exist only from Android 8, so older versions skip this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // The lookup makes repeated loads do nothing, so an existing channel keeps its settings.
        if (nm.getNotificationChannel(CANAL) == null) {
            NotificationChannel canal = new NotificationChannel(
                    CANAL, "Subidas a Mi equipo", NotificationManager.IMPORTANCE_LOW);
            canal.setDescription("Avance de las subidas programadas");
            nm.createNotificationChannel(canal);
        }
        // Importancia DEFAULT: que suene y se vea.
        if (nm.getNotificationChannel(CANAL_AVISO) == null) {
            NotificationChannel canal = new NotificationChannel(
                    CANAL_AVISO, "Avisos de subidas programadas",
                    NotificationManager.IMPORTANCE_DEFAULT);
            canal.setDescription("Cuando llega la hora y el teléfono no está cargando");
            nm.createNotificationChannel(canal);
        }
    }

    // --- Planificación: una alarma única ---

    @PluginMethod
    public void programar(PluginCall call) {
        // "cuando" arrives as a JS number of epoch milliseconds. longValue drops any fraction, so
        // 1700.9 becomes 1700, and RTC_WAKEUP reads it as wall-clock time.
        Double cuando = call.getData().has("cuando") ? call.getData().optDouble("cuando") : null;
        if (cuando == null) {
            call.reject("Falta la hora");
            return;
        }
        AlarmManager alarm = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = intentAlarma(getContext());
        alarm.cancel(pi); // solo hay una: cada programación sustituye a la anterior
        long when = cuando.longValue();
        // The result is returned as "exacta", so JS can tell whether the alarm may fire later than
        // requested.
        boolean exacta = puedeExacta(alarm);
        if (exacta) {
            alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
        } else {
            alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
        }
        JSObject o = new JSObject();
        o.put("exacta", exacta);
        call.resolve(o);
    }

    @PluginMethod
    public void cancelarAlarma(PluginCall call) {
        AlarmManager alarm = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // The PendingIntent matches the one from programar, which lets the system find and cancel
        // that alarm.
        alarm.cancel(intentAlarma(getContext()));
        call.resolve();
    }

    /** ¿Puede la alarma saltar en la hora justa? Desde Android 12 hay que pedirlo. */
    @PluginMethod
    public void puedeAlarmaExacta(PluginCall call) {
        AlarmManager alarm = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        JSObject o = new JSObject();
        o.put("permitido", puedeExacta(alarm));
        call.resolve(o);
    }

    /** Abre la pantalla donde el usuario da este permiso. */
    @PluginMethod
    public void abrirAjustesAlarma(PluginCall call) {
        // Before Android 12 exact alarms need no permission, so the call resolves without opening
        // any screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Intent i = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + getContext().getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        }
        call.resolve(); // en versiones anteriores siempre se puede
    }

    private static boolean puedeExacta(AlarmManager alarm) {
        // On Android 12 and later the answer depends on whether the user has granted the
        // exact-alarm permission.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarm.canScheduleExactAlarms();
    }

    static PendingIntent intentAlarma(Context ctx) {
        Intent i = new Intent(ctx, AlarmaSubidas.class);
        // The fixed request code and the identical intent make every call yield the same
        // PendingIntent, which keeps only one alarm alive.
        return PendingIntent.getBroadcast(ctx, 7301, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @PluginMethod
    public void iniciar(PluginCall call) {
        try {
            Intent i = new Intent(getContext(), ServicioSubidas.class);
            i.setAction(ServicioSubidas.ACCION_ACTUALIZAR);
            i.putExtra("texto", call.getString("texto", "Preparando la subida…"));
            ServicioSubidas.parar = false;
            // This can throw when the system refuses to start a foreground service, and the catch
            // turns that into a NO_PERMITIDO rejection.
            ContextCompat.startForegroundService(getContext(), i);
            call.resolve();
        } catch (Exception e) {
            // Android puede impedir arrancar el servicio en primer plano.
            call.reject("NO_PERMITIDO", e);
        }
    }

    @PluginMethod
    public void actualizar(PluginCall call) {
        ServicioSubidas.actualizar(getContext(),
                call.getString("texto", ""),
                call.getInt("progreso", -1));
        call.resolve();
    }

    @PluginMethod
    public void terminar(PluginCall call) {
        ServicioSubidas.terminar(getContext(),
                call.getString("titulo", "MiAp"),
                call.getString("texto", ""));
        call.resolve();
    }

    /** Hora de subir con el teléfono sin cargar: se pregunta por notificación. */
    @PluginMethod
    public void preguntarCargador(PluginCall call) {
        ServicioSubidas.preguntarCargador(getContext(),
                call.getString("titulo", "Subida programada"),
                call.getString("texto", ""));
        call.resolve();
    }

    /** Quita la notificación de la pregunta. */
    @PluginMethod
    public void quitarPregunta(PluginCall call) {
        ServicioSubidas.quitarPregunta(getContext());
        call.resolve();
    }

    /**
     * Copia un archivo (uri content://, file:// o ruta suelta) a la carpeta propia de la
     * app, en un hilo aparte, sin pasar el archivo por el WebView. Si falla, borra la copia.
     */
    @PluginMethod
    public void copiarArchivo(PluginCall call) {
        String desde = call.getString("desde");
        String hacia = call.getString("hacia");
        if (desde == null || hacia == null) {
            call.reject("Faltan rutas");
            return;
        }
        File base = getContext().getFilesDir();
        // "hacia" is resolved against the files directory and validated before any thread starts.
        File destino = new File(base, hacia);
        try {
            // A value such as "../x" canonicalises outside base and is rejected here.
            if (!dentroDe(base, destino)) {
                call.reject("Ruta de destino no válida");
                return;
            }
        } catch (IOException e) {
            call.reject("Ruta de destino no válida", e);
            return;
        }
        // The copy runs on its own thread. The call stays pending until that thread resolves or
        // rejects it.
        new Thread(() -> {
            boolean abierto = false;
            try {
                Uri origen;
                if (desde.startsWith("content://") || !desde.startsWith("file://")) {
                    // content:// o ruta suelta
                    origen = desde.startsWith("content://") ? Uri.parse(desde) : Uri.fromFile(new File(desde));
                } else {
                    origen = Uri.parse(desde);
                }
                File padre = destino.getParentFile();
                // The mkdirs result is ignored. A failure here surfaces when FileOutputStream
                // tries to open the target.
                if (padre != null) padre.mkdirs();
                try (InputStream in = getContext().getContentResolver().openInputStream(origen);
                     FileOutputStream out = new FileOutputStream(destino)) {
                    abierto = true;
                    // By this point the output file is already open, so throwing here lets the
                    // catch delete the empty file.
                    if (in == null) throw new IOException("No se pudo abrir el archivo");
                    // The loop copies in 256 KiB chunks until read returns -1.
                    byte[] buf = new byte[256 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                }
                call.resolve();
            } catch (Exception e) {
                // Removes a partial or empty copy so a failed copy leaves no file behind; a
                // destination that was never opened is left as it was.
                if (abierto) destino.delete();
                call.reject("No se pudo copiar: " + e.getMessage(), e);
            }
        }).start();
    }

    private static boolean dentroDe(File base, File f) throws IOException {
        // Canonical paths resolve ".." and symbolic links before the two paths are compared.
        String b = base.getCanonicalPath();
        String p = f.getCanonicalPath();
        // The trailing separator stops a sibling such as ".../files2/x" from matching base
        // ".../files". It also rejects the base itself, since an empty "hacia" gives p equal to b.
        return p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
    }
}
