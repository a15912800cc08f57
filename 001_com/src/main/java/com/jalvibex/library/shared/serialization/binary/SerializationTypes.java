package com.jalvibex.library.shared.serialization.binary;

import androidx.annotation.Nullable;

/**
 * Type tags of the binary format. Every field is one tag byte followed by its payload (big-endian
 * numbers, UTF-8 strings and byte arrays with an int length, maps and lists with an int count).
 * Delimiter and ObjectEnd have no payload; Delimiter separates the entries of a capture file.
 */
public enum SerializationTypes {
    Delimiter(0),
    Null(1),
    Boolean(2),
    Byte(3),
    Short(4),
    Int(5),
    Long(6),
    Float(7),
    Double(8),
    Char(9),
    String(10),
    ByteArray(11),
    Map(12),
    List(13),
    Set(14),
    /** A nested BinarySerializable: its class name, its own fields, then ObjectEnd. */
    Object(15),
    ObjectEnd(16),
    /** Any other Serializable value, as Java serialization bytes with an int length. */
    Serializable(17);

    public final byte value;

    SerializationTypes(int value) {
        this.value = (byte) value;
    }

    private static final SerializationTypes[] byValue = values();

    @Nullable
    public static SerializationTypes fromValue(int value) {
        return value >= 0 && value < byValue.length ? byValue[value] : null;
    }
}
