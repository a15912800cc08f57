/*
 * Turns AJAX request and response records into NetworkEvents and passes them to
 * NetworkEventsCollector for filtering and posting. Requests become Before events. Responses
 * become Complete or Errors events, and a timestamped uuid map drops a second response that
 * carries the same uuid. Body details for both directions go through getBodyInfo.
 */
package com.jalvibex.library.network;

import com.jalvibex.library.network.ajax.AjaxNetworkEvent;
import com.jalvibex.library.network.data.BodyInfo;
import com.jalvibex.library.network.data.NetworkEventGeneralCustom;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.network.data.NoBodyReason;
import com.jalvibex.library.network.data.ObjectWithTimestamp;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.util.StringUtils;

import java.util.HashMap;

public class AjaxEventsCollector {
    private static final String sLogTag = AjaxEventsCollector.class.getSimpleName();

    private final static String REQUEST_TYPE = "req";
    private final static String RESPONSE_TYPE = "resp";
    private final HashMap<String, ObjectWithTimestamp<String>> mEventIdToTypeMap = new HashMap<>();

    public void postEvent(AjaxNetworkEvent ajaxEvent) {
        // Any type other than req or resp is ignored.
        if (REQUEST_TYPE.equals(ajaxEvent.type))
            postBeforeEvent(ajaxEvent);
        else if (RESPONSE_TYPE.equals(ajaxEvent.type))
            postCompleteEvent(ajaxEvent);
    }

    private void postBeforeEvent(AjaxNetworkEvent ajaxEvent) {
        NetworkEvent networkEvent = new NetworkEvent(ajaxEvent.uuid, NetworkEventType.Before.toString());
        networkEvent.url = ajaxEvent.url;
        // Size is the body's String length in UTF-16 chars, or 0 for a null or empty body.
        networkEvent.setSize(StringUtils.isNullOrEmpty(ajaxEvent.requestData) ? 0 : ajaxEvent.requestData.length()  );
        networkEvent.custom = getBeforeCustom(ajaxEvent);
        networkEvent.method = ajaxEvent.method;

        NetworkEventsCollector.getInstance().filterAndPostEvent(networkEvent);
    }

    private void postCompleteEvent(AjaxNetworkEvent ajaxEvent) {
        synchronized (mEventIdToTypeMap) {
            // Responses alternate by uuid: the first is recorded and posted, a second with the
            // same uuid only clears the entry and is dropped, and a third would be posted again.
            if (mEventIdToTypeMap.containsKey(ajaxEvent.uuid)) {
                mEventIdToTypeMap.remove(ajaxEvent.uuid);
                return;
            } else {
                mEventIdToTypeMap.put(ajaxEvent.uuid, new ObjectWithTimestamp<String>(System.currentTimeMillis(), ajaxEvent.type));
                // Passes 21,600,000 ms (six hours) to removeOldValuesFromMap so entries are pruned
                // by age, keeping uuids that never see a second response from piling up.
                ObjectWithTimestamp.removeOldValuesFromMap(mEventIdToTypeMap, 21600000);
            }
        }

        // A non-empty error string marks the response as Errors even when a status is present.
        NetworkEventType eventType = StringUtils.isNullOrEmpty(ajaxEvent.error) ? NetworkEventType.Complete : NetworkEventType.Errors;

        NetworkEvent networkEvent = new NetworkEvent(ajaxEvent.uuid, eventType.toString());
        networkEvent.setSize(StringUtils.isNullOrEmpty(ajaxEvent.responseData) ? 0 : ajaxEvent.responseData.length());
        networkEvent.url = ajaxEvent.url;
        networkEvent.custom = getCompleteCustom(ajaxEvent);
        // A missing status is sent as 0.
        networkEvent.status = ajaxEvent.status == null ? 0 : ajaxEvent.status;
        networkEvent.error = ajaxEvent.error;
        networkEvent.method = ajaxEvent.method;

        NetworkEventsCollector.getInstance().filterAndPostEvent(networkEvent);
    }

    private NetworkEventGeneralCustom getBeforeCustom(AjaxNetworkEvent ajaxEvent) {
        NetworkEventGeneralCustom custom = new NetworkEventGeneralCustom(ajaxEvent.requestHeaders);
        custom.setBodyInfo(getBodyInfo(ajaxEvent.requestData, ajaxEvent.isLargeRequest));
        return custom;
    }

    private NetworkEventGeneralCustom getCompleteCustom(AjaxNetworkEvent ajaxEvent) {
        NetworkEventGeneralCustom custom = new NetworkEventGeneralCustom(ajaxEvent.getResponseHeaders());
        custom.setBodyInfo(getBodyInfo(ajaxEvent.responseData, ajaxEvent.isLargeResponse));

        return custom;
    }

    /**
     * Checks run in order. The isLarge flag wins, then an empty body gives None, then a body
     * longer than MAX_BODY_LENGTH is also SizeTooLarge; only the remaining bodies are kept.
     */
    private static BodyInfo getBodyInfo(String body, boolean isLarge) {
        if (isLarge) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
        } else if (StringUtils.isNullOrEmpty(body)) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.None);
        } else if (body.length() > NetworkEventsShared.MAX_BODY_LENGTH) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
        }

        return BodyInfo.fromBody(body);
    }
}
