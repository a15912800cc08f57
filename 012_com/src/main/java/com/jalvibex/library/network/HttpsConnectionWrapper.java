/*
 * Wraps an existing HttpsURLConnection so that callers can use it as an ordinary HTTPS connection
 * while a ConnectionMonitor watches the calls that touch the network. Each overridden method
 * forwards to the wrapped connection. Configuration getters and setters pass straight through.
 * Calls that open the connection or read the response are bracketed instead: the monitor's start
 * runs first, then the wrapped call, then stop on success or reportError followed by a rethrow on
 * failure. The input and output streams are handed out through the monitor's wrap methods rather
 * than taken from the wrapped connection directly, so stream traffic stays tied to the same
 * monitor instance.
 */
package com.jalvibex.library.network;

import android.annotation.TargetApi;

import com.jalvibex.library.ConnectionMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * Subclasses HttpsURLConnection so it can stand in wherever one is expected, but holds none of the
 * request state itself; all of it lives in the wrapped connection, and the inherited fields stay
 * unused by the overridden methods.
 */
class HttpsConnectionWrapper extends HttpsURLConnection {
    /**
     * Constant false, passed once to the monitor's constructor; changing it only affects the
     * monitor built for each new wrapper.
     */
    private static final boolean sIsVerbose = false;
    /**
     * Tag handed to the monitor, taken from this class's simple name so it follows a rename.
     */
    private static final String sLogTag = HttpsConnectionWrapper.class.getSimpleName();
    /**
     * Assigned only in the constructor; every overridden method dereferences it, so a null
     * argument to the constructor fails at the first forwarded call.
     */
    private HttpsURLConnection mWrappedConnection;
    /**
     * One monitor per wrapper, shared by all bracketed calls, so start, stop and reportError from
     * different methods act on the same state.
     */
    private final ConnectionMonitor mConnectionMonitor;

    HttpsConnectionWrapper(HttpsURLConnection wrappedConnection) {
        // The superclass gets no URL because the base fields are never read here; getURL is
        // overridden to answer from the wrapped connection instead.
        super(null);
        this.mWrappedConnection = wrappedConnection;
        // The monitor receives the wrapped connection, not this wrapper, so its stream wrapping
        // works on the real connection and cannot loop back through these overrides.
        this.mConnectionMonitor = new ConnectionMonitor(this.mWrappedConnection, sIsVerbose, sLogTag);
    }

    @Override // javax.net.ssl.HttpsURLConnection
    public String getCipherSuite() {
        return this.mWrappedConnection.getCipherSuite();
    }

    @Override // javax.net.ssl.HttpsURLConnection
    public Certificate[] getLocalCertificates() {
        return this.mWrappedConnection.getLocalCertificates();
    }

    @Override // javax.net.ssl.HttpsURLConnection
    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        return this.mWrappedConnection.getServerCertificates();
    }

    @Override // java.net.HttpURLConnection
    public void disconnect() {
        this.mWrappedConnection.disconnect();
    }

    @Override // java.net.HttpURLConnection
    public boolean usingProxy() {
        return this.mWrappedConnection.usingProxy();
    }

    @Override // java.net.URLConnection
    public void connect() throws IOException {
        // Marks the start of the exchange before the wrapped connection opens its socket, so
        // connection setup time falls inside the monitored span.
        postBeforeEventIfNecessary();
        try {
            // Success does not call stop here; a later response call such as getResponseCode runs
            // its own start and stop around its work.
            this.mWrappedConnection.connect();
        } catch (IOException e) {
            // A failed connect is reported to the monitor and then rethrown unchanged, so callers
            // see the same IOException they would get without the wrapper.
            postCompleteEventIfNecessary(e);
            throw e;
        }
    }

    @Override // javax.net.ssl.HttpsURLConnection
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        return this.mWrappedConnection.getPeerPrincipal();
    }

    @Override // javax.net.ssl.HttpsURLConnection
    public Principal getLocalPrincipal() {
        return this.mWrappedConnection.getLocalPrincipal();
    }

    @Override // javax.net.ssl.HttpsURLConnection
    public void setHostnameVerifier(HostnameVerifier verifier) {
        this.mWrappedConnection.setHostnameVerifier(verifier);
    }

    @Override // javax.net.ssl.HttpsURLConnection
    public HostnameVerifier getHostnameVerifier() {
        return this.mWrappedConnection.getHostnameVerifier();
    }

    @Override // javax.net.ssl.HttpsURLConnection
    public void setSSLSocketFactory(SSLSocketFactory socketFactory) {
        this.mWrappedConnection.setSSLSocketFactory(socketFactory);
    }

    @Override // javax.net.ssl.HttpsURLConnection
    public SSLSocketFactory getSSLSocketFactory() {
        return this.mWrappedConnection.getSSLSocketFactory();
    }

    @Override // java.net.HttpURLConnection
    public InputStream getErrorStream() {
        // Same bracket as the other response readers: start, delegate, then stop on success or
        // reportError and rethrow on failure.
        postBeforeEventIfNecessary();
        InputStream result;
        try {
            result = this.mWrappedConnection.getErrorStream();
        } catch (Exception e) {
            postCompleteEventIfNecessary(e);
            throw e;
        }
        // Stop runs only after the delegate returns normally, so a failed call reaches reportError
        // and never stop.
        postCompleteEventIfNecessary();
        return result;
    }

    @Override // java.net.URLConnection
    public Permission getPermission() throws IOException {
        return this.mWrappedConnection.getPermission();
    }

    @Override // java.net.HttpURLConnection
    public String getRequestMethod() {
        return this.mWrappedConnection.getRequestMethod();
    }

    @Override // java.net.HttpURLConnection
    public int getResponseCode() throws IOException {
        // Reading the status code can make the wrapped connection send the request and read the
        // status line, which is why this getter is monitored while getRequestMethod just forwards.
        postBeforeEventIfNecessary();
        int result;
        try {
            result = this.mWrappedConnection.getResponseCode();
        } catch (IOException e) {
            postCompleteEventIfNecessary(e);
            throw e;
        }
        postCompleteEventIfNecessary();
        return result;
    }

    @Override // java.net.HttpURLConnection
    public String getResponseMessage() throws IOException {
        postBeforeEventIfNecessary();
        String result;
        try {
            result = this.mWrappedConnection.getResponseMessage();
        } catch (IOException e) {
            postCompleteEventIfNecessary(e);
            throw e;
        }
        postCompleteEventIfNecessary();
        return result;
    }

    @Override // java.net.HttpURLConnection
    public void setRequestMethod(String method) throws ProtocolException {
        this.mWrappedConnection.setRequestMethod(method);
    }

    @Override // java.net.URLConnection
    public String getContentEncoding() {
        postBeforeEventIfNecessary();
        String result;
        try {
            result = this.mWrappedConnection.getContentEncoding();
        } catch (Exception e) {
            postCompleteEventIfNecessary(e);
            throw e;
        }
        postCompleteEventIfNecessary();
        return result;
    }

    @Override // java.net.HttpURLConnection
    public boolean getInstanceFollowRedirects() {
        return this.mWrappedConnection.getInstanceFollowRedirects();
    }

    @Override // java.net.HttpURLConnection
    public void setInstanceFollowRedirects(boolean followRedirects) {
        this.mWrappedConnection.setInstanceFollowRedirects(followRedirects);
    }

    /**
     * Returns defaultValue when the header is absent or cannot be parsed as a date, as the
     * platform method does; either way the call is bracketed because reading headers may force the
     * response.
     */
    @Override // java.net.URLConnection
    public long getHeaderFieldDate(String field, long defaultValue) {
        postBeforeEventIfNecessary();
        long result;
        try {
            result = this.mWrappedConnection.getHeaderFieldDate(field, defaultValue);
        } catch (Exception e) {
            postCompleteEventIfNecessary(e);
            throw e;
        }
        postCompleteEventIfNecessary();
        return result;
    }

    /**
     * The long overload is annotated for API level 19 so lint accepts the call to the wrapped
     * connection's long overload; the int overload below needs no such mark.
     */
    @Override // java.net.HttpURLConnection
    @TargetApi(19)
    public void setFixedLengthStreamingMode(long contentLength) {
        this.mWrappedConnection.setFixedLengthStreamingMode(contentLength);
    }

    @Override // java.net.HttpURLConnection
    public void setFixedLengthStreamingMode(int contentLength) {
        this.mWrappedConnection.setFixedLengthStreamingMode(contentLength);
    }

    @Override // java.net.HttpURLConnection
    public void setChunkedStreamingMode(int chunkLength) {
        this.mWrappedConnection.setChunkedStreamingMode(chunkLength);
    }

    @Override // java.net.URLConnection
    public boolean getAllowUserInteraction() {
        return this.mWrappedConnection.getAllowUserInteraction();
    }

    @Override // java.net.URLConnection
    public Object getContent() throws IOException {
        postBeforeEventIfNecessary();
        Object result;
        try {
            result = this.mWrappedConnection.getContent();
        } catch (IOException e) {
            postCompleteEventIfNecessary(e);
            throw e;
        }
        postCompleteEventIfNecessary();
        return result;
    }

    @Override // java.net.URLConnection
    public Object getContent(Class[] types) throws IOException {
        postBeforeEventIfNecessary();
        Object result;
        try {
            result = this.mWrappedConnection.getContent(types);
        } catch (IOException e) {
            postCompleteEventIfNecessary(e);
            throw e;
        }
        postCompleteEventIfNecessary();
        return result;
    }

    @Override // java.net.URLConnection
    public int getContentLength() {
        postBeforeEventIfNecessary();
        int result;
        try {
            result = this.mWrappedConnection.getContentLength();
        } catch (Exception e) {
            postCompleteEventIfNecessary(e);
            throw e;
        }
        postCompleteEventIfNecessary();
        return result;
    }

    @Override // java.net.URLConnection
    public String getContentType() {
        postBeforeEventIfNecessary();
        String result;
        try {
            result = this.mWrappedConnection.getContentType();
        } catch (Exception e) {
            postCompleteEventIfNecessary(e);
            throw e;
        }
        postCompleteEventIfNecessary();
        return result;
    }

    @Override // java.net.URLConnection
    public long getDate() {
        return this.mWrappedConnection.getDate();
    }

    @Override // java.net.URLConnection
    public boolean getDefaultUseCaches() {
        return this.mWrappedConnection.getDefaultUseCaches();
    }

    @Override // java.net.URLConnection
    public boolean getDoInput() {
        return this.mWrappedConnection.getDoInput();
    }

    @Override // java.net.URLConnection
    public boolean getDoOutput() {
        return this.mWrappedConnection.getDoOutput();
    }

    @Override // java.net.URLConnection
    public long getExpiration() {
        return this.mWrappedConnection.getExpiration();
    }

    /**
     * Index-based header lookup returns null once pos passes the last header, and that null is
     * returned after a normal stop, not reported as an error.
     */
    @Override // java.net.URLConnection
    public String getHeaderField(int pos) {
        postBeforeEventIfNecessary();
        String result;
        try {
            result = this.mWrappedConnection.getHeaderField(pos);
        } catch (Exception e) {
            postCompleteEventIfNecessary(e);
            throw e;
        }
        postCompleteEventIfNecessary();
        return result;
    }

    /**
     * The map comes straight from the wrapped connection, so any restriction on modifying it is
     * the wrapped connection's.
     */
    @Override // java.net.URLConnection
    public Map<String, List<String>> getHeaderFields() {
        postBeforeEventIfNecessary();
        Map<String, List<String>> result;
        try {
            result = this.mWrappedConnection.getHeaderFields();
        } catch (Exception e) {
            postCompleteEventIfNecessary(e);
            throw e;
        }
        postCompleteEventIfNecessary();
        return result;
    }

    @Override // java.net.URLConnection
    public Map<String, List<String>> getRequestProperties() {
        return this.mWrappedConnection.getRequestProperties();
    }

    @Override // java.net.URLConnection
    public void addRequestProperty(String field, String newValue) {
        this.mWrappedConnection.addRequestProperty(field, newValue);
    }

    @Override // java.net.URLConnection
    public String getHeaderField(String key) {
        postBeforeEventIfNecessary();
        String result;
        try {
            result = this.mWrappedConnection.getHeaderField(key);
        } catch (Exception e) {
            postCompleteEventIfNecessary(e);
            throw e;
        }
        postCompleteEventIfNecessary();
        return result;
    }

    /**
     * For example, getHeaderFieldInt("Content-Length", -1) yields -1 when the header is missing or
     * not an integer; that counts as success and ends with stop.
     */
    @Override // java.net.URLConnection
    public int getHeaderFieldInt(String field, int defaultValue) {
        postBeforeEventIfNecessary();
        int result;
        try {
            result = this.mWrappedConnection.getHeaderFieldInt(field, defaultValue);
        } catch (Exception e) {
            postCompleteEventIfNecessary(e);
            throw e;
        }
        postCompleteEventIfNecessary();
        return result;
    }

    @Override // java.net.URLConnection
    public String getHeaderFieldKey(int posn) {
        postBeforeEventIfNecessary();
        String result;
        try {
            result = this.mWrappedConnection.getHeaderFieldKey(posn);
        } catch (Exception e) {
            postCompleteEventIfNecessary(e);
            throw e;
        }
        postCompleteEventIfNecessary();
        return result;
    }

    @Override // java.net.URLConnection
    public long getIfModifiedSince() {
        return this.mWrappedConnection.getIfModifiedSince();
    }

    @Override // java.net.URLConnection
    public InputStream getInputStream() throws IOException {
        postBeforeEventIfNecessary();
        InputStream result;
        try {
            // The monitor builds the stream from the wrapped connection, so bytes read by the
            // caller pass through the monitor rather than bypassing it.
            result = this.mConnectionMonitor.wrapInputStream(this.mWrappedConnection);
        } catch (IOException e) {
            postCompleteEventIfNecessary(e);
            throw e;
        }
        // Stop follows obtaining the stream, not finishing reading it; tracking of the later reads
        // depends on the wrapped stream the monitor returned.
        postCompleteEventIfNecessary();
        return result;
    }

    @Override // java.net.URLConnection
    public long getLastModified() {
        return this.mWrappedConnection.getLastModified();
    }

    @Override // java.net.URLConnection
    public OutputStream getOutputStream() throws IOException {
        // Start runs before the request body stream is obtained, because obtaining it can open the
        // connection.
        postBeforeEventIfNecessary();
        OutputStream outputStream;
        try {
            // As with input, the body stream comes from the monitor so that writes go through it.
            outputStream = this.mConnectionMonitor.wrapOutputStream(this.mWrappedConnection);
        } catch (IOException e) {
            postCompleteEventIfNecessary(e);
            throw e;
        }
        // No stop on success, unlike getInputStream; the monitored span stays open while the
        // caller writes the body, and a later response call such as getResponseCode runs its own
        // stop.
        return outputStream;
    }

    @Override // java.net.URLConnection
    public String getRequestProperty(String field) {
        return this.mWrappedConnection.getRequestProperty(field);
    }

    /**
     * Answers from the wrapped connection because the superclass was built with a null URL.
     */
    @Override // java.net.URLConnection
    public URL getURL() {
        return this.mWrappedConnection.getURL();
    }

    @Override // java.net.URLConnection
    public boolean getUseCaches() {
        return this.mWrappedConnection.getUseCaches();
    }

    @Override // java.net.URLConnection
    public void setAllowUserInteraction(boolean newValue) {
        this.mWrappedConnection.setAllowUserInteraction(newValue);
    }

    @Override // java.net.URLConnection
    public void setDefaultUseCaches(boolean newValue) {
        this.mWrappedConnection.setDefaultUseCaches(newValue);
    }

    @Override // java.net.URLConnection
    public void setDoInput(boolean newValue) {
        this.mWrappedConnection.setDoInput(newValue);
    }

    @Override // java.net.URLConnection
    public void setDoOutput(boolean newValue) {
        this.mWrappedConnection.setDoOutput(newValue);
    }

    @Override // java.net.URLConnection
    public void setIfModifiedSince(long newValue) {
        this.mWrappedConnection.setIfModifiedSince(newValue);
    }

    @Override // java.net.URLConnection
    public void setRequestProperty(String field, String newValue) {
        this.mWrappedConnection.setRequestProperty(field, newValue);
    }

    @Override // java.net.URLConnection
    public void setUseCaches(boolean newValue) {
        this.mWrappedConnection.setUseCaches(newValue);
    }

    @Override // java.net.URLConnection
    public void setConnectTimeout(int timeoutMillis) {
        this.mWrappedConnection.setConnectTimeout(timeoutMillis);
    }

    @Override // java.net.URLConnection
    public int getConnectTimeout() {
        return this.mWrappedConnection.getConnectTimeout();
    }

    @Override // java.net.URLConnection
    public void setReadTimeout(int timeoutMillis) {
        this.mWrappedConnection.setReadTimeout(timeoutMillis);
    }

    @Override // java.net.URLConnection
    public int getReadTimeout() {
        return this.mWrappedConnection.getReadTimeout();
    }

    @Override // java.net.URLConnection
    public String toString() {
        // Delegated so logs and debuggers show the wrapped connection's description, which
        // includes its URL, instead of the wrapper's.
        return this.mWrappedConnection.toString();
    }

    /**
     * Despite the name, nothing here is conditional: every call starts the monitor.
     */
    private void postBeforeEventIfNecessary() {
        this.mConnectionMonitor.start();
    }

    /**
     * Unconditionally stops the monitor; called only on the success path of a bracketed call.
     */
    private void postCompleteEventIfNecessary() {
        this.mConnectionMonitor.stop();
    }

    /**
     * Passes the caught exception to the monitor instead of stopping it; the caller rethrows the
     * same exception right after.
     */
    private void postCompleteEventIfNecessary(Exception exception) {
        this.mConnectionMonitor.reportError(exception);
    }
}
