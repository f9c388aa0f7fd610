/*
 * Runs an HTTP server on the device. For most paths it serves bundled asset files, and it hands
 * every /api/ or /file/ request to the JavaScript side of the app. For such a request, a server
 * worker thread registers a PendingRequest under a random id, emits an httpRequest event, and
 * blocks on that request's latch. resolveRequest, called from JavaScript, stores the status, MIME
 * type and a body or file path, then opens the latch. The pendientes map is the state shared
 * between those threads. Stopping the server or destroying the plugin opens every waiting latch.
 */
package com.lanteno.localserver;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Servidor HTTP local (NanoHTTPD).
 * - Sirve la UI desde assets/public/assets/localserver (http://IP:port/index.html).
 * - Endpoints dinámicos (/api/**, /file/**) se delegan a JS: emite 'httpRequest' y espera
 *   la respuesta vía resolveRequest({id, status, mime, filePath|body}).
 */
@CapacitorPlugin(name = "LocalServer")
public class LocalServerPlugin extends Plugin {

    // Tiempo máximo que el hilo HTTP espera la respuesta de JS.
    private static final int TIMEOUT_ESPERA_JS_SEG = 180;

    /**
     * Null when not running; start reuses a running instance instead of binding again.
     */
    private HttpServerImpl server;
    /**
     * Requests waiting for JavaScript, keyed by the id sent in the event. An entry is removed when
     * answered, on timeout, on a body read error, or when the server stops.
     */
    private final Map<String, PendingRequest> pendientes = new ConcurrentHashMap<>();

    @PluginMethod
    public void start(PluginCall call) {
        // Defaults to 8890. A second start while running ignores it and reports the port actually
        // bound.
        int port = call.getInt("port", 8890);
        if (server != null) {
            JSObject ok = new JSObject();
            ok.put("ok", true);
            ok.put("ip", getLanIp());
            ok.put("port", server.getListeningPort());
            call.resolve(ok);
            return;
        }
        try {
            server = new HttpServerImpl(port);
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            JSObject ok = new JSObject();
            ok.put("ok", true);
            ok.put("ip", getLanIp());
            ok.put("port", port);
            call.resolve(ok);
        } catch (IOException e) {
            // Cleared on failure so a later start tries to bind again.
            server = null;
            call.reject("No se pudo iniciar el servidor: " + e.getMessage());
        }
    }

    @PluginMethod
    public void stop(PluginCall call) { detener(); call.resolve(); }

    // Para el servidor y libera cualquier espera HTTP pendiente de la respuesta de JS.
    private void detener() {
        if (server != null) { server.stop(); server = null; }
        // Each released worker finds its PendingRequest still at the defaults, so it answers 200
        // with an empty octet-stream body.
        for (PendingRequest pr : pendientes.values()) pr.latch.countDown();
        pendientes.clear();
    }

    // Al destruir el plugin también se libera la espera.
    @Override
    protected void handleOnDestroy() { detener(); super.handleOnDestroy(); }

    @PluginMethod
    public void getLanIp(PluginCall call) {
        JSObject ok = new JSObject();
        ok.put("ip", getLanIp());
        call.resolve(ok);
    }

    /** Respuesta del navegador hacia una request pendiente (vía body o escrita a archivo). */
    @PluginMethod
    public void resolveRequest(PluginCall call) {
        String id = call.getString("id");
        // An unknown, already answered or timed-out id is ignored and the call still resolves.
        PendingRequest pr = id != null ? pendientes.remove(id) : null;
        if (pr != null) {
            // The fields are written before countDown, and the worker reads them after await
            // returns, so it sees these values. Absent values fall back to 200 and
            // application/octet-stream.
            pr.status = call.getInt("status", 200);
            pr.mime = call.getString("mime", "application/octet-stream");
            pr.filePath = call.getString("filePath");
            pr.bodyText = call.getString("body");
            pr.latch.countDown();
        }
        call.resolve();
    }

    /**
     * One-shot hand-off between a server worker and resolveRequest: the latch opens once and the
     * volatile fields carry the answer.
     */
    private static class PendingRequest {
        final CountDownLatch latch = new CountDownLatch(1);
        volatile int status = 200;
        volatile String mime = "application/octet-stream";
        volatile String filePath;
        volatile String bodyText;
    }

    private class HttpServerImpl extends NanoHTTPD {
        HttpServerImpl(int port) { super(port); }

        @Override
        public Response serve(IHTTPSession session) {
            String uri = session.getUri();
            // Only these two prefixes go to JavaScript; any other path, with any method, is looked
            // up in the assets.
            if (uri.startsWith("/api/") || uri.startsWith("/file/")) return serveDynamic(session);
            return serveStatic(uri);
        }

        private Response serveStatic(String uri) {
            // Null or / maps to index.html, and any path containing .. is answered 403 before the
            // asset lookup.
            String path = (uri == null || uri.equals("/")) ? "/index.html" : uri;
            if (path.contains("..")) return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "Prohibido");
            String asset = "public/assets/localserver" + path;
            try {
                InputStream is = getContext().getAssets().open(asset);
                // An asset that cannot be opened gives 404.
                return newFixedLengthResponse(Response.Status.OK, mimeEstatico(path), is, is.available());
            } catch (IOException e) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "No encontrado");
            }
        }

        private String mimeEstatico(String p) {
            // Extensions are matched without regard to case, and any other extension is sent as
            // application/octet-stream.
            String l = p.toLowerCase();
            if (l.endsWith(".html")) return "text/html; charset=utf-8";
            if (l.endsWith(".css")) return "text/css; charset=utf-8";
            if (l.endsWith(".js")) return "application/javascript; charset=utf-8";
            if (l.endsWith(".svg")) return "image/svg+xml";
            if (l.endsWith(".png")) return "image/png";
            if (l.endsWith(".ico")) return "image/x-icon";
            return "application/octet-stream";
        }

        private Response serveDynamic(IHTTPSession session) {
            String id = UUID.randomUUID().toString();
            String bodyPath = null;
            long bodySize = 0;

            PendingRequest pr = new PendingRequest();
            // Registered before the event is emitted, so an answer that arrives at once still
            // finds it.
            pendientes.put(id, pr);

            // Only POST bodies are copied to a temp file. If copying fails, the entry is dropped
            // and 500 is returned without any event.
            if (Method.POST.equals(session.getMethod())) {
                try {
                    bodyPath = guardarCuerpoATemp(session);
                    bodySize = new File(bodyPath).length();
                } catch (IOException e) {
                    pendientes.remove(id);
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Error leyendo el cuerpo");
                }
            }

            JSObject req = new JSObject();
            req.put("id", id);
            req.put("method", session.getMethod().name());
            req.put("path", session.getUri());
            JSObject query = new JSObject();
            for (Map.Entry<String, List<String>> e : session.getParameters().entrySet()) {
                // Only the first value of each query parameter is forwarded.
                if (!e.getValue().isEmpty()) query.put(e.getKey(), e.getValue().get(0));
            }
            req.put("query", query);
            if (bodyPath != null) {
                req.put("bodyFilePath", bodyPath);
                req.put("bodySize", bodySize);
                String ct = session.getHeaders().get("content-type");
                req.put("contentType", ct != null ? ct : "application/octet-stream");
            }
            notifyListeners("httpRequest", req);

            // El bloqueo del CountDownLatch necesario para hacer síncrona esta request
            // siempre es en un hilo de los threads de NanoHTTPD, pues la llamada a este método
            // es desde él, nunca se llama desde otro hilo.
            try {
                try {
                    // Waits at most 180 seconds. On timeout the entry is removed, so a late
                    // resolveRequest has no effect, and the client gets 408.
                    boolean ok = pr.latch.await(TIMEOUT_ESPERA_JS_SEG, TimeUnit.SECONDS);
                    if (!ok) {
                        pendientes.remove(id);
                        return newFixedLengthResponse(Response.Status.REQUEST_TIMEOUT, "text/plain", "Tiempo agotado");
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before answering 500.
                    Thread.currentThread().interrupt();
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Interrumpido");
                }

                // A code missing from the enum, such as 299, becomes 200 OK.
                Response.Status status = buscaStatus(pr.status);
                if (pr.filePath != null) {
                    try {
                        return fileResponse(session, new File(pr.filePath), pr.mime, status);
                    } catch (IOException e) {
                        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Error leyendo archivo");
                    }
                }
                // With no file path, a missing body is sent as empty text with the given MIME
                // type.
                String body = pr.bodyText != null ? pr.bodyText : "";
                return newFixedLengthResponse(status, pr.mime, body);
            } finally {
                // El fichero temporal del cuerpo se borra siempre.
                if (bodyPath != null) new File(bodyPath).delete();
            }
        }

        private String guardarCuerpoATemp(IHTTPSession session) throws IOException {
            // With a parsable Content-Length exactly that many bytes are copied. Otherwise len
            // stays -1 and the copy runs to end of stream.
            String lenStr = session.getHeaders().get("content-length");
            long len = -1;
            if (lenStr != null) { try { len = Long.parseLong(lenStr); } catch (NumberFormatException ignore) {} }
            // Temp file in the app cache folder, deleted by the caller once the response is built.
            File tmp = File.createTempFile("upload", ".bin", getContext().getCacheDir());
            InputStream in = session.getInputStream();
            try (OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[64 * 1024];
                long left = len, copiado = 0;
                int r;
                while (left < 0 || copiado < left) {
                    // Each read asks for at most the bytes still owed. With 100,000 bytes the
                    // reads ask for 65,536 and then 34,464.
                    r = in.read(buf, 0, (int) (left < 0 ? buf.length : Math.min(buf.length, left - copiado)));
                    // A stream that ends early stops the loop and keeps what arrived.
                    if (r == -1) break;
                    out.write(buf, 0, r);
                    copiado += r;
                }
            } catch (IOException e) {
                // On a copy error the half-written temp file is removed before rethrowing.
                tmp.delete();
                throw e;
            }
            return tmp.getAbsolutePath();
        }

        private Response fileResponse(IHTTPSession session, File file, String mime, Response.Status status) throws IOException {
            long total = file.length();
            String range = session.getHeaders().get("range");
            // Only a single range of the form bytes=start-end, with either number optional, is
            // honoured. Any other Range value gets the whole file.
            if (range != null && range.matches("bytes=\\d*-\\d*")) {
                String[] parts = range.substring(6).split("-");
                // An empty start reads as 0 and an empty end as the last byte. With total 1000,
                // bytes=200- gives 200-999, 800 bytes.
                long start = parts.length > 0 && !parts[0].isEmpty() ? Long.parseLong(parts[0]) : 0;
                long end = parts.length > 1 && !parts[1].isEmpty() ? Long.parseLong(parts[1]) : total - 1;
                if (start >= total) {
                    Response fuera = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                    fuera.addHeader("Content-Range", "bytes */" + total);
                    return fuera;
                }
                // The end is clipped to the last byte, and an inverted range starts at 0. With
                // total 1000, bytes=900-5000 becomes 900-999, 100 bytes.
                if (end >= total) end = total - 1;
                if (start > end || start < 0) start = 0;
                long contentLen = end - start + 1;
                InputStream fis = new FileInputStream(file);
                fis.skip(start);
                Response resp = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, fis, contentLen);
                resp.addHeader("Accept-Ranges", "bytes");
                resp.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + total);
                return resp;
            }
            // Without a usable Range the whole file is sent with the status chosen in JavaScript.
            Response resp = newFixedLengthResponse(status, mime, new FileInputStream(file), total);
            resp.addHeader("Accept-Ranges", "bytes");
            return resp;
        }

        private Response.Status buscaStatus(int code) {
            for (Response.Status s : Response.Status.values()) if (s.getRequestStatus() == code) return s;
            return Response.Status.OK;
        }
    }

    /**
     * Skips interfaces that are down or loopback and keeps IPv4 addresses only. The last address
     * found on an interface named wlan is preferred, and otherwise the first other one is used.
     * Returns null if none is found or enumeration throws.
     */
    private String getLanIp() {
        String mejor = null;
        String wlan = null;
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces != null && ifaces.hasMoreElements()) {
                NetworkInterface iface = ifaces.nextElement();
                if (!iface.isUp() || iface.isLoopback()) continue;
                String name = iface.getName() != null ? iface.getName().toLowerCase() : "";
                Enumeration<InetAddress> addrs = iface.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress a = addrs.nextElement();
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
                        String host = a.getHostAddress();
                        if (name.startsWith("wlan")) wlan = host; else if (mejor == null) mejor = host;
                    }
                }
            }
        } catch (Exception ignore) {
            return null;
        }
        return wlan != null ? wlan : mejor;
    }
}
