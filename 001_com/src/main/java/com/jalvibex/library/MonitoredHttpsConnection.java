/*
 * Wraps an existing HttpsURLConnection and forwards each overridden call to it, while a
 * ConnectionMonitor built from the same connection is notified around calls that reach the network
 * or the response. Methods such as connect, getResponseCode, the header and content getters and
 * the stream getters call monitor.start before forwarding, and most call monitor.stop after a
 * normal return; connect and getOutputStream start without stopping. Many forwarded calls catch an
 * exception, pass it to monitor.reportError and rethrow the same object, so callers see the same
 * failures as with the bare connection. Plain configuration getters and setters forward with no
 * monitor involvement.
 */
package com.jalvibex.library;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * Package-private; request properties, timeouts, flags and the URL all live in the delegate, and
 * the overridden getters read them from there rather than from the fields inherited from the
 * superclass.
 */
class MonitoredHttpsConnection extends HttpsURLConnection {
    /**
     * Tag handed to ConnectionMonitor when each wrapper is built.
     */
    private static final String TAG              = "M0";
    /**
     * Set once in the constructor and never replaced; every overridden method ends in a call on
     * this object or passes it to the monitor.
     */
    private final        HttpsURLConnection delegate;
    /**
     * Built from the same connection as delegate, so its start, stop and error reports refer to
     * the connection this wrapper forwards to.
     */
    private final        ConnectionMonitor  monitor;

    MonitoredHttpsConnection(HttpsURLConnection connection) {
        // HttpsURLConnection only offers a URL constructor; passing null leaves the inherited url
        // field null, which is why getURL is overridden to read the delegate's URL.
        super(null);

        delegate = connection;
        monitor = new ConnectionMonitor(connection, false, TAG);
    }

    /**
     * beginCall runs before the delegate call and endCall only after it returns normally; on any
     * exception the method leaves before reaching endCall.
     */
    private void beginCall() {
        monitor.start();
    }

    private void endCall() {
        monitor.stop();
    }

    /**
     * Does not swallow the exception; every caller rethrows the same object right after reporting
     * it.
     */
    private void recordError(Exception e) {
        monitor.reportError(e);
    }

    public String getCipherSuite() {
        return delegate.getCipherSuite();
    }

    public Certificate[] getLocalCertificates() {
        return delegate.getLocalCertificates();
    }

    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        return delegate.getServerCertificates();
    }

    /**
     * Forwards without touching the monitor, so a call started by connect or getOutputStream is
     * not stopped here.
     */
    public void disconnect() {
        delegate.disconnect();
    }

    public boolean usingProxy() {
        return delegate.usingProxy();
    }

    public void connect() throws IOException {
        // Starts the monitor but never stops it here; a failed connect shows up to the monitor as
        // start followed by reportError.
        beginCall();
        try {
            delegate.connect();
        } catch (Exception e) {
            recordError(e);
            throw e;
        }
    }

    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        try {
            return delegate.getPeerPrincipal();
        } catch (Exception e) {
            recordError(e);
            throw e;
        }
    }

    public Principal getLocalPrincipal() {
        // With no throws clause, precise rethrow means only unchecked exceptions can reach this
        // catch and be rethrown.
        try {
            return delegate.getLocalPrincipal();
        } catch (Exception e) {
            recordError(e);
            throw e;
        }
    }

    public void setHostnameVerifier(HostnameVerifier v) {
        try {
            delegate.setHostnameVerifier(v);
        } catch (Exception e) {
            recordError(e);
            throw e;
        }
    }

    public HostnameVerifier getHostnameVerifier() {
        return delegate.getHostnameVerifier();
    }

    public void setSSLSocketFactory(SSLSocketFactory sf) {
        try {
            delegate.setSSLSocketFactory(sf);
        } catch (Exception e) {
            recordError(e);
            throw e;
        }
    }

    public SSLSocketFactory getSSLSocketFactory() {
        return delegate.getSSLSocketFactory();
    }

    public InputStream getErrorStream() {
        // Bracketed like the response getters, but the error stream returned is the delegate's own
        // and, unlike getInputStream, is not obtained through the monitor.
        beginCall();
        // The null initializer only satisfies definite assignment: on failure the method rethrows,
        // so this default is never returned.
        InputStream stream = null;
        try {
            stream = delegate.getErrorStream();
        } catch (Exception e) {
            recordError(e);
            throw e;
        }

        endCall();
        return stream;
    }

    /**
     * Reports failures but neither starts nor stops the monitor.
     */
    public Permission getPermission() throws IOException {
        Permission result = null;
        try {
            result = delegate.getPermission();
        } catch (Exception e) {
            recordError(e);
            throw e;
        }
        return result;
    }

    public String getRequestMethod() {
        return delegate.getRequestMethod();
    }

    public int getResponseCode() throws IOException {
        beginCall();
        // 0 is never returned; a failing delegate call rethrows before endCall.
        int code = 0;
        try {
            code = delegate.getResponseCode();
        } catch (IOException e) {
            recordError(e);
            throw e;
        }

        endCall();
        return code;
    }

    public String getResponseMessage() throws IOException {
        beginCall();
        String msg = null;
        try {
            msg = delegate.getResponseMessage();
        } catch (IOException e) {
            recordError(e);
            throw e;
        }

        endCall();
        return msg;
    }

    /**
     * Failures such as the ProtocolException for an unknown method or for a call after connecting
     * are reported, without start or stop.
     */
    public void setRequestMethod(String method) throws ProtocolException {
        try {
            delegate.setRequestMethod(method);
        } catch (Exception e) {
            recordError(e);
            throw e;
        }
    }

    public String getContentEncoding() {
        beginCall();
        String encoding = null;
        try {
            encoding = delegate.getContentEncoding();
        } catch (Exception e) {
            recordError(e);
            throw e;
        }

        endCall();
        return encoding;
    }

    public boolean getInstanceFollowRedirects() {
        return delegate.getInstanceFollowRedirects();
    }

    public void setInstanceFollowRedirects(boolean followRedirects) {
        delegate.setInstanceFollowRedirects(followRedirects);
    }

    public long getHeaderFieldDate(String field, long defaultValue) {
        beginCall();
        // defaultValue here only satisfies definite assignment; the delegate itself returns
        // defaultValue when the header is missing or cannot be parsed.
        long result = defaultValue;
        try {
            result = delegate.getHeaderFieldDate(field, defaultValue);
        } catch (Exception e) {
            recordError(e);
            throw e;
        }
        endCall();
        return result;
    }

    /**
     * Streaming-mode setters can throw when called after connecting or with a negative length;
     * those failures are reported but not bracketed by start and stop.
     */
    public void setFixedLengthStreamingMode(long contentLength) {
        try {
            delegate.setFixedLengthStreamingMode(contentLength);
        } catch (Exception e) {
            recordError(e);
            throw e;
        }
    }

    public void setFixedLengthStreamingMode(int contentLength) {
        try {
            delegate.setFixedLengthStreamingMode(contentLength);
        } catch (Exception e) {
            recordError(e);
            throw e;
        }
    }

    public void setChunkedStreamingMode(int chunkLength) {
        try {
            delegate.setChunkedStreamingMode(chunkLength);
        } catch (Exception e) {
            recordError(e);
            throw e;
        }
    }

    public boolean getAllowUserInteraction() {
        return delegate.getAllowUserInteraction();
    }

    public Object getContent() throws IOException {
        beginCall();
        Object result = null;
        try {
            result = delegate.getContent();
        } catch (IOException e) {
            recordError(e);
            throw e;
        }
        endCall();
        return result;
    }

    public Object getContent(Class[] classes) throws IOException {
        beginCall();
        Object result = null;
        try {
            result = delegate.getContent(classes);
        } catch (IOException e) {
            recordError(e);
            throw e;
        }
        endCall();
        return result;
    }

    public int getContentLength() {
        beginCall();
        // -1 matches the value URLConnection uses for an unknown length, but on success the
        // delegate's result always replaces it.
        int result = -1;
        try {
            result = delegate.getContentLength();
        } catch (Exception e) {
            recordError(e);
            throw e;
        }
        endCall();
        return result;
    }

    public String getContentType() {
        beginCall();
        String result = null;
        try {
            result = delegate.getContentType();
        } catch (Exception e) {
            recordError(e);
            throw e;
        }
        endCall();
        return result;
    }

    public long getDate() {
        return delegate.getDate();
    }

    public boolean getDefaultUseCaches() {
        return delegate.getDefaultUseCaches();
    }

    public boolean getDoInput() {
        return delegate.getDoInput();
    }

    public boolean getDoOutput() {
        return delegate.getDoOutput();
    }

    public long getExpiration() {
        return delegate.getExpiration();
    }

    /**
     * Header lookups by index or by name are bracketed by start and stop because reading response
     * headers may make the delegate connect and fetch the response.
     */
    public String getHeaderField(int pos) {
        beginCall();
        String result = null;
        try {
            result = delegate.getHeaderField(pos);
        } catch (Exception e) {
            recordError(e);
            throw e;
        }
        endCall();
        return result;
    }

    /**
     * The delegate's raw Map is returned as is, with no copying here.
     */
    public Map getHeaderFields() {
        beginCall();
        Map result = null;
        try {
            result = delegate.getHeaderFields();
        } catch (Exception e) {
            recordError(e);
            throw e;
        }
        endCall();
        return result;
    }

    /**
     * Request properties are read without the monitor, unlike the response header getters.
     */
    public Map getRequestProperties() {
        return delegate.getRequestProperties();
    }

    public void addRequestProperty(String field, String newValue) {
        delegate.addRequestProperty(field, newValue);
    }

    public String getHeaderField(String key) {
        beginCall();
        String result = null;
        try {
            result = delegate.getHeaderField(key);
        } catch (Exception e) {
            recordError(e);
            throw e;
        }
        endCall();
        return result;
    }

    public int getHeaderFieldInt(String field, int defaultValue) {
        beginCall();
        int result = defaultValue;
        try {
            result = delegate.getHeaderFieldInt(field, defaultValue);
        } catch (Exception e) {
            recordError(e);
            throw e;
        }
        endCall();
        return result;
    }

    public String getHeaderFieldKey(int posn) {
        beginCall();
        String result = null;
        try {
            result = delegate.getHeaderFieldKey(posn);
        } catch (Exception e) {
            recordError(e);
            throw e;
        }
        endCall();
        return result;
    }

    public long getIfModifiedSince() {
        return delegate.getIfModifiedSince();
    }

    public InputStream getInputStream() throws IOException {
        beginCall();
        InputStream stream = null;
        try {
            // The stream is whatever monitor.wrapInputStream builds from the delegate, not
            // delegate.getInputStream() directly; endCall runs once the stream is obtained, not
            // when it is read or closed.
            stream = monitor.wrapInputStream(delegate);
        } catch (IOException e) {
            recordError(e);
            throw e;
        }

        endCall();
        return stream;
    }

    public long getLastModified() {
        return delegate.getLastModified();
    }

    /**
     * Starts the monitor with no matching endCall. An IOException from wrapOutputStream is
     * reported and rethrown.
     */
    public OutputStream getOutputStream() throws IOException {
        beginCall();
        try {
            return monitor.wrapOutputStream(delegate);
        } catch (IOException e) {
            recordError(e);
            throw e;
        }
    }

    public String getRequestProperty(String field) {
        return delegate.getRequestProperty(field);
    }

    /**
     * Must come from the delegate, because the inherited url field is null after super(null).
     */
    public URL getURL() {
        return delegate.getURL();
    }

    public boolean getUseCaches() {
        return delegate.getUseCaches();
    }

    public void setAllowUserInteraction(boolean newValue) {
        delegate.setAllowUserInteraction(newValue);
    }

    public void setDefaultUseCaches(boolean newValue) {
        delegate.setDefaultUseCaches(newValue);
    }

    public void setDoInput(boolean newValue) {
        delegate.setDoInput(newValue);
    }

    public void setDoOutput(boolean newValue) {
        delegate.setDoOutput(newValue);
    }

    public void setIfModifiedSince(long newValue) {
        delegate.setIfModifiedSince(newValue);
    }

    public void setRequestProperty(String field, String newValue) {
        delegate.setRequestProperty(field, newValue);
    }

    public void setUseCaches(boolean newValue) {
        delegate.setUseCaches(newValue);
    }

    public void setConnectTimeout(int timeoutMillis) {
        delegate.setConnectTimeout(timeoutMillis);
    }

    public int getConnectTimeout() {
        return delegate.getConnectTimeout();
    }

    public void setReadTimeout(int timeoutMillis) {
        delegate.setReadTimeout(timeoutMillis);
    }

    public int getReadTimeout() {
        return delegate.getReadTimeout();
    }

    /**
     * Delegates so logs show the underlying connection's description instead of this wrapper's.
     */
    public String toString() {
        return delegate.toString();
    }
}
