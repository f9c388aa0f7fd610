/*
 * Handles two kinds of broadcast: the two buttons on the charger question and the scheduled upload
 * alarm. A button press dismisses the question through ServicioSubidas and passes the choice to
 * SubidasPlugin. Any other action counts as the alarm and starts ServicioSubidas in the
 * foreground; if that start throws, it tries SubidasPlugin.avisarHora and otherwise posts a final
 * notification.
 */
package com.lanteno.subidas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * Receptor de las alarmas de subida programada y de los botones de la
 * pregunta sobre el cargador.
 *  - Botones: quita la pregunta y pasa la respuesta al puente.
 *  - Hora programada: arranca el servicio en primer plano; si Android no lo
 *    permite, deja un aviso.
 */
public class AlarmaSubidas extends BroadcastReceiver {

    /**
     * ServicioSubidas.accion builds the question's button PendingIntents with these two action
     * strings, so both classes must keep them equal.
     */
    static final String ACCION_SIN_CARGADOR = "com.lanteno.subidas.SIN_CARGADOR";
    static final String ACCION_ESPERAR = "com.lanteno.subidas.ESPERAR";

    @Override
    public void onReceive(Context contexto, Intent intent) {
        String accion = intent != null ? intent.getAction() : null;

        // Botones de la pregunta de recarga
        if (ACCION_SIN_CARGADOR.equals(accion) || ACCION_ESPERAR.equals(accion)) {
            ServicioSubidas.quitarPregunta(contexto);
            boolean sinCargador = ACCION_SIN_CARGADOR.equals(accion);
            // avisarAccion reports whether the choice was delivered. If it was not and the user
            // chose to upload without the charger, a notification asks them to open the app; an
            // undelivered wait choice is simply dropped.
            boolean vivo = SubidasPlugin.avisarAccion(sinCargador ? "sinCargador" : "esperar");
            if (!vivo && sinCargador) {
                ServicioSubidas.notificarFinal(
                        contexto,
                        "Subida programada",
                        "Toca para abrir MiAp y empezar a subir.");
            }
            return;
        }

        // Hora programada: se arranca el servicio en primer plano
        try {
            // Every action other than the two buttons ends up here, including a missing action.
            Intent s = new Intent(contexto, ServicioSubidas.class);
            s.setAction(ServicioSubidas.ACCION_ALARMA);
            ContextCompat.startForegroundService(contexto, s);
        } catch (Exception e) {
            // Android prohibió arrancar el servicio: un aviso basta
            if (!SubidasPlugin.avisarHora()) {
                ServicioSubidas.notificarFinal(
                        contexto,
                        "Subida programada",
                        "Toca para abrir MiAp y empezar a subir.");
            }
        }
    }
}
