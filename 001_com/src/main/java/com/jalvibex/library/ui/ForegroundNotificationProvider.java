package com.jalvibex.library.ui;

import android.app.Notification;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.JalvibexContextProvider;
import com.jalvibex.library.NotificationHelper;

/**
 * The SDK's one ongoing notification (report trigger and media projection service), shown in the
 * application context; a tap opens the report screen.
 */
public final class ForegroundNotificationProvider extends NotificationHelper {

    /**
     * A retried action; returning true ends the retries.
     */
    public interface ReadyAction {
        boolean run();
    }

    private static final ForegroundNotificationProvider sInstance = new ForegroundNotificationProvider();

    @NonNull
    public static ForegroundNotificationProvider getInstance() {
        return sInstance;
    }

    public static boolean canShowNotifications() {
        final Context context = JalvibexContextProvider.getContext();
        return context != null && areNotificationsEnabled(context);
    }

    public static boolean hasNotificationPermission() {
        return canPostNotifications(JalvibexContextProvider.getContext());
    }

    public boolean showNotification() {
        final Context context = JalvibexContextProvider.getContext();
        if (context == null || createNotification() == null) {
            return false;
        }
        showNotification(context);
        return true;
    }

    public void hideNotification() {
        cancelNotification(JalvibexContextProvider.getContext());
    }

    @Nullable
    public Notification createNotification() {
        return buildNotification(JalvibexContextProvider.getContext());
    }

    /**
     * Retries the action every second until it succeeds or {@link #reset()} is called.
     */
    public void runWhenReady(@NonNull ReadyAction action) {
        startPolling(() -> {
            if (action.run()) {
                stopPolling();
            }
        });
    }

    /**
     * Stops pending retries.
     */
    @NonNull
    public ForegroundNotificationProvider reset() {
        stopPolling();
        return this;
    }
}
