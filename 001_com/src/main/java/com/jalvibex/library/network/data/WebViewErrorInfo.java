package com.jalvibex.library.network.data;

import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.JsonSerializable;
import com.jalvibex.library.JsonUtils;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * A WebView load error: the request that failed and the error the WebView gave.
 */
public class WebViewErrorInfo implements JsonSerializable, Serializable {
    private static final String sLogTag = WebViewErrorInfo.class.getSimpleName();

    public Request Request;
    public Error Error;

    public static class Request implements JsonSerializable, Serializable {
        public String url;
        public String method;
        public boolean isForMainFrame;
        public boolean isRedirect;
        public boolean hasGesture;
        public HashMap<String, String> headers;

        /**
         * A null request leaves every field empty.
         */
        public Request(WebResourceRequest request) {
            if (request == null) {
                return;
            }

            url = request.getUrl() == null ? null : request.getUrl().toString();
            method = request.getMethod();
            isForMainFrame = request.isForMainFrame();
            if (Build.VERSION.SDK_INT >= 24) {
                isRedirect = request.isRedirect();
            }
            hasGesture = request.hasGesture();
            if (request.getRequestHeaders() != null) {
                headers = new HashMap<>(request.getRequestHeaders());
            }
        }

        @Override
        public JSONObject toJsonObject() {
            JSONObject o = new JSONObject();
            try {
                o.putOpt("url", url);
                o.putOpt("method", method);
                o.put("is_for_main_frame", isForMainFrame);
                o.put("is_redirect", isRedirect);
                o.put("has_gesture", hasGesture);
                if (headers != null) {
                    o.put("headers", JsonUtils.mapToJsonObject(headers));
                }
            } catch (Exception e) {
                JalvibexLog.logError(sLogTag, "Failed to convert to json.", e);
            }
            return o;
        }
    }

    public static class Error implements JsonSerializable, Serializable {
        public int errorCode;
        public String description;

        /**
         * A null error leaves code 0 and no description.
         */
        public Error(WebResourceError error) {
            if (error == null) {
                return;
            }

            errorCode = error.getErrorCode();
            description = error.getDescription() == null ? null : error.getDescription().toString();
        }

        @Override
        public JSONObject toJsonObject() {
            JSONObject o = new JSONObject();
            try {
                o.put("error_code", errorCode);
                o.putOpt("description", description);
            } catch (Exception e) {
                JalvibexLog.logError(sLogTag, "Failed to convert to json.", e);
            }
            return o;
        }
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject o = new JSONObject();
        try {
            if (Request != null) {
                o.put("request", Request.toJsonObject());
            }
            if (Error != null) {
                o.put("error", Error.toJsonObject());
            }
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to convert to json.", e);
        }
        return o;
    }
}
