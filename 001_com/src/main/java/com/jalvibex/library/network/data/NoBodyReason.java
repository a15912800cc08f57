package com.jalvibex.library.network.data;

import androidx.annotation.NonNull;

import com.jalvibex.library.contracts.exchange.NetworkEvent.NetworkBodyAbsenceReason;

/**
 * Why a network event carries no body. The wire strings are those of the contract's
 * NetworkBodyAbsenceReason: None has none, and UnsupportedCharset and EncodedContent are sent as
 * "cant_read_data".
 */
public enum NoBodyReason {
    None(NetworkBodyAbsenceReason.None),
    NoData(NetworkBodyAbsenceReason.NoData),
    SizeTooLarge(NetworkBodyAbsenceReason.SizeTooLarge),
    UnsupportedContentType(NetworkBodyAbsenceReason.UnsupportedContentType),
    NoContentType(NetworkBodyAbsenceReason.NoContentType),
    CantReadData(NetworkBodyAbsenceReason.CantReadData),
    UnsupportedCharset(NetworkBodyAbsenceReason.UnsupportedCharset),
    EncodedContent(NetworkBodyAbsenceReason.EncodedContent);

    private final NetworkBodyAbsenceReason reason;

    NoBodyReason(NetworkBodyAbsenceReason reason) {
        this.reason = reason;
    }

    /**
     * The wire string, null for None.
     */
    public String getValue() {
        return reason.getValue();
    }

    @NonNull
    @Override
    public String toString() {
        String value = reason.getValue();
        return value == null ? name() : value;
    }
}
