/*
 * Foreground service that carries the scheduled-upload progress notification, plus static helpers
 * for the related standalone notifications. A start command stores the running instance in the
 * static activo field, builds a progress notification without a bar and enters the foreground.
 * actualizar and terminar then act on that instance from static code. notificarFinal,
 * preguntarCargador and quitarPregunta post or remove notifications under their own IDs, button
 * actions route back to AlarmaSubidas, and tapping any notification opens the app's launch
 * activity.
 */
package com.lanteno.subidas;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.tordador.app.R;

/**
 * Servicio en primer plano de las subidas programadas. Muestra la
 * notificación de avance y, al terminar, una notificación final.
 */
public class ServicioSubidas extends Service {

    static final String ACCION_ALARMA = "com.lanteno.subidas.ALARMA";
    static final String ACCION_ACTUALIZAR = "com.lanteno.subidas.ACTUALIZAR";

    /**
     * Separate IDs keep the progress, final message and charger question as three independent
     * notifications. Posting again with the same ID replaces the earlier one.
     */
    private static final int ID_AVANCE = 7302;
    private static final int ID_FINAL = 7303;
    private static final int ID_PREGUNTA = 7305;

    /**
     * Holds the running instance, or null when stopped. The static helpers use it to tell whether
     * the service is up.
     */
    private static ServicioSubidas activo;

    /**
     * Set by terminar and cleared by SubidasPlugin.iniciar, so a start that iniciar sent and that
     * reaches onStartCommand after terminar stops again at once.
     */
    static volatile boolean parar;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        activo = this;
        SubidasPlugin.crearCanal(this);

        boolean alarma = intent != null && ACCION_ALARMA.equals(intent.getAction());
        // The alarm message is used for ACCION_ALARMA. Otherwise the text comes from the texto
        // extra if present, or from a default "preparing" message.
        String texto = alarma
                ? "Es hora de la subida programada…"
                : (intent != null && intent.getStringExtra("texto") != null
                ? intent.getStringExtra("texto")
                : "Preparando la subida…");
        Notification n = avance(this, texto, -1);
        // AlarmaSubidas starts this service through startForegroundService, which requires
        // startForeground to follow promptly. From API 29 the data-sync type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(ID_AVANCE, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(ID_AVANCE, n);
        }
        // terminar llegó antes que este arranque: se cierra sin más aviso
        if (!alarma && parar) terminar(this, null, null);

        // avisarHora returning false means the alarm reached no listener. The service then stops
        // right after entering the foreground and leaves a tap-to-open notification.
        if (alarma && !SubidasPlugin.avisarHora()) {
            // Nadie atiende la alarma: se cierra el servicio con un aviso
            terminar(this, "Subida programada", "Toca para abrir MiAp y empezar a subir.");
        }

        // Si Android lo mata, no se relanza
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called by the system when the foreground time limit for this service type runs out. terminar
     * stops the service and leaves a paused notice.
     */
    @Override
    public void onTimeout(int startId, int fgsType) {
        // Tope de tiempo del servicio en primer plano
        terminar(this, "Subida en pausa",
                "Android pausó la subida. Abre MiAp para continuar.");
    }

    @Override
    public void onDestroy() {
        // Clears activo only if it still points to this instance, so a newer registered instance
        // is not lost.
        if (activo == this) activo = null;
        super.onDestroy();
    }

    static void actualizar(Context contexto, String texto, int porcentaje) {
        // Does nothing when no service is running, so a progress update after terminar cannot
        // repost the ongoing notification.
        if (activo == null) return;
        NotificationManager nm = contexto.getSystemService(NotificationManager.class);
        if (nm != null) nm.notify(ID_AVANCE, avance(contexto, texto, porcentaje));
    }

    static void terminar(Context contexto, String titulo, String texto) {
        // activo is read once and cleared before stopping, so a repeated call finds null and only
        // posts the message. A null or empty text stops the service without a final notification.
        parar = true;
        ServicioSubidas yo = activo;
        if (yo != null) {
            activo = null;
            yo.stopForeground(STOP_FOREGROUND_REMOVE);
            yo.stopSelf();
        }
        if (texto != null && !texto.isEmpty()) {
            notificarFinal(contexto, titulo, texto);
        }
    }

    /** Notificación independiente del servicio (sin ser foreground). */
    static void notificarFinal(Context contexto, String titulo, String texto) {
        SubidasPlugin.crearCanal(contexto);
        NotificationManager nm = contexto.getSystemService(NotificationManager.class);
        if (nm == null) return;
        Notification n = new NotificationCompat.Builder(contexto, SubidasPlugin.CANAL)
                .setSmallIcon(R.drawable.ic_stat_miap)
                .setContentTitle(titulo)
                .setContentText(texto)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(texto))
                .setAutoCancel(true)
                .setContentIntent(abrirApp(contexto))
                .build();
        // All final messages share ID_FINAL, so each one replaces the previous one.
        nm.notify(ID_FINAL, n);
    }

    /** Pregunta con botones: subir sin cargador o esperar al cargador. */
    static void preguntarCargador(Context contexto, String titulo, String texto) {
        SubidasPlugin.crearCanal(contexto);
        NotificationManager nm = contexto.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Posts on the miap_subidas_aviso channel, separate from the progress channel. Request
        // codes 7306 and 7307 give each button its own PendingIntent.
        Notification n = new NotificationCompat.Builder(contexto, SubidasPlugin.CANAL_AVISO)
                .setSmallIcon(R.drawable.ic_stat_miap)
                .setContentTitle(titulo)
                .setContentText(texto)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(texto))
                .setAutoCancel(true)
                .setContentIntent(abrirApp(contexto))
                .addAction(0, "Subir sin cargador",
                        accion(contexto, AlarmaSubidas.ACCION_SIN_CARGADOR, 7306))
                .addAction(0, "Esperar al cargador",
                        accion(contexto, AlarmaSubidas.ACCION_ESPERAR, 7307))
                .build();
        nm.notify(ID_PREGUNTA, n);
    }

    static void quitarPregunta(Context contexto) {
        NotificationManager nm = contexto.getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(ID_PREGUNTA);
    }

    // --- helpers internos ---

    private static PendingIntent accion(Context contexto, String accion, int requestCode) {
        // Explicit broadcast to AlarmaSubidas. FLAG_IMMUTABLE stops the holder of the
        // PendingIntent from altering the intent.
        Intent i = new Intent(contexto, AlarmaSubidas.class);
        i.setAction(accion);
        return PendingIntent.getBroadcast(contexto, requestCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static Notification avance(Context contexto, String texto, int porcentaje) {
        NotificationCompat.Builder b = new NotificationCompat.Builder(contexto, SubidasPlugin.CANAL)
                .setSmallIcon(R.drawable.ic_stat_miap)
                .setContentTitle("MiAp · Subidas a Mi equipo")
                .setContentText(texto)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(abrirApp(contexto));
        // A negative percentage, such as the -1 from onStartCommand, shows no bar. A value from 0
        // to 100 shows a determinate bar out of 100.
        if (porcentaje >= 0) {
            b.setProgress(100, porcentaje, false);
        }
        return b.build();
    }

    private static PendingIntent abrirApp(Context contexto) {
        Intent i = contexto.getPackageManager().getLaunchIntentForPackage(contexto.getPackageName());
        // Falls back to an empty Intent when there is no launch intent, so the PendingIntent can
        // still be built. The fixed request code 7304 with FLAG_UPDATE_CURRENT makes every
        // notification share one open-app PendingIntent.
        if (i == null) i = new Intent();
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(contexto, 7304, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
