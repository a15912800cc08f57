package com.jalvibex.library.leak.internal;

/**
 * This type describes an entity, which is both "BufferedSourceProvider" and
 * "SourceProvider".
 *
 */
public interface StreamSource extends BufferedSourceProvider, SourceProvider {
}
