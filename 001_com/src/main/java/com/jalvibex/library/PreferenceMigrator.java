package com.jalvibex.library;

import android.content.Context;

import com.jalvibex.library.resourcestore.JalvibexPreferences;

import java.util.Map;
import java.util.Set;

public abstract class PreferenceMigrator {

    /**
     * Every override delegates unchanged to JalvibexPreferences.
     */
    private static class LegacyPreferences extends JalvibexPreferences {
        private LegacyPreferences(Context context, String preferencesName) {
            super(context, preferencesName);
        }

        private LegacyPreferences(Context context) {
            super(context);
        }

        @Override
        public void put(final String key, final Object value) {
            super.put(key, value);
        }

        @Override
        public Map getAll() {
            return super.getAll();
        }

        @Override
        public void removeAll() {
            super.removeAll();
        }

        @Override
        public void remove(String ...keys) {
            super.remove(keys);
        }
    }


    /**
     * Copies the known keys between the store named by getPreferencesName and the default store,
     * in the direction isRevert selects. onMigrationComplete is called only when the version is
     * reported unsupported.
     */
    public static void migrate(Context context, JalvibexPreferences preferences, boolean isRevert) {
        if (needsMigration(context, preferences, isRevert)) {
            copyPreferences(context, preferences, isRevert);
        }

        if (preferences.isPreferencesVersionUnsupported()) {
            onMigrationComplete(context, preferences);
        }
    }

    private static boolean needsMigration(Context context, JalvibexPreferences preferences, boolean isRevert) {
        // Revert runs only when the stored name has changed. Forward migration runs whenever the
        // named store reports a non-empty name.
        if (isRevert && preferences.isPreferencesNameChanged()) {
            return true;
        }

        if (!isRevert) {
            LegacyPreferences defaultPreferences = new LegacyPreferences(context, JalvibexPreferences.getPreferencesName(context));

            return !defaultPreferences.isPreferencesNameEmpty();
        }

        return false;
    }

    private static void copyPreferences(Context context, JalvibexPreferences preferences, boolean isRevert) {
        LegacyPreferences fromPreferences;
        LegacyPreferences toPreferences;

        if (isRevert) {
            String oldName = preferences.getPreferencesName();
            // An empty stored name selects the default store.
            if ("".equals(oldName)) {
                fromPreferences = new LegacyPreferences(context);
            } else {
                fromPreferences = new LegacyPreferences(context, oldName);
            }

            toPreferences = new LegacyPreferences(context, JalvibexPreferences.getPreferencesName(context));
        } else {
            fromPreferences = new LegacyPreferences(context, JalvibexPreferences.getPreferencesName(context));
            toPreferences = new LegacyPreferences(context);
        }

        // Only keys listed in sJalvibexKeys are copied, and each is copied only if present.
        // Afterwards the source is cleaned and its version and name entries are removed.
        Map preferencesMap = fromPreferences.getAll();
        for (String key : (Set<String>) JalvibexPreferences.sJalvibexKeys) {
            if (preferencesMap.containsKey(key)) {
                toPreferences.put(key, preferencesMap.get(key));
            }
        }

        fromPreferences.clean();
        fromPreferences.remove(
            "jalvibex:preferencesVersion",
            "jalvibex:preferencesName"
        );
    }

    private static void onMigrationComplete(Context context, JalvibexPreferences preferences) {
    }
}
