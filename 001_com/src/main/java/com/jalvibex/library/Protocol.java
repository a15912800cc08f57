package com.jalvibex.library;

/** HTTP protocols an {@link HttpClient} may offer. */
public enum Protocol {
    HTTP_1_1(okhttp3.Protocol.HTTP_1_1),
    HTTP_2(okhttp3.Protocol.HTTP_2);

    final okhttp3.Protocol delegate;

    Protocol(okhttp3.Protocol delegate) {
        this.delegate = delegate;
    }
}
