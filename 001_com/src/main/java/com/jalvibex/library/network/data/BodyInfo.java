package com.jalvibex.library.network.data;

/**
 * Either a body or the reason there is none, with the body's size in bytes when known (-1 when
 * not).
 */
public class BodyInfo {
    public String Body;
    public NoBodyReason NoBodyReason;
    public long Size = -1;

    public static BodyInfo fromBody(String body) {
        BodyInfo result = new BodyInfo();
        result.Body = body;
        result.NoBodyReason = com.jalvibex.library.network.data.NoBodyReason.None;
        return result;
    }

    public static BodyInfo fromBody(String body, long size) {
        BodyInfo result = fromBody(body);
        result.Size = size;
        return result;
    }

    public static BodyInfo fromNoBodyReason(NoBodyReason reason) {
        BodyInfo result = new BodyInfo();
        result.NoBodyReason = reason;
        return result;
    }

    public static BodyInfo fromNoBodyReason(NoBodyReason reason, long size) {
        BodyInfo result = fromNoBodyReason(reason);
        result.Size = size;
        return result;
    }
}
