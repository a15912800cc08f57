/*
 * Builds immutable leak descriptions for memory, fragment-view, deep-mode, custom and thread
 * leaks. Each factory picks a severity through LeakSeverityClassifier and turns it into a domain
 * string through LeakDomains. It derives a signature through LeakSignature, except the deep
 * factory, which takes one from the caller. It then formats the message and summary text from the
 * class or group name and the count. LeakReportBuilder later reads these fields to fill a report.
 */
package com.jalvibex.library.leak.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Immutable declarative shape of a leak report, built by factory methods.
 *
 *  - domain       — report domain (see LeakDomains)
 *  - message      — description of the simulated exception
 *  - frames       — class and method of the simulated exception frame
 *  - summary      — report summary; short human title
 *  - description  — optional report description (null for object/thread leaks)
 *  - signature    — stable per-leak key
 *  - severity     — classified severity
 *  - category     — leak category
 */
public final class LeakInfo {

    // Canonical category values
    public static final String CATEGORY_ACTIVITY = "activity";
    public static final String CATEGORY_FRAGMENT = "fragment";
    /**
     * view is not a large scope, so a plain view leak follows the small-scope count thresholds,
     * while forFragmentView always classifies as large scope.
     */
    public static final String CATEGORY_VIEW = "view";
    public static final String CATEGORY_FRAGMENT_VIEW = "fragment_view";
    public static final String CATEGORY_NAV_BACK_STACK_ENTRY = "nav_back_stack_entry";
    public static final String CATEGORY_THREAD = "thread";
    public static final String CATEGORY_REMEMBERED = "remembered";
    public static final String CATEGORY_VIEW_MODEL = "view_model";
    /**
     * forCustom always uses this category, so its signature depends only on the class name.
     */
    public static final String CATEGORY_CUSTOM = "custom";

    /**
     * Always produced by LeakDomains from the severity, for example MemoryLeak::Severe or
     * ThreadLeak::Fair.
     */
    @NonNull
    public final String domain;
    @NonNull
    public final String message;
    @NonNull
    public final String simulatedFrameClass;
    @NonNull
    public final String simulatedFrameMethod;
    @NonNull
    public final String summary;
    @Nullable
    public final String description;
    /**
     * In the FAST, custom and thread factories the signature does not depend on counts or sizes,
     * so the same leak keeps one signature as it repeats or grows.
     */
    @NonNull
    public final String signature;
    @NonNull
    public final LeakSeverity severity;
    @NonNull
    public final String category;

    /**
     * Optional owning fragment class of a fragment-view leak. When non-null, the report
     * gets a 2-frame exception: the simulated frame plus an {@code owner.getView} frame.
     */
    @Nullable
    public final String ownerClass;

    /**
     * Used by every factory except forFragmentView, so ownerClass stays null.
     */
    private LeakInfo(@NonNull String domain,
                     @NonNull String message,
                     @NonNull String simulatedFrameClass,
                     @NonNull String simulatedFrameMethod,
                     @NonNull String summary,
                     @Nullable String description,
                     @NonNull String signature,
                     @NonNull LeakSeverity severity,
                     @NonNull String category) {
        this(domain, message, simulatedFrameClass, simulatedFrameMethod,
                summary, description, signature, severity, category, null);
    }

    private LeakInfo(@NonNull String domain,
                     @NonNull String message,
                     @NonNull String simulatedFrameClass,
                     @NonNull String simulatedFrameMethod,
                     @NonNull String summary,
                     @Nullable String description,
                     @NonNull String signature,
                     @NonNull LeakSeverity severity,
                     @NonNull String category,
                     @Nullable String ownerClass) {
        this.domain = domain;
        this.message = message;
        this.simulatedFrameClass = simulatedFrameClass;
        this.simulatedFrameMethod = simulatedFrameMethod;
        this.summary = summary;
        this.description = description;
        this.signature = signature;
        this.severity = severity;
        this.category = category;
        this.ownerClass = ownerClass;
    }

    /**
     * FAST mode object leak. Severity from retained-instance count, treated as more
     * severe for large scopes (activity, fragment, fragment view, nav back stack entry).
     */
    @NonNull
    public static LeakInfo forObjectFast(@NonNull String className,
                                         @NonNull String fastCategory,
                                         int retainedCount) {
        // Example: category activity with retainedCount 1 is large scope, so classifyObjectFast
        // gives MODERATE and the domain is MemoryLeak::Moderate. Category view with the same count
        // gives FAIR.
        boolean isLargeScope = isLargeScope(fastCategory);
        LeakSeverity severity = LeakSeverityClassifier.classifyObjectFast(retainedCount, isLargeScope);
        String simpleName = simpleName(className);
        // For class a.b.MainActivity and count 3, the message is "3 instance(s) of
        // a.b.MainActivity retained after destroy" and the summary is "Memory leak: MainActivity
        // retained".
        return new LeakInfo(
                LeakDomains.memoryLeak(severity),
                retainedCount + " instance(s) of " + className + " retained after destroy",
                className,
                "retained",
                "Memory leak: " + simpleName + " retained",
                null,
                LeakSignature.compute("object", fastCategory, className),
                severity,
                fastCategory);
    }

    /**
     * FAST mode fragment-view leak. The message includes the owning fragment class.
     */
    @NonNull
    public static LeakInfo forFragmentView(@NonNull String viewClassName,
                                           @NonNull String owningFragmentName,
                                           int retainedCount) {
        // Passes largeScope true directly, so one retained view is MODERATE and two or more are
        // SEVERE.
        LeakSeverity severity = LeakSeverityClassifier.classifyObjectFast(retainedCount, true);
        String simpleName = simpleName(viewClassName);
        // The full fragment name goes into the message and ownerClass, and the short name into the
        // summary. The signature uses the fragment_view category and the view class only, so the
        // same view class under different fragments shares one signature.
        return new LeakInfo(
                LeakDomains.memoryLeak(severity),
                retainedCount + " instance(s) of " + viewClassName
                        + " retained after destroy (view of " + owningFragmentName + ")",
                viewClassName,
                "retained",
                "Memory leak: " + simpleName + " (view of " + simpleName(owningFragmentName) + ")",
                null,
                LeakSignature.compute("object", CATEGORY_FRAGMENT_VIEW, viewClassName),
                severity,
                CATEGORY_FRAGMENT_VIEW,
                owningFragmentName);
    }

    /**
     * DEEP mode object leak. Severity from retained heap (retainedSizeBytes < 0 = unknown).
     * The signature is supplied by the caller.
     */
    @NonNull
    public static LeakInfo forObjectDeep(@NonNull String className,
                                         @NonNull String deepCategory,
                                         int aggregatedOccurrenceCount,
                                         long retainedSizeBytes,
                                         @NonNull String signature) {
        LeakSeverity severity = LeakSeverityClassifier.classifyObjectDeep(retainedSizeBytes);
        String simpleName = simpleName(className);
        // A negative size means unknown and adds no size text, while 0 still prints " (~0 bytes)".
        // Example: 2097152 bytes is at least 1 MiB and under 10 MiB, so it is MODERATE, with
        // message suffix " (~2097152 bytes)".
        String sizePart = retainedSizeBytes >= 0 ? " (~" + retainedSizeBytes + " bytes)" : "";
        return new LeakInfo(
                LeakDomains.memoryLeak(severity),
                aggregatedOccurrenceCount + " instance(s) of " + className
                        + " retained" + sizePart,
                className,
                "retained",
                "Memory leak: " + simpleName + " retained",
                null,
                signature,
                severity,
                deepCategory);
    }

    /**
     * Custom {@code watchObject(obj, tag)} object leak. Severity from count (1 → FAIR,
     * 2-4 → MODERATE, 5+ → SEVERE, same as non-large scope in FAST).
     */
    @NonNull
    public static LeakInfo forCustom(@NonNull String className,
                                     @Nullable String tag,
                                     int retainedCount) {
        LeakSeverity severity = LeakSeverityClassifier.classifyObjectFast(retainedCount, false);
        // Null and empty tags both count as no tag, so the summary falls back to the simple class
        // name. The description still receives the tag as given, so an empty tag yields an empty
        // description rather than null.
        boolean hasTag = tag != null && !tag.isEmpty();
        return new LeakInfo(
                LeakDomains.memoryLeak(severity),
                retainedCount + " instance(s) of " + className + " retained"
                        + (hasTag ? " (" + tag + ")" : ""),
                className,
                "retained",
                "Memory leak: " + (hasTag ? tag : simpleName(className)),
                tag,
                LeakSignature.compute("object", CATEGORY_CUSTOM, className),
                severity,
                CATEGORY_CUSTOM);
    }

    /** Leaked thread group. Severity from leaked count + whether the group is growing. */
    @NonNull
    public static LeakInfo forThread(@NonNull String threadGroup,
                                     int leakedCount,
                                     boolean growing,
                                     @Nullable String exemplarClassName) {
        // A group that is not growing is FAIR at any count. Example: 20 leaked and growing gives
        // MODERATE, domain ThreadLeak::Moderate, and message "20 leaked thread(s) in group 'pool'
        // (growing)".
        LeakSeverity severity = LeakSeverityClassifier.classifyThread(leakedCount, growing);
        // Without an exemplar class, the group name is used as the frame class. The signature uses
        // only the group name, so changes in count or growth keep it stable.
        return new LeakInfo(
                LeakDomains.threadLeak(severity),
                leakedCount + " leaked thread(s) in group '" + threadGroup + "'"
                        + (growing ? " (growing)" : ""),
                exemplarClassName != null ? exemplarClassName : threadGroup,
                "leaked",
                "Thread leak: " + threadGroup,
                null,
                LeakSignature.compute("thread", threadGroup),
                severity,
                CATEGORY_THREAD);
    }

    /**
     * Exact, case-sensitive match on four categories. Every other category, including view and
     * custom, is classified as small scope.
     */
    private static boolean isLargeScope(@NonNull String category) {
        return CATEGORY_ACTIVITY.equals(category)
                || CATEGORY_FRAGMENT.equals(category)
                || CATEGORY_FRAGMENT_VIEW.equals(category)
                || CATEGORY_NAV_BACK_STACK_ENTRY.equals(category);
    }

    @NonNull
    private static String simpleName(@NonNull String fqcn) {
        final int dot = fqcn.lastIndexOf('.');
        // Examples: a.b.Foo gives Foo, and Foo without a dot stays Foo. A trailing dot, as in
        // a.b., leaves the string unchanged instead of returning an empty name. A nested name such
        // as a.Outer$Inner gives Outer$Inner.
        return dot >= 0 && dot < fqcn.length() - 1 ? fqcn.substring(dot + 1) : fqcn;
    }
}
