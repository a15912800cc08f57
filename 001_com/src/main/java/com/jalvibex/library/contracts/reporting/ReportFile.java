package com.jalvibex.library.contracts.reporting;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringDef;

import com.jalvibex.library.shared.serialization.binary.BinaryDeserializer;
import com.jalvibex.library.shared.serialization.binary.BinarySerializable;
import com.jalvibex.library.shared.serialization.binary.BinarySerializationField;
import com.jalvibex.library.shared.serialization.binary.BinarySerializer;
import com.jalvibex.library.shared.serialization.json.JsonSerializable;
import com.jalvibex.library.shared.serialization.json.JsonSerializer;

import java.io.IOException;
import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

@Keep
public interface ReportFile extends Serializable, JsonSerializable, BinarySerializable {
    String TYPE_ATTACHMENT = "attachment";
    String TYPE_VIDEO = "video";
    String TYPE_SCREENSHOT = "screenshot";
    String TYPE_TRACES_SYSTEM = "traces.system";
    String TYPE_TRACES_USER = "traces.user";
    String TYPE_EVENTS_SYSTEM = "events.system";
    String TYPE_EVENTS_USER = "events.user";
    String TYPE_VIEW_TREE = "viewtree";
    String TYPE_INPUT = "input";
    String TYPE_LOG = "log";
    String TYPE_LOG_INTERNAL = "log.internal";
    String TYPE_NETWORK = "network";
    String TYPE_BREADCRUMBS = "breadcrumbs";
    String TYPE_CRASH_DATA = "crash";
    String TYPE_MINIDUMP = "minidump";
    String TYPE_JAVA_THREADS = "threads.java";
    String TYPE_CRASH_TRACE = "crash.trace";
    String TYPE_CRASH_TOMBSTONE = "crash.tombstone";
    String TYPE_PERFORMANCE = "performance";
    String TYPE_MEMORY_LEAK = "memory.leak";

    /**
     * Represents the name of the file (e.g. screenshot.5.jpg, events.user.bin, network.json)
     * @return file name
     */
    @NonNull String getFileName();

    /**
     * Represents the type of the file.
     * @return file type
     * @see KnownFileType
     */
    @NonNull @KnownFileType String getType();

    /**
     * Provides the name of the file (e.g. main_log). Generally it represents a uniquely identified
     * Attachment. So the file can be updated without bloating up the report size.
     * @return name of the file
     */
    @Nullable default String getName() {
        // By default there is no name, so serialize omits the name key.
        return null;
    }

    /**
     * Represents the attributes of the file for a given type (e.g. displayId for screenshot)
     * @return Attributes of the file
     */
    @Nullable Map<String, Serializable> getAttributes();

    @Override
    default void serialize(@NonNull JsonSerializer serializer) {
        // Writes filename and type, then name and attrs only when non-null, so absent values are
        // left out rather than written as null.
        serializer.startObject();

        serializer.putKeyValue("filename", getFileName());
        serializer.putKeyValue("type", getType(), true);

        final String name;
        if ((name = getName()) != null) {
            serializer.putKeyValue("name", name, true);
        }

        // getAttributes() is called twice here, so it must return the same map each time for the
        // check to hold.
        if (getAttributes() != null) {
            serializer.putKeyValue("attrs", getAttributes(), true);
        }

        serializer.endObject();
    }

    /**
     * The binary form writes nothing by default, so implementations must override it to persist
     * fields.
     */
    @Override
    default void serialize(@NonNull BinarySerializer serializer) throws IOException {
    }

    /**
     * By default nothing is read and false is returned.
     */
    @Override
    default boolean deserialize(@NonNull BinaryDeserializer deserializer, @NonNull BinarySerializationField entryContainer) throws IOException {
        return false;
    }

    /**
     * SOURCE retention limits this to compile-time checks, and it has no effect at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({TYPE_ATTACHMENT, TYPE_VIDEO, TYPE_SCREENSHOT, TYPE_TRACES_SYSTEM, TYPE_TRACES_USER, TYPE_EVENTS_SYSTEM, TYPE_EVENTS_USER, TYPE_VIEW_TREE, TYPE_INPUT, TYPE_LOG, TYPE_LOG_INTERNAL, TYPE_NETWORK, TYPE_BREADCRUMBS, TYPE_CRASH_DATA, TYPE_MINIDUMP, TYPE_JAVA_THREADS, TYPE_CRASH_TRACE, TYPE_CRASH_TOMBSTONE, TYPE_PERFORMANCE, TYPE_MEMORY_LEAK})
    @interface KnownFileType {}
}
