package com.jalvibex.library;

import android.net.http.UrlRequest;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.capture.JalvibexCaptureDataEntryBase;
import com.jalvibex.library.capture.JalvibexCaptureDataProviderBase;
import com.jalvibex.library.contracts.capture.JalvibexCaptureDataEntryRegistry;
import com.jalvibex.library.contracts.capture.JalvibexCaptureDataProviderInit;
import com.jalvibex.library.contracts.capture.annotation.JalvibexCaptureComponentName;
import com.jalvibex.library.contracts.capture.annotation.JalvibexCaptureDataEntryClass;
import com.jalvibex.library.contracts.capture.annotation.JalvibexCaptureDataEntryTypeIdentifier;
import com.jalvibex.library.contracts.capture.annotation.JalvibexCaptureDataEntryTypeName;
import com.jalvibex.library.contracts.capture.consumers.NetworkEventConsumer;
import com.jalvibex.library.contracts.exchange.NetworkEvent;
import com.jalvibex.library.contracts.options.OptionsContainer;
import com.jalvibex.library.exchange.ExchangeNetworkEvent;
import com.jalvibex.library.interception.network.JalvibexNetworkInterceptionCoordinator;
import com.jalvibex.library.network.data.NetworkEventGeneralCustom;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.serialization.binary.BinaryDeserializer;
import com.jalvibex.library.shared.serialization.binary.BinarySerializationField;
import com.jalvibex.library.shared.serialization.binary.BinarySerializer;
import com.jalvibex.library.shared.serialization.binary.SerializationTypes;
import com.jalvibex.library.shared.serialization.json.JsonSerializer;

import java.io.IOException;
import java.net.URLStreamHandlerFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Built-in network capture: the capture delegate of JalvibexNetworkInterceptionCoordinator. Every
 * network event the interceptors (extensions, HttpEngine, WebView) hand to the coordinator is
 * copied into an entry of the capture pipeline.
 */
@Keep
@JalvibexCaptureComponentName("network")
@JalvibexCaptureDataEntryClass(SecondBuiltInProvider.NetworkEntry.class)
public final class SecondBuiltInProvider extends JalvibexCaptureDataProviderBase<SecondBuiltInProvider.NetworkEntry>
        implements NetworkEventConsumer {

    public SecondBuiltInProvider(@NonNull JalvibexCaptureDataProviderInit componentInit) {
        super(componentInit, 32);
    }

    public static void registerEntries(@NonNull JalvibexCaptureDataEntryRegistry registry) {
        registry.register(NetworkEntry.class, null);
    }

    @Override
    public void start(@NonNull OptionsContainer options, long startSessionTimestampUs) {
        super.start(options, startSessionTimestampUs);
        // Network capture is on unless the launch options turn it off.
        if (!isStarted() || !options.getOption("com.jalvibex.option.capture.network", Boolean.TRUE)) {
            return;
        }
        final int bodySizeLimit = options.getOption("com.jalvibex.option.capture.network.body-size-limit", ContentTypeUtils.DEFAULT_BODY_SIZE_LIMIT);
        final JalvibexNetworkInterceptionCoordinator coordinator = JalvibexNetworkInterceptionCoordinator.getInstance();
        coordinator.launch();
        coordinator.registerCaptureDelegate(this, bodySizeLimit);
    }

    @Override
    public void stop(long stopSessionTimestampUs, boolean forceStop) {
        JalvibexNetworkInterceptionCoordinator.getInstance().unregisterCaptureDelegate(this);
        super.stop(stopSessionTimestampUs, forceStop);
    }

    @Nullable
    @Override
    public <C> C getContractImplementation(@NonNull Class<C> contract) {
        return contract.isInstance(this) ? contract.cast(this) : null;
    }

    /**
     * The coordinator makes its own pooled event when the delegate has none to give.
     */
    @Nullable
    @Override
    public NetworkEvent obtainEvent(long timestamp, @NonNull NetworkEvent.NetworkEventStage stage, @Nullable String id,
                                    @Nullable String mechanism, @Nullable String method) {
        return null;
    }

    /**
     * Every interceptor hands its events with shouldBeFiltered true: they still go through the app's
     * network event filter (the coordinator posts them to the hub as not yet filtered).
     */
    @Override
    public void addNetworkEvent(@Nullable NetworkEvent event, boolean shouldBeFiltered) {
        if (event == null) {
            return;
        }
        final NetworkEntry entry = borrowEntry();
        if (entry == null) {
            return;
        }
        // The coordinator recycles the event after this call, so its values are copied.
        entry.timestamp = event.getTimestamp();
        entry.id = event.getId();
        entry.mechanism = event.getMechanism();
        entry.stage = event.getEventType() != null ? event.getEventType().toString() : null;
        entry.method = event.getMethod();
        entry.url = event.getUrl();
        entry.status = event.getResponseCode();
        entry.statusText = event.getStatusText();
        entry.headers = event.getHeaders();
        entry.body = event.getBody();
        entry.size = event.getSize();
        entry.noBodyReason = event.getBodyAbsenceReason() != null ? event.getBodyAbsenceReason().getValue() : null;
        entry.error = event.getErrorShortMessage();
        entry.errorDescription = event.getErrorDescription();
        // The session's network event files (and so the reports) take the event too, through the
        // same sink as the public API's network logging (with its network event filter).
        recordInSession(entry, !shouldBeFiltered);
        addEntry(entry);
    }

    private static void recordInSession(@NonNull NetworkEntry entry, boolean isFiltered) {
        try {
            final ExchangeNetworkEvent exchangeEvent = new ExchangeNetworkEvent(entry.id, entry.stage);
            exchangeEvent.timestamp = entry.timestamp;
            exchangeEvent.url = entry.url;
            exchangeEvent.method = entry.method;
            exchangeEvent.status = entry.status;
            // As the core's own events: a failed status carries its status text as the error.
            exchangeEvent.error = entry.error != null || ContentUtils.isSuccessCode(entry.status) ? entry.error : entry.statusText;
            exchangeEvent.headers = entry.headers != null ? new HashMap<String, Object>(entry.headers) : null;
            exchangeEvent.body = entry.body;
            exchangeEvent.size = entry.size;
            exchangeEvent.noBodyReason = entry.noBodyReason;
            final com.jalvibex.library.serverapi.data.event.NetworkEvent sessionEvent = new com.jalvibex.library.serverapi.data.event.NetworkEvent(exchangeEvent);
            sessionEvent.isFiltered = isFiltered;
            // The error's description goes in the custom block, where the core's own events put the exception's text.
            if (entry.errorDescription != null) {
                sessionEvent.custom = sessionEvent.custom != null ? sessionEvent.custom : new NetworkEventGeneralCustom();
                sessionEvent.custom.setError(entry.errorDescription);
            }
            NetworkMonitor.getInstance().dispatchEvent(sessionEvent);
        } catch (Throwable error) {
            JalvibexLogger.e("SecondBuiltInProvider", "Failed to record network event in the session", error);
        }
    }

    @Override
    public boolean setURLStreamHandlerFactory(@NonNull URLStreamHandlerFactory handler) {
        return false;
    }

    @Nullable
    @Override
    public UrlRequest.Callback wrapHttpEngineCallback(@NonNull UrlRequest.Callback callback, @NonNull String identifier) {
        return null;
    }

    @Keep
    @JalvibexCaptureDataEntryTypeIdentifier("network")
    @JalvibexCaptureDataEntryTypeName("events.network")
    public static final class NetworkEntry extends JalvibexCaptureDataEntryBase {
        private static final long serialVersionUID = 1L;

        public String id;
        public String mechanism;
        public String stage;
        public String method;
        public String url;
        public int status;
        public String statusText;
        public Map<String, String> headers;
        public String body;
        public long size;
        public String noBodyReason;
        public String error;
        public String errorDescription;

        @Override
        public void reset() {
            super.reset();
            id = mechanism = stage = method = url = statusText = body = noBodyReason = error = errorDescription = null;
            headers = null;
            status = 0;
            size = 0;
        }

        @Override
        public void serialize(@NonNull JsonSerializer serializer) {
            serializer.startObject();
            serializeJsonBase(serializer);
            serializer.putKeyValue("id", id, true);
            serializer.putKeyValue("mechanism", mechanism, true);
            serializer.putKeyValue("event", stage, true);
            serializer.putKeyValue("method", method, true);
            serializer.putKeyValue("url", url, true);
            serializer.putKeyValue("status", status, true);
            serializer.putKeyValue("status_text", statusText, true);
            serializer.putKeyValue("headers", headers, true);
            serializer.putKeyValue("body", body, true);
            serializer.putKeyValue("size", size, true);
            serializer.putKeyValue("no_body_reason", noBodyReason, true);
            serializer.putKeyValue("error", error, true);
            serializer.putKeyValue("error_description", errorDescription, true);
            serializer.endObject();
        }

        @Override
        public void serialize(@NonNull BinarySerializer serializer) throws IOException {
            super.serialize(serializer);
            serializer.serialize(Arrays.asList(id, mechanism, stage, method, url, status, statusText, headers, body, size,
                    noBodyReason, error, errorDescription));
        }

        @Override
        public boolean deserialize(@NonNull BinaryDeserializer deserializer, @NonNull BinarySerializationField entryContainer) throws IOException {
            super.deserialize(deserializer, entryContainer);
            deserializer.deserializeNextField(entryContainer);
            if (!(entryContainer.value instanceof List) || ((List) entryContainer.value).size() < 13) {
                return false;
            }
            final Object[] v = ((List) entryContainer.value).toArray();
            id = (String) v[0];
            mechanism = (String) v[1];
            stage = (String) v[2];
            method = (String) v[3];
            url = (String) v[4];
            status = v[5] instanceof Number ? ((Number) v[5]).intValue() : 0;
            statusText = (String) v[6];
            headers = (Map<String, String>) v[7];
            body = (String) v[8];
            size = v[9] instanceof Number ? ((Number) v[9]).longValue() : 0;
            noBodyReason = (String) v[10];
            error = (String) v[11];
            errorDescription = (String) v[12];
            return true;
        }
    }
}
