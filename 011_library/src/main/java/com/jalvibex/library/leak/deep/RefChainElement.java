package com.jalvibex.library.leak.deep;

import androidx.annotation.NonNull;

/**
 * A single hop in the reference chain from the leaking instance to its GC root.
 */
public final class RefChainElement {

    /** Name of the holder class at this reference. */
    @NonNull
    public final String holderClass;

    /** Name of the reference field on {@link #holderClass}. */
    @NonNull
    public final String refField;

    /**
     * How this hop's holder refers to the next object in the chain.
     */
    @NonNull
    public final Kind kind;

    public RefChainElement(@NonNull String holderClass,
                           @NonNull String refField,
                           @NonNull Kind kind) {
        this.holderClass = holderClass;
        this.refField = refField;
        this.kind = kind;
    }

    /**
     * The json strings are part of the bundle schema. Changing one changes the emitted ref_kind
     * values.
     */
    public enum Kind {
        INSTANCE("instance"),
        STATIC("static"),
        ARRAY("array"),
        LOCAL("local");

        @NonNull
        public final String json;

        Kind(@NonNull String json) {
            this.json = json;
        }
    }
}
