/*
 * Starts the app, checks that each of the five named plugins has an instance, then makes one call
 * through the web layer and expects an empty file list.
 */
package com.tordador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.getcapacitor.JSObject;

import org.junit.Test;

public class MainActivityTest extends ConApp {

    @Test
    public void arrancaConLosCincoPluginsYRespondeAUnaLlamada() throws Exception {
        for (String id : new String[] {"CapacitorSQLite", "LargeFile", "ShareReceiver", "LocalServer", "Subidas"}) {
            assertNotNull(id, sistema.actividad.getBridge().getPlugin(id).getInstance());
        }
        JSObject r = ok("ShareReceiver", "getSharedFiles", new JSObject());
        assertEquals(0, r.getJSONArray("files").length());
    }
}
