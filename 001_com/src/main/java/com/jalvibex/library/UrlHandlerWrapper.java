/*
 * URL stream handler that opens connections through given https and http handlers by reflection,
 * then wraps the connections it gets back. The constructor resolves each handler's
 * openConnection(URL) and openConnection(URL, Proxy) once. Each open uses the https handler when
 * the protocol is https and the plain handler otherwise. HTTPS results become
 * MonitoredHttpsConnection, other HTTP results become HttpConnectionWrapper, and any other
 * connection is returned as is. Any failure while opening is logged and rethrown as IOException.
 */
package com.jalvibex.library;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.net.ssl.HttpsURLConnection;

public class UrlHandlerWrapper extends URLStreamHandler {

    private static final String TAG = "g0";

    private URLStreamHandler httpHandler;

    private Method secureOpenMethod;
    private Method plainOpenMethod;

    private URLStreamHandler httpsHandler;

    private Method plainOpenProxyMethod;

    private Method secureOpenProxyMethod;

    public UrlHandlerWrapper(URLStreamHandler httpsHandler, URLStreamHandler httpHandler) {
        this.httpsHandler = httpsHandler;
        this.httpHandler = httpHandler;
        resolveOpenConnection();
        resolveOpenConnectionWithProxy();
    }

    private void resolveOpenConnectionWithProxy() {
        Class<?>[] paramSignature = new Class[2];
        paramSignature[0] = URL.class;
        paramSignature[1] = Proxy.class;
        try {
            // Looked up on the handlers' runtime classes; setAccessible is needed because
            // openConnection is protected in URLStreamHandler.
            secureOpenProxyMethod = ReflectionUtils.findMethodBySignature(null, httpsHandler.getClass(), "openConnection", paramSignature, true);
            secureOpenProxyMethod.setAccessible(true);
            plainOpenProxyMethod = ReflectionUtils.findMethodBySignature(null, httpHandler.getClass(), "openConnection", paramSignature, true);
            plainOpenProxyMethod.setAccessible(true);
        } catch (NoSuchMethodException e) {
            // When either lookup throws NoSuchMethodException, the plain slot takes whatever the
            // https slot holds, which is null if the https lookup itself failed.
            if (httpsHandler != null) {
                plainOpenProxyMethod = secureOpenProxyMethod;
            }
        }
    }

    private void resolveOpenConnection() {
        Class<?>[] paramSignature = new Class[1];
        paramSignature[0] = URL.class;
        try {
            secureOpenMethod = ReflectionUtils.findMethodBySignature(null, httpsHandler.getClass(), "openConnection", paramSignature, true);
            secureOpenMethod.setAccessible(true);
            plainOpenMethod = ReflectionUtils.findMethodBySignature(null, httpHandler.getClass(), "openConnection", paramSignature, true);
            plainOpenMethod.setAccessible(true);
        } catch (NoSuchMethodException e) {
            if (httpsHandler != null) {
                plainOpenMethod = secureOpenMethod;
            }
        }
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        // A null proxy selects the one-argument openConnection on the wrapped handler.
        return openConnection(url, null);
    }

    @Override
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        URLConnection base;
        // java.net.URL stores the protocol in lower case, so this exact comparison matches any
        // https URL.
        boolean isHttps = "https".equals(url.getProtocol());

        try {
            if (proxy != null) {
                base = isHttps
                        ? (URLConnection) secureOpenProxyMethod.invoke(httpsHandler, url, proxy)
                        : (URLConnection) plainOpenProxyMethod.invoke(httpHandler, url, proxy);
            } else {
                base = isHttps
                        ? (URLConnection) secureOpenMethod.invoke(httpsHandler, url)
                        : (URLConnection) plainOpenMethod.invoke(httpHandler, url);
            }

            // HttpsURLConnection is a subclass of HttpURLConnection, so this test must come first;
            // otherwise HTTPS connections would get the plain wrapper.
            if (base instanceof HttpsURLConnection) {
                return new MonitoredHttpsConnection((HttpsURLConnection) base);
            } else if (base instanceof HttpURLConnection) {
                return new HttpConnectionWrapper((HttpURLConnection) base);
            } else {
                return base;
            }
        } catch (Exception e) {
            String errorMessage = "Failed to wrap base openConnection(). isHttps = " + isHttps;

            JalvibexLog.logError(TAG, errorMessage, e);

            // The original exception, such as an InvocationTargetException around the handler's
            // own error, is kept as the cause.
            throw new IOException(errorMessage, e);
        }
    }
}
