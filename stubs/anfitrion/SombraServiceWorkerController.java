/*
 * Stand-in del anfitrión: el ServiceWorkerController que da el WebView instalado en un teléfono.
 * Bajo Robolectric ServiceWorkerController.getInstance() lanza; esta sombra devuelve uno que
 * solo guarda el cliente que Capacitor le pone.
 */
package anfitrion;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class SombraServiceWorkerController {

    private static final ServiceWorkerController INSTANCIA = new ServiceWorkerController() {
        private ServiceWorkerClient cliente;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient c) { cliente = c; }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() { return INSTANCIA; }
}
