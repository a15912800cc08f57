/*
 * Empty abstract base type with no fields or methods of its own.
 */
package com.jalvibex.library;

public abstract class AbstractRecord {
}
