/*
 * Checks the Subidas plugin, which posts upload notifications, sets a wake-up alarm and copies
 * files, using Robolectric's shadow notification and alarm managers to inspect what it left.
 * Notifications are looked up by three ids: progress, final message and charger question. Several
 * tests destroy the activity through its controller to cover an alarm or button firing with no web
 * layer left to tell, in which case a final notification asking to open the app is posted instead.
 * copiarArchivo is checked for the path forms it accepts and the destinations it refuses.
 */
package com.lanteno.subidas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.tordador.app.ConApp;

import org.junit.Test;

import anfitrion.ProveedorDocumentos;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;

public class SubidasTest extends ConApp {

    private static final String SU = "Subidas";
    /**
     * Notification ids for progress, final message and charger question; they must match the ids
     * the plugin posts under.
     */
    private static final int AVANCE = 7302, FINAL = 7303, PREGUNTA = 7305;

    private ShadowNotificationManager avisos() {
        return shadowOf(sistema.actividad.getSystemService(NotificationManager.class));
    }

    private ShadowAlarmManager alarmas() {
        return shadowOf(sistema.actividad.getSystemService(AlarmManager.class));
    }

    /**
     * Gives null when no notification with that id is showing, so assertNull on it proves a
     * notification was removed.
     */
    private String texto(int id) {
        Notification n = avisos().getNotification(id);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void alCargarCreaLosDosCanales() {
        NotificationManager nm = sistema.actividad.getSystemService(NotificationManager.class);
        // Both channels exist right after loading; the charger question is posted on
        // miap_subidas_aviso.
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("miap_subidas").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel("miap_subidas_aviso").getImportance());
    }

    @Test
    public void programarDejaUnaSolaAlarmaYSePuedeCancelar() throws Exception {
        // Exact alarms are allowed first, so programar must answer exacta true and schedule with
        // WINDOW_EXACT.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertTrue(ok(SU, "puedeAlarmaExacta", null).getBoolean("permitido"));
        long cuando = System.currentTimeMillis() + 3_600_000;
        // Scheduling twice replaces rather than adds: only the second time remains, as one alarm.
        ok(SU, "programar", op("cuando", cuando - 1000));
        assertTrue(ok(SU, "programar", op("cuando", cuando)).getBoolean("exacta"));
        assertEquals(1, alarmas().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm a = alarmas().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, a.getType());
        assertEquals(cuando, a.getTriggerAtMs());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, a.getWindowLengthMs());
        // The alarm's PendingIntent targets the AlarmaSubidas receiver.
        assertEquals(AlarmaSubidas.class.getName(), shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
        ok(SU, "cancelarAlarma", null);
        assertNull(alarmas().peekNextScheduledAlarm());

        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // With exact alarms denied, programar still resolves, but with exacta false.
        assertFalse(ok(SU, "programar", op("cuando", cuando)).getBoolean("exacta"));
        // Without options the call rejects with Falta la hora instead of scheduling.
        assertEquals("Falta la hora", error(SU, "programar", null));

        // Opens the system screen for granting exact alarms to this package.
        ok(SU, "abrirAjustesAlarma", null);
        Intent ajustes = sistema.abiertas().get(0);
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, ajustes.getAction());
        assertEquals(Uri.parse("package:com.tordador.app"), ajustes.getData());
    }

    @Test
    public void laAlarmaArrancaElServicioYAvisaAlJs() throws Exception {
        String escucha = web.enviar(SU, "addListener", op("eventName", "horaDeSubir"));
        // A time of now makes the alarm due at once for dispararAlarma.
        ok(SU, "programar", op("cuando", System.currentTimeMillis()));
        assertTrue(sistema.dispararAlarma());
        // The progress notification is checked only after sistema.servicios runs, so it is that
        // service work that posts it.
        sistema.servicios();
        assertEquals("Es hora de la subida programada…", texto(AVANCE));
        // With the activity alive, horaDeSubir reaches the JS listener.
        assertTrue(web.esperar(escucha, 5000).getBoolean("success"));
    }

    @Test
    public void laAlarmaSinPuenteDejaElAvisoFinal() throws Exception {
        ok(SU, "programar", op("cuando", System.currentTimeMillis()));
        // Destroying the activity leaves no bridge for the alarm to call: there is no progress
        // notification, only the final one asking to open the app.
        sistema.controlador.pause().stop().destroy();
        assertTrue(sistema.dispararAlarma());
        sistema.servicios();
        assertNull(texto(AVANCE));
        assertEquals("Toca para abrir MiAp y empezar a subir.", texto(FINAL));
    }

    @Test
    public void iniciarActualizarYTerminarLlevanLaNotificacion() throws Exception {
        ok(SU, "iniciar", op("texto", "Subiendo 1 de 3"));
        sistema.servicios();
        assertEquals("Subiendo 1 de 3", texto(AVANCE));
        // actualizar changes text and progress under the same id; progress 40 shows as
        // EXTRA_PROGRESS.
        ok(SU, "actualizar", op("texto", "Subiendo 2 de 3", "progreso", 40));
        assertEquals("Subiendo 2 de 3", texto(AVANCE));
        assertEquals(40, avisos().getNotification(AVANCE).extras.getInt(Notification.EXTRA_PROGRESS));
        ok(SU, "terminar", op("titulo", "Listo", "texto", "3 archivos subidos"));
        // terminar removes the progress notification and posts a final one with the given title
        // and text.
        sistema.servicios();
        assertNull(texto(AVANCE));
        assertEquals("3 archivos subidos", texto(FINAL));
        assertEquals("Listo", avisos().getNotification(FINAL).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void terminarAntesDeQueArranqueElServicioLoPara() throws Exception {
        // terminar comes before the service has run, yet once it does run no progress notification
        // remains.
        ok(SU, "iniciar", null);
        ok(SU, "terminar", op("texto", "Subida cancelada"));
        sistema.servicios();
        assertNull(texto(AVANCE));
        assertEquals("Subida cancelada", texto(FINAL));
    }

    @Test
    public void laPreguntaDelCargadorLlevaSusBotonesAlJs() throws Exception {
        String escucha = web.enviar(SU, "addListener", op("eventName", "accionSubida"));
        ok(SU, "preguntarCargador", op("titulo", "¿Subir ahora?", "texto", "El teléfono no está cargando"));
        Notification n = avisos().getNotification(PREGUNTA);
        assertEquals("miap_subidas_aviso", n.getChannelId());
        // Each of the two buttons maps to an accion value: Subir sin cargador gives sinCargador,
        // Esperar al cargador gives esperar.
        assertEquals(2, n.actions.length);
        assertTrue(sistema.tocarBoton("Subir sin cargador"));
        // Tapping a button removes the question.
        assertNull(avisos().getNotification(PREGUNTA));
        assertEquals("sinCargador", web.esperar(escucha, 5000).getJSObject("data").getString("accion"));

        ok(SU, "preguntarCargador", null);
        assertTrue(sistema.tocarBoton("Esperar al cargador"));
        assertEquals("esperar", web.esperar(escucha, 5000).getJSObject("data").getString("accion"));

        ok(SU, "preguntarCargador", null);
        // quitarPregunta removes the question without a tap.
        ok(SU, "quitarPregunta", null);
        assertNull(avisos().getNotification(PREGUNTA));

        ok(SU, "preguntarCargador", null);
        // With the activity destroyed, the tap falls back to the same final notification the alarm
        // uses.
        sistema.controlador.pause().stop().destroy();
        assertTrue(sistema.tocarBoton("Subir sin cargador"));
        assertEquals("Toca para abrir MiAp y empezar a subir.", texto(FINAL));
    }

    @Test
    public void copiarArchivoCopiaDentroDeFilesYRechazaLoDemas() throws Exception {
        File origen = archivo(docs, "video.mp4", "datos".getBytes());
        // The same file reached through the document provider as a content URI.
        String contenido = DocumentsContract.buildDocumentUri(ProveedorDocumentos.AUTORIDAD, "video.mp4").toString();
        File files = sistema.actividad.getFilesDir();
        for (String desde : new String[] {origen.getPath(), "file://" + origen.getPath(), contenido}) {
            ok(SU, "copiarArchivo", op("desde", desde, "hacia", "subidas/v.mp4"));
            assertEquals("datos", new String(Files.readAllBytes(new File(files, "subidas/v.mp4").toPath())));
            new File(files, "subidas/v.mp4").delete();
        }
        // A destination containing .. is refused.
        assertEquals("Ruta de destino no válida", error(SU, "copiarArchivo", op("desde", origen.getPath(), "hacia", "../x")));
        assertEquals("Faltan rutas", error(SU, "copiarArchivo", op("desde", origen.getPath())));
        assertTrue(error(SU, "copiarArchivo", op("desde", "/no/hay.mp4", "hacia", "b.mp4")).startsWith("No se pudo copiar"));
        // A failed copy leaves no file at the destination.
        assertFalse(new File(files, "b.mp4").exists());
    }
}
