package com.jalvibex.library.shared.compose;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.jalvibex.library.shared.logging.JalvibexLogger;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Centralized reflection layer for Jetpack Compose.
 *
 * <p>Compose classes are referenced only by name ({@code Class.forName}) and
 * handled as {@code Object} or reflected {@link Method} handles, so nothing
 * here depends on Compose at compile time.</p>
 *
 * <h3>Threading &amp; Init Safety</h3>
 *
 * <ul>
 *   <li>The {@code ensure*} methods initialize reflection lazily, under a
 *       single {@code synchronized (ComposeReflection.class)} section.</li>
 *   <li>Subsequent calls are fast-path reads of the {@code volatile} result
 *       flags; failure is sticky and never retried.</li>
 *   <li>Every reflective call is wrapped in {@code try/catch(Throwable)}
 *       so a broken reflective path degrades to a default value instead of
 *       crashing the host app.</li>
 * </ul>
 *
 * @hide
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class ComposeReflection {

    // ========================================================================
    // Constants
    // ========================================================================

    private static final String TAG = "ComposeReflection";

    /** Runtime Compose root view class. */
    public static final String ANDROID_COMPOSE_VIEW_CLASS =
            "androidx.compose.ui.platform.AndroidComposeView";

    /** Max defensive recursion depth on any Compose tree walker. */
    public static final int MAX_COMPOSE_DEPTH = 512;

    // ========================================================================
    // Tri-state availability
    // ========================================================================

    /** Lazy three-state cache: null = Unknown (not yet tested), TRUE/FALSE = decided. */
    private static volatile Boolean composeAvailable = null;

    // ========================================================================
    // Base reflection (semantics network)
    // ========================================================================

    private static volatile boolean baseInitialized = false;
    /**
     * Meaningful only after baseInitialized is true. Before that it is false regardless of
     * outcome.
     */
    private static volatile boolean baseFailed = false;

    /**
     * These plain fields are written inside the synchronized init before the volatile
     * baseInitialized write. A thread that passes through ensureBaseReflection therefore sees
     * them. Accessors read them directly, and before init they return their null or default
     * result.
     */
    private static Method semanticsOwnerMethod;
    private static Method unmergedRootSemanticsNodeMethod;
    private static Method semanticsNodeChildrenMethod;
    private static Method semanticsNodeConfigMethod;
    private static Method semanticsBoundsInWindowMethod;
    private static Method semanticsNodeIdMethod;

    /** null if SemanticsConfiguration accessors are unavailable — enables graceful degradation. */
    private static Method semanticsConfigContainsMethod;
    private static Method semanticsConfigGetMethod;

    private static Object testTagKey;
    private static Object roleKey;
    private static Object textKey;
    private static Object contentDescriptionKey;
    private static Object editableTextKey;
    private static Object focusedKey;
    private static Object selectedKey;
    private static Object disabledKey;
    private static Object passwordKey;
    private static Object selectableGroupKey;
    private static Object verticalScrollAxisKey;
    private static Object horizontalScrollAxisKey;
    private static Object progressBarRangeInfoKey;
    private static Object paneTitleKey;
    private static Object isTraversalGroupKey;
    private static Object headingKey;
    private static Object collectionInfoKey;
    private static Object onClickActionKey;

    private static Object jalvibexTagKey;
    private static Object jalvibexSecureKey;
    /**
     * Volatile unlike the other keys, yet also assigned only during base init.
     */
    private static volatile Object contentTypeKey;
    private static volatile Method autofillHintsMethod;

    /** Autofill hints that mark a {@code ContentType} value as sensitive. */
    private static final Set<String> sensitiveFieldNames;
    static {
        Set<String> names = new HashSet<String>();
        names.add("password");
        names.add("newPassword");
        names.add("creditCardNumber");
        names.add("creditCardSecurityCode");
        names.add("creditCardExpirationDate");
        names.add("creditCardExpirationMonth");
        names.add("creditCardExpirationYear");
        names.add("creditCardExpirationDay");
        // Read-only after class init. Matching is exact and case-sensitive, so "Password" does not
        // count.
        sensitiveFieldNames = Collections.unmodifiableSet(names);
    }

    // ========================================================================
    // Rect bounds-in-window reflection
    // ========================================================================

    private static Method rectLeftMethod;
    private static Method rectTopMethod;
    private static Method rectRightMethod;
    private static Method rectBottomMethod;

    // ========================================================================
    // LayoutNode / dual-tree reflection
    // ========================================================================

    private static volatile boolean layoutNodeInitialized = false;
    private static volatile boolean layoutNodeFailed = false;

    private static Method rootLayoutNodeMethod;
    private static Method layoutNodeChildrenMethod;
    private static Method layoutNodeCoordinatesMethod;
    private static Method layoutNodePlacedMethod;
    private static Method layoutNodeMeasurePolicyMethod;
    private static Method boundsInWindowMethod;
    private static Method semanticsLayoutNodeMethod;
    private static Method layoutNodeSemanticsConfigurationMethod;

    // ========================================================================
    // Availability gate
    // ========================================================================

    /**
     * Returns whether Jetpack Compose runtime classes are present on this
     * classpath.
     *
     * <p>Probes {@link #ANDROID_COMPOSE_VIEW_CLASS} once and caches the
     * result in a tri-state {@code Boolean}. Does <i>not</i> initialize any
     * Method caches — callers must use the {@code ensure*} methods for that.</p>
     */
    public static boolean isComposeAvailable() {
        // Unsynchronized. Concurrent first calls may each probe, but they all store the same
        // result, so the race only costs an extra Class.forName.
        if (composeAvailable != null) {
            return composeAvailable;
        }
        try {
            Class.forName(ANDROID_COMPOSE_VIEW_CLASS);
            composeAvailable = Boolean.TRUE;
        } catch (Throwable t) {
            composeAvailable = Boolean.FALSE;
        }
        return composeAvailable;
    }

    /**
     * Returns whether the given view is a Compose runtime root
     * ({@code androidx.compose.ui.platform.AndroidComposeView}). Never throws.
     */
    public static boolean isComposeView(@NonNull View view) {
        if (!isComposeAvailable()) {
            return false;
        }
        // Exact class-name match: subclasses or wrappers of the Compose root view are not
        // recognised.
        return ANDROID_COMPOSE_VIEW_CLASS.equals(view.getClass().getName());
    }

    // ========================================================================
    // Tri-state lazy init
    // ========================================================================

    /**
     * Ensures base semantics reflection is initialized. Safe to call
     * repeatedly and from any thread; initialization is single-flight under
     * a {@code synchronized(ComposeReflection.class)} block, fast-path once
     * resolved.
     *
     * @return {@code true} if the base reflection is present and usable;
     *         {@code false} if it failed to init.
     */
    public static boolean ensureBaseReflection() {
        if (baseInitialized) {
            return !baseFailed;
        }
        synchronized (ComposeReflection.class) {
            if (baseInitialized) {
                return !baseFailed;
            }
            try {
                initBaseReflection();
                // baseFailed is written before the volatile baseInitialized, so a fast-path reader
                // that sees baseInitialized == true also sees the final baseFailed value. Swapping
                // these two writes would let another thread briefly report a failed init as
                // usable.
                baseFailed = false;
            } catch (Throwable t) {
                JalvibexLogger.e(TAG, "Failed to initialize base Compose reflection", t);
                baseFailed = true;
            }
            // Set on failure too, so a failed init is never retried. Only resetForTest clears it.
            baseInitialized = true;
            return !baseFailed;
        }
    }

    /**
     * Ensures LayoutNode (dual-tree) reflection is initialized. Safe to
     * call repeatedly and from any thread.
     *
     * @return {@code true} if LayoutNode reflection is present and usable;
     *         {@code false} if it failed to init.
     */
    public static boolean ensureLayoutNodeReflection() {
        if (layoutNodeInitialized) {
            return !layoutNodeFailed;
        }
        synchronized (ComposeReflection.class) {
            if (layoutNodeInitialized) {
                return !layoutNodeFailed;
            }
            try {
                initLayoutNodeReflection();
                layoutNodeFailed = false;
            } catch (Throwable t) {
                // The LayoutNode path is treated as optional. Its failure is logged as a warning
                // with only the message, unlike base init.
                JalvibexLogger.w(TAG, "Failed to initialize LayoutNode reflection: " + t.getMessage());
                layoutNodeFailed = true;
            }
            layoutNodeInitialized = true;
            return !layoutNodeFailed;
        }
    }

    // ============================================================
    // Semantics network + Rect.getLeft/Top/Right/Bottom + semantics keys.
    // Everything cached into private static fields.
    // ============================================================

    private static void initBaseReflection() throws Throwable {
            Class<?> androidComposeViewClass =
                    Class.forName(ANDROID_COMPOSE_VIEW_CLASS);
            semanticsOwnerMethod = androidComposeViewClass.getMethod("getSemanticsOwner");

            Class<?> semanticsOwnerClass =
                    Class.forName("androidx.compose.ui.semantics.SemanticsOwner");
            unmergedRootSemanticsNodeMethod =
                    semanticsOwnerClass.getMethod("getUnmergedRootSemanticsNode");

            Class<?> semanticsNodeClass =
                    Class.forName("androidx.compose.ui.semantics.SemanticsNode");
            semanticsNodeChildrenMethod = semanticsNodeClass.getMethod("getChildren");
            semanticsNodeConfigMethod = semanticsNodeClass.getMethod("getConfig");
            semanticsBoundsInWindowMethod = semanticsNodeClass.getMethod("getBoundsInWindow");
            semanticsNodeIdMethod = semanticsNodeClass.getMethod("getId");

            // SemanticsConfiguration (best-effort — graceful degradation if they fail).
            try {
                Class<?> configClass =
                        Class.forName("androidx.compose.ui.semantics.SemanticsConfiguration");
                Class<?> propertyKeyClass =
                        Class.forName("androidx.compose.ui.semantics.SemanticsPropertyKey");
                semanticsConfigContainsMethod = configClass.getMethod("contains", propertyKeyClass);
                semanticsConfigGetMethod = configClass.getMethod("get", propertyKeyClass);
            } catch (Throwable t) {
                JalvibexLogger.w(TAG, "Failed to initialize SemanticsConfiguration accessors: " +
                        t.getMessage());
            }

            // Each of these helpers catches its own failures. Missing Rect getters, keys or
            // ContentType support leave those handles null without failing base init. Only the
            // required lookups above throw out of this method.
            initRectReflection();
            initSemanticsKeys();
            initJalvibexKeys();
            initContentTypeReflection();
    }

    private static void initRectReflection() {
        try {
            Class<?> rectClass = Class.forName("androidx.compose.ui.geometry.Rect");
            rectLeftMethod = rectClass.getMethod("getLeft");
            rectTopMethod = rectClass.getMethod("getTop");
            rectRightMethod = rectClass.getMethod("getRight");
            rectBottomMethod = rectClass.getMethod("getBottom");
        } catch (Throwable t) {
            JalvibexLogger.w(TAG, "Failed to initialize Compose Rect getters: " + t.getMessage());
        }
    }

    private static void initSemanticsKeys() {
        try {
            Class<?> propertiesClass =
                    Class.forName("androidx.compose.ui.semantics.SemanticsProperties");
            // Kotlin objects expose their singleton through the static INSTANCE field.
            // getSemanticsKey returns null per key, so one missing property does not drop the
            // others.
            Object instance = propertiesClass.getField("INSTANCE").get(null);
            if (instance != null) {
                testTagKey = getSemanticsKey(propertiesClass, instance, "getTestTag");
                roleKey = getSemanticsKey(propertiesClass, instance, "getRole");
                textKey = getSemanticsKey(propertiesClass, instance, "getText");
                contentDescriptionKey = getSemanticsKey(propertiesClass, instance, "getContentDescription");
                editableTextKey = getSemanticsKey(propertiesClass, instance, "getEditableText");
                focusedKey = getSemanticsKey(propertiesClass, instance, "getFocused");
                selectedKey = getSemanticsKey(propertiesClass, instance, "getSelected");
                disabledKey = getSemanticsKey(propertiesClass, instance, "getDisabled");
                passwordKey = getSemanticsKey(propertiesClass, instance, "getPassword");
                selectableGroupKey = getSemanticsKey(propertiesClass, instance, "getSelectableGroup");
                verticalScrollAxisKey = getSemanticsKey(propertiesClass, instance, "getVerticalScrollAxisRange");
                horizontalScrollAxisKey = getSemanticsKey(propertiesClass, instance, "getHorizontalScrollAxisRange");
                progressBarRangeInfoKey = getSemanticsKey(propertiesClass, instance, "getProgressBarRangeInfo");
                paneTitleKey = getSemanticsKey(propertiesClass, instance, "getPaneTitle");
                isTraversalGroupKey = getSemanticsKey(propertiesClass, instance, "getIsTraversalGroup");
                headingKey = getSemanticsKey(propertiesClass, instance, "getHeading");
                collectionInfoKey = getSemanticsKey(propertiesClass, instance, "getCollectionInfo");
            }
        } catch (Throwable t) {
            JalvibexLogger.w(TAG, "Failed to initialize semantics property keys: " + t.getMessage());
        }

        // A separate try, so missing SemanticsActions does not discard the property keys resolved
        // above, and the reverse.
        try {
            Class<?> actionsClass =
                    Class.forName("androidx.compose.ui.semantics.SemanticsActions");
            Object instance = actionsClass.getField("INSTANCE").get(null);
            if (instance != null) {
                onClickActionKey = getSemanticsKey(actionsClass, instance, "getOnClick");
            }
        } catch (Throwable t) {
            JalvibexLogger.w(TAG, "Failed to initialize semantics action keys: " + t.getMessage());
        }
    }

    private static void initJalvibexKeys() {
        try {
            Class<?> jalvibexTagKt =
                    Class.forName("com.jalvibex.library.compose.JalvibexComposeTagKt");
            Method getJalvibexTagKey = jalvibexTagKt.getMethod("getJalvibexTagKey");
            // invoke(null) calls the static getter of a top-level Kotlin property. If the class is
            // absent the key stays null with nothing logged.
            jalvibexTagKey = getJalvibexTagKey.invoke(null);
        } catch (Throwable t) {
            jalvibexTagKey = null;
        }
        try {
            Class<?> jalvibexSecureKt =
                    Class.forName("com.jalvibex.library.compose.JalvibexComposeSecureKt");
            Method getJalvibexSecureKey = jalvibexSecureKt.getMethod("getJalvibexSecureKey");
            jalvibexSecureKey = getJalvibexSecureKey.invoke(null);
        } catch (Throwable t) {
            jalvibexSecureKey = null;
        }
    }

    private static void initContentTypeReflection() {
        try {
            Class<?> propertiesClass =
                    Class.forName("androidx.compose.ui.semantics.SemanticsProperties");
            Object instance = propertiesClass.getField("INSTANCE").get(null);
            if (instance != null) {
                contentTypeKey = getSemanticsKey(propertiesClass, instance, "getContentType");
            }
        } catch (Throwable t) {
            contentTypeKey = null;
        }
        // Without the content-type key there is nothing to classify, so the hint handle is not
        // resolved and stays null.
        if (contentTypeKey == null) {
            return;
        }
        try {
            Class<?> contentTypeClass =
                    Class.forName("androidx.compose.ui.autofill.ContentType");
            Object companion = contentTypeClass.getField("Companion").get(null);
            if (companion == null) {
                return;
            }
            // The lookup uses the companion's runtime class, since the Companion field type is not
            // resolved here.
            Method getPassword = companion.getClass().getMethod("getPassword");
            Object passwordContentType = getPassword.invoke(companion);
            if (passwordContentType == null) {
                return;
            }
            // getDeclaredMethod only sees methods declared on the exact runtime class of the
            // password ContentType instance. setAccessible allows the lookup to work when that
            // method is not public. Values of other ContentType classes are invoked through this
            // same handle.
            Method getHints = passwordContentType.getClass().getDeclaredMethod("getAndroidAutofillHints");
            getHints.setAccessible(true);
            // The handle is cached only when it returns a Set, so isSensitiveContentTypeValue can
            // treat a cached handle as a Set producer.
            if (Set.class.isAssignableFrom(getHints.getReturnType())) {
                autofillHintsMethod = getHints;
            }
        } catch (Throwable t) {
            JalvibexLogger.w(TAG, "Failed to initialize ContentType hint reflection: " + t.getMessage());
        }
    }

    // ============================================================
    // LayoutNode dual-tree init.
    // ============================================================

    private static void initLayoutNodeReflection() throws Throwable {
        Class<?> androidComposeViewClass = Class.forName(ANDROID_COMPOSE_VIEW_CLASS);
        rootLayoutNodeMethod = androidComposeViewClass.getMethod("getRoot");

        Class<?> layoutNodeClass = Class.forName("androidx.compose.ui.node.LayoutNode");
        // Prefer `getChildren`; fall back to `getZSortedChildren`. Mangled
        // variants (`name$...`, `name-...`) are matched by `findMethod`.
        layoutNodeChildrenMethod = findMethod(layoutNodeClass, "getChildren");
        // Fallback when the primary children accessor is absent under both plain and mangled
        // names.
        if (layoutNodeChildrenMethod == null) {
            layoutNodeChildrenMethod = findMethod(layoutNodeClass, "getZSortedChildren");
        }
        if (layoutNodeChildrenMethod == null) {
            // Throwing here makes ensureLayoutNodeReflection report failure and log a warning.
            // Without a children accessor no LayoutNode tree can be walked.
            throw new NoSuchMethodException("LayoutNode.getChildren / getZSortedChildren not found");
        }

        layoutNodeCoordinatesMethod = layoutNodeClass.getMethod("getCoordinates");
        layoutNodePlacedMethod = layoutNodeClass.getMethod("isPlaced");
        layoutNodeMeasurePolicyMethod = layoutNodeClass.getMethod("getMeasurePolicy");

        Class<?> coordinatesClass = Class.forName("androidx.compose.ui.layout.LayoutCoordinates");
        Class<?> coordinatesKtClass = Class.forName("androidx.compose.ui.layout.LayoutCoordinatesKt");
        // This is a static Kotlin extension function whose receiver is its only parameter. That is
        // why it is invoked with a null target.
        boundsInWindowMethod = coordinatesKtClass.getMethod("boundsInWindow", new Class<?>[]{coordinatesClass});

        Class<?> semanticsNodeClass = Class.forName("androidx.compose.ui.semantics.SemanticsNode");
        // findMethod may return null without failing init. buildSemanticsMap then returns an empty
        // map, and isLayoutNodeWalkerAvailable does not depend on this handle.
        semanticsLayoutNodeMethod = findMethod(semanticsNodeClass, "getLayoutNode");

        // May be null without failing init. In that case isLayoutNodeWalkerAvailable returns false
        // even though ensureLayoutNodeReflection returned true.
        layoutNodeSemanticsConfigurationMethod =
                findMethod(layoutNodeClass, "getSemanticsConfiguration");
    }

    // ========================================================================
    // LayoutNode dual-tree accessors
    // ========================================================================

    /**
     * Returns the root {@code LayoutNode} of the given Compose view via
     * {@code AndroidComposeView.getRoot()}. {@code null} if reflection
     * failed or the accessor returned null.
     */
    @Nullable
    public static Object getRootLayoutNode(@NonNull View composeView) {
        if (rootLayoutNodeMethod == null) {
            return null;
        }
        try {
            return rootLayoutNodeMethod.invoke(composeView);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns the children list of a {@code LayoutNode}, or {@code null}
     * on reflection failure or if the result is not a {@code List}.
     */
    @Nullable
    public static List<?> getLayoutNodeChildren(@NonNull Object layoutNode) {
        if (layoutNodeChildrenMethod == null) {
            return null;
        }
        try {
            Object result = layoutNodeChildrenMethod.invoke(layoutNode);
            if (result instanceof List<?>) {
                return (List<?>) result;
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns the measure-policy object of a {@code LayoutNode}, or
     * {@code null} if the reflective accessor is absent or fails.
     */
    @Nullable
    public static Object getLayoutNodeMeasurePolicy(@NonNull Object layoutNode) {
        if (layoutNodeMeasurePolicyMethod == null) {
            return null;
        }
        try {
            return layoutNodeMeasurePolicyMethod.invoke(layoutNode);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns whether a {@code LayoutNode} is currently placed.
     * A reflection failure or non-Boolean result returns {@code true} so the
     * walker never drops a node whose placement state is unknown. Only an
     * explicit {@code false} result returns {@code false}.
     */
    public static boolean isLayoutNodePlaced(@NonNull Object layoutNode) {
        // A missing accessor counts as placed, matching the fail-open rule below.
        if (layoutNodePlacedMethod == null) {
            return true;
        }
        try {
            Object result = layoutNodePlacedMethod.invoke(layoutNode);
            if (!(result instanceof Boolean)) {
                return true;
            }
            // Unboxing is safe here because the instanceof check above excludes null.
            boolean placed = (Boolean) result;
            if (!placed) {
                return false;
            }
            return true;
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Returns the {@code LayoutCoordinates} of a {@code LayoutNode},
     * or {@code null} if reflection failed.
     */
    @Nullable
    public static Object getLayoutNodeCoordinates(@NonNull Object layoutNode) {
        if (layoutNodeCoordinatesMethod == null) {
            return null;
        }
        try {
            return layoutNodeCoordinatesMethod.invoke(layoutNode);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns the window-space {@code Rect} for a {@code LayoutCoordinates}
     * via the extension {@code LayoutCoordinatesKt.boundsInWindow(...)}.
     * {@code null} if reflection failed.
     */
    @Nullable
    public static Object boundsInWindow(@NonNull Object layoutCoordinates) {
        if (boundsInWindowMethod == null) {
            return null;
        }
        try {
            // A null target is passed because the handle is static. The coordinates object goes in
            // as the single argument.
            return boundsInWindowMethod.invoke(null, layoutCoordinates);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Invokes the cached zero-arg {@code getLeft/getTop/getRight/getBottom}
     * accessors on a Compose {@code Rect} instance and writes them into
     * {@code out[0..3]} in left/top/right/bottom order. A getter that is
     * missing or fails yields {@code 0}.
     *
     * @param composeRect the Compose {@code Rect} instance.
     * @param out         target 4-element { left, top, right, bottom }.
     *                    Must have length &gt;= 4.
     * @return {@code false} if {@code out} is shorter than 4, else {@code true}.
     */
    public static boolean readRectFloats(@NonNull Object composeRect, @NonNull float[] out) {
        // Nothing is written when the array is too short, so a caller's previous values survive.
        if (out.length < 4) {
            return false;
        }
        // Each getter fails independently. With no Rect getters resolved the output is {0, 0, 0,
        // 0}, which cannot be told apart from a real empty rect at the origin.
        out[0] = invokeFloatGetter(rectLeftMethod, composeRect);
        out[1] = invokeFloatGetter(rectTopMethod, composeRect);
        out[2] = invokeFloatGetter(rectRightMethod, composeRect);
        out[3] = invokeFloatGetter(rectBottomMethod, composeRect);
        return true;
    }

    /**
     * Invokes the cached zero-arg {@code getLeft} accessor on a Compose
     * {@code Rect} instance. Returns 0 on reflection failure.
     */
    public static float getRectLeft(@NonNull Object composeRect) {
        return invokeFloatGetter(rectLeftMethod, composeRect);
    }

    /** Equivalent of {@link #getRectLeft(Object)} for {@code getTop}. */
    public static float getRectTop(@NonNull Object composeRect) {
        return invokeFloatGetter(rectTopMethod, composeRect);
    }

    /** Equivalent of {@link #getRectLeft(Object)} for {@code getRight}. */
    public static float getRectRight(@NonNull Object composeRect) {
        return invokeFloatGetter(rectRightMethod, composeRect);
    }

    /** Equivalent of {@link #getRectLeft(Object)} for {@code getBottom}. */
    public static float getRectBottom(@NonNull Object composeRect) {
        return invokeFloatGetter(rectBottomMethod, composeRect);
    }

    // ========================================================================
    // Base accessors (semantics network + Rect bounds-in-window)
    // ========================================================================

    /**
     * Returns the {@code SemanticsOwner} of the given root Compose view via
     * {@code AndroidComposeView.getSemanticsOwner()}. {@code null} if
     * reflection failed or the accessor returned null.
     */
    @Nullable
    public static Object getSemanticsOwner(@NonNull View composeView) {
        if (semanticsOwnerMethod == null) {
            return null;
        }
        try {
            return semanticsOwnerMethod.invoke(composeView);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns {@code SemanticsOwner.getUnmergedRootSemanticsNode()}, or
     * {@code null} on reflection failure.
     */
    @Nullable
    public static Object getUnmergedRootSemanticsNode(@NonNull Object semanticsOwner) {
        if (unmergedRootSemanticsNodeMethod == null) {
            return null;
        }
        try {
            return unmergedRootSemanticsNodeMethod.invoke(semanticsOwner);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns {@code SemanticsNode.getChildren()} as a {@code List<?>}, or
     * {@code null} on reflection failure or if the result is not a {@code List}.
     */
    @Nullable
    public static List<?> getSemanticsNodeChildren(@NonNull Object semanticsNode) {
        if (semanticsNodeChildrenMethod == null) {
            return null;
        }
        try {
            Object result = semanticsNodeChildrenMethod.invoke(semanticsNode);
            if (result instanceof List<?>) {
                return (List<?>) result;
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns {@code SemanticsNode.getConfig()} (a {@code SemanticsConfiguration}),
     * or {@code null} on reflection failure.
     */
    @Nullable
    public static Object getSemanticsNodeConfig(@NonNull Object semanticsNode) {
        if (semanticsNodeConfigMethod == null) {
            return null;
        }
        try {
            return semanticsNodeConfigMethod.invoke(semanticsNode);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns {@code SemanticsNode.getId()}, or {@code -1} on reflection
     * failure.
     */
    public static int getSemanticsNodeId(@NonNull Object semanticsNode) {
        if (semanticsNodeIdMethod == null) {
            return -1;
        }
        try {
            Object id = semanticsNodeIdMethod.invoke(semanticsNode);
            // Only a boxed Integer is accepted. Any other type, like a missing accessor, yields
            // the -1 sentinel.
            if (id instanceof Integer) {
                return (Integer) id;
            }
            return -1;
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Returns {@code SemanticsNode.getBoundsInWindow()} (a Compose {@code Rect}),
     * or {@code null} on reflection failure.
     */
    @Nullable
    public static Object getSemanticsNodeBoundsInWindow(@NonNull Object semanticsNode) {
        if (semanticsBoundsInWindowMethod == null) {
            return null;
        }
        try {
            return semanticsBoundsInWindowMethod.invoke(semanticsNode);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns {@code true} iff the given {@code SemanticsConfiguration}
     * contains the supplied {@code SemanticsPropertyKey}. Returns
     * {@code false} if the reflective methods are absent.
     *
     * <p>Uses a caller-supplied length-1 scratch array for reflective
     * invocation; the slot is cleared afterwards.</p>
     *
     * @param config  the {@code SemanticsConfiguration} instance.
     * @param key     the {@code SemanticsPropertyKey<?>} to probe.
     * @param scratch a length-1 scratch array reused across calls.
     */
    public static boolean semanticsConfigContains(
            @NonNull Object config, @Nullable Object key, @NonNull Object[] scratch) {
        // A null key means that key failed to resolve at init. It is treated as absent rather than
        // as an error.
        if (key == null || semanticsConfigContainsMethod == null) {
            return false;
        }
        if (scratch.length < 1) {
            return false;
        }
        try {
            // The caller's scratch array is passed as the whole reflective argument array, so no
            // varargs array is allocated per call. The array must not be shared between threads,
            // because concurrent calls would overwrite each other's key in slot 0.
            scratch[0] = key;
            Object result = semanticsConfigContainsMethod.invoke(config, scratch);
            if (!(result instanceof Boolean)) {
                return false;
            }
            boolean contains = (Boolean) result;
            if (contains) {
                return true;
            }
            return false;
        } catch (Throwable t) {
            return false;
        } finally {
            // Clearing in finally keeps the reused array from holding the key after the call, even
            // when the invocation throws.
            scratch[0] = null;
        }
    }

    /**
     * Invokes {@code SemanticsConfiguration.get(&lt;key&gt;)} with the given
     * scratch array; returns the raw value or {@code null} if reflection
     * failed.
     */
    @Nullable
    public static Object semanticsConfigGet(
            @NonNull Object config, @Nullable Object key, @NonNull Object[] scratch) {
        // Null is returned both for failures and for a stored null value, so callers cannot tell
        // them apart.
        if (key == null || semanticsConfigGetMethod == null) {
            return null;
        }
        if (scratch.length < 1) {
            return null;
        }
        try {
            scratch[0] = key;
            return semanticsConfigGetMethod.invoke(config, scratch);
        } catch (Throwable t) {
            return null;
        } finally {
            scratch[0] = null;
        }
    }

    /**
     * Returns the {@code LayoutNode.semanticsConfiguration} property value,
     * or {@code null} if the accessor is absent or the reflective call fails.
     */
    @Nullable
    public static Object getLayoutNodeSemanticsConfiguration(@NonNull Object layoutNode) {
        if (layoutNodeSemanticsConfigurationMethod == null) {
            return null;
        }
        try {
            Method m = layoutNodeSemanticsConfigurationMethod;
            return m.invoke(layoutNode);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns {@code true} if the {@code LayoutNode} dual-tree walker
     * reflection is fully initialized and usable.
     */
    public static boolean isLayoutNodeWalkerAvailable() {
        // This checks the handles the walker needs. The measure-policy and
        // SemanticsNode-to-LayoutNode handles are left out, so either may still be null when this
        // returns true.
        return rootLayoutNodeMethod != null
                && layoutNodeChildrenMethod != null
                && layoutNodeCoordinatesMethod != null
                && layoutNodePlacedMethod != null
                && boundsInWindowMethod != null
                && layoutNodeSemanticsConfigurationMethod != null;
    }

    /**
     * Returns {@code SemanticsNode.getLayoutNode()}, or {@code null} on
     * reflection failure.
     */
    @Nullable
    public static Object getSemanticsNodeLayoutNode(@NonNull Object semanticsNode) {
        if (semanticsLayoutNodeMethod == null) {
            return null;
        }
        try {
            return semanticsLayoutNodeMethod.invoke(semanticsNode);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Builds an identity map from {@code LayoutNode} to its
     * {@code SemanticsConfiguration} by walking the unmerged semantics tree
     * of the given Compose view. Returns an empty map if reflection is
     * unavailable or fails.
     */
    @NonNull
    public static IdentityHashMap<Object, Object> buildSemanticsMap(@NonNull View composeView) {
        // Identity keys: two LayoutNode instances are never merged even if they compare equal.
        // Lookups must use the same instance the walker obtained.
        IdentityHashMap<Object, Object> map = new IdentityHashMap<Object, Object>();
        // This handle is only set by initLayoutNodeReflection. Without it the map is always empty,
        // even when base semantics reflection works.
        if (semanticsLayoutNodeMethod == null) {
            return map;
        }
        try {
            Object semanticsOwner = getSemanticsOwner(composeView);
            if (semanticsOwner == null) {
                return map;
            }
            Object rootNode = getUnmergedRootSemanticsNode(semanticsOwner);
            if (rootNode == null) {
                return map;
            }
            collectSemanticsConfigs(rootNode, map, 0);
        } catch (Throwable t) {
            JalvibexLogger.e(TAG, "Failed to build semantics map", t);
        }
        return map;
    }

    private static void collectSemanticsConfigs(Object semanticsNode, IdentityHashMap<Object, Object> map,
            int depth) {
        // The root is depth 0, so depths 0..512 are visited (513 levels). Deeper nodes and their
        // subtrees are dropped silently.
        if (depth > MAX_COMPOSE_DEPTH) {
            return;
        }
        try {
            Object layoutNode = getSemanticsNodeLayoutNode(semanticsNode);
            Object config = getSemanticsNodeConfig(semanticsNode);
            // A node missing either its LayoutNode or its config is not recorded, but its children
            // are still walked.
            if (layoutNode != null && config != null) {
                map.put(layoutNode, config);
            }
            List<?> children = getSemanticsNodeChildren(semanticsNode);
            if (children != null) {
                // Indexed access avoids allocating an iterator per node on this recursive walk.
                for (int i = 0; i < children.size(); i++) {
                    collectSemanticsConfigs(children.get(i), map, depth + 1);
                }
            }
        } catch (Throwable t) {
            // A broken subtree is skipped.
        }
    }

    /**
     * Invokes a cached {@link Method} with no arguments and coerces the
     * return value to {@code float}. Returns {@code 0} when the method
     * is {@code null}, throws, or returns a non-numeric value.
     */
    public static float invokeFloatGetter(@Nullable Method getter, @NonNull Object target) {
        // Zero is returned for a missing getter, a failure or a non-numeric result. A real zero
        // coordinate looks the same.
        if (getter == null) {
            return 0f;
        }
        try {
            Object result = getter.invoke(target);
            if (result instanceof Number) {
                return ((Number) result).floatValue();
            }
            return 0f;
        } catch (Throwable t) {
            return 0f;
        }
    }

    // ========================================================================
    // SemanticsPropertyKey accessors
    // ========================================================================

    /** {@code SemanticsProperties.INSTANCE.getTestTag()} — or null. */
    @Nullable
    public static Object getTestTagKey() {
        return testTagKey;
    }

    /** {@code SemanticsProperties.INSTANCE.getRole()} — or null. */
    @Nullable
    public static Object getRoleKey() {
        return roleKey;
    }

    /** {@code SemanticsProperties.INSTANCE.getText()} — or null. */
    @Nullable
    public static Object getTextKey() {
        return textKey;
    }

    /** {@code SemanticsProperties.INSTANCE.getContentDescription()} — or null. */
    @Nullable
    public static Object getContentDescriptionKey() {
        return contentDescriptionKey;
    }

    /** {@code SemanticsProperties.INSTANCE.getEditableText()} — or null. */
    @Nullable
    public static Object getEditableTextKey() {
        return editableTextKey;
    }

    /** {@code SemanticsProperties.INSTANCE.getFocused()} — or null. */
    @Nullable
    public static Object getFocusedKey() {
        return focusedKey;
    }

    /** {@code SemanticsProperties.INSTANCE.getSelected()} — or null. */
    @Nullable
    public static Object getSelectedKey() {
        return selectedKey;
    }

    /** {@code SemanticsProperties.INSTANCE.getDisabled()} — or null. */
    @Nullable
    public static Object getDisabledKey() {
        return disabledKey;
    }

    /** {@code SemanticsProperties.INSTANCE.getPassword()} — or null. */
    @Nullable
    public static Object getPasswordKey() {
        return passwordKey;
    }

    /** {@code SemanticsProperties.INSTANCE.getSelectableGroup()} — or null. */
    @Nullable
    public static Object getSelectableGroupKey() {
        return selectableGroupKey;
    }

    /** {@code SemanticsProperties.INSTANCE.getVerticalScrollAxisRange()} — or null. */
    @Nullable
    public static Object getVerticalScrollAxisKey() {
        return verticalScrollAxisKey;
    }

    /** {@code SemanticsProperties.INSTANCE.getHorizontalScrollAxisRange()} — or null. */
    @Nullable
    public static Object getHorizontalScrollAxisKey() {
        return horizontalScrollAxisKey;
    }

    /** {@code SemanticsProperties.INSTANCE.getProgressBarRangeInfo()} — or null. */
    @Nullable
    public static Object getProgressBarRangeInfoKey() {
        return progressBarRangeInfoKey;
    }

    /** {@code SemanticsProperties.INSTANCE.getPaneTitle()} — or null. */
    @Nullable
    public static Object getPaneTitleKey() {
        return paneTitleKey;
    }

    /** {@code SemanticsProperties.INSTANCE.getIsTraversalGroup()} — or null. */
    @Nullable
    public static Object getIsTraversalGroupKey() {
        return isTraversalGroupKey;
    }

    /** {@code SemanticsProperties.INSTANCE.getHeading()} — or null. */
    @Nullable
    public static Object getHeadingKey() {
        return headingKey;
    }

    /** {@code SemanticsProperties.INSTANCE.getCollectionInfo()} — or null. */
    @Nullable
    public static Object getCollectionInfoKey() {
        return collectionInfoKey;
    }

    /** {@code SemanticsActions.INSTANCE.getOnClick()} — or null. */
    @Nullable
    public static Object getOnClickActionKey() {
        return onClickActionKey;
    }

    // ========================================================================
    // Jalvibex Compose markers (JalvibexComposeTagKt / JalvibexComposeSecureKt)
    // ========================================================================

    /** {@code JalvibexComposeTagKt.getJalvibexTagKey()} — or null. */
    @Nullable
    public static Object getJalvibexTagKey() {
        return jalvibexTagKey;
    }

    /** {@code JalvibexComposeSecureKt.getJalvibexSecureKey()} — or null. */
    @Nullable
    public static Object getJalvibexSecureKey() {
        return jalvibexSecureKey;
    }

    // ========================================================================
    // Content-type key + sensitive autofill-hint classification
    // ========================================================================

    /** {@code SemanticsProperties.INSTANCE.getContentType()} — or null. */
    @Nullable
    public static Object getContentTypeKey() {
        return contentTypeKey;
    }

    /**
     * Returns {@code true} iff the raw {@code ContentType} value's
     * {@code getAndroidAutofillHints()} Set contains any of the sensitive
     * hints ({@code password}, {@code newPassword},
     * {@code creditCardNumber}, {@code creditCardSecurityCode},
     * {@code creditCardExpirationDate}, {@code creditCardExpirationMonth},
     * {@code creditCardExpirationYear}, {@code creditCardExpirationDay}).
     */
    public static boolean isSensitiveContentTypeValue(@Nullable Object rawValue) {
        // Null values, or a missing hint handle, classify as not sensitive.
        if (rawValue == null) {
            return false;
        }
        if (autofillHintsMethod == null) {
            return false;
        }
        try {
            Object hintsObj = autofillHintsMethod.invoke(rawValue);
            if (!(hintsObj instanceof Set<?>)) {
                return false;
            }
            Set<?> hints = (Set<?>) hintsObj;
            for (Object hint : hints) {
                // Non-String hints are ignored rather than failing the whole check. One sensitive
                // hint is enough to return true.
                if (hint instanceof String && sensitiveFieldNames.contains(hint)) {
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Returns the public zero-arg {@link Method} named {@code name}, falling
     * back to any public zero-arg method whose name starts with
     * {@code name + "$"} or {@code name + "-"} (mangled variants). Returns
     * {@code null} if no candidate is found.
     */
    @Nullable
    public static Method findMethod(@NonNull Class<?> clazz, @NonNull String name) {
        try {
            // The exact public zero-arg name is tried first. The scan below runs only when the
            // lookup throws NoSuchMethodException.
            return clazz.getMethod(name);
        } catch (NoSuchMethodException e) {
            Method[] methods = clazz.getMethods();
            for (Method m : methods) {
                if (m.getParameterTypes().length != 0) continue;
                String candidate = m.getName();
                // Accepts, for the name "getChildren", both "getChildren$ui_release" and
                // "getChildren-abc". It rejects "getChildrenCount". When several candidates match,
                // the first in getMethods() order wins, and that order is not fixed.
                if (candidate.startsWith(name) && (candidate.startsWith(name + "$") || candidate.startsWith(name + "-"))) {
                    return m;
                }
            }
            return null;
        }
    }

    // ========================================================================
    // Test-only hooks
    // ========================================================================

    /** Test-only: reset all tri-state caches and cached handles. */
    public static void resetForTest() {
        // Clears every flag and handle under the init lock, so the next ensure call runs full
        // initialization again.
        synchronized (ComposeReflection.class) {
            composeAvailable = null;

            baseInitialized = false;
            baseFailed = false;
            layoutNodeInitialized = false;
            layoutNodeFailed = false;

            // Base + Rect.
            semanticsOwnerMethod = null;
            unmergedRootSemanticsNodeMethod = null;
            semanticsNodeChildrenMethod = null;
            semanticsNodeConfigMethod = null;
            semanticsBoundsInWindowMethod = null;
            semanticsNodeIdMethod = null;
            semanticsConfigContainsMethod = null;
            semanticsConfigGetMethod = null;
            layoutNodeSemanticsConfigurationMethod = null;

            testTagKey = null;
            roleKey = null;
            textKey = null;
            contentDescriptionKey = null;
            editableTextKey = null;
            focusedKey = null;
            selectedKey = null;
            disabledKey = null;
            passwordKey = null;
            selectableGroupKey = null;
            verticalScrollAxisKey = null;
            horizontalScrollAxisKey = null;
            progressBarRangeInfoKey = null;
            paneTitleKey = null;
            isTraversalGroupKey = null;
            headingKey = null;
            collectionInfoKey = null;
            onClickActionKey = null;

            jalvibexTagKey = null;
            jalvibexSecureKey = null;
            contentTypeKey = null;
            autofillHintsMethod = null;

            rectLeftMethod = null;
            rectTopMethod = null;
            rectRightMethod = null;
            rectBottomMethod = null;

            rootLayoutNodeMethod = null;
            layoutNodeChildrenMethod = null;
            layoutNodeCoordinatesMethod = null;
            layoutNodePlacedMethod = null;
            layoutNodeMeasurePolicyMethod = null;
            boundsInWindowMethod = null;
            semanticsLayoutNodeMethod = null;
        }
    }

    // ========================================================================
    // Private helpers
    // ========================================================================

    @Nullable
    private static Object getSemanticsKey(Class<?> propertiesClass, Object instance, String methodName) {
        try {
            // Only public methods are found. A non-public or missing getter gives a null key
            // instead of an exception.
            Method method = propertiesClass.getMethod(methodName);
            return method.invoke(instance);
        } catch (Throwable t) {
            return null;
        }
    }
}
