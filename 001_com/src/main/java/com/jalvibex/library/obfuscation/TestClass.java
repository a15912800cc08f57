package com.jalvibex.library.obfuscation;

/**
 * Probe of LayoutProbe: a code shrinker keeps mUsedMember, which code reads and writes, and drops
 * mUnusedMember, which nothing uses; in a shrunk build the unused field is gone.
 */
final class TestClass {
    private int mUsedMember;
    private int mUnusedMember;

    int getUsedMember() {
        return mUsedMember;
    }

    void setUsedMember(int value) {
        mUsedMember = value;
    }
}
