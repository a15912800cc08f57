package com.jalvibex.library.interception.network;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.jalvibex.library.contracts.common.Function;
import com.jalvibex.library.shared.logging.JalvibexLogger;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Handler installed by NetworkURLStreamHandlerFactory for http and https. Opens connections through
 * the platform handler of the URL's scheme; the context is read through the supplier when used.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class NetworkStreamHandler extends URLStreamHandler {
    private final Function contextSupplier;
    private final URLStreamHandler httpsHandler;
    private final URLStreamHandler httpHandler;

    NetworkStreamHandler(@NonNull Function contextSupplier, @NonNull URLStreamHandler httpsHandler, @NonNull URLStreamHandler httpHandler) {
        this.contextSupplier = contextSupplier;
        this.httpsHandler = httpsHandler;
        this.httpHandler = httpHandler;
    }

    static boolean isSupportedProtocol(String protocol) {
        return "http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol);
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return openConnection(url, null);
    }

    @Override
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        URLStreamHandler handler = "https".equalsIgnoreCase(url.getProtocol()) ? httpsHandler : httpHandler;
        try {
            // openConnection is protected, so the platform handler is reached through reflection.
            Method method = proxy == null
                    ? URLStreamHandler.class.getDeclaredMethod("openConnection", URL.class)
                    : URLStreamHandler.class.getDeclaredMethod("openConnection", URL.class, Proxy.class);
            method.setAccessible(true);
            return (URLConnection) (proxy == null ? method.invoke(handler, url) : method.invoke(handler, url, proxy));
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw new IOException("Failed to open connection for " + url, e.getCause());
        } catch (ReflectiveOperationException | RuntimeException e) {
            JalvibexLogger.e("NetworkStreamHandler", "Failed to open connection, context set: " + (contextSupplier.execute() != null), e);
            throw new IOException("Failed to open connection for " + url, e);
        }
    }
}
