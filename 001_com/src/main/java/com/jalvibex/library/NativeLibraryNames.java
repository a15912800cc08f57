/*
 * Derives the file names of a native library from its base name, e.g. "foo" gives "libfoo.so" and
 * "libfoolocal.so".
 */
package com.jalvibex.library;

class NativeLibraryNames {
    final String baseName;
    final String libraryFileName;
    final String localLibraryFileName;

    NativeLibraryNames(String baseName) {
        this.baseName = baseName;
        this.libraryFileName = "lib" + baseName + ".so";
        this.localLibraryFileName = "lib" + baseName + "local.so";
    }
}
