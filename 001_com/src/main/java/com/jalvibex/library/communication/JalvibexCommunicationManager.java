package com.jalvibex.library.communication;

import android.net.Network;
import android.net.TrafficStats;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.HttpClient;
import com.jalvibex.library.HttpRequest;
import com.jalvibex.library.HttpResponse;
import com.jalvibex.library.RequestBody;
import com.jalvibex.library.ResponseBody;
import com.jalvibex.library.CertificatePinner;
import com.jalvibex.library.TokenStore;
import com.jalvibex.library.HttpUrl;
import com.jalvibex.library.ConnectionPool;
import com.jalvibex.library.Protocol;
import com.jalvibex.library.MediaType;
import com.jalvibex.library.contracts.options.OptionsContainer;
import com.jalvibex.library.shared.threading.JalvibexHandlerWrapper;
import com.jalvibex.library.shared.trackers.JalvibexTrackerConnectivity;
import com.jalvibex.library.shared.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Singleton facade for all network communication.
 * <p>
 * Encapsulates connection pooling, certificate pinning, access-token management,
 * and certificate-pinned TLS communication with the backend.
 * </p>
 */
@Keep
public final class JalvibexCommunicationManager {

    /**
     * Volatile so the double-checked locking in getInstance() never hands out a partly constructed
     * instance.
     */
    private static volatile JalvibexCommunicationManager instance;
    /**
     * Bumped by each warm-up start and each cancel; a warm-up stores its token only while its
     * captured generation is still the current one.
     */
    private static final AtomicInteger sessionGeneration = new AtomicInteger(0);

    private final ConnectionPool connectionPool;
    private final HttpClient apiCommunicator;
    private final HttpClient externalCommunicator;
    /**
     * Volatile because fast paths read it without holding sessionLock; it stays null until a token
     * is loaded or stored.
     */
    private volatile String accessToken;
    private volatile String appToken;
    private final Object sessionLock = new Object();

    private JalvibexCommunicationManager() {
        // Must be assigned before the clients below are created, since createExternalCommunicator
        // reads this field directly. Shared by the pinned client, the external client and every
        // custom communicator, so they reuse one pool of connections.
        this.connectionPool = new ConnectionPool(2, 20, TimeUnit.SECONDS);

        // Session and API endpoints: certificate-pinned.
        this.apiCommunicator = createCommunicator(null, connectionPool, false);

        // External endpoints: no certificate pinning.
        this.externalCommunicator = createExternalCommunicator(null);
        JalvibexEnvironment environment = JalvibexEnvironment.getInstance();
        // Seeds the in-memory tokens from the environment; either may be null, which sends the
        // first resolution to storage or the network.
        this.accessToken = environment.getAccessToken();
        this.appToken = environment.getAppToken();
    }

    /**
     * Returns the global singleton instance.
     *
     * @return the communication manager instance
     */
    public static JalvibexCommunicationManager getInstance() {
        // The unsynchronized first check keeps the common path lock-free; the second check inside
        // the lock stops two threads creating two managers.
        if (instance == null) {
            synchronized (JalvibexCommunicationManager.class) {
                if (instance == null) {
                    instance = new JalvibexCommunicationManager();
                }
            }
        }
        return instance;
    }

    // -- Communicator creation helpers ----------------------------------------

    /**
     * Creates an {@link HttpClient} configured with the given network socket
     * and, optionally, certificate pinning.
     *
     * @param network        network to bind sockets to, or {@code null} to use the default
     * @param connectionPool optional shared connection pool, or {@code null} to leave it unset
     * @param isThirdParty   {@code true} disables certificate pinning (for third-party hosts), {@code false} enables it
     * @return a configured {@link HttpClient} instance
     */
    private static HttpClient createCommunicator(@Nullable Network network, @Nullable ConnectionPool connectionPool, boolean isThirdParty) {
        HttpClient.HttpClientBuilder builder = new HttpClient.HttpClientBuilder();
        if (network != null) {
            builder.socketFactory(network.getSocketFactory());
        }

        // All three timeouts are 60 seconds; retryOnConnectionFailure is set here but not in
        // createExternalCommunicator.
        builder
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true);

        // A null pool leaves the client's own default in place instead of the shared pool.
        if (connectionPool != null) {
            builder.connectionPool(connectionPool);
        }

        // If it's a third party then no need for pinning
        if (isThirdParty) {
            // Third-party clients return before any pinner is attached.
            return builder.build();
        }

        // If not a third party then certificate pinning required
        CertificatePinner certificatePinner = new CertificatePinner
            .CertificatePinnerBuilder()
            .add(
                "*.acme.example",
                getCertificatePins()
            )
            .build();

        // Setting pinner to a builder
        builder.certificatePinner(certificatePinner);

        return builder.build();
    }

    /**
     * Returns the SHA-256 certificate pins for the API host.
     */
    private static String[] getCertificatePins() {
        // A pinned connection is accepted only if its certificate chain matches one of these; if
        // the server's certificates change without a matching pin, every call through pinned
        // clients fails at connection setup.
        return new String[] {
            "sha256/Y3HpsJzcceaZnprnvRiKuh+dvVyas5eu6tJwApJYXks=",
            "sha256/9Tcf0cU7a3mnte1cZCj83XN7OqnrPp8fN37prvoB+SQ="
        };
    }

    // -- Session resolution ---------------------------------------------------

    /**
     * Pre-warms the session by resolving (or creating) an access token in a
     * background thread. On success, the in-memory {@code accessToken} field
     * and {@link JalvibexEnvironment} are populated.
     * <p>
     * If an upload happens before warm-up completes,
     * {@link #obtainSession(String, OptionsContainer)} will create one inline.
     * </p>
     *
     * @param appToken app token to resolve the session for
     * @param options  SDK options forwarded to {@link SessionService}
     */
    public static void warmUpSessionOnLaunch(@Nullable String appToken, @Nullable OptionsContainer options) {
        // Returns without bumping the generation, so an earlier warm-up can still store its
        // result.
        if (StringUtils.isNullOrEmpty(appToken)) {
            return;
        }

        // Captured before scheduling: a cancel or a newer warm-up after this point makes this run
        // discard its result.
        final int currentGeneration = sessionGeneration.incrementAndGet();

        JalvibexHandlerWrapper.runOnPoolThread(() -> {
            getInstance().warmUpSession(appToken, options, currentGeneration);
        });
    }

    /**
     * Cancels any in-flight session warm-up so that stale warm-up threads
     * do not store their results.
     */
    public static void cancelSessionWarmUp() {
        // Does not stop a running warm-up; it only makes its generation stale so the result is
        // neither stored nor acted on.
        sessionGeneration.incrementAndGet();
    }

    // -- Session management ---------------------------------------------------

    /**
     * Resolves (or creates) a session access token through the
     * fallback chain:
     * <ol>
     * <li>Use in-memory token if app token matches</li>
     * <li>Fall back to persistent storage</li>
     * <li>Verify internet connectivity</li>
     * <li>Create a new session via {@link SessionService}</li>
     * </ol>
     * If the environment holds a different app token, a new session is requested directly.
     *
     * @param appToken   app token to resolve the session for
     * @param options    SDK options forwarded to {@link SessionService}
     * @param generation warm-up generation, or {@link Integer#MIN_VALUE} to always store the result
     * @return result containing an access token on success, or a status
     *         indicating failure
     */
    private SessionResult resolveSession(String appToken,
                                         OptionsContainer options,
                                         int generation) {
        if (StringUtils.isNullOrEmpty(appToken)) {
            return SessionResult.of(SessionResult.SessionStatus.MISSING_APP_TOKEN);
        }

        JalvibexEnvironment jalvibexEnvironment = JalvibexEnvironment.getInstance();

        // If environment has some token and it is not equal to ours - then we need to request separately
        String environmentAppToken = jalvibexEnvironment.getAppToken();
        // A different non-empty app token in the environment means the cached session belongs to
        // another app, so this path neither reads nor writes the cache. An empty environment token
        // falls through to the cached path.
        if (!StringUtils.isNullOrEmpty(environmentAppToken) && !appToken.equals(environmentAppToken)) {
            return requestSession(appToken, options);
        }

        return resolveSessionLocked(appToken, options, generation);
    }

    /**
     * Evaluates the fallback chain under {@link #sessionLock}:
     * in-memory token → persistent storage → network.
     */
    private SessionResult resolveSessionLocked(String appToken,
                                               OptionsContainer options,
                                               int generation) {
        // 1. In-memory token is valid for the same app
        if (!StringUtils.isNullOrEmpty(accessToken) && appToken.equals(this.appToken)) {
            return SessionResult.of(accessToken);
        }

        // Serializes storage lookup and session creation, so concurrent callers reaching this
        // point create at most one session; a waiter re-checks memory first.
        synchronized (sessionLock) {
            // Re-check after acquiring lock
            if (!StringUtils.isNullOrEmpty(accessToken) && appToken.equals(this.appToken)) {
                return SessionResult.of(accessToken);
            }

            // 2. Try persistent storage
            String storedToken = TokenStore.getInstance().load(appToken);
            if (!StringUtils.isNullOrEmpty(storedToken)) {
                // A stale warm-up still returns the stored token but does not copy it into memory.
                if (isGenerationCurrent(generation)) {
                    storeSession(appToken, storedToken);
                }
                return SessionResult.of(storedToken);
            }

            // 3. No stored token — need internet to create a session
            if (!JalvibexTrackerConnectivity.getInstance().isInternetConnectionAvailable()) {
                // No status is cached for offline failures; the next call runs the chain again.
                return SessionResult.of(SessionResult.SessionStatus.NO_INTERNET);
            }

            // The network request runs while holding the lock, so other resolvers and
            // invalidateSession wait until it finishes.
            SessionResult result = SessionService.request(appToken, options, null);
            // Only a successful result with a non-empty token from a current generation is stored;
            // failures leave memory and storage untouched.
            if (result.status == SessionResult.SessionStatus.SUCCESS
                && !StringUtils.isNullOrEmpty(result.accessToken)
                && isGenerationCurrent(generation)) {
                storeSession(appToken, result.accessToken);
            }
            return result;
        }
    }

    private boolean isGenerationCurrent(int generation) {
        // Integer.MIN_VALUE marks a caller outside the warm-up scheme and always passes; the
        // counter starts at 0 and counts up, so a warm-up only lands on that value after wrapping
        // past Integer.MAX_VALUE.
        return generation == Integer.MIN_VALUE || generation == sessionGeneration.get();
    }

    /**
     * Requests a new session without consulting or storing cached tokens.
     */
    private SessionResult requestSession(String appToken, OptionsContainer options) {
        // Used for a foreign app token: the result is returned to the caller and never cached.
        if (!JalvibexTrackerConnectivity.getInstance().isInternetConnectionAvailable()) {
            return SessionResult.of(SessionResult.SessionStatus.NO_INTERNET);
        }

        return SessionService.request(appToken, options, null);
    }

    /**
     * Persists the access token to both the in-memory cache and the
     * underlying storage backend.
     */
    private void storeSession(String appToken, String accessToken) {
        // Updates memory, then persistent storage, then the environment; every caller holds
        // sessionLock.
        this.accessToken = accessToken;
        this.appToken = appToken;
        TokenStore.getInstance().save(appToken, accessToken);
        JalvibexEnvironment.getInstance().setAccessToken(accessToken);
    }

    // -- External communicator ------------------------------------------------

    /**
     * Creates an external {@link HttpClient} without certificate
     * pinning. Used for uploads to external targets.
     *
     * @param network network to bind sockets to, or {@code null}
     * @return a configured {@link HttpClient} instance
     */
    private HttpClient createExternalCommunicator(@Nullable Network network) {
        HttpClient.HttpClientBuilder builder = new HttpClient.HttpClientBuilder();
        if (network != null) {
            builder.socketFactory(network.getSocketFactory());
        }
        // Offers HTTP/2 with HTTP/1.1 and sets no certificate pinner.
        builder
            .connectionPool(connectionPool)
            .protocols(Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1))
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS);

        return builder.build();
    }

    // -- Internal helpers -----------------------------------------------------

    /**
     * Reads the response body and converts the {@link HttpResponse} into
     * a {@link TransferResult}. The response is not closed here.
     */
    private static TransferResult toTransferResult(HttpResponse response) {
        // Reads the whole body into a string; the caller closes the response.
        String responseBody = null;
        ResponseBody body = response.body();
        if (body != null) {
            responseBody = body.string();
        }
        return new TransferResult(response.code(), response.message(), responseBody);
    }

    // -- Accessors ------------------------------------------------------------

    /**
     * Returns the shared certificate-pinned API {@link HttpClient}.
     *
     * @return the API {@link HttpClient}
     */
    HttpClient getApiCommunicator() {
        return apiCommunicator;
    }

    /**
     * Creates (and returns) a new certificate-pinned {@link HttpClient} that shares
     * the manager's connection pool.
     *
     * @param network optional network to bind sockets to
     * @return a configured {@link HttpClient} instance
     */
    @NonNull
    public HttpClient createCustomApiCommunicator(@Nullable Network network) {
        // Builds a new client on each call; the caller keeps it, and only the pool is shared.
        return createCommunicator(network, connectionPool, false);
    }

    /**
     * Creates (and returns) a new {@link HttpClient} without certificate pinning that shares
     * the manager's connection pool.
     *
     * @param network optional network to bind sockets to
     * @return a configured {@link HttpClient} instance
     */
    @NonNull
    public HttpClient createCustomThirdPartyCommunicator(@Nullable Network network) {
        return createCommunicator(network, connectionPool, true);
    }

    /**
     * Resolves the session, blocking the calling thread until resolution completes.
     *
     * @param appToken app token
     * @param options  SDK options forwarded to {@link SessionService}
     * @return {@code true} if an access token was obtained, {@code false} otherwise
     */
    public boolean ensureSession(@NonNull String appToken,
                                 @Nullable OptionsContainer options) {
        // Runs the full resolution chain on the calling thread, possibly including a network
        // request.
        SessionResult result = obtainSession(appToken, options);
        return result.status == SessionResult.SessionStatus.SUCCESS;
    }

    /**
     * Warm-up worker: resolves (or creates) an access token unless the warm-up
     * was cancelled or a token is already cached. Marks the app token as invalid
     * if the server asks to disable the SDK.
     * <p>
     * This method blocks the calling thread and should be invoked from
     * a background thread.
     * </p>
     *
     * @param appToken   app token to resolve the session for
     * @param options    SDK options forwarded to {@link SessionService}
     * @param generation warm-up generation this call belongs to
     */
    void warmUpSession(String appToken, OptionsContainer options, int generation) {
        // Skips work if cancelled or superseded before this pool thread started.
        if (generation != sessionGeneration.get()) {
            return;
        }

        // Fast path without the lock; a cached token for this app means there is nothing to do.
        if (!StringUtils.isNullOrEmpty(accessToken) && appToken.equals(this.appToken)) {
            return; // here we already have valid token
        }

        SessionResult result = resolveSession(appToken, options, generation);
        // A run cancelled during resolution does not flag the app token, even when the server
        // asked to disable the SDK.
        if (generation != sessionGeneration.get()) {
            return;
        }

        if (result.status == SessionResult.SessionStatus.SERVER_KILL_SDK_ERROR) {
            JalvibexEnvironment.getInstance().addInvalidAppToken(appToken);
        }
    }

    /**
     * Obtains a session result for the given app token.
     * If an in-memory token already exists, it is returned immediately.
     *
     * @param appToken app token to resolve the session for
     * @param options  SDK options forwarded to {@link SessionService}
     * @return session result containing the access token or a failure status
     */
    @NonNull
    public SessionResult obtainSession(@NonNull String appToken,
                                       @Nullable OptionsContainer options) {
        // MIN_VALUE bypasses the generation check, so a successful result is always cached.
        return resolveSession(appToken, options, Integer.MIN_VALUE);
    }

    /**
     * Clears the in-memory and stored access token if it belongs to the given app token.
     * Next {@link #resolveSession} invocation will have to create a new session.
     */
    public void invalidateSession(@NonNull String appToken) {
        synchronized (sessionLock) {
            // Only the app whose session is cached can clear it; the app token field is kept, so
            // the next resolution for that app goes past the memory cache.
            if (!appToken.equals(this.appToken)) {
                return;
            }
            this.accessToken = null;
            TokenStore.getInstance().save(appToken, null);
            JalvibexEnvironment.getInstance().setAccessToken(null);
        }
    }

    /**
     * Creates a POST {@link HttpRequest} with the required headers.
     *
     * @param appToken      app token used to look up a stored access token
     * @param endpointUrl   fully-qualified endpoint URL
     * @param requestBody   request body
     * @param authorization access token for the authorization header; if empty, the stored one is used
     * @return configured {@link HttpRequest}
     */
    public HttpRequest createApiPostRequest(@NonNull String appToken,
                                            @NonNull String endpointUrl,
                                            @NonNull RequestBody requestBody,
                                            @Nullable String authorization) {
        HttpRequest.HttpRequestBuilder httpRequestBuilder = new HttpRequest.HttpRequestBuilder();
        httpRequestBuilder
            .url(endpointUrl)
            .post(requestBody)
            .header("x-client-type", "android");

        // An explicit token wins; otherwise the stored token for this app is used, and with
        // neither the request goes out without an authorization header.
        if (!StringUtils.isNullOrEmpty(authorization)) {
            httpRequestBuilder.header("authorization", "Bearer " + authorization);
        } else {
            String storedToken = TokenStore.getInstance().load(appToken);
            if (!StringUtils.isNullOrEmpty(storedToken)) {
                httpRequestBuilder.header("authorization", "Bearer " + storedToken);
            }
        }

        return httpRequestBuilder.build();
    }

    public HttpRequest createApiPostRequest(@NonNull String appToken,
                                            @NonNull String endpointUrl,
                                            @NonNull byte[] jsonBody,
                                            @Nullable String authorization) {
        // The overloads below only wrap the body as application/json and delegate.
        MediaType mediaType = MediaType.parse("application/json");
        RequestBody requestBody = RequestBody.create(mediaType, jsonBody);
        return createApiPostRequest(appToken, endpointUrl, requestBody, authorization);
    }

    public HttpRequest createApiPostRequest(@NonNull String appToken,
                                            @NonNull String endpointUrl,
                                            @NonNull String jsonBody,
                                            @Nullable String authorization) {
        MediaType mediaType = MediaType.parse("application/json");
        RequestBody requestBody = RequestBody.create(mediaType, jsonBody);
        return createApiPostRequest(appToken, endpointUrl, requestBody, authorization);
    }

    public HttpRequest createApiPostRequest(@NonNull String appToken,
                                            @NonNull String endpointUrl,
                                            @NonNull byte[] jsonBody) {
        MediaType mediaType = MediaType.parse("application/json");
        RequestBody requestBody = RequestBody.create(mediaType, jsonBody);
        return createApiPostRequest(appToken, endpointUrl, requestBody, null);
    }

    /**
     * Runs the request on the pinned client; the caller must close the returned response.
     */
    public HttpResponse executeApiRequest(@NonNull HttpRequest httpRequest) throws IOException {
        return apiCommunicator.newCall(httpRequest).execute();
    }

    /**
     * Executes a v2 API request through the certificate-pinned API communicator.
     *
     * <p>Handles session resolution, authentication headers, request construction, execution,
     * and response parsing. The caller should check {@link ApiResponse#ok()} to determine
     * whether the API call succeeded.</p>
     *
     * @param apiRequest the API request descriptor (use {@link ApiRequest.Builder} to create)
     * @return parsed API response
     * @throws IOException if the request fails; check {@link ApiException} for specifics
     */
    @NonNull
    public ApiResponse executeApiRequest(@NonNull ApiRequest apiRequest) throws IOException {
        // Read once so the whole request uses one app token even if another thread stores a
        // session meanwhile.
        String currentAppToken = appToken;
        if (StringUtils.isNullOrEmpty(currentAppToken)) {
            throw new IOException("No app token available. Is Acme launched?");
        }

        OptionsContainer options = JalvibexEnvironment.getInstance().getOptions();

        // Resolve session
        String token = accessToken;
        if (StringUtils.isNullOrEmpty(token)) {
            // Goes straight to the locked chain, skipping the foreign environment token check;
            // MIN_VALUE means a new session is cached.
            SessionResult sessionResult = resolveSessionLocked(currentAppToken, options, Integer.MIN_VALUE);
            if (sessionResult.status != SessionResult.SessionStatus.SUCCESS) {
                throw new IOException("Failed to obtain session: " + sessionResult.status);
            }
            token = sessionResult.accessToken;
        }

        // Guards against a success status that carried no token.
        if (StringUtils.isNullOrEmpty(token)) {
            throw new IOException("No access token available after session creation");
        }

        // Build the full URL: {endpoint}/v2/{path}
        String endpoint = options.getOption("com.jalvibex.option.$$ENDPOINT", "");
        if (StringUtils.isNullOrEmpty(endpoint)) {
            endpoint = "https://api.acme.example";
        }
        String baseUrl = endpoint + (endpoint.endsWith("/") ? "" : "/") + "v2/";
        // Every {app_token} occurrence is replaced before the path is appended to the base.
        String urlPath = apiRequest.path.replace("{app_token}", currentAppToken);

        HttpUrl parsedUrl = HttpUrl.parse(baseUrl);
        if (parsedUrl == null) {
            throw new IOException("Invalid base URL");
        }

        HttpUrl.HttpUrlBuilder urlBuilder = parsedUrl.newBuilder()
            .addPathSegments(urlPath);

        // Include app_token as query param
        if (!StringUtils.isNullOrEmpty(currentAppToken)) {
            // app_token is added before the request's own parameters, which follow in insertion
            // order.
            urlBuilder.addQueryParameter("app_token", currentAppToken);
        }

        // Add request-specific query params
        for (Map.Entry<String, String> param : apiRequest.queryParams.entrySet()) {
            urlBuilder.addQueryParameter(param.getKey(), param.getValue());
        }

        HttpRequest.HttpRequestBuilder httpRequestBuilder = new HttpRequest.HttpRequestBuilder();
        httpRequestBuilder
            .url(urlBuilder.build())
            .header("x-client-type", "android")
            .header("accept", "*/*")
            .header("accept-encoding", "deflate, gzip")
            .header("user-agent", "AcmeAndroid");

        if (!StringUtils.isNullOrEmpty(token)) {
            httpRequestBuilder.header("authorization", "Bearer " + token);
        }

        // Build request body
        switch (apiRequest.method) {
            case GET:
                httpRequestBuilder.get();
                break;
            case POST:
                // A POST built without jsonBody sends an empty body typed application/json.
                String contentType = apiRequest.contentType != null ? apiRequest.contentType : "application/json";
                MediaType mediaType = MediaType.parse(contentType);
                byte[] body = apiRequest.body != null ? apiRequest.body : new byte[0];
                httpRequestBuilder.post(RequestBody.create(mediaType, body));
                break;
        }

        // Execute and parse
        HttpResponse response = this.apiCommunicator.newCall(httpRequestBuilder.build()).execute();
        try {
            int httpCode = response.code();
            String responseBody = null;
            ResponseBody body = response.body();
            if (body != null) {
                responseBody = body.string();
            }

            // A non-JSON or empty body, such as a plain error page, raises ApiException instead of
            // returning a response.
            return ApiResponse.parse(httpCode, responseBody);
        } finally {
            response.close();
        }
    }

    /**
     * Executes a JSON POST request and returns the result immediately.
     * <p>
     * Uploads may not complete successfully and this needs to be handled
     * by the caller using the returned {@link TransferResult}.
     * </p>
     *
     * @param url             endpoint URL
     * @param jsonBody        JSON request body
     * @param appToken        app token used to look up a stored access token
     * @param accessToken     access token for the authorization header, or {@code null}
     * @param network         optional {@link Network} to bind socket connection to
     * @param trafficStatsTag optional traffic tag to distinguish traffic, {@code 0} for none
     */
    @NonNull
    public TransferResult executeApiPost(@NonNull String url,
                                         @NonNull byte[] jsonBody,
                                         @NonNull String appToken,
                                         @Nullable String accessToken,
                                         @Nullable Network network,
                                         int trafficStatsTag) throws IOException {
        HttpClient communicator;
        if (network == null) {
            communicator = apiCommunicator;
        } else {
            // A new pinned client per call when a network is given; it still shares the pool.
            communicator = createCommunicator(network, connectionPool, false);
        }

        HttpRequest httpRequest = createApiPostRequest(appToken, url, jsonBody, accessToken);

        // The tag applies to the calling thread, and 0 means untagged. It is cleared in finally so
        // the thread does not carry it into later traffic.
        if (trafficStatsTag != 0) {
            TrafficStats.setThreadStatsTag(trafficStatsTag);
        }
        try (HttpResponse response = communicator.newCall(httpRequest).execute()) {
            return toTransferResult(response);
        } finally {
            if (trafficStatsTag != 0) {
                TrafficStats.clearThreadStatsTag();
            }
        }
    }

    /**
     * Builds an {@link HttpRequest} for uploading the given file with PUT and
     * executes it, returning the result immediately.
     *
     * <p>Uses the external communicator (no certificate pinning).</p>
     *
     * <p>Uploads may not complete successfully and this needs to be handled
     * by the caller using the returned {@link TransferResult}.</p>
     *
     * @param url             the target URL to upload to
     * @param file            the file to upload
     * @param network         optional {@link Network} to bind socket connection to
     * @param trafficStatsTag optional traffic tag to distinguish traffic, {@code 0} for none
     */
    @NonNull
    public TransferResult executeExternalPut(@NonNull String url,
                                             @NonNull File file,
                                             @Nullable Network network,
                                             int trafficStatsTag) throws IOException {
        HttpClient communicator;
        if (network == null) {
            // Unpinned client, used for upload targets outside the API host.
            communicator = externalCommunicator;
        } else {
            communicator = createExternalCommunicator(network);
        }

        // Content-Length comes from the file size at the moment the request is built.
        HttpRequest httpRequest = new HttpRequest.HttpRequestBuilder()
            .url(url)
            .addHeader("Content-Length", String.valueOf(file.length()))
            .put(RequestBody.create(MediaType.parseOrNull(""), file))
            .build();

        if (trafficStatsTag != 0) {
            TrafficStats.setThreadStatsTag(trafficStatsTag);
        }
        try (HttpResponse response = communicator.newCall(httpRequest).execute()) {
            return toTransferResult(response);
        } finally {
            if (trafficStatsTag != 0) {
                TrafficStats.clearThreadStatsTag();
            }
        }
    }
}
