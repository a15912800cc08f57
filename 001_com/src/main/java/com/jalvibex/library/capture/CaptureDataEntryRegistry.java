/*
 * Keeps a process-wide catalogue of capture data entry types, built by reading annotations on
 * entry and provider classes. register() checks that an entry class carries both an identifier and
 * a name annotation, resolves its exporter, and stores one info record under both the class and
 * the identifier. The get() lookups then resolve either key. createInstantiatedMap() turns the
 * catalogue into one new entry object per type, filtered by whether the type has an exporter.
 * Registration is serialized by locking the class map, while reads go straight to the concurrent
 * maps without locking.
 */
package com.jalvibex.library.capture;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.capture.JalvibexCaptureDataEntry;
import com.jalvibex.library.contracts.capture.JalvibexCaptureDataEntryInfo;
import com.jalvibex.library.contracts.capture.JalvibexCaptureDataEntryRegistry;
import com.jalvibex.library.contracts.capture.JalvibexCaptureExporter;
import com.jalvibex.library.contracts.capture.annotation.JalvibexCaptureDataEntryClass;
import com.jalvibex.library.contracts.capture.annotation.JalvibexCaptureDataEntryTypeIdentifier;
import com.jalvibex.library.contracts.capture.annotation.JalvibexCaptureDataEntryTypeName;
import com.jalvibex.library.contracts.capture.annotation.JalvibexCaptureExporterClass;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.util.StringUtils;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates and contains list of entries available for registration
 */
final class CaptureDataEntryRegistry implements JalvibexCaptureDataEntryRegistry {
    /**
     * Uses the holder-class idiom: the instance is built when SingletonHolder is first loaded,
     * which the JVM makes thread-safe.
     */
    public static CaptureDataEntryRegistry getInstance() {
        return SingletonHolder.instance;
    }

    //region Contract methods of JalvibexCaptureDataEntryRegistry (data source registration)

    // Map entry class to entry info for registration
    private final Map<Class<?>, JalvibexCaptureDataEntryInfo> entryInfoByClass;

    // Map identifier to entry info for quick lookup
    private final Map<String, JalvibexCaptureDataEntryInfo> entryInfoByIdentifier;

    /**
     * Registers the entry class named by the provider's JalvibexCaptureDataEntryClass annotation.
     * Returns false if the provider has no such annotation. An exporter annotation on the provider
     * is passed explicitly, so it takes precedence over one on the entry class.
     */
    public boolean registerViaProvider(@NonNull Class<? extends JalvibexCaptureDataProviderBase<?>> dataProviderClass) {
        if (!dataProviderClass.isAnnotationPresent(JalvibexCaptureDataEntryClass.class)) {
            return false;
        }

        JalvibexCaptureDataEntryClass annotation = dataProviderClass.getAnnotation(JalvibexCaptureDataEntryClass.class);

        if (annotation == null) {
            return false;
        }

        Class<? extends JalvibexCaptureDataEntry> entryClass = annotation.value();

        if (entryClass == null) {
            return false;
        }

        Class<? extends JalvibexCaptureExporter> exporterClass = exporterClassOf(dataProviderClass);

        return register(entryClass, exporterClass);
    }

    /**
     * Idempotent per class: an already registered class returns true without any change, even if a
     * different exporter is passed this time. The first registration wins.
     */
    @Override
    public boolean register(@NonNull Class<? extends JalvibexCaptureDataEntry> entryClass, @Nullable Class<? extends JalvibexCaptureExporter> exporterClass) {
        synchronized (this.entryInfoByClass) {
            if (this.entryInfoByClass.containsKey(entryClass)) {
                return true;
            }

            String typeIdentifier = typeIdentifierOf(entryClass);

            // Check that entry has its own identifier
            if (StringUtils.isNullOrEmpty(typeIdentifier)) {
                JalvibexLogger.w("CaptureDataEntryRegistry", "Data entry class " + entryClass.getName() + " does not have an identifier annotation");
                return false;
            }

            String typeName = typeNameOf(entryClass);

            // Check that entry has its own name
            if (StringUtils.isNullOrEmpty(typeName)) {
                JalvibexLogger.w("CaptureDataEntryRegistry", "Data entry class " + entryClass.getName() + " does not have a name annotation");
                return false;
            }

            // If exporter wasn't specified in the call, try to find it in the annotation
            if (exporterClass == null) {
                // An exporter passed by the caller always takes precedence over the entry class's
                // own annotation. Null means the type has no custom exporter, which
                // createInstantiatedMap treats as DEFAULT.
                exporterClass = exporterClassOf(entryClass);
            }

            CaptureDataEntryInfoImpl entryInfo = new CaptureDataEntryInfoImpl(
                    typeIdentifier,
                    typeName,
                    entryClass,
                    exporterClass);

            this.entryInfoByClass.put(entryClass, entryInfo);
            // Both maps are updated under the same lock. If two classes share an identifier, the
            // later one replaces the earlier one in the identifier map, while both stay in the
            // class map.
            this.entryInfoByIdentifier.put(typeIdentifier, entryInfo);

            return true;
        }
    }

    /**
     * Returns null for a class that was never registered.
     */
    public JalvibexCaptureDataEntryInfo get(@NonNull Class<?> entryClass) {
        return this.entryInfoByClass.get(entryClass);
    }

    /**
     * Returns null for an unknown identifier.
     */
    public JalvibexCaptureDataEntryInfo get(@NonNull String typeIdentifier) {
        return this.entryInfoByIdentifier.get(typeIdentifier);
    }

    //endregion Contract methods of JalvibexCaptureDataEntryRegistry (data source registration)

    @NonNull
    public Map<String, JalvibexCaptureDataEntry> createInstantiatedMap(@NonNull EntryProcessingType entryType) {
        // Builds a new instance of each registered type, keyed by identifier. DEFAULT keeps only
        // types without an exporter, CUSTOM keeps only types with one, and ANY keeps all. For
        // example, types A (no exporter) and B (with an exporter) give {A} under DEFAULT and {B}
        // under CUSTOM.
        final Map<String, JalvibexCaptureDataEntry> entries = new HashMap<>(this.entryInfoByIdentifier.size() + 1);

        for (Map.Entry<String, JalvibexCaptureDataEntryInfo> mapEntry : entryInfoByIdentifier.entrySet()) {
            boolean skipItem = false;

            String type = mapEntry.getKey();
            JalvibexCaptureDataEntryInfo entryInfo = mapEntry.getValue();

            switch (entryType) {
                case CUSTOM:
                    if (entryInfo.getExporterClass() == null) {
                        skipItem = true;
                    }
                    break;
                case DEFAULT:
                    if (entryInfo.getExporterClass() != null) {
                        skipItem = true;
                    }
                    break;
                default:
                    break;
            }

            if (skipItem) {
                continue;
            }

            // Types whose instantiation fails come back null and are left out of the map, so
            // callers cannot assume every registered type is present.
            JalvibexCaptureDataEntry entry = this.createEntry(type);

            if (entry != null) {
                entries.put(type, entry);
            }
        }

        return entries;
    }

    //region Implementation details

    CaptureDataEntryRegistry() {
        // Concurrent maps let get() and the iteration in createInstantiatedMap run while
        // register() adds entries under its lock.
        this.entryInfoByClass = new ConcurrentHashMap<>();
        this.entryInfoByIdentifier = new ConcurrentHashMap<>();
    }

    /**
     * Takes a raw Class so it can read the annotation from both provider and entry classes.
     * Returns null when the annotation is absent.
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends JalvibexCaptureExporter> exporterClassOf(Class clazz) {
        // Read the custom exporter class from the annotation
        if (!clazz.isAnnotationPresent(JalvibexCaptureExporterClass.class)) {
            return null;
        }

        JalvibexCaptureExporterClass annotation = (JalvibexCaptureExporterClass) clazz.getAnnotation(JalvibexCaptureExporterClass.class);

        if (annotation == null) {
            return null;
        }

        return annotation.value();
    }

    /**
     * Returns null when the annotation is absent. register() rejects null and empty values.
     */
    private static String typeIdentifierOf(Class clazz) {
        // Read the type identifier from the annotation
        if (!clazz.isAnnotationPresent(JalvibexCaptureDataEntryTypeIdentifier.class)) {
            return null;
        }

        JalvibexCaptureDataEntryTypeIdentifier annotation = (JalvibexCaptureDataEntryTypeIdentifier) clazz.getAnnotation(JalvibexCaptureDataEntryTypeIdentifier.class);

        if (annotation == null) {
            return null;
        }

        return annotation.value();
    }

    /**
     * Returns null when the annotation is absent. register() rejects null and empty values.
     */
    private static String typeNameOf(Class clazz) {
        // Read the type name from the annotation
        if (!clazz.isAnnotationPresent(JalvibexCaptureDataEntryTypeName.class)) {
            return null;
        }

        JalvibexCaptureDataEntryTypeName annotation = (JalvibexCaptureDataEntryTypeName) clazz.getAnnotation(JalvibexCaptureDataEntryTypeName.class);

        if (annotation == null) {
            return null;
        }

        return annotation.value();
    }

    /**
     * Requires a no-argument constructor, which is made accessible so private ones also work. Any
     * failure, including a missing constructor or an exception in the constructor, is logged and
     * gives null.
     */
    private JalvibexCaptureDataEntry createEntry(String typeIdentifier) {
        JalvibexCaptureDataEntryInfo entryInfo = this.entryInfoByIdentifier.get(typeIdentifier);

        if (entryInfo == null) {
            return null;
        }

        JalvibexCaptureDataEntry entry = null;

        try {
            Constructor entryConstructor = entryInfo.getEntryClass().getDeclaredConstructor();
            if (!entryConstructor.isAccessible()) {
                entryConstructor.setAccessible(true);
            }

            entry = (JalvibexCaptureDataEntry) entryConstructor.newInstance();
        } catch (Throwable t) {
            JalvibexLogger.e("CaptureDataEntryRegistry", "Failed to create data entry from identifier: " + typeIdentifier, t);
        }

        return entry;
    }

    /**
     * Selects which registered types createInstantiatedMap instantiates, based on whether each
     * type has an exporter class.
     */
    enum EntryProcessingType {
        DEFAULT,
        CUSTOM,
        ANY
    }

    private static final class SingletonHolder {
        private final static CaptureDataEntryRegistry instance = new CaptureDataEntryRegistry();
    }

    //endregion Implementation details
}
