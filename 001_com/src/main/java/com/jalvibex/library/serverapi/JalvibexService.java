package com.jalvibex.library.serverapi;

import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.CreateIssueResponse;
import com.jalvibex.library.serverapi.data.CreateSessionRequest;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The SDK's server API, as Retrofit builds it on the "endpoint" setting (SendBundleManager.getRetrofit).
 * Bodies are written and read by RetrofitConverterFactory (JSON).
 */
public interface JalvibexService {

    /** Opens a session for the app token; the response carries the access token (SessionCreator). */
    @POST("api/v1/sessions")
    Call<CreateSessionResponse> createSession(@Body CreateSessionRequest request);

    /** First step of a report upload: creates the issue; the response names where the bundle goes (UploadHelper). */
    @POST("api/v1/issues")
    Call<CreateIssueResponse> createIssueStep1(@Body CreateIssueRequest request);
}
