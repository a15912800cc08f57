/*
 * Base class for detection providers. It keeps the data handler supplied by the coordinator and
 * forwards report requests and Java-crash notices to it, so subclasses never call the coordinator
 * directly. The component name and the controlling options come from annotations on the concrete
 * class and supply CommonControllableComponent's internal hooks. The name also picks the
 * provider's storage subfolder.
 */
package com.jalvibex.library.detection;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.jalvibex.library.JalvibexContextProvider;
import com.jalvibex.library.contracts.detection.JalvibexDetectionDataHandler;
import com.jalvibex.library.contracts.detection.annotation.JalvibexDetectionProviderControllingOption;
import com.jalvibex.library.contracts.detection.annotation.JalvibexDetectionProviderName;
import com.jalvibex.library.contracts.internal.reporting.ReportingRequest;
import com.jalvibex.library.reporting.JalvibexIssueReportingCoordinator;
import com.jalvibex.library.shared.storage.JalvibexFileStorageInfo;
import com.jalvibex.library.shared.types.CommonControllableComponent;
import com.jalvibex.library.shared.util.FilenameUtils;

import java.util.Objects;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public abstract class JalvibexDetectionProviderBase extends CommonControllableComponent {

    private final @NonNull JalvibexDetectionDataHandler dataHandler;

    protected JalvibexDetectionProviderBase(@NonNull JalvibexDetectionDataHandler dataHandler) {
        this.dataHandler = dataHandler;
    }

    /**
     * The coordinator's handler persists synchronous requests on the calling thread and counts
     * them as early crashes while the window is open. Asynchronous requests are persisted and
     * uploaded on the aux thread.
     */
    protected void handleReportingRequest(boolean isSynchronicRequested, @NonNull ReportingRequest request) {
        dataHandler.handleReportingRequest(isSynchronicRequested, request);
    }

    /**
     * Reaches onJavaCrashHandled on every registered provider, this one included.
     */
    protected void notifyJavaCrashHandled() {
        dataHandler.notifyJavaCrashHandled();
    }

    /**
     * Does nothing by default; subclasses override it to react.
     */
    public void onJavaCrashHandled() {
    }

    @NonNull
    protected ReportingRequest createCrashReport() {
        return JalvibexIssueReportingCoordinator.createCrashReport();
    }

    @NonNull
    protected ReportingRequest createErrorReport() {
        return JalvibexIssueReportingCoordinator.createErrorReport();
    }

    @NonNull
    protected Context getContext() {
        // Throws NullPointerException if no context has been set.
        return Objects.requireNonNull(JalvibexContextProvider.getContext());
    }

    @NonNull
    protected final String getStorageFolderPath() {
        // The detection folder joined with this component's name.
        return FilenameUtils.concat(JalvibexFileStorageInfo.getInstance().getDetectionFolderPath(), getComponentName());
    }

    @NonNull
    @Override
    protected String getComponentNameInternal() {
        // Reads the annotation from the runtime subclass and falls back to an empty name when it
        // is absent.
        Class<?> componentClass = this.getClass();
        if (componentClass.isAnnotationPresent(JalvibexDetectionProviderName.class)) {
            JalvibexDetectionProviderName annotation = componentClass.getAnnotation(JalvibexDetectionProviderName.class);
            if (annotation != null) {
                return annotation.value();
            }
        }
        return "";
    }

    @Nullable
    @Override
    protected String[] getControllingOptionsInternal() {
        // Returns null when the subclass carries no controlling-option annotation.
        Class<?> componentClass = this.getClass();
        if (componentClass.isAnnotationPresent(JalvibexDetectionProviderControllingOption.class)) {
            JalvibexDetectionProviderControllingOption annotation = componentClass
                    .getAnnotation(JalvibexDetectionProviderControllingOption.class);
            if (annotation != null) {
                return annotation.value();
            }
        }
        return null;
    }
}
