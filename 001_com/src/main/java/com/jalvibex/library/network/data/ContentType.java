package com.jalvibex.library.network.data;

/**
 * A media type split into its type and subtype, e.g. "application" and "json".
 */
public class ContentType {
    public final String Type;
    public final String SubType;

    public ContentType(String type, String subType) {
        Type = type;
        SubType = subType;
    }
}
