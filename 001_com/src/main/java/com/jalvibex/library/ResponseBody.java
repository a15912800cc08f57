package com.jalvibex.library;

/** The body of an {@link HttpResponse}, read in full when the call was executed. */
public final class ResponseBody {
    private final String content;

    ResponseBody(String content) {
        this.content = content;
    }

    public String string() {
        return content;
    }
}
