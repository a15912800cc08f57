package com.jalvibex.library;

/**
 * The same role as JsonCreator, under the name some model classes use.
 */
public interface FromJsonCreator<T extends JsonSerializable> extends JsonCreator<T> {
}
