package com.jalvibex.library.leak.watch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sentinel ViewModel placed in an owner's store. When that store is cleared, onCleared watches
 * every other ViewModel that was in it.
 */
final class ViewModelClearedWatcher extends ViewModel {

    private static final String WATCHER_KEY = "com.jalvibex.library.leak.ViewModelClearedWatcher";

    /**
     * Matched by exact class name. These framework ViewModels are never watched.
     */
    private static final Set<String> KNOWN_NOISE_VIEW_MODELS = new HashSet<>(Arrays.asList(
            "androidx.fragment.app.FragmentManagerViewModel",
            "androidx.navigation.NavControllerViewModel"
    ));

    @NonNull
    private final ViewModelStore mStore;

    @NonNull
    private final LeakMonitor mMonitor;

    ViewModelClearedWatcher(@NonNull ViewModelStore store, @NonNull LeakMonitor monitor) {
        mStore = store;
        mMonitor = monitor;
    }

    static void install(@NonNull ViewModelStoreOwner owner, @NonNull LeakMonitor monitor) {
        ViewModelStore store = owner.getViewModelStore();
        // The factory ignores modelClass. It is only used with WATCHER_KEY below, where the
        // requested type is this class.
        ViewModelProvider.Factory factory = new ViewModelProvider.Factory() {
            @NonNull
            @Override
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                //noinspection unchecked
                return (T) new ViewModelClearedWatcher(store, monitor);
            }
        };
        // The fixed key means one watcher per store. Later calls on the same store return the
        // existing instance.
        new ViewModelProvider(owner, factory).get(WATCHER_KEY, ViewModelClearedWatcher.class);
    }

    @VisibleForTesting
    static boolean isKnownNoise(@NonNull String className) {
        return KNOWN_NOISE_VIEW_MODELS.contains(className);
    }

    @VisibleForTesting
    @NonNull
    static List<Object> getStoredViewModels(@NonNull ViewModelStore store) {
        List<Object> result = new ArrayList<>();

        // The store's contents are read by reflection, from the first declared Map field. Any
        // failure gives an empty list.
        Map<?, ?> map = findMapField(store);
        if (map != null) {
            // Copy the values, so iteration does not run over the store's live map.
            List<Object> values = new ArrayList<>(map.values());
            for (Object value : values) {
                if (value != null) {
                    result.add(value);
                }
            }
        }
        return result;
    }

    @Nullable
    private static Map<?, ?> findMapField(@NonNull ViewModelStore store) {
        try {
            for (Field field : ViewModelStore.class.getDeclaredFields()) {
                if (Map.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    Object value = field.get(store);
                    if (value instanceof Map) {
                        return (Map<?, ?>) value;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    @Override
    protected void onCleared() {
        List<Object> stored = getStoredViewModels(mStore);
        for (Object viewModel : stored) {
            // Skip this sentinel and any other watcher instance.
            if (viewModel == this) continue;
            if (viewModel instanceof ViewModelClearedWatcher) continue;
            String className = viewModel.getClass().getName();
            if (isKnownNoise(className)) continue;
            mMonitor.watch(viewModel, "view_model");
        }
    }
}
