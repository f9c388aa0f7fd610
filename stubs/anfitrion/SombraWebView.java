/*
 * Stand-in del anfitrión: el WebView del teléfono, visto desde la capa web. Capacitor entrega
 * cada respuesta y cada evento con evaluateJavascript("window.Capacitor.fromNative(…)"); esta
 * sombra guarda esos mensajes en orden para quien hace de capa web (el lanzador y las pruebas).
 * También da el paquete del WebView instalado, que el Bridge consulta al arrancar.
 */
package anfitrion;

import android.content.pm.PackageInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.LinkedBlockingQueue;

@Implements(WebView.class)
public class SombraWebView extends ShadowWebView {

    private static final String PREFIJO = "window.Capacitor.fromNative(";

    /** Mensajes de fromNative, como JSON, en el orden en que llegaron. */
    public static final LinkedBlockingQueue<String> mensajes = new LinkedBlockingQueue<>();

    /** El WebView que el teléfono tendría instalado. */
    public static void instalarPaquete() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "120.0.6099.230";
        setCurrentWebViewPackage(info);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        if (script.startsWith(PREFIJO) && script.endsWith(")")) {
            mensajes.add(script.substring(PREFIJO.length(), script.length() - 1));
        }
    }
}
