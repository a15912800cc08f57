package com.jalvibex.library;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.shared.logging.JalvibexLogger;

/**
 * Base of every extension's init provider. The system creates providers before Application.onCreate,
 * so an extension registers itself (JalvibexExtensions.registerExtension) before the app calls
 * Jalvibex.launch, and is launched with the SDK. The provider holds no data.
 */
public abstract class JalvibexExtensionInitProviderBase extends ContentProvider {
    private static final String TAG = "JalvibexExtensionInit";

    /**
     * Registers the extension. Called once, from onCreate.
     * @return the value onCreate returns
     */
    protected abstract boolean onExtensionCreate();

    @Override
    public boolean onCreate() {
        try {
            return onExtensionCreate();
        } catch (Throwable tr) {
            JalvibexLogger.e(TAG, "Failed to register extension in " + getClass().getName(), tr);
            return false;
        }
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        return 0;
    }
}
