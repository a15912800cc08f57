package com.jalvibex.library.shared.security.privacy;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.jalvibex.library.contracts.common.Callback3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Secure views, fragments, area providers and plain areas of one display; synchronize() turns
 * them into the on-screen rectangles that the fill methods hand out.
 */
final class SecureAreaManager {
    private final int displayId;
    private final Set<View> views = Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<Fragment> fragments = Collections.newSetFromMap(new WeakHashMap<>());
    private final Map<View, PrivacySecureAreasProvider> providers = new WeakHashMap<>();
    private final List<Rect> areas = new ArrayList<>();
    private final List<Rect> systemAreas = new ArrayList<>();
    private List<Rect> locations = Collections.emptyList();

    private SecureAreaManager(int displayId) {
        this.displayId = displayId;
    }

    static SecureAreaManager forDisplay(int displayId) {
        return new SecureAreaManager(displayId);
    }

    synchronized void addView(@NonNull View view) {
        views.add(view);
    }

    synchronized void removeView(@NonNull View view) {
        views.remove(view);
    }

    synchronized void addFragment(@NonNull Fragment fragment) {
        fragments.add(fragment);
    }

    synchronized void removeFragment(@NonNull Fragment fragment) {
        fragments.remove(fragment);
    }

    synchronized void addAreaProvider(@NonNull View managingView, @NonNull PrivacySecureAreasProvider provider) {
        providers.put(managingView, provider);
    }

    synchronized void removeAreaProvider(@NonNull View managingView) {
        providers.remove(managingView);
    }

    private List<Rect> areas(boolean isSystem) {
        return isSystem ? systemAreas : areas;
    }

    synchronized void addArea(@NonNull Rect rect, boolean isSystem) {
        areas(isSystem).add(new Rect(rect));
    }

    synchronized void addAreas(@NonNull List<Rect> rects, boolean isSystem) {
        for (Rect rect : rects) {
            if (rect != null) {
                areas(isSystem).add(new Rect(rect));
            }
        }
    }

    synchronized void removeArea(@NonNull Rect rect, boolean isSystem) {
        areas(isSystem).remove(rect);
    }

    synchronized void removeAllAreas(boolean isSystem) {
        areas(isSystem).clear();
    }

    @NonNull
    synchronized List<Rect> getAllAreas(boolean isSystem) {
        return new ArrayList<>(areas(isSystem));
    }

    synchronized boolean hasSecureViews() {
        return !views.isEmpty() || !fragments.isEmpty() || !providers.isEmpty();
    }

    /**
     * Upper bound of the rectangles synchronize() may produce, for sizing containers.
     */
    synchronized int getPotentialSecureViewsCount() {
        int count = views.size() + fragments.size() + areas.size() + systemAreas.size();
        for (PrivacySecureAreasProvider provider : providers.values()) {
            count += provider.getPotentialAreasCount();
        }
        return count;
    }

    /**
     * Recomputes the on-screen rectangles: shown views and fragment views by their visible
     * bounds, providers within their managing view's bounds, then the added areas.
     */
    synchronized void synchronize() {
        List<Rect> result = new ArrayList<>();
        for (View view : views) {
            addVisibleBounds(view, result);
        }
        for (Fragment fragment : fragments) {
            if (fragment.isAdded() && !fragment.isHidden()) {
                addVisibleBounds(fragment.getView(), result);
            }
        }
        for (Map.Entry<View, PrivacySecureAreasProvider> entry : providers.entrySet()) {
            Rect limit = new Rect();
            if (!entry.getKey().isShown() || !entry.getKey().getGlobalVisibleRect(limit)) {
                continue;
            }
            PrivacySecureAreasProvider provider = entry.getValue();
            provider.onUpdate();
            PrivacySecureAreasProvider.Areas provided = provider.getAreas(limit);
            Rect[] bounds = provided == null ? null : provided.getAreasBounds();
            if (bounds == null) {
                continue;
            }
            int count = Math.min(provided.getAreasCount(), bounds.length);
            for (int i = 0; i < count; i++) {
                if (bounds[i] != null) {
                    result.add(new Rect(bounds[i]));
                }
            }
        }
        result.addAll(areas);
        result.addAll(systemAreas);
        locations = result;
    }

    private static void addVisibleBounds(@Nullable View view, List<Rect> result) {
        Rect rect = new Rect();
        if (view != null && view.isShown() && view.getGlobalVisibleRect(rect)) {
            result.add(rect);
        }
    }

    /**
     * Copies the last synchronized rectangles into the container, as many as fit.
     */
    synchronized int fillLocations(@Nullable Rect[] coordinatesContainer) {
        if (coordinatesContainer == null) {
            return 0;
        }
        int count = Math.min(coordinatesContainer.length, locations.size());
        for (int i = 0; i < count; i++) {
            coordinatesContainer[i] = new Rect(locations.get(i));
        }
        return count;
    }

    /**
     * Writes each rectangle as left, top, right, bottom; with a transform callback, the callback
     * is given the container, the rectangle's index and the rectangle and writes it instead.
     */
    synchronized int fillCoordinates(@Nullable int[] coordinatesContainer, @Nullable Callback3<int[], Integer, Rect> transformCallback) {
        if (coordinatesContainer == null) {
            return 0;
        }
        int count = Math.min(coordinatesContainer.length / 4, locations.size());
        for (int i = 0; i < count; i++) {
            Rect rect = locations.get(i);
            if (transformCallback != null) {
                transformCallback.execute(coordinatesContainer, i, rect);
            } else {
                coordinatesContainer[i * 4] = rect.left;
                coordinatesContainer[i * 4 + 1] = rect.top;
                coordinatesContainer[i * 4 + 2] = rect.right;
                coordinatesContainer[i * 4 + 3] = rect.bottom;
            }
        }
        return count;
    }

    synchronized void release() {
        views.clear();
        fragments.clear();
        providers.clear();
        areas.clear();
        systemAreas.clear();
        locations = Collections.emptyList();
    }
}
