/*
 * Acts as a URLStreamHandler that passes each openConnection call to one of two underlying
 * handlers, the https one for https URLs and the default one for all others, and wraps the
 * resulting connection. URLStreamHandler.openConnection is protected, so the constructor looks up
 * both overloads on each handler's runtime class through ReflectionUtils once and makes them
 * accessible. openConnection then invokes those stored Method objects. HTTPS results become
 * HttpsConnectionWrapper, plain HTTP results become HttpConnectionWrapper, and any other
 * connection is returned as is.
 */
package com.jalvibex.library.network;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.net.ssl.HttpsURLConnection;

import com.jalvibex.library.HttpConnectionWrapper;
import com.jalvibex.library.ReflectionUtils;
import com.jalvibex.library.util.Logger;

public class WrappingStreamHandler extends URLStreamHandler {
    private static final String TAG = WrappingStreamHandler.class.getSimpleName();

    private URLStreamHandler httpsHandler;
    private URLStreamHandler defaultHandler;
    /**
     * Resolved once in the constructor and reused on every call. The Proxy variants are kept apart
     * because openConnection(URL) and openConnection(URL, Proxy) are distinct overloads.
     */
    private Method httpsOpenConnection;
    private Method defaultOpenConnection;
    private Method httpsOpenConnectionProxy;
    private Method defaultOpenConnectionProxy;

    public WrappingStreamHandler(URLStreamHandler httpsHandler,
                                 URLStreamHandler defaultHandler) {
        this.httpsHandler = httpsHandler;
        this.defaultHandler = defaultHandler;

        findOpenConnectionMethods();
        findOpenConnectionProxyMethods();
    }

    /**
     * Delegates with a null proxy, which routes to the single-argument handler methods.
     */
    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return openConnection(url, null);
    }

    @Override
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        // Only the scheme https goes to the https handler; java.net.URL stores the protocol in
        // lowercase, so HTTPS in the source string still matches.
        boolean isHttps = "https".equals(url.getProtocol());
        try {
            URLConnection baseUrlConnection;
            if (proxy != null) {
                baseUrlConnection = isHttps
                        ? (URLConnection) httpsOpenConnectionProxy.invoke(httpsHandler, url, proxy)
                        : (URLConnection) defaultOpenConnectionProxy.invoke(defaultHandler, url, proxy);
            } else {
                baseUrlConnection = isHttps
                        ? (URLConnection) httpsOpenConnection.invoke(httpsHandler, url)
                        : (URLConnection) defaultOpenConnection.invoke(defaultHandler, url);
            }

            // HttpsURLConnection is a subclass of HttpURLConnection, so it must be tested first or
            // HTTPS connections would get the plain wrapper.
            if (baseUrlConnection instanceof HttpsURLConnection) {
                return new HttpsConnectionWrapper((HttpsURLConnection) baseUrlConnection);
            }

            if (baseUrlConnection instanceof HttpURLConnection) {
                return new HttpConnectionWrapper((HttpURLConnection) baseUrlConnection);
            }

            return baseUrlConnection;
        } catch (Exception e) {
            // Any failure, including reflection errors from invoke, is logged and rethrown as an
            // IOException, the only checked exception openConnection declares. The message
            // includes the scheme flag.
            String errorString = "Failed to wrap base openConnection(). isHttps = " + isHttps;

            Logger.logError(TAG, errorString, e);

            throw new IOException(errorString, e);
        }
    }

    /**
     * If a lookup throws NoSuchMethodException and an https handler exists, the default slot is
     * given the https method value instead, so both schemes invoke the same Method.
     */
    private void findOpenConnectionMethods() {
        Class<?>[] openConnectionParameters = new Class<?>[]{URL.class};
        try {
            httpsOpenConnection = ReflectionUtils.findMethodBySignature(null, httpsHandler.getClass(), "openConnection", openConnectionParameters, true);
            httpsOpenConnection.setAccessible(true);

            defaultOpenConnection = ReflectionUtils.findMethodBySignature(null, defaultHandler.getClass(), "openConnection", openConnectionParameters, true);
            defaultOpenConnection.setAccessible(true);
        } catch (NoSuchMethodException e) {
            if (httpsHandler != null) {
                defaultOpenConnection = httpsOpenConnection;
            }
        }
    }

    /**
     * Performs the same lookup for the URL-plus-Proxy overload, with the same fallback into the
     * default slot.
     */
    private void findOpenConnectionProxyMethods() {
        Class<?>[] openConnectionParameters = new Class<?>[]{URL.class, Proxy.class};
        try {
            httpsOpenConnectionProxy = ReflectionUtils.findMethodBySignature(null, httpsHandler.getClass(), "openConnection", openConnectionParameters, true);
            httpsOpenConnectionProxy.setAccessible(true);

            defaultOpenConnectionProxy = ReflectionUtils.findMethodBySignature(null, defaultHandler.getClass(), "openConnection", openConnectionParameters, true);
            defaultOpenConnectionProxy.setAccessible(true);
        } catch (NoSuchMethodException e) {
            if (httpsHandler != null) {
                defaultOpenConnectionProxy = httpsOpenConnectionProxy;
            }
        }
    }
}
