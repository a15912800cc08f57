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
import com.jalvibex.library.contracts.internal.LogSource;
import com.jalvibex.library.contracts.options.LogLevel;
import com.jalvibex.library.contracts.options.Options;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.contracts.options.OptionsContainer;
import com.jalvibex.library.interception.logs.JalvibexLogInterceptionCoordinator;
import com.jalvibex.library.interception.logs.LogInterceptionDelegate;
import com.jalvibex.library.serverapi.data.event.LogEvent;
import com.jalvibex.library.shared.serialization.binary.BinaryDeserializer;
import com.jalvibex.library.shared.serialization.binary.BinarySerializationField;
import com.jalvibex.library.shared.serialization.binary.BinarySerializer;
import com.jalvibex.library.shared.serialization.json.JsonSerializer;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Built-in log capture: the capture delegate of JalvibexLogInterceptionCoordinator, which reads
 * logcat and takes the SDK's own log calls. Each log line becomes an entry of the capture pipeline.
 */
@Keep
@JalvibexCaptureComponentName("logs")
@JalvibexCaptureDataEntryClass(ThirdBuiltInProvider.LogEntry.class)
public final class ThirdBuiltInProvider extends JalvibexCaptureDataProviderBase<ThirdBuiltInProvider.LogEntry>
        implements LogInterceptionDelegate {

    public ThirdBuiltInProvider(@NonNull JalvibexCaptureDataProviderInit componentInit) {
        super(componentInit, 64);
    }

    public static void registerEntries(@NonNull JalvibexCaptureDataEntryRegistry registry) {
        registry.register(LogEntry.class, null);
    }

    @Override
    public void start(@NonNull OptionsContainer options, long startSessionTimestampUs) {
        super.start(options, startSessionTimestampUs);
        if (!isStarted() || !options.getOption(Options.CaptureLogs, Boolean.TRUE)) {
            return;
        }
        final LogLevel level = options.getOption(Options.CaptureLogsLevel, LogLevel.Verbose);
        JalvibexLogInterceptionCoordinator.getInstance().registerCaptureDelegate(this, level, startSessionTimestampUs);
    }

    @Override
    public void stop(long stopSessionTimestampUs, boolean forceStop) {
        JalvibexLogInterceptionCoordinator.getInstance().unregisterCaptureDelegate(this, stopSessionTimestampUs);
        super.stop(stopSessionTimestampUs, forceStop);
    }

    @Override
    public void onLogEvent(long timestamp, LogLevel level, @NonNull String message, @Nullable String tag, @NonNull LogSource source) {
        final LogEntry entry = borrowEntry();
        if (entry == null) {
            return;
        }
        entry.timestamp = timestamp;
        entry.level = level != null ? level.name() : null;
        entry.message = message;
        entry.tag = tag;
        entry.source = source.name();
        // Lines from other sources (e.g. WebView consoles) also go to the session's log, and so to
        // the reports; logcat lines reach it through the session's own logcat reader.
        if (source != LogSource.LogCat) {
            final LogEvent logEvent = new LogEvent(LogEvent.LogSource.StdOut, timestamp);
            logEvent.setLevel(level != null ? JalvibexLogLevel.fromLogcatSymbol(level.name().charAt(0)) : null);
            logEvent.setMessage(message);
            LogCaptureManager.getInstance().dispatchLogEvent(logEvent);
        }
        addEntry(entry);
    }

    @Keep
    @JalvibexCaptureDataEntryTypeIdentifier("logs")
    @JalvibexCaptureDataEntryTypeName("logs")
    public static final class LogEntry extends JalvibexCaptureDataEntryBase {
        private static final long serialVersionUID = 1L;

        public String level;
        public String message;
        public String tag;
        public String source;

        @Override
        public void reset() {
            super.reset();
            level = message = tag = source = null;
        }

        @Override
        public void serialize(@NonNull JsonSerializer serializer) {
            serializer.startObject();
            serializeJsonBase(serializer);
            serializer.putKeyValue("level", level, true);
            serializer.putKeyValue("tag", tag, true);
            serializer.putKeyValue("source", source, true);
            serializer.putKeyValue("message", message, true);
            serializer.endObject();
        }

        @Override
        public void serialize(@NonNull BinarySerializer serializer) throws IOException {
            super.serialize(serializer);
            serializer.serialize(Arrays.asList(level, message, tag, source));
        }

        @Override
        public boolean deserialize(@NonNull BinaryDeserializer deserializer, @NonNull BinarySerializationField entryContainer) throws IOException {
            super.deserialize(deserializer, entryContainer);
            deserializer.deserializeNextField(entryContainer);
            if (!(entryContainer.value instanceof List) || ((List) entryContainer.value).size() < 4) {
                return false;
            }
            final List v = (List) entryContainer.value;
            level = (String) v.get(0);
            message = (String) v.get(1);
            tag = (String) v.get(2);
            source = (String) v.get(3);
            return true;
        }
    }
}
