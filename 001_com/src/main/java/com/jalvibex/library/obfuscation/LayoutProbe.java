/*
 * Answers, once per process, whether the build has renamed or stripped code. It does this by
 * looking up a class and two TestClass fields by their literal names through reflection, then
 * caching the result. The first caller computes it under the class lock, and later callers read
 * the volatile field without locking.
 */
package com.jalvibex.library.obfuscation;

public abstract class LayoutProbe {
    private static volatile Boolean cachedResult = null;

    public static boolean isTrimmedBuild() {
        if (cachedResult == null) {
            synchronized (LayoutProbe.class) {
                if (cachedResult == null) {
                    // Reference TestClass and its used member so that both stay referenced in code
                    TestClass tc = new TestClass();
                    tc.setUsedMember(tc.getUsedMember() + 1);
                    // The result is false only when UnusedClass loads and TestClass keeps both its
                    // name and both of its fields. Any missing or renamed piece yields true.
                    cachedResult = !(hasUnusedClass() && !hasUnusedMember());
                }
            }
        }

        return cachedResult;
    }

    private static boolean hasUnusedClass() {
        String className = "com.jalvibex.library.obfuscation" + '.' + "Unused" + "Class";

        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static boolean hasUnusedMember() {
        if (!TestClass.class.getName().equals("com.jalvibex.library.obfuscation.TestClass")) {
            return true;
        }

        String unusedPrefix = "mUnused";
        String memberSuffix = "Member";
        try {
            TestClass.class.getDeclaredField(unusedPrefix + memberSuffix);
            TestClass.class.getDeclaredField("mUsed" + memberSuffix);
            return false;
        } catch (NoSuchFieldException e) {
            return true;
        }
    }
}
