/*
 * Uploads a local file to a presigned URL with one blocking HTTP PUT through the caller's
 * OkHttpClient, tagging this thread's traffic while the call runs and adding an optional SHA-256
 * checksum header.
 */
package com.jalvibex.library.serverapi;

import android.net.TrafficStats;

import com.jalvibex.library.StringUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AmazonService {
    /**
     * TrafficStats counts sockets opened by this thread during the upload under this tag.
     */
    private static final int TRAFFIC_STATS_JALVIBEX_AMAZON_UPLOAD_TAG = 0xF003;

    public Response uploadBundle(OkHttpClient client, String presignedUrl, File bundle, String contentType, String hash) throws IOException {
            TrafficStats.setThreadStatsTag(TRAFFIC_STATS_JALVIBEX_AMAZON_UPLOAD_TAG);

            Request.Builder requestBuilder = new Request.Builder()
                    .url(presignedUrl)
                    .header("Content-Length", String.valueOf(bundle.length()));

            if (!StringUtils.isNullOrEmpty(hash)) {
                requestBuilder = requestBuilder.header("x-amz-checksum-sha256", hash);
            }

            RequestBody body = RequestBody.create(MediaType.parse(contentType), bundle);

            Request requestToDispatch = requestBuilder
                    .put(body)
                    .build();

            Response response;
            try {
                response = client.newCall(requestToDispatch).execute();
            } finally {
                TrafficStats.clearThreadStatsTag();
            }

            // The caller owns the returned Response and must close it; its status code is not
            // checked here.
            return response;
    }
}
