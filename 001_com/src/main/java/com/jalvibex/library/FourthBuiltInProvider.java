package com.jalvibex.library;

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
import com.jalvibex.library.contracts.internal.reporting.ReportingRequest;
import com.jalvibex.library.contracts.performance.PerformanceDataConsumer;
import com.jalvibex.library.performance.JalvibexPerformanceCoordinator;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.serialization.binary.BinaryDeserializer;
import com.jalvibex.library.shared.serialization.binary.BinarySerializationField;
import com.jalvibex.library.shared.serialization.binary.BinarySerializer;
import com.jalvibex.library.shared.serialization.json.JsonSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Built-in performance capture: the PerformanceDataConsumer that JalvibexPerformanceCoordinator
 * looks up through the capture coordinator. Each sampled transaction, completed or snapshotted
 * while running, becomes an entry of the capture pipeline and a "performance" event of the session.
 */
@Keep
@JalvibexCaptureComponentName("performance")
@JalvibexCaptureDataEntryClass(FourthBuiltInProvider.PerformanceEntry.class)
public final class FourthBuiltInProvider extends JalvibexCaptureDataProviderBase<FourthBuiltInProvider.PerformanceEntry>
        implements PerformanceDataConsumer {

    public FourthBuiltInProvider(@NonNull JalvibexCaptureDataProviderInit componentInit) {
        super(componentInit);
    }

    public static void registerEntries(@NonNull JalvibexCaptureDataEntryRegistry registry) {
        registry.register(PerformanceEntry.class, null);
    }

    @Nullable
    @Override
    public <C> C getContractImplementation(@NonNull Class<C> contract) {
        return contract.isInstance(this) ? contract.cast(this) : null;
    }

    /**
     * Running transactions and pinned snapshots are handed over before a snapshot of the capture.
     */
    @Override
    public void onBeforeSnapshotCreated(@NonNull ReportingRequest request, boolean terminating) {
        JalvibexPerformanceCoordinator.getInstance().flushActiveTransactions();
    }

    @Override
    public void onTransactionCompleted(@NonNull TransactionSnapshot snapshot) {
        addSnapshot(snapshot);
    }

    @Override
    public void onActiveTransactionSnapshot(@NonNull TransactionSnapshot snapshot) {
        addSnapshot(snapshot);
    }

    /**
     * Unsampled transactions lost the sampling decision and are not kept; the coordinator hands a
     * transaction over again when the adaptive sampler promotes it.
     */
    private void addSnapshot(@NonNull TransactionSnapshot snapshot) {
        if (!snapshot.sampled) {
            return;
        }
        final PerformanceEntry entry = borrowEntry();
        if (entry == null) {
            return;
        }
        entry.timestamp = snapshot.startTimestampMs;
        entry.name = snapshot.name;
        entry.operation = snapshot.operation;
        entry.traceId = snapshot.traceId;
        entry.spanId = snapshot.spanId;
        entry.status = snapshot.status.name();
        entry.durationMs = snapshot.durationMs;
        entry.sampled = snapshot.sampled;
        entry.active = snapshot.active;
        entry.attributes = snapshot.attributes;
        entry.spans = new ArrayList<>(snapshot.spans.size());
        for (TransactionSnapshot.SpanData span : snapshot.spans) {
            final HashMap<String, Object> data = new HashMap<>();
            data.put("span_id", span.spanId);
            data.put("parent_span_id", span.parentSpanId);
            data.put("operation", span.operation);
            data.put("description", span.description);
            data.put("status", span.status.name());
            data.put("attributes", span.attributes);
            data.put("start_offset_ms", span.startOffsetMs);
            data.put("duration_ms", span.durationMs);
            data.put("finished", span.finished);
            entry.spans.add(data);
        }
        recordInSession(entry);
        addEntry(entry);
    }

    /**
     * The session's system events (and so the reports) take the transaction as a "performance"
     * event holding the entry's values.
     */
    private static void recordInSession(@NonNull PerformanceEntry entry) {
        try {
            final HashMap<String, Object> params = new HashMap<>();
            params.put("name", entry.name);
            params.put("operation", entry.operation);
            params.put("trace_id", entry.traceId);
            params.put("span_id", entry.spanId);
            params.put("status", entry.status);
            params.put("duration_ms", entry.durationMs);
            params.put("sampled", entry.sampled);
            params.put("active", entry.active);
            params.put("attributes", entry.attributes);
            params.put("spans", entry.spans);
            JalvibexCore.getInstance().getEventRecorder()
                    .addSystemGeneralEvent(new GeneralEvent(entry.timestamp).withName("performance").withParams(params), false);
        } catch (Throwable error) {
            JalvibexLogger.e("FourthBuiltInProvider", "Failed to record a transaction in the session", error);
        }
    }

    @Keep
    @JalvibexCaptureDataEntryTypeIdentifier("performance")
    @JalvibexCaptureDataEntryTypeName("performance")
    public static final class PerformanceEntry extends JalvibexCaptureDataEntryBase {
        private static final long serialVersionUID = 1L;

        public String name;
        public String operation;
        public String traceId;
        public String spanId;
        public String status;
        public long durationMs;
        public boolean sampled;
        public boolean active;
        public Map<String, Object> attributes;
        public List<Map<String, Object>> spans;

        @Override
        public void reset() {
            super.reset();
            name = operation = traceId = spanId = status = null;
            durationMs = 0;
            sampled = active = false;
            attributes = null;
            spans = null;
        }

        @Override
        public void serialize(@NonNull JsonSerializer serializer) {
            serializer.startObject();
            serializeJsonBase(serializer);
            serializer.putKeyValue("name", name, true);
            serializer.putKeyValue("operation", operation, true);
            serializer.putKeyValue("trace_id", traceId, true);
            serializer.putKeyValue("span_id", spanId, true);
            serializer.putKeyValue("status", status, true);
            serializer.putKeyValue("duration_ms", durationMs, true);
            serializer.putKeyValue("sampled", sampled, true);
            serializer.putKeyValue("active", active, true);
            serializer.putKeyValue("attributes", attributes, true);
            serializer.putKeyValue("spans", spans, true);
            serializer.endObject();
        }

        @Override
        public void serialize(@NonNull BinarySerializer serializer) throws IOException {
            super.serialize(serializer);
            serializer.serialize(Arrays.asList(name, operation, traceId, spanId, status, durationMs, sampled, active,
                    attributes, spans));
        }

        @Override
        public boolean deserialize(@NonNull BinaryDeserializer deserializer, @NonNull BinarySerializationField entryContainer) throws IOException {
            super.deserialize(deserializer, entryContainer);
            deserializer.deserializeNextField(entryContainer);
            if (!(entryContainer.value instanceof List) || ((List) entryContainer.value).size() < 10) {
                return false;
            }
            final Object[] v = ((List) entryContainer.value).toArray();
            name = (String) v[0];
            operation = (String) v[1];
            traceId = (String) v[2];
            spanId = (String) v[3];
            status = (String) v[4];
            durationMs = v[5] instanceof Number ? ((Number) v[5]).longValue() : 0;
            sampled = Boolean.TRUE.equals(v[6]);
            active = Boolean.TRUE.equals(v[7]);
            attributes = (Map<String, Object>) v[8];
            spans = (List<Map<String, Object>>) v[9];
            return true;
        }
    }
}
