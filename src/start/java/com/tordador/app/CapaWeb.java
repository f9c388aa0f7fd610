package com.tordador.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import anfitrion.SombraWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Hace de capa web (el lugar de native-bridge.js): postea al puente cada llamada como
 * {type:"message", callbackId, pluginId, methodName, options} y recoge, en orden, cada respuesta
 * y cada evento que Capacitor devuelve con window.Capacitor.fromNative(…).
 */
public class CapaWeb {

    private final MessageHandler puente;
    private final Consumer<String> eco;
    private final List<JSObject> llegados = new ArrayList<>();
    private final Map<String, Integer> entregados = new HashMap<>();
    private int contador;

    /** eco recibe cada mensaje que llega, tal como Capacitor lo envía; puede ser null. */
    public CapaWeb(BridgeActivity actividad, Consumer<String> eco) {
        this.puente = (MessageHandler) shadowOf(actividad.getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
        this.eco = eco;
    }

    /** Postea la llamada y devuelve su callbackId, sin esperar. */
    public String enviar(String pluginId, String metodo, JSObject opciones) {
        String callbackId = String.valueOf(++contador);
        JSObject m = new JSObject();
        m.put("type", "message");
        m.put("callbackId", callbackId);
        m.put("pluginId", pluginId);
        m.put("methodName", metodo);
        m.put("options", opciones != null ? opciones : new JSObject());
        puente.postMessage(m.toString());
        return callbackId;
    }

    /** Postea la llamada y espera su respuesta (hasta 20 s); null si no llegó. */
    public JSObject llamar(String pluginId, String metodo, JSObject opciones) {
        return esperar(enviar(pluginId, metodo, opciones), 20000);
    }

    /**
     * El siguiente mensaje para callbackId que esperar aún no devolvió (la respuesta, o el
     * siguiente evento de un addListener); procesa el hilo principal hasta que llegue o pasen ms.
     */
    public JSObject esperar(String callbackId, long ms) {
        int vistos = entregados.getOrDefault(callbackId, 0);
        long fin = System.currentTimeMillis() + ms;
        do {
            procesar();
            List<JSObject> suyos = de(callbackId);
            if (suyos.size() > vistos) {
                entregados.put(callbackId, vistos + 1);
                return suyos.get(vistos);
            }
            dormir();
        } while (System.currentTimeMillis() < fin);
        return null;
    }

    /** Deja pasar ms procesando el hilo principal y recogiendo lo que llegue. */
    public void pasar(long ms) {
        long fin = System.currentTimeMillis() + ms;
        do {
            procesar();
            dormir();
        } while (System.currentTimeMillis() < fin);
        procesar();
    }

    /** Los mensajes llegados para callbackId (la respuesta, o los eventos de un addListener). */
    public List<JSObject> de(String callbackId) {
        List<JSObject> suyos = new ArrayList<>();
        for (JSObject m : llegados) if (callbackId.equals(m.getString("callbackId"))) suyos.add(m);
        return suyos;
    }

    private void procesar() {
        shadowOf(Looper.getMainLooper()).idle();
        String s;
        while ((s = SombraWebView.mensajes.poll()) != null) {
            try {
                llegados.add(new JSObject(s));
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(s, e);
            }
            if (eco != null) eco.accept(s);
        }
    }

    private static void dormir() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
