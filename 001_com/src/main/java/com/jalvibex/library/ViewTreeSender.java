/*
 * Sends view-tree data through the AsyncEventWriter base, either as a list written to a file under
 * the "viewTrees" name or as single events added to the queue.
 */
package com.jalvibex.library;

import com.jalvibex.library.contracts.common.Function;
import com.jalvibex.library.serverapi.data.event.ViewTreeEvent;

import java.util.List;

class ViewTreeSender extends AsyncEventWriter {
    private static final String TAG = "k3";

    public ViewTreeSender(Function<String> sessionIdProvider) {
        super(TAG, sessionIdProvider);
    }

    public void sendViewTrees(List<String> viewTrees, long toTimeStamp, String path, String sessionId){
        this.writeEventFileSimple(viewTrees, toTimeStamp, path, "viewTrees", 1, sessionId);
    }

    public boolean addViewTree(ViewTreeEvent e, boolean addIfClosed) {
        // The enqueue result is returned only after waitForSubmit has been called.
        boolean result = super.enqueue(e, addIfClosed);
        waitForSubmit();
        return result;
    }
}
