/*
 * Helpers for pull-parser XML: skipping a whole element subtree, and reading a boolean attribute
 * from the app's res-auto namespace that may be a literal or a reference to a boolean resource.
 */
package com.jalvibex.library;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public abstract class XmlParserUtils {

    public static void skipCurrentElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Must start on a START_TAG; depth counting skips nested children and leaves the parser on
        // the matching END_TAG, so for <a><b/></a> depth goes 1, 2, 1, 0.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int nested = 1;
        while (nested != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG: nested--; break;
                case XmlPullParser.START_TAG: nested++; break;
            }
        }
    }

    public static boolean resolveBooleanAttribute(Context context, XmlResourceParser parser, String localName, boolean defValue) {
        // A nonzero resource ID means the attribute referenced a resource such as @bool/name, read
        // through the context's Resources; otherwise the literal value is parsed, with defValue
        // when absent.
        int resourceId = parser.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", localName, 0);
        if (resourceId != 0) {
            return context.getResources().getBoolean(resourceId);
        }
        else {
            return parser.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", localName, defValue);
        }
    }
}
