/*
 * Wraps one SharedPreferences file with typed getters and setters that subclasses build on.
 * Numbers, flags and strings are stored natively, while JSON-capable objects, lists of them and
 * string lists are stored as JSON text. Most writes go through save, which picks commit or apply
 * from the global settings, the requested SaveMode and the calling thread. The object and list
 * setters remove the key when given null instead of storing it. Subclasses define removeAll, which
 * clean calls.
 */
package com.jalvibex.library.resourcestore;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalvibex.library.JalvibexConfig;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.JsonCreator;
import com.jalvibex.library.JsonSerializable;
import com.jalvibex.library.JsonUtils;
import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class BasePreferences {
    /**
     * This is only a request: save may still commit an Apply when the settings ask for immediate
     * commits, and it turns a Commit into apply on the main thread.
     */
    public enum SaveMode {
        Commit,
        Apply
    }

    public static final String EMPTY_NAME = "";

    private static final String sLogTag = "BasePreferences";

    private SharedPreferences mPreferences;

    /**
     * Uses the app's default preferences file rather than a named one.
     */
    public BasePreferences(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public BasePreferences(Context context, String preferencesName) {
        // Opens or creates the named file in private mode, so only this app can read it.
        mPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    protected abstract void removeAll();

    protected boolean getBoolean(final String key, final boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }

    protected void putBoolean(final String key, final boolean value, SaveMode mode) {
        save(mPreferences.edit().putBoolean(key, value), mode);
    }

    protected void putBoolean(final String key, final boolean value) {
        putBoolean(key, value, SaveMode.Commit);
    }

    protected Long getNullableLong(final String key) {
        // Checks for presence first, so a stored 0 comes back as 0 while a missing key comes back
        // as null.
        if (mPreferences.contains(key)) {
            return getLong(key);
        }
        else {
            return null;
        }
    }

    protected long getLong(final String key) {
        // A missing key reads as 0, indistinguishable from a stored 0; use getNullableLong when
        // that matters.
        return mPreferences.getLong(key, 0);
    }

    protected void putLong(final String key, final long value) {
        // Commits synchronously on any thread, bypassing save, so neither SaveMode nor the
        // settings apply to longs.
        mPreferences.edit().putLong(key, value).commit();
    }

    protected int getInt(final String key) {
        return mPreferences.getInt(key, 0);
    }

    protected void putInt(final String key, final int value, SaveMode mode) {
        save(mPreferences.edit().putInt(key, value), mode);
    }

    protected void putJsonConvertible(final String key, final JsonSerializable object) {
        putJsonConvertible(key, object, SaveMode.Commit);
    }

    protected void putJsonConvertible(String key, JsonSerializable value, SaveMode saveMode) {
        // Null removes the key (with an immediate commit) instead of writing anything.
        if (value == null) {
            remove(key);
        }
        else {
            putString(key, JsonUtils.jsonObjectToString(value.toJsonObject()), saveMode);
        }
    }

    /**
     * Dispatches on the runtime type. A null value, or one of any unlisted type, matches no
     * branch, so nothing is written or removed.
     */
    protected <T> void put(String key, T value, SaveMode saveMode) {
        if (value instanceof String) {
            putString(key, (String) value, saveMode);
        }
        else if (value instanceof Boolean) {
            putBoolean(key, (Boolean) value, saveMode);
        }
        else if (value instanceof Integer) {
            putInt(key, (Integer) value, saveMode);
        }
        else if (value instanceof JsonSerializable) {
            // These two branches ignore saveMode. JsonSerializable values go through save with
            // Commit, and Longs are committed directly by putLong.
            putJsonConvertible(key, (JsonSerializable) value);
        }
        else if (value instanceof Long) {
            putLong(key, (Long) value);
        }
    }

    protected <T> void put(String key, T value) {
        put(key, value, SaveMode.Commit);
    }

    protected <T extends JsonSerializable> ArrayList<T> getJsonConvertibles(
            final String key,
            final JsonCreator<T> creator) {
        // A missing key yields a null string, which is passed unchanged to JsonUtils.parseList.
        final String stringValue = getString(key);

        return JsonUtils.parseList(stringValue, creator);
    }

    protected void putJsonConvertibles(
            final String key,
            final List<? extends JsonSerializable> values) {
        if (values == null) {
            remove(key);
        }
        else {
            putString(key, JsonUtils.listToJsonArray(values).toString());
        }
    }

    protected void putString(final String key, final String value) {
        putString(key, value, SaveMode.Commit);
    }

    protected void putString(final String key, final String value, SaveMode saveMode) {
        save(mPreferences.edit().putString(key, value), saveMode);
    }

    protected String getString(final String key) {
        return mPreferences.getString(key, null);
    }

    protected void putStringList(
            final String key,
            final List<String> value) {
        if (value == null) {
            remove(key);
        }
        else {
            // Stored as JSON array text; for example, the list a, b becomes ["a","b"].
            putString(key, new JSONArray(value).toString());
        }
    }

    protected ArrayList<String> getStringList(final String key) {
        final String string = getString(key);

        // A missing key and unparsable text both end in a null return; only the parse failure is
        // logged.
        if (string != null) {
            try {
                return JsonUtils.jsonArrayToStrings(new JSONArray(string));
            } catch (JSONException e) {
                JalvibexLog.logError(sLogTag, "Failed to parse json: " + string, e);
            }
        }

        return null;
    }

    protected void remove(final String... keys) {
        // All keys are removed through one editor and committed together, so a multi-key removal
        // is a single write.
        final SharedPreferences.Editor editor = mPreferences.edit();

        for (int i = 0; i < keys.length; i++) {
            editor.remove(keys[i]);
        }

        editor.commit();
    }

    public void clean() {
        removeAll();
    }

    protected Map<String, ?> getAll() {
        return mPreferences.getAll();
    }

    public boolean isEmpty() {
        // Goes through getAll, so a subclass that filters getAll also changes what counts as
        // empty.
        return getAll().isEmpty();
    }

    protected boolean contains(String key) {
        return mPreferences.contains(key);
    }

    private static void save(SharedPreferences.Editor editor, SaveMode mode) {
        JalvibexConfig settings = JalvibexCore.getInstance().getSettings();
        // The immediate-commit setting overrides both the mode and the thread check, and a null
        // settings object falls through to them.
        if (settings != null && settings.shouldCommitImmediately()) {
            editor.commit();
        }
        else {
            // Commit is honored only off the main thread, so putString(k, v) from the UI thread
            // with default settings ends in apply. Apply updates memory at once and writes the
            // file in the background.
            if (mode == SaveMode.Commit && !ThreadUtils.isOnMainThread()) {
                editor.commit();
            } else {
                editor.apply();
            }
        }
    }
}
