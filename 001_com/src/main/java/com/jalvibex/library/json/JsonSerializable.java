package com.jalvibex.library.json;

/**
 * The older name of com.jalvibex.library.JsonSerializable (toJsonObject).
 */
public interface JsonSerializable extends com.jalvibex.library.JsonSerializable {
}
