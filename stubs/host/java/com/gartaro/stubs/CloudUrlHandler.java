/*
 * Stand-in for the network route to Google Drive and Dropbox: an "https" URL handler that sends the services'
 * own hosts (www.googleapis.com, api.dropboxapi.com, content.dropboxapi.com) as plain HTTP to the
 * LocalCloudServer on this machine, whose port it reads from the system property PORT_PROPERTY. Any other
 * https host is unknown here. The app's code keeps the real hosts; the tests and the start install this.
 */
package com.gartaro.stubs;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class CloudUrlHandler extends URLStreamHandler {

    public static final String PORT_PROPERTY = "schoolcam.cloud.port";
    // A system property, not a static field: each Robolectric sandbox loads its own copy of this class,
    // while the factory can be set only once per JVM.
    private static final String INSTALLED_PROPERTY = "schoolcam.cloud.handler";
    private static final List<String> HOSTS = Arrays.asList("www.googleapis.com", "api.dropboxapi.com", "content.dropboxapi.com");

    private CloudUrlHandler() {
    }

    /** Points the services' hosts at the local server listening on port (once per JVM; later calls set the port). */
    public static void install(int port) {
        synchronized (System.getProperties()) {
            System.setProperty(PORT_PROPERTY, String.valueOf(port));
            if (System.getProperty(INSTALLED_PROPERTY) == null) {
                URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new CloudUrlHandler() : null);
                System.setProperty(INSTALLED_PROPERTY, "true");
            }
        }
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return openConnection(url, null);
    }

    @Override
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        if (!HOSTS.contains(url.getHost().toLowerCase(Locale.ROOT))) {
            throw new UnknownHostException(url.getHost());
        }
        String port = System.getProperty(PORT_PROPERTY);
        if (port == null) {
            throw new ConnectException("No local cloud server for " + url.getHost());
        }
        return new URL("http", "127.0.0.1", Integer.parseInt(port), url.getFile()).openConnection(Proxy.NO_PROXY);
    }

    @Override
    protected int getDefaultPort() {
        return 443;
    }
}
