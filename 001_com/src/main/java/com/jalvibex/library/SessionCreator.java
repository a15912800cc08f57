/*
 * Creates a session synchronously: fills a CreateSessionRequest with both tokens and the core's
 * environment, executes the Retrofit call on the calling thread and returns the raw Response.
 * @SneakyThrows lets failures from execute propagate without a throws clause.
 */
package com.jalvibex.library;

import android.net.TrafficStats;

import com.jalvibex.library.serverapi.JalvibexService;
import com.jalvibex.library.serverapi.data.CreateSessionRequest;

import lombok.SneakyThrows;

import retrofit2.Response;

public abstract class SessionCreator {

    @SneakyThrows
    public static Response createSession(String appToken, String accessToken) {
        Response response;

        JalvibexCore context = JalvibexCore.getInstance();
        // TrafficStats tags the sockets of the current thread, so the tag is cleared in finally on
        // this same thread even when execute throws.
        TrafficStats.setThreadStatsTag(0xf001);

        CreateSessionRequest createSessionRequest = new CreateSessionRequest();

        createSessionRequest.app_token = appToken;
        createSessionRequest.access_token = accessToken;
        createSessionRequest.environment = context.getEnvironment(AppContextProvider.getApplication());

        try {
            response = SendBundleManager.getInstance().getRetrofit().create(JalvibexService.class).createSession(createSessionRequest).execute();
        } finally {
            TrafficStats.clearThreadStatsTag();
        }

        return response;
    }
}
