package com.tordador.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPackageManager;

import anfitrion.ProveedorDocumentos;
import anfitrion.SombraWebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hace del teléfono alrededor de la app (lo que no es la app): crea MainActivity como Android,
 * contesta a las actividades que la app pide con resultado (selectores y cámara), entrega
 * compartidos, dispara la alarma, toca botones de notificaciones y arranca los servicios que la
 * app pide. Las apps del teléfono que la app abre (documentos, cámara, selector de apps, ajustes y
 * un editor, com.ejemplo.editor) son stand-ins: actividades instaladas que solo se anotan.
 */
public class Sistema {

    public static final String EDITOR = "com.ejemplo.editor";

    public final ActivityController<MainActivity> controlador;
    public final MainActivity actividad;
    private final Context app;
    private final Map<String, ServiceController<? extends Service>> servicios = new LinkedHashMap<>();
    private int inicios;
    private Map<Integer, String> avisos = new LinkedHashMap<>();

    /** Abre la app con intent; documentos es la carpeta del proveedor de almacenamiento. */
    public Sistema(Intent intent, File documentos) {
        SombraWebView.mensajes.clear();
        SombraWebView.instalarPaquete();
        ProveedorDocumentos.raiz = documentos;
        ProviderInfo info = new ProviderInfo();
        info.authority = ProveedorDocumentos.AUTORIDAD;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(ProveedorDocumentos.class).create(info);
        instalarApps();
        controlador = Robolectric.buildActivity(MainActivity.class, intent).setup();
        actividad = controlador.get();
        app = actividad.getApplicationContext();
    }

    /** Las apps del teléfono que la app puede abrir. */
    private void instalarApps() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        IntentFilter doc = filtro(Intent.ACTION_OPEN_DOCUMENT, "*/*");
        doc.addCategory(Intent.CATEGORY_OPENABLE);
        instalar(pm, "com.android.documentsui", "Documentos", doc);
        instalar(pm, "com.android.documentsui", "Carpetas", filtro(Intent.ACTION_OPEN_DOCUMENT_TREE, null));
        instalar(pm, "com.android.camera", "Camara", filtro(MediaStore.ACTION_VIDEO_CAPTURE, null));
        instalar(pm, "com.android.intentresolver", "Selector", filtro(Intent.ACTION_CHOOSER, null));
        IntentFilter ajustes = filtro(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, null);
        ajustes.addDataScheme("package");
        instalar(pm, "com.android.settings", "Alarmas", ajustes);
        instalar(pm, EDITOR, "Editor", filtro(Intent.ACTION_VIEW, "*/*"));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    private static IntentFilter filtro(String accion, String tipo) {
        IntentFilter f = new IntentFilter(accion);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        if (tipo != null) {
            try {
                f.addDataType(tipo);
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new IllegalArgumentException(tipo, e);
            }
        }
        return f;
    }

    private static void instalar(ShadowPackageManager pm, String paquete, String clase, IntentFilter f) {
        ComponentName c = new ComponentName(paquete, paquete + "." + clase);
        pm.addActivityIfNotPresent(c);
        pm.addIntentFilterForActivity(c, f);
    }

    /** Las actividades que la app abrió desde la última vez. */
    public List<Intent> abiertas() {
        List<Intent> lista = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(actividad).getNextStartedActivity()) != null) lista.add(i);
        return lista;
    }

    /** ¿Espera la app el resultado de una actividad? */
    public boolean esperaResultado() {
        return shadowOf(actividad).peekNextStartedActivityForResult() != null;
    }

    /**
     * Contesta a la actividad pedida con resultado, como lo haría el selector o la cámara. Si
     * archivo no es null, antes lo escribe en el EXTRA_OUTPUT del pedido (lo que hace la cámara).
     */
    public Intent responder(int codigo, Intent datos, File archivo) throws Exception {
        ShadowActivity.IntentForResult pedido = shadowOf(actividad).getNextStartedActivityForResult();
        if (pedido == null) throw new IllegalStateException("La app no espera ningún resultado");
        Uri salida = pedido.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        if (archivo != null && salida != null) {
            try (InputStream in = new FileInputStream(archivo);
                 OutputStream out = app.getContentResolver().openOutputStream(salida)) {
                in.transferTo(out);
            }
        }
        shadowOf(actividad).receiveResult(pedido.intent, codigo, datos);
        return pedido.intent;
    }

    /** Un compartido que llega con la app abierta. */
    public void compartir(Intent intent) {
        controlador.newIntent(intent);
    }

    /** Un intent de compartir (SEND con un archivo, SEND_MULTIPLE con varios). */
    public static Intent intentCompartir(List<Uri> uris) {
        Intent i;
        if (uris.size() == 1) {
            i = new Intent(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            i = new Intent(Intent.ACTION_SEND_MULTIPLE);
            i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(uris));
        }
        i.setType("*/*");
        return i;
    }

    /** Dispara la próxima alarma programada; false si no hay ninguna. */
    public boolean dispararAlarma() {
        ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm a = am.peekNextScheduledAlarm();
        if (a == null) return false;
        am.fireAlarm(a);
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** Toca el botón con ese texto en una notificación de la app; false si no hay ninguno. */
    public boolean tocarBoton(String texto) throws PendingIntent.CanceledException {
        for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification.Action[] acciones = n.getNotification().actions;
            if (acciones == null) continue;
            for (Notification.Action a : acciones) {
                if (texto.equals(String.valueOf(a.title))) {
                    a.actionIntent.send();
                    shadowOf(Looper.getMainLooper()).idle();
                    return true;
                }
            }
        }
        return false;
    }

    /** Las notificaciones de la app que aparecieron o cambiaron desde la última vez. */
    public List<String> avisos() {
        Map<Integer, String> ahora = new LinkedHashMap<>();
        List<String> nuevos = new ArrayList<>();
        for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Bundle e = n.getNotification().extras;
            String s = e.getString(Notification.EXTRA_TITLE) + ": " + e.getCharSequence(Notification.EXTRA_TEXT)
                    + (e.getInt(Notification.EXTRA_PROGRESS_MAX) > 0 ? " (" + e.getInt(Notification.EXTRA_PROGRESS) + " %)" : "");
            ahora.put(n.getId(), s);
            if (!s.equals(avisos.get(n.getId()))) nuevos.add(s);
        }
        avisos = ahora;
        return nuevos;
    }

    /** Arranca los servicios que la app pidió y destruye los que se pararon, como Android. */
    @SuppressWarnings("unchecked")
    public void servicios() throws ClassNotFoundException {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String clase = i.getComponent().getClassName();
            ServiceController<? extends Service> s = servicios.get(clase);
            if (s == null) {
                s = Robolectric.buildService((Class<? extends Service>) Class.forName(clase), i).create();
                servicios.put(clase, s);
            }
            s.withIntent(i).startCommand(0, ++inicios);
        }
        servicios.values().removeIf(s -> {
            if (!shadowOf(s.get()).isStoppedBySelf()) return false;
            s.destroy();
            return true;
        });
    }
}
