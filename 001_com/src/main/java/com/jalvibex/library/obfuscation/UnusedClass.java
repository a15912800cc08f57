package com.jalvibex.library.obfuscation;

/**
 * Probe of LayoutProbe: nothing references this class, so a code shrinker removes it; LayoutProbe
 * looks it up by name.
 */
final class UnusedClass {
}
