/*
 * Holds the name key for the notification title appearance string.
 */
package com.jalvibex.library.contracts.appearance;

public interface NotificationAppearance {
    /**
     * Notification title.
     */
    String Title           = "Notification::Title";
}
