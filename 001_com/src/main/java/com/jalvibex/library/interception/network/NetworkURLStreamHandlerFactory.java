/*
 * Puts itself in place of java.net.URL's handler factory, so handlers that URL creates for
 * supported protocols become NetworkStreamHandler wrappers that read the current NetworkContext on
 * use. start first reads the platform's default http and https handlers from sample URL objects.
 * It then swaps URL's static factory field by reflection, keeping the previous factory as the
 * underlying one, or falls back to URL.setURLStreamHandlerFactory. Last, it clears URL's handler
 * cache so that later lookups for protocols URL has already handled go through this factory.
 * createURLStreamHandler prefers a handler from the underlying factory and falls back to the saved
 * defaults.
 */
package com.jalvibex.library.interception.network;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.jalvibex.library.contracts.common.Function;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.reflection.JalvibexReflectionProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class NetworkURLStreamHandlerFactory implements URLStreamHandlerFactory {
    private URLStreamHandlerFactory underlyingFactory;
    private NetworkContext context;

    /**
     * The platform default handlers, saved once; used when there is no underlying factory or it
     * returns no handler.
     */
    private transient URLStreamHandler httpHandler;
    private transient URLStreamHandler httpsHandler;

    private boolean started = false;
    private boolean defaultsInitialized;

    /**
     * Reads the field at each call, so handlers created before a later start still see the context
     * set by that start.
     */
    private final Function contextSupplier = () -> context;

    /**
     * Double-checked so the reflective lookups run once, even if start is called again after stop.
     */
    private void ensureDefaultHandlers() {
        if (defaultsInitialized) {
            return;
        }

        synchronized (this) {
            if (defaultsInitialized) {
                return;
            }

            // Each sample URL is parsed only to read the handler that URL picked for its scheme.
            httpHandler = getStandardHandler("http://www.google.com");
            httpsHandler = getStandardHandler("https://www.google.com");
            defaultsInitialized = true;
        }
    }

    /**
     * A missing field or an empty factory leads to the public setter fallback. A factory of this
     * class is left alone; any other factory is kept as the underlying one before this instance
     * takes its place, so its handlers stay in use.
     */
    private void installFactory() {
        try {
            Field factoryField = JalvibexReflectionProvider.getDeclaredFieldSafe(URL.class, "factory");
            URLStreamHandlerFactory inner = null;

            if (factoryField != null) {
                if (!factoryField.isAccessible()) {
                    factoryField.setAccessible(true);
                }

                inner = (URLStreamHandlerFactory) factoryField.get(null);
            } else {
                JalvibexLogger.w("NetworkURLStreamHandlerFactory", "Failed to get 'factory' field from URL class");
            }

            if (inner == null) {
                registerFactoryFallback();
                return;
            }

            if (inner.getClass().isAssignableFrom(NetworkURLStreamHandlerFactory.class)) {
                return;
            }

            underlyingFactory = inner;

            factoryField.set(null, this);
        } catch (Throwable cause) {
            JalvibexLogger.e("NetworkURLStreamHandlerFactory", "Failed to handle factory update", cause);
            registerFactoryFallback();
        }
    }

    /**
     * The cache field is named "handlers" from Android N on and "streamHandlers" before. clear is
     * found and called by reflection on the field's runtime class.
     */
    private void clearHandlerCache() {
        try {
            final String handlersFieldName = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N
                    ? "handlers"
                    : "streamHandlers";

            Field handlersField = JalvibexReflectionProvider.getDeclaredField(URL.class, handlersFieldName);
            if (!handlersField.isAccessible()) {
                handlersField.setAccessible(true);
            }

            Object handlersObject = handlersField.get(null);
            if (handlersObject != null) {
                Method method = JalvibexReflectionProvider.getDeclaredMethod(handlersObject.getClass(), "clear");
                method.invoke(handlersObject);
            }
        } catch (Throwable cause) {
            JalvibexLogger.e("NetworkURLStreamHandlerFactory", "Failed to empty cached handlers", cause);
        }
    }

    /**
     * Only tried when both defaults are known, since createURLStreamHandler needs them when there
     * is no underlying factory. URL's setter throws an Error if a factory is already set; it is
     * caught and logged.
     */
    private void registerFactoryFallback() {
        if (httpHandler == null || httpsHandler == null) {
            return;
        }

        try {
            URL.setURLStreamHandlerFactory(this);
        } catch (Throwable cause) {
            JalvibexLogger.e("NetworkURLStreamHandlerFactory", "initialize() method failed", cause);
        }
    }

    /**
     * The handler field is named "handler" from Android N on and "streamHandler" before; any
     * failure is logged and gives null.
     */
    private static URLStreamHandler getStandardHandler(String url) {
        final String handlerFieldName = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N
                ? "handler"
                : "streamHandler";

        try {
            URL parsedUrl = new URL(url);
            Field handlerField = JalvibexReflectionProvider.getDeclaredField(parsedUrl.getClass(), handlerFieldName);
            if (!handlerField.isAccessible()) {
                handlerField.setAccessible(true);
            }

            return (URLStreamHandler) handlerField.get(parsedUrl);
        } catch (Throwable t) {
            JalvibexLogger.e("NetworkURLStreamHandlerFactory", "Failed to get standard URLStreamHandler for " + url, t);
            return null;
        }
    }

    /**
     * Order matters: the fallback inside installFactory checks the defaults, so they must be
     * loaded first, and the cache is cleared only once this factory is installed.
     */
    public void start(@NonNull NetworkContext networkContext) {
        if (started) {
            return;
        }

        context = networkContext;

        ensureDefaultHandlers();
        installFactory();
        clearHandlerCache();

        started = true;
    }

    /**
     * Only resets the flag; the factory stays installed, and a later start runs all the steps
     * again with the new context.
     */
    public void stop() {
        started = false;
    }

    /**
     * Only the first call succeeds; later calls are logged and return false.
     */
    public boolean setUnderlyingFactory(@NonNull URLStreamHandlerFactory factory) {
        if (underlyingFactory == null) {
            underlyingFactory = factory;
            return true;
        }

        JalvibexLogger.w("NetworkURLStreamHandlerFactory", "Underlying factory is already set");
        return false;
    }

    /**
     * Returns null for unsupported protocols, which lets URL handle them as it would without a
     * factory. An underlying handler serves one protocol, so it fills both slots of the wrapper.
     */
    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!NetworkStreamHandler.isSupportedProtocol(protocol)) {
            return null;
        }

        URLStreamHandlerFactory inner = underlyingFactory;
        if (inner != null) {
            URLStreamHandler h = inner.createURLStreamHandler(protocol);
            if (h != null) {
                return new NetworkStreamHandler(contextSupplier, h, h);
            }
        }

        if (httpHandler != null && httpsHandler != null) {
            return new NetworkStreamHandler(contextSupplier, httpsHandler, httpHandler);
        } else {
            JalvibexLogger.w("NetworkURLStreamHandlerFactory", "Missing default handlers to use in wrapping");
            return null;
        }
    }
}
