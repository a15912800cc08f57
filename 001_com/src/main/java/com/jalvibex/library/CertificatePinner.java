package com.jalvibex.library;

/** Restricts which certificates a host may present, by SHA-256 pins. */
public final class CertificatePinner {
    final okhttp3.CertificatePinner delegate;

    private CertificatePinner(okhttp3.CertificatePinner delegate) {
        this.delegate = delegate;
    }

    public static final class CertificatePinnerBuilder {
        private final okhttp3.CertificatePinner.Builder builder = new okhttp3.CertificatePinner.Builder();

        public CertificatePinnerBuilder add(String pattern, String... pins) {
            builder.add(pattern, pins);
            return this;
        }

        public CertificatePinner build() {
            return new CertificatePinner(builder.build());
        }
    }
}
