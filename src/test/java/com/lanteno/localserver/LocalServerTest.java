package com.lanteno.localserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.getcapacitor.JSObject;
import com.tordador.app.ConApp;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;

public class LocalServerTest extends ConApp {

    private static final String LS = "LocalServer";
    /**
     * Set by arrancar, read by pedir to build every URL.
     */
    private int puerto;

    @After
    public void parar() throws Exception {
        // The first test has already stopped the server when this runs, so stop must also resolve
        // when nothing is running.
        ok(LS, "stop", null);
    }

    private void arrancar() throws Exception {
        // Binding port 0 lets the system choose a free port; the socket is closed at once so the
        // plugin can bind that same number.
        try (ServerSocket s = new ServerSocket(0)) {
            puerto = s.getLocalPort();
        }
        JSObject r = ok(LS, "start", op("port", puerto));
        assertTrue(r.getBoolean("ok"));
        // start answers with the port it actually listens on.
        assertEquals(puerto, r.getInt("port"));
    }

    /** {código, tipo, cuerpo, Content-Range} de una petición a 127.0.0.1. */
    private String[] pedir(String metodo, String ruta, String cuerpo, String rango) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + puerto + ruta).openConnection();
        c.setRequestMethod(metodo);
        if (rango != null) c.setRequestProperty("Range", rango);
        if (cuerpo != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/plain");
            c.getOutputStream().write(cuerpo.getBytes(StandardCharsets.UTF_8));
        }
        int codigo = c.getResponseCode();
        // For codes of 400 and above getInputStream throws, so the body of a 403 or 404 is read
        // from the error stream.
        InputStream in = codigo < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        in.transferTo(b);
        return new String[] {String.valueOf(codigo), c.getContentType(), b.toString("UTF-8"), c.getHeaderField("Content-Range")};
    }

    @Test
    public void sirveLaPaginaYProtegeLasRutas() throws Exception {
        arrancar();
        String[] r = pedir("GET", "/", null, null);
        assertEquals("200", r[0]);
        assertTrue(r[1].startsWith("text/html"));
        assertTrue(r[2].contains("<title>MiAp</title>"));
        // A path containing .. gets 403, even though it would normalise to index.html.
        assertEquals("403", pedir("GET", "/x/../index.html", null, null)[0]);
        assertEquals("404", pedir("GET", "/no-hay.css", null, null)[0]);
        // A second start while running keeps the first server: the reply still carries puerto, not
        // puerto + 1.
        assertEquals(puerto, ok(LS, "start", op("port", puerto + 1)).getInt("port"));
        ok(LS, "stop", null);
        // Here an IOException is the passing case, since the port must refuse connections after
        // stop.
        try {
            pedir("GET", "/", null, null);
            fail("el servidor sigue abierto");
        } catch (IOException esperado) {
            // conexión rechazada
        }
    }

    @Test
    public void lasPeticionesDinamicasLasContestaLaCapaWeb() throws Exception {
        // The listener goes in before start, so no request can reach the server before the web
        // layer is listening.
        String escucha = web.enviar(LS, "addListener", op("eventName", "httpRequest"));
        arrancar();
        // The request runs on another thread because the server holds its response until
        // resolveRequest; calling pedir directly would block before the test could answer.
        CompletableFuture<String[]> get = CompletableFuture.supplyAsync(() -> pedirSinError("GET", "/api/lista?carpeta=fotos", null, null));
        JSObject ev = web.esperar(escucha, 10000).getJSObject("data");
        assertEquals("GET", ev.getString("method"));
        assertEquals("/api/lista", ev.getString("path"));
        assertEquals("fotos", ev.getJSObject("query").getString("carpeta"));
        // The event id ties the answer to the waiting connection; status, mime and body come back
        // as the code, Content-Type and body.
        ok(LS, "resolveRequest", op("id", ev.getString("id"), "status", 201, "mime", "application/json", "body", "{\"n\":1}"));
        String[] r = get.get();
        assertEquals("201", r[0]);
        assertEquals("application/json", r[1]);
        assertEquals("{\"n\":1}", r[2]);

        CompletableFuture<String[]> post = CompletableFuture.supplyAsync(() -> pedirSinError("POST", "/file/subir", "contenido", null));
        ev = web.esperar(escucha, 10000).getJSObject("data");
        // The POST body is not put in the event: the server writes it to a file and passes its
        // path, its size (9 bytes for contenido) and its Content-Type.
        File cuerpo = new File(ev.getString("bodyFilePath"));
        assertEquals("contenido", new String(java.nio.file.Files.readAllBytes(cuerpo.toPath()), StandardCharsets.UTF_8));
        assertEquals(9, ev.getInt("bodySize"));
        assertEquals("text/plain", ev.getString("contentType"));
        File datos = archivo(tmp.getRoot(), "d.bin", "0123456789".getBytes());
        // Answering with filePath streams that file as the response body, and after the response
        // the uploaded body file no longer exists.
        ok(LS, "resolveRequest", op("id", ev.getString("id"), "mime", "application/octet-stream", "filePath", datos.getPath()));
        assertEquals("0123456789", post.get()[2]);
        assertFalse(cuerpo.exists());

        // A Range header on a file answer yields 206: bytes=2-5 of 0123456789 is the inclusive
        // slice 2345, reported as bytes 2-5/10 (start-end/total).
        CompletableFuture<String[]> rango = CompletableFuture.supplyAsync(() -> pedirSinError("GET", "/file/d.bin", null, "bytes=2-5"));
        ev = web.esperar(escucha, 10000).getJSObject("data");
        ok(LS, "resolveRequest", op("id", ev.getString("id"), "filePath", datos.getPath()));
        r = rango.get();
        assertEquals("206", r[0]);
        assertEquals("2345", r[2]);
        assertEquals("bytes 2-5/10", r[3]);
    }

    /**
     * Turns IOException unchecked so pedir fits the Supplier of supplyAsync; get then rethrows it
     * inside an ExecutionException.
     */
    private String[] pedirSinError(String metodo, String ruta, String cuerpo, String rango) {
        try {
            return pedir(metodo, ruta, cuerpo, rango);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void getLanIpDaUnaIpv4QueNoEsLoopback() throws Exception {
        // The expected answer depends on the host: ip must be absent only when no interface that
        // is up and not loopback holds an IPv4 address.
        JSObject r = ok(LS, "getLanIp", null);
        boolean hay = false;
        for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!i.isUp() || i.isLoopback()) continue;
            for (InetAddress a : Collections.list(i.getInetAddresses())) {
                if (a instanceof Inet4Address) hay = true;
            }
        }
        if (!hay) {
            assertNull(r.opt("ip"));
            return;
        }
        InetAddress ip = InetAddress.getByName(r.getString("ip"));
        assertTrue(ip instanceof Inet4Address);
        assertFalse(ip.isLoopbackAddress());
        // getByInetAddress returns null for an address held by no local interface, so this proves
        // the ip belongs to this machine.
        assertNotNull(NetworkInterface.getByInetAddress(ip));
    }
}
