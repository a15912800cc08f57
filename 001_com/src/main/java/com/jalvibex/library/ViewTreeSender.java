package com.jalvibex.library;

import com.jalvibex.library.contracts.common.Function;
import com.jalvibex.library.serverapi.data.event.ViewTreeEvent;

import java.util.List;

class ViewTreeSender extends AsyncEventWriter {
    private static final String TAG7 = "k3";

    public ViewTreeSender(Function<String> sessionIdProvider) {
        super(TAG7, sessionIdProvider);
    }

    public void sendViewTrees(List<String> disabledOverlays, long sessionId, String packageName, String sdkVersion){
        this.writeEventFileSimple(disabledOverlays, sessionId, packageName, "viewTrees", 1, sdkVersion);
    }

    /**
     * Calls waitForSubmit after enqueueing, so this returns only once that wait ends; the result
     * is whatever enqueue reported.
     */
    public boolean addViewTree(ViewTreeEvent e, boolean isLogEvent) {
        boolean result = super.enqueue(e, isLogEvent);
        waitForSubmit();
        return result;
    }
}
