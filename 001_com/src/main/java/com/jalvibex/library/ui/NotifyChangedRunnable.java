/*
 * Main-thread step for a general model change: redraws all rows, including the load-state service
 * row.
 */
package com.jalvibex.library.ui;

class NotifyChangedRunnable implements Runnable {
    final ModelChangeListener listener;

    NotifyChangedRunnable(ModelChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void run()
    {
        listener.fragment.mMessagesAdapter.notifyDataSetChanged();
    }
}
