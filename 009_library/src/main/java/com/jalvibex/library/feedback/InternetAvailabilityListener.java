package com.jalvibex.library.feedback;

import com.jalvibex.library.shared.trackers.JalvibexTrackerConnectivity;

/*
 * Listens for internet availability changes and notifies the feedback controller.
 */
public final class InternetAvailabilityListener implements JalvibexTrackerConnectivity.ConnectivityListener {

    public final FeedbackController controller;

    /**
     * Creates InternetAvailabilityListener.
     *
     * @param controller FeedbackController to notify.
     */
    public InternetAvailabilityListener(FeedbackController controller) {
        this.controller = controller;
    }

    /**
     * Called when internet availability changes.
     *
     * @param isAvailable True if internet is available.
     */
    @Override
    public void onInternetAvailabilityChanged(boolean isAvailable) {
        // Only a change to available triggers a resume. Losing the connection does nothing, so
        // pending submissions wait until the next available event.
        if (isAvailable) {
            controller.resumePendingSubmissions();
        }
    }
}
