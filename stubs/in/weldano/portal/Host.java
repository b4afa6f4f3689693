/*
 * The host side of a run under Robolectric: one portal stand-in for the sandbox, portal.url pointed
 * at it before the app reads BuildConfig, and an HTTP handler that accepts PATCH as Android's does
 * (OkHttp's URL factory; the JDK's own refuses PATCH). The handler can be set once per JVM.
 */
package in.weldano.portal;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.net.URL;

public final class Host {
    private static PortalStub portal;

    public static synchronized PortalStub portal() throws Exception {
        if (System.getProperty("portal.handler") == null) {
            URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
            System.setProperty("portal.handler", "okhttp");
        }
        if (portal == null) {
            portal = new PortalStub();
            System.setProperty("portal.url", portal.url());
        }
        portal.reset();
        return portal;
    }
}
