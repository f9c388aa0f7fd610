package com.tordador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void arrancaConLosCincoPluginsYRespondeAUnaLlamada() throws Exception {
        MainActivity actividad = new Sistema(new Intent(Intent.ACTION_MAIN), new File(".")).actividad;
        for (String id : new String[] {"CapacitorSQLite", "LargeFile", "ShareReceiver", "LocalServer", "Subidas"}) {
            assertNotNull(id, actividad.getBridge().getPlugin(id).getInstance());
        }
        CapaWeb web = new CapaWeb(actividad, null);
        JSObject r = web.llamar("ShareReceiver", "getSharedFiles", new JSObject());
        assertTrue(r.toString(), r.getBoolean("success"));
        assertEquals(0, r.getJSObject("data").getJSONArray("files").length());
    }
}
