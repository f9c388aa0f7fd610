/*
 * Runs a script of JSON lines against MainActivity under Robolectric. Each line is either a plugin
 * call sent through CapaWeb or a phone action carried out through Sistema. After every line it
 * lets 100 ms pass, starts any services the app requested, and prints the activities the app
 * opened and any new or changed notifications as one-line JSON notes, interleaved with the echoed
 * bridge messages. When a call stops waiting because the app asked for an activity result, its
 * callbackId is kept in enEspera so that a later "resultado" line can answer the request and
 * resume waiting for that reply.
 */
package com.tordador.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import anfitrion.ProveedorDocumentos;

import java.io.BufferedReader;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * El inicio de MiAp en este equipo (README): abre MainActivity bajo Robolectric y ejecuta un
 * archivo de líneas JSON. Una línea con pluginId es una llamada de la capa web; una con "host" es
 * el teléfono: resultado, compartir, alarma, boton o esperar. Imprime cada respuesta y evento.
 *   mvn -q test -Dtest=Inicio -Dguion=ARCHIVO [-Ddocumentos=CARPETA] [-Dcompartir=RUTA,RUTA]
 */
@RunWith(RobolectricTestRunner.class)
public class Inicio {

    /** Tope de espera por la respuesta de una llamada. */
    private static final long ESPERA_MS = 60000;

    private Sistema sistema;
    private CapaWeb web;
    /**
     * The callbackId of the call whose wait stopped because the app started an activity for
     * result; a "resultado" line waits on it again after answering.
     */
    private String enEspera;

    @Test
    public void arrancar() throws Exception {
        // The script path is required; without it the run fails before the app is created.
        String guion = System.getProperty("guion");
        if (guion == null) throw new IllegalArgumentException("Falta -Dguion=ARCHIVO");
        // The documents folder defaults to the working directory and is made absolute before being
        // handed to the documents provider as its root.
        File docs = new File(System.getProperty("documentos", ".")).getAbsoluteFile();
        String compartir = System.getProperty("compartir", "");
        // With no -Dcompartir the app starts like a launcher. Otherwise the comma-separated paths
        // become a share intent: "a.mp4" gives SEND with one URI, and "a.mp4,b.mp4" gives
        // SEND_MULTIPLE with two.
        Intent intent = compartir.isEmpty()
                ? new Intent(Intent.ACTION_MAIN)
                : Sistema.intentCompartir(uris(new JSONArray(compartir.split(","))));
        sistema = new Sistema(intent, docs);
        // Every message Capacitor sends back is printed as it arrives, so replies and events show
        // up in script order.
        web = new CapaWeb(sistema.actividad, System.out::println);
        try (BufferedReader r = Files.newBufferedReader(Paths.get(guion))) {
            String linea;
            while ((linea = r.readLine()) != null) {
                if (linea.isBlank()) continue;
                JSObject l = new JSObject(linea);
                // Only the presence of pluginId decides the route; any other line, even one
                // without "host", goes to host(), which reports unknown lines.
                if (l.has("pluginId")) llamada(l); else host(l);
                // Pumping before servicios() lets work posted by the line reach startService, and
                // draining abiertas() afterwards reports each started activity once.
                web.pasar(100);
                sistema.servicios();
                for (Intent i : sistema.abiertas()) System.out.println(nota("actividad", i.toUri(0)));
                for (String a : sistema.avisos()) System.out.println(nota("notificacion", a));
            }
        }
        web.pasar(300);
    }

    private void llamada(JSObject l) throws Exception {
        String id = web.enviar(l.getString("pluginId"), l.getString("methodName"),
                l.getJSObject("options", new JSObject()));
        // addListener is not waited on because its callbackId receives repeated events rather than
        // a single reply; the echo prints those events as they come.
        if ("addListener".equals(l.getString("methodName"))) return;
        esperar(id);
    }

    /** Espera la respuesta de id, salvo que la app quede esperando el resultado de una actividad. */
    private void esperar(String id) throws Exception {
        // Waits in 50 ms slices and starts requested services between slices, so a call whose
        // reply depends on a service can still finish within the 60 s cap.
        long fin = System.currentTimeMillis() + ESPERA_MS;
        while (System.currentTimeMillis() < fin) {
            if (web.esperar(id, 50) != null) return;
            sistema.servicios();
            // Once the app is waiting for an activity result, no reply can come until a
            // "resultado" line answers it, so the wait is parked instead of running out.
            if (sistema.esperaResultado()) { enEspera = id; return; }
        }
        System.out.println(nota("sin respuesta", id));
    }

    private void host(JSObject l) throws Exception {
        switch (l.getString("host", "")) {
            // One URI goes in the data field; two or more leave data null and put every URI, in
            // order, into a ClipData; none leaves datos null, as with a cancel.
            case "resultado": {
                Intent datos = null;
                List<Uri> lista = new ArrayList<>();
                if (l.has("uri")) lista.add(uri(l.getString("uri")));
                JSONArray varias = l.has("uris") ? l.getJSONArray("uris") : new JSONArray();
                for (int i = 0; i < varias.length(); i++) lista.add(uri(varias.getString(i)));
                if (!lista.isEmpty()) {
                    datos = new Intent().setData(lista.size() == 1 ? lista.get(0) : null);
                    if (lista.size() > 1) {
                        ClipData clip = ClipData.newRawUri("", lista.get(0));
                        for (int i = 1; i < lista.size(); i++) clip.addItem(new ClipData.Item(lista.get(i)));
                        datos.setClipData(clip);
                    }
                }
                // The optional "archivo" is copied by Sistema.responder into the request's
                // EXTRA_OUTPUT before the result is delivered, as a camera would.
                String archivo = l.getString("archivo");
                // The code defaults to RESULT_OK when the line has no "codigo".
                sistema.responder(l.getInteger("codigo", Activity.RESULT_OK), datos,
                        archivo != null ? new File(archivo) : null);
                if (enEspera != null) esperar(enEspera);
                break;
            }
            case "compartir":
                sistema.compartir(Sistema.intentCompartir(uris(l.getJSONArray("archivos"))));
                break;
            case "alarma":
                if (!sistema.dispararAlarma()) System.out.println(nota("alarma", "no hay alarma programada"));
                break;
            case "boton":
                if (!sistema.tocarBoton(l.getString("texto"))) System.out.println(nota("boton", "no está"));
                break;
            case "esperar":
                // "segundos" defaults to 1; the loop pumps in 200 ms steps and starts services
                // between them.
                long fin = System.currentTimeMillis() + 1000L * l.getInteger("segundos", 1);
                while (System.currentTimeMillis() < fin) {
                    web.pasar(200);
                    sistema.servicios();
                }
                break;
            default:
                System.out.println(nota("línea desconocida", l.toString()));
        }
    }

    /** Una URI tal cual, o una ruta de la carpeta de documentos (documento, o árbol si es carpeta). */
    private static Uri uri(String s) {
        // Anything containing "://" is taken as a URI. Other text is a path under the provider
        // root: a folder such as "Editados" becomes a tree URI, and a file such as "v.mp4" becomes
        // a document URI.
        if (s.contains("://")) return Uri.parse(s);
        File f = new File(ProveedorDocumentos.raiz, s);
        String id = ProveedorDocumentos.id(f);
        return f.isDirectory()
                ? DocumentsContract.buildTreeDocumentUri(ProveedorDocumentos.AUTORIDAD, id)
                : DocumentsContract.buildDocumentUri(ProveedorDocumentos.AUTORIDAD, id);
    }

    /** Para compartir: una URI tal cual, o una ruta local como file://. */
    private static List<Uri> uris(JSONArray a) throws Exception {
        List<Uri> lista = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            String s = a.getString(i);
            lista.add(s.contains("://") ? Uri.parse(s) : Uri.fromFile(new File(s).getAbsoluteFile()));
        }
        return lista;
    }

    /**
     * Notes use the shape {"sistema": que, "detalle": detalle}, which keeps them apart from the
     * bridge messages printed to the same output.
     */
    private static String nota(String que, String detalle) {
        JSObject n = new JSObject();
        n.put("sistema", que);
        n.put("detalle", detalle);
        return n.toString();
    }
}
