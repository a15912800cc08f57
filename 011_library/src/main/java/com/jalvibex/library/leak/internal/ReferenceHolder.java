/*
 * Empty abstract class that declares no members or behavior for its subclasses.
 */
package com.jalvibex.library.leak.internal;

public abstract class ReferenceHolder {

}
