package com.jalvibex.library.shared.reflection;

import java.lang.reflect.Member;
import java.lang.reflect.Modifier;

/**
 * Matching rules of the hierarchy search in JalvibexReflectionProvider.
 */
final class ReflectionMatchHelper {
    private ReflectionMatchHelper() {
    }

    /**
     * Public and protected members are visible from anywhere, private ones never, package-private
     * ones only from their own package (a null package sees none of them).
     */
    static boolean isVisibleFrom(Package pkg, Member member) {
        if (member == null) {
            return false;
        }
        final int modifiers = member.getModifiers();
        if (Modifier.isPublic(modifiers) || Modifier.isProtected(modifiers)) {
            return true;
        }
        if (Modifier.isPrivate(modifiers) || pkg == null) {
            return false;
        }
        return pkg.equals(member.getDeclaringClass().getPackage());
    }

    /**
     * Null requested types match any parameters; otherwise the counts must agree, and each declared
     * type must be the requested one (strictMatch) or accept it.
     */
    static boolean parametersMatch(Class<?>[] declared, Class<?>[] requested, boolean strictMatch) {
        if (requested == null) {
            return true;
        }
        if (declared == null || declared.length != requested.length) {
            return false;
        }
        for (int i = 0; i < declared.length; i++) {
            boolean match = strictMatch
                    ? declared[i].equals(requested[i])
                    : declared[i].isAssignableFrom(requested[i]);
            if (!match) {
                return false;
            }
        }
        return true;
    }
}
