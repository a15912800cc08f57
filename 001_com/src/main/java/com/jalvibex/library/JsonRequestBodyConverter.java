/*
 * Retrofit request converter that turns a JsonSerializable into a UTF-8 JSON body: the object's
 * JSON is written through a UTF-8 writer into an okio Buffer, whose bytes become the body with an
 * application/json content type. Any other value yields null.
 */
package com.jalvibex.library;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;

import retrofit2.Converter;

class JsonRequestBodyConverter implements Converter {
    private static final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");
    private static final Charset UTF8 = Charset.forName("UTF-8");

    @Override
    public RequestBody convert(Object value) throws IOException {
        if (value instanceof JsonSerializable) {
            String json = JsonUtils.jsonObjectToString(((JsonSerializable) value).toJsonObject());
            Buffer buffer = new Buffer();
            Writer writer = new OutputStreamWriter(buffer.outputStream(), UTF8);
            writer.write(json);
            writer.close();
            return RequestBody.create(MEDIA_TYPE, buffer.readByteString());
        }

        return null;
    }
}
