/*
 * Retrofit converter that turns a response body into one of five response types, chosen by exact
 * identity of the Type given at construction. Each matching branch reads the whole body as a
 * string once and passes it to that type's JSON factory or creator. Any other type returns null
 * without reading the body.
 */
package com.jalvibex.library;

import com.jalvibex.library.serverapi.data.CreateIssueResponse;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.EmptyResponse;
import com.jalvibex.library.serverapi.data.feedback.AddMessageResponse;
import com.jalvibex.library.serverapi.data.feedback.GetMessagesResponse;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;

class ResponseBodyConverter implements Converter<ResponseBody, Object> {
    private Type type;

    public ResponseBodyConverter(Type type) {
        this.type = type;
    }

    @Override // retrofit2.Converter
    public Object convert(ResponseBody responseBody) throws IOException {
        Type type = this.type;
        if (type == CreateSessionResponse.class) {
            return CreateSessionResponse.fromJsonString(responseBody.string());
        }
        if (type == CreateIssueResponse.class) {
            return CreateIssueResponse.fromJsonString(responseBody.string());
        }
        if (type == EmptyResponse.class) {
            return JsonUtils.parseObject(responseBody.string(), EmptyResponse.FROM_JSON_CREATOR);
        }
        if (type == AddMessageResponse.class) {
            return JsonUtils.parseObject(responseBody.string(), AddMessageResponse.FROM_JSON_CREATOR);
        }
        if (type == GetMessagesResponse.class) {
            return JsonUtils.parseObject(responseBody.string(), GetMessagesResponse.FROM_JSON_CREATOR);
        }
        // Unmatched types, including parameterized ones that are not one of these classes, yield
        // null rather than an error.
        return null;
    }
}
