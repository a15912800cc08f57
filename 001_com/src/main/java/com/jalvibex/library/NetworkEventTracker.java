/*
 * Turns WebView network messages into NetworkEvent records, keyed by message UUID, and dispatches
 * them through NetworkMonitor. dispatch routes each message by its stage to a start, complete or
 * error handler. A map from UUID to the last stage seen and its arrival time is shared by the
 * handlers and guarded by synchronizing on it. It lets later stages synthesize a missing Before
 * event and lets a repeated complete be dropped or marked as a supplement.
 */
package com.jalvibex.library;

import com.jalvibex.library.network.data.NetworkEventGeneralCustom;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.network.data.ObjectWithTimestamp;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;

import java.util.HashMap;

public class NetworkEventTracker {
  /**
   * Message UUID to an ObjectWithTimestamp holding the last stage string and its arrival time;
   * only touched while synchronized on itself.
   */
  private final HashMap timestamps;

  public NetworkEventTracker() {
    timestamps = new HashMap<>();
  }

  private void handleStart(String messageUuid, WebViewNetworkEvent data) {
    synchronized (timestamps) {
      timestamps.put(messageUuid, new ObjectWithTimestamp(System.currentTimeMillis(), data.stage));
    }

    NetworkEvent event = new NetworkEvent(messageUuid, NetworkEventType.Before.toString());
    event.url = data.url;
    event.method = data.method;
    event.custom = new NetworkEventGeneralCustom(data.headers);
    if (data.body != null) {
      event.setSize(data.body.size.intValue());
      event.custom.body = data.body.body;
      event.custom.no_body_reason = data.body.noBodyReason;
    }

    NetworkMonitor.getInstance().dispatchEvent(event);
  }

  private void handleErrors(String messageUuid, WebViewNetworkEvent data) {
    synchronized (timestamps) {
      recordBeforeIfAbsent(messageUuid, data);
      timestamps.put(messageUuid, new ObjectWithTimestamp(System.currentTimeMillis(), data.stage));
      // Hands ObjectWithTimestamp the map and an age limit of 6 * 60 * 60 * 1000 = 21,600,000 ms
      // for pruning entries.
      ObjectWithTimestamp.removeOldValuesFromMap(timestamps, 6 /* hr */ * 60 /* min */ * 60 /* sec */ * 1000 /* mills */);
    }

    NetworkEvent event = new NetworkEvent(messageUuid, NetworkEventType.Errors.toString());
    event.url = data.url;
    event.method = data.method;
    event.custom = new NetworkEventGeneralCustom(data.headers);
    if (data.body != null){
      event.setSize(data.body.size.intValue());
      event.custom.body = data.body.body;
      event.custom.no_body_reason = data.body.noBodyReason;
    }

    // status is copied only when it is an Integer and statusText only when it is a String; other
    // types leave those event fields unset.
    if (data.attributes != null) {
      Object statusObj = data.attributes.get("status");
      if (statusObj instanceof Integer) {
        event.status = (Integer)statusObj;
      }

      Object statusTextObj = data.attributes.get("statusText");
      if (statusTextObj instanceof String) {
        event.error = (String)statusTextObj;
      }
    }

    NetworkMonitor.getInstance().dispatchEvent(event);
  }

  private void handleComplete(String messageUuid, WebViewNetworkEvent data) {
    boolean isSupplement = false;
    synchronized (timestamps) {
      recordBeforeIfAbsent(messageUuid, data);

      if (timestamps.containsKey(messageUuid)) {
        ObjectWithTimestamp timestampSpan = (ObjectWithTimestamp) timestamps.get(messageUuid);
        // When the stored stage is already complete, a message without a body is dropped before
        // the timestamp is refreshed, and one with a body is sent flagged as a supplement.
        if ((timestampSpan != null) && ((String)timestampSpan.Object).equals("complete")) {
          // A repeated Complete event is only dispatched when it carries a body
          if (data.body == null) {
            return;
          }
          isSupplement = true;
        }
      }

      timestamps.put(messageUuid, new ObjectWithTimestamp(System.currentTimeMillis(), data.stage));
      ObjectWithTimestamp.removeOldValuesFromMap(timestamps, 6 /* hr */ * 60 /* min */ * 60 /* sec */ * 1000 /* mills */);
    }

    NetworkEvent event = new NetworkEvent(messageUuid, NetworkEventType.Complete.toString());
    event.url = data.url;
    event.method = data.method;
    event.custom = new NetworkEventGeneralCustom(data.headers);
    if (data.body != null) {
      event.setSize(data.body.size.intValue());
      event.custom.body = data.body.body;
      event.custom.no_body_reason = data.body.noBodyReason;
    }
    event.isSupplement = isSupplement;
    if (data.attributes != null) {
      Object statusObj = data.attributes.get("status");
      if (statusObj instanceof Integer) {
        event.status = (Integer)statusObj;
      }
    }

    NetworkMonitor.getInstance().dispatchEvent(event);
  }

  /**
   * Caller must hold the timestamps lock. Emits a synthetic Before event for a UUID not yet seen
   * but does not store it, since the caller's put does that. Its timestamp is timeOrigin +
   * startTime when both are Doubles, e.g. 1000.0 + 250.7 gives 1250 after truncation.
   */
  private void recordBeforeIfAbsent(String messageUuid, WebViewNetworkEvent data) {
    if (!timestamps.containsKey(messageUuid)) {
      NetworkEvent event = new NetworkEvent(messageUuid, NetworkEventType.Before.toString());
      event.url = data.url;
      event.method = data.method;
      if (data.timing != null) {
        Object timeOrigin = data.timing.get("timeOrigin");
        Object startTime = data.timing.get("startTime");
        if (timeOrigin instanceof Double && startTime instanceof Double) {
          event.timestamp = (long)((double)timeOrigin + (double)startTime);
        }
      }

      NetworkMonitor.getInstance().dispatchEvent(event);
    }
  }

  public void dispatch(String messageUuid, WebViewNetworkEvent data) {
    // Data URIs are dropped first; stage must be non-null, and any stage other than start, timing
    // or complete is handled as an error.
    if (!ContentUtils.isNotDataUri(data.url)) return;

    if (data.stage.equals("start")) {
      handleStart(messageUuid, data);
    } else if (data.stage.equals("timing")) {
      // timing stage is ignored
    } else if (data.stage.equals("complete")) {
      handleComplete(messageUuid, data);
    } else {
      handleErrors(messageUuid, data);
    }
  }
}
