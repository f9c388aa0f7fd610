package com.tordador.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;


import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

/** Base de las pruebas: la app abierta por Sistema y llamada por CapaWeb, como en el inicio. */
@RunWith(RobolectricTestRunner.class)
public abstract class ConApp {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected File docs;
    protected Sistema sistema;
    protected CapaWeb web;

    @Before
    public void abrir() throws Exception {
        // FileProvider guarda en un estático las raíces del primer contexto; cada prueba tiene otra
        // carpeta de datos, cosa que en un teléfono no pasa.
        Field raices = FileProvider.class.getDeclaredField("sCache");
        raices.setAccessible(true);
        ((Map<?, ?>) raices.get(null)).clear();
        docs = tmp.newFolder("docs");
        sistema = new Sistema(intentInicial(), docs);
        web = new CapaWeb(sistema.actividad, null);
    }

    protected Intent intentInicial() {
        return new Intent(Intent.ACTION_MAIN);
    }

    protected static JSObject op(Object... pares) {
        JSObject o = new JSObject();
        for (int i = 0; i < pares.length; i += 2) o.put((String) pares[i], pares[i + 1]);
        return o;
    }

    /** La respuesta de una llamada que debe resolver: su data. */
    protected JSObject ok(String plugin, String metodo, JSObject opciones) throws Exception {
        JSObject r = web.llamar(plugin, metodo, opciones);
        assertNotNull(metodo + " sin respuesta", r);
        assertTrue(r.toString(), r.getBoolean("success"));
        JSObject d = r.getJSObject("data");
        return d != null ? d : new JSObject();
    }

    /** El mensaje de una llamada que debe rechazar. */
    protected String error(String plugin, String metodo, JSObject opciones) throws Exception {
        JSObject r = web.llamar(plugin, metodo, opciones);
        assertNotNull(metodo + " sin respuesta", r);
        assertFalse(r.toString(), r.getBoolean("success"));
        return r.getJSObject("error").getString("message");
    }

    protected Intent pedido;

    /** Llama un método que abre una actividad con resultado, contesta como el sistema y da la respuesta. */
    protected JSObject conResultado(String plugin, String metodo, JSObject opciones, int codigo,
            Intent datos, File archivo) throws Exception {
        String id = web.enviar(plugin, metodo, opciones);
        for (int i = 0; i < 500 && !sistema.esperaResultado(); i++) web.pasar(10);
        pedido = sistema.responder(codigo, datos, archivo);
        JSObject r = web.esperar(id, 20000);
        assertNotNull(metodo + " sin respuesta", r);
        return r;
    }

    protected File archivo(File dir, String nombre, byte[] datos) throws Exception {
        File f = new File(dir, nombre);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), datos);
        return f;
    }
}
