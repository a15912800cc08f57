/*
 * Base provider that pools capture entries of the class named by its entry-class annotation and
 * passes filled entries to an aggregator. The constructor looks up that class's no-argument
 * constructor once. borrowEntry then reuses a pooled entry or creates a new one bound to this
 * provider. Entries come back through recycle and returnEntry, which cap the pool at
 * poolSizeLimit. addEntry forwards an entry only while the component is enabled and started, and
 * otherwise recycles it. The component name and controlling options come from class annotations,
 * with "" or null when an annotation is absent. handleEvent, setDataFilter,
 * getContractImplementation and the snapshot and trim hooks do nothing here, and subclasses can
 * override them.
 */
package com.jalvibex.library.capture;

import android.os.Handler;
import android.util.ArrayMap;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.contracts.capture.JalvibexCaptureAggregator;
import com.jalvibex.library.contracts.capture.JalvibexCaptureDataEntry;
import com.jalvibex.library.contracts.capture.JalvibexCaptureDataEntryRegistry;
import com.jalvibex.library.contracts.capture.JalvibexCaptureDataProvider;
import com.jalvibex.library.contracts.capture.JalvibexCaptureDataProviderInit;
import com.jalvibex.library.contracts.capture.JalvibexCapturePartManager;
import com.jalvibex.library.contracts.capture.annotation.JalvibexCaptureComponentName;
import com.jalvibex.library.contracts.capture.annotation.JalvibexCaptureControllingOptions;
import com.jalvibex.library.contracts.capture.annotation.JalvibexCaptureDataEntryClass;
import com.jalvibex.library.contracts.capture.annotation.JalvibexCaptureExporterClass;
import com.jalvibex.library.contracts.exchange.EventFilter;
import com.jalvibex.library.contracts.internal.JalvibexWrapper;
import com.jalvibex.library.contracts.internal.reporting.ReportingRequest;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.types.CommonControllableComponent;
import com.jalvibex.library.shared.util.TimeUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.Objects;

@Keep
public abstract class JalvibexCaptureDataProviderBase<T extends JalvibexCaptureDataEntryBase> extends CommonControllableComponent implements JalvibexCaptureDataProvider<T> {
    /**
     * Guards entryPool, which borrowEntry and returnEntry can reach from different threads.
     */
    private final Object lock = new Object();
    /**
     * Entries are added and taken at the tail, so the entry returned most recently is the first
     * one reused.
     */
    private final Deque entryPool;
    private final int poolSizeLimit;

    protected final Handler handler;
    protected final JalvibexCapturePartManager partManager;
    protected final JalvibexCaptureAggregator aggregator;
    protected final Constructor entryConstructor;

    protected JalvibexCaptureDataProviderBase(@NonNull JalvibexCaptureDataProviderInit componentInit) {
        this(componentInit, CaptureConstants.DEFAULT_ENTRY_POOL_SIZE);
    }

    protected JalvibexCaptureDataProviderBase(@NonNull JalvibexCaptureDataProviderInit componentInit, int maxEntryPoolSize) {
        this.poolSizeLimit = maxEntryPoolSize;
        // The value passed to ArrayDeque is only its starting size; the limit itself is enforced
        // in returnEntry.
        this.entryPool = new ArrayDeque(maxEntryPoolSize);
        // getClass() returns the runtime subclass, so its annotation is found here even before the
        // subclass constructor has run.
        this.entryConstructor = findEntryConstructor();
        this.aggregator = componentInit.getAggregator();
        this.handler = componentInit.getHandler();
        this.partManager = componentInit.getPartManager();
    }

    private Constructor findEntryConstructor() {
        Class cls = this.getClass();
        if (!cls.isAnnotationPresent(JalvibexCaptureDataEntryClass.class)) {
            // Without the annotation, entryConstructor stays null and createEntry returns null, so
            // borrowEntry yields null once the pool is empty.
            return null;
        }

        JalvibexCaptureDataEntryClass annotation = (JalvibexCaptureDataEntryClass)cls.getAnnotation(JalvibexCaptureDataEntryClass.class);
        if (annotation == null) {
            return null;
        }

        try {
            // The entry class needs a declared no-argument constructor; setAccessible allows one
            // that is not public.
            final Constructor constructor = annotation.value().getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor;
        } catch (Exception e) {
            JalvibexLogger.e("JalvibexCaptureComponent", "Failed to find capture entry constructor", e);
            return null;
        }
    }

    private JalvibexCaptureDataEntry createEntry() {
        if (entryConstructor == null) {
            return null;
        }

        try {
            JalvibexCaptureDataEntry entry = (JalvibexCaptureDataEntry)entryConstructor.newInstance();
            // Binds the new entry to this provider, so its recycle call returns it to this pool.
            entry.setOwningPool(this);
            return entry;
        } catch (Throwable t) {
            JalvibexLogger.e("JalvibexCaptureComponent", "Failed to create new entry", t);
            return null;
        }
    }

    @Override
    public boolean handleEvent(long timestamp, @NonNull String eventType, @Nullable Map<String, Object> attributes) {
        return false;
    }

    @Nullable
    protected JalvibexWrapper getWrapper() {
        return JalvibexEnvironment.getInstance().getWrapper();
    }

    public void registerDataEntry(@NonNull JalvibexCaptureDataEntryRegistry caller) {
        Class cls = this.getClass();
        JalvibexCaptureDataEntryClass entryClassAnnotation = (JalvibexCaptureDataEntryClass)cls.getAnnotation(JalvibexCaptureDataEntryClass.class);
        if (entryClassAnnotation == null) {
            JalvibexLogger.w("JalvibexCaptureComponent", "Provider " + cls.getName() + " has no @JalvibexCaptureDataEntryClass annotation");
            return;
        }

        Class entryClass = entryClassAnnotation.value();
        if (entryClass == null) {
            return;
        }

        JalvibexCaptureExporterClass entryExporterAnnotation = (JalvibexCaptureExporterClass)cls.getAnnotation(JalvibexCaptureExporterClass.class);
        // The exporter is optional and is registered as null when its annotation is absent.
        Class exporterClass = entryExporterAnnotation != null ? entryExporterAnnotation.value() : null;

        caller.register(entryClass, exporterClass);
    }

    @Override
    public <R> boolean setDataFilter(@NonNull Class<R> filterTargetType, @Nullable EventFilter<R> filterCallback) {
        return false;
    }

    @Override
    @Nullable
    public <C> C getContractImplementation(@NonNull Class<C> contract) {
        return null;
    }

    public void onBeforeSnapshotCreated(@NonNull ReportingRequest request, boolean terminating) {
    }

    public void onAfterSnapshotCreated(@NonNull ReportingRequest request) {
    }

    /**
     * Memory trim level from ComponentCallbacks2, forwarded by the coordinator.
     */
    public void onTrimMemory(int level) {
    }

    @Override
    @Nullable
    public T borrowEntry() {
        // A disabled provider hands out no entries, not even ones already in the pool.
        if (!isEnabled()) {
            return null;
        }

        synchronized (lock) {
            if (entryPool.isEmpty() == false) {
                return (T)entryPool.pollLast();
            }

            return (T)createEntry();
        }
    }

    @Override
    public void returnEntry(@NonNull JalvibexCaptureDataEntry entry) {
        Objects.requireNonNull(entry);
        synchronized (lock) {
            // When the pool is full the entry is dropped. An entry arriving through recycle has
            // already been reset.
            if (entryPool.size() >= poolSizeLimit) {
                return;
            }

            // contains scans the deque, so an entry recycled twice is pooled only once. The reset
            // here covers callers that call returnEntry directly.
            if (entryPool.contains(entry) == false) {
                entry.reset();
                entryPool.addLast(entry);
            }
        }
    }

    protected void addEntry(long timestamp, @Nullable ArrayMap<String, Object> customData) {
        if (!isEnabled() || !isStarted()) {
            return;
        }

        T entry = borrowEntry();
        if (entry == null) {
            return;
        }

        // A timestamp of 0 means the current time, taken from TimeUtils.monotonicWallTimeMillis().
        // The map is stored by reference.
        entry.timestamp = timestamp != 0 ? timestamp : TimeUtils.monotonicWallTimeMillis();
        entry.customData = customData;

        // The overload checks enabled and started again, because the state can change after the
        // check above.
        addEntry(entry);
    }

    protected void addEntry(@NonNull JalvibexCaptureDataEntry entry) {
        Objects.requireNonNull(entry);

        if (isEnabled() == false || isStarted() == false) {
            // Recycling instead of dropping lets the entry go back into this provider's pool.
            entry.recycle();
            return;
        }

        // From here the aggregator holds the entry.
        aggregator.addEntry(entry);
    }

    protected int getPoolSizeLimit() {
        return poolSizeLimit;
    }

    @Override
    @NonNull
    protected String getComponentNameInternal() {
        Class cls = this.getClass();
        if (cls.isAnnotationPresent(JalvibexCaptureComponentName.class) == false) {
            // An empty name stands for a missing annotation.
            return "";
        }

        JalvibexCaptureComponentName annotation = (JalvibexCaptureComponentName) (cls.getAnnotation(JalvibexCaptureComponentName.class));
        if (annotation == null) {
            return "";
        }

        return annotation.value();
    }

    @Override
    @Nullable
    protected String[] getControllingOptionsInternal() {
        Class cls = this.getClass();
        if (cls.isAnnotationPresent(JalvibexCaptureControllingOptions.class) == false) {
            return null;
        }

        JalvibexCaptureControllingOptions annotation = (JalvibexCaptureControllingOptions) (cls.getAnnotation(JalvibexCaptureControllingOptions.class));
        if (annotation == null) {
            return null;
        }

        return annotation.value();
    }
}
