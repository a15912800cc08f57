/*
 * Decorates an HttpURLConnection so that calls which connect or read response data are bracketed
 * by ConnectionMonitor start and stop calls, with failures reported to the monitor before being
 * rethrown unchanged. Configuration getters and setters go straight to the delegate without
 * touching the monitor. Every overridden method answers from the delegate; the superclass part,
 * built with a null URL, holds no state these overrides use.
 */
package com.jalvibex.library;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Permission;
import java.util.Map;

/**
 * HttpConnectionWrapper wraps an HttpURLConnection instance and
 * reports its calls and errors to a ConnectionMonitor.
 */
public class HttpConnectionWrapper extends HttpURLConnection {
    private static final String TAG = "K0";

    private final HttpURLConnection delegate;
    private final ConnectionMonitor monitor;

    public HttpConnectionWrapper(HttpURLConnection delegate) {
        // HttpURLConnection's only constructor takes a URL; null is passed because the overrides
        // all use the delegate's URL and state.
        super(null);

        this.delegate = delegate;
        // The monitor is given the delegate itself, not this wrapper.
        this.monitor = new ConnectionMonitor(this.delegate, false, TAG);
    }

    /**
     * Pattern used below: startCall before the delegate call, complete only on success, and error
     * then rethrow on failure, so a failed call never reaches complete.
     */
    private void startCall() {
        monitor.start();
    }

    private void complete() {
        monitor.stop();
    }

    private void error(Exception e) {
        monitor.reportError(e);
    }

    @Override
    public void disconnect() {
        // Disconnecting is not reported to the monitor.
        delegate.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return delegate.usingProxy();
    }

    @Override
    public void connect() {
        // No complete follows a successful connect; only a failure is reported.
        startCall();
        try {
            delegate.connect();
        } catch (Exception e) {
            error(e);
            // rethrow only after logging the error
            throw sneakyThrow(e);
        }
    }

    @Override
    public InputStream getErrorStream() {
        startCall();
        InputStream res;
        try {
            res = delegate.getErrorStream();
        } catch (Exception e) {
            error(e);
            // rethrow only after logging the error
            throw e;
        }
        complete();
        return res;
    }

    @Override
    public Permission getPermission() {
        // Reports a failure without startCall or complete around the delegate call.
        try {
            return delegate.getPermission();
        } catch (Exception e) {
            error(e);
            // rethrow only after logging the error
            throw sneakyThrow(e);
        }
    }

    @Override
    public String getRequestMethod() {
        return delegate.getRequestMethod();
    }

    /**
     * Example: the server refuses the connection, so startCall runs, the IOException is reported
     * and rethrown through sneakyThrow, and complete never runs.
     */
    @Override
    public int getResponseCode() {
        startCall();
        int res;
        try {
            res = delegate.getResponseCode();
        } catch (IOException e) {
            error(e);
            // rethrow only after logging the error
            throw sneakyThrow(e);
        }
        complete();
        return res;
    }

    @Override
    public String getResponseMessage() {
        startCall();
        String res;
        try {
            res = delegate.getResponseMessage();
        } catch (IOException e) {
            error(e);
            // rethrow only after logging the error
            throw sneakyThrow(e);
        }
        complete();
        return res;
    }

    /**
     * A ProtocolException, such as for an unknown method name, is reported before it is rethrown.
     */
    @Override
    public void setRequestMethod(String method) {
        try {
            delegate.setRequestMethod(method);
        } catch (Exception e) {
            error(e);
            // rethrow only after logging the error
            throw sneakyThrow(e);
        }
    }

    @Override
    public String getContentEncoding() {
        startCall();
        String res;
        try {
            res = delegate.getContentEncoding();
        } catch (Exception e) {
            error(e);
            // rethrow only after logging the error
            throw e;
        }
        complete();
        return res;
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return delegate.getInstanceFollowRedirects();
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        // Redirect and streaming settings are passed through without monitoring.
        delegate.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public long getHeaderFieldDate(String field, long defaultValue) {
        startCall();
        long res;
        try {
            res = delegate.getHeaderFieldDate(field, defaultValue);
        } catch (Exception e) {
            error(e);
            // rethrow only after logging the error
            throw e;
        }
        complete();
        return res;
    }

    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        delegate.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public boolean getAllowUserInteraction() {
        return delegate.getAllowUserInteraction();
    }

    @Override
    public Object getContent() {
        startCall();
        Object res;
        try {
            // Content handlers run on the delegate; only IOException is caught, while unchecked
            // failures propagate without being reported.
            res = delegate.getContent();
        } catch (IOException e) {
            error(e);
            // rethrow only after logging the error
            throw sneakyThrow(e);
        }
        complete();
        return res;
    }

    @Override
    public Object getContent(Class[] types) {
        startCall();
        Object res;
        try {
            res = delegate.getContent(types);
        } catch (IOException e) {
            error(e);
            // rethrow only after logging the error
            throw sneakyThrow(e);
        }
        complete();
        return res;
    }

    @Override
    public int getContentLength() {
        startCall();
        int res;
        try {
            res = delegate.getContentLength();
        } catch (Exception e) {
            error(e);
            // rethrow only after logging the error
            throw e;
        }
        complete();
        return res;
    }

    @Override
    public String getContentType() {
        startCall();
        String res;
        try {
            res = delegate.getContentType();
        } catch (Exception e) {
            error(e);
            // rethrow only after logging the error
            throw e;
        }
        complete();
        return res;
    }

    @Override
    public long getDate() {
        return delegate.getDate();
    }

    @Override
    public boolean getDefaultUseCaches() {
        return delegate.getDefaultUseCaches();
    }

    @Override
    public boolean getDoInput() {
        return delegate.getDoInput();
    }

    @Override
    public boolean getDoOutput() {
        return delegate.getDoOutput();
    }

    @Override
    public long getExpiration() {
        return delegate.getExpiration();
    }

    @Override
    public String getHeaderField(int pos) {
        startCall();
        String res;
        try {
            res = delegate.getHeaderField(pos);
        } catch (Exception e) {
            error(e);
            // rethrow only after logging the error
            throw e;
        }
        complete();
        return res;
    }

    @Override
    public Map getHeaderFields() {
        startCall();
        Map res;
        try {
            res = delegate.getHeaderFields();
        } catch (Exception e) {
            error(e);
            // rethrow only after logging the error
            throw e;
        }
        complete();
        return res;
    }

    @Override
    public Map getRequestProperties() {
        return delegate.getRequestProperties();
    }

    @Override
    public void addRequestProperty(String field, String newValue) {
        delegate.addRequestProperty(field, newValue);
    }

    @Override
    public String getHeaderField(String key) {
        startCall();
        String res;
        try {
            res = delegate.getHeaderField(key);
        } catch (Exception e) {
            error(e);
            // rethrow only after logging the error
            throw e;
        }
        complete();
        return res;
    }

    @Override
    public int getHeaderFieldInt(String name, int defaultValue) {
        startCall();
        int res;
        try {
            res = delegate.getHeaderFieldInt(name, defaultValue);
        } catch (Exception e) {
            error(e);
            // rethrow only after logging the error
            throw e;
        }
        complete();
        return res;
    }

    @Override
    public String getHeaderFieldKey(int posn) {
        startCall();
        String res;
        try {
            res = delegate.getHeaderFieldKey(posn);
        } catch (Exception e) {
            error(e);
            // rethrow only after logging the error
            throw e;
        }
        complete();
        return res;
    }

    @Override
    public long getIfModifiedSince() {
        return delegate.getIfModifiedSince();
    }

    @Override
    public InputStream getInputStream() {
        startCall();
        InputStream res;
        try {
            // The stream returned is the one built by the monitor from the delegate, not the
            // delegate's own getInputStream result.
            res = monitor.wrapInputStream(delegate);
        } catch (Exception e) {
            // only I/O failures are recorded
            if (e instanceof IOException) {
                error(e);
            }
            // rethrow only after logging the error
            throw sneakyThrow(e);
        }
        complete();
        return res;
    }

    @Override
    public long getLastModified() {
        return delegate.getLastModified();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        startCall();
        // startCall has no matching complete here; a failure is recorded and rethrown.
        try {
            // The declared IOException lets the rethrow below stay a plain throw.
            return monitor.wrapOutputStream(delegate);
        } catch (IOException e) {
            error(e);
            throw e;
        }
    }

    @Override
    public String getRequestProperty(String field) {
        return delegate.getRequestProperty(field);
    }

    @Override
    public URL getURL() {
        return delegate.getURL();
    }

    @Override
    public boolean getUseCaches() {
        return delegate.getUseCaches();
    }

    @Override
    public void setAllowUserInteraction(boolean newValue) {
        delegate.setAllowUserInteraction(newValue);
    }

    @Override
    public void setDefaultUseCaches(boolean newValue) {
        delegate.setDefaultUseCaches(newValue);
    }

    @Override
    public void setDoInput(boolean newValue) {
        delegate.setDoInput(newValue);
    }

    @Override
    public void setDoOutput(boolean newValue) {
        delegate.setDoOutput(newValue);
    }

    @Override
    public void setIfModifiedSince(long newValue) {
        delegate.setIfModifiedSince(newValue);
    }

    @Override
    public void setRequestProperty(String field, String newValue) {
        delegate.setRequestProperty(field, newValue);
    }

    @Override
    public void setUseCaches(boolean newValue) {
        delegate.setUseCaches(newValue);
    }

    @Override
    public void setConnectTimeout(int timeout) {
        delegate.setConnectTimeout(timeout);
    }

    @Override
    public int getConnectTimeout() {
        return delegate.getConnectTimeout();
    }

    @Override
    public void setReadTimeout(int timeout) {
        delegate.setReadTimeout(timeout);
    }

    @Override
    public int getReadTimeout() {
        return delegate.getReadTimeout();
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original exception object is thrown
        // unchanged; the RuntimeException return type lets callers write throw sneakyThrow(e) so
        // the compiler sees the path end.
        throw (T) thrown;
    }
}
