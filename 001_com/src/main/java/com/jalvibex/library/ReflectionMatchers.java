/*
 * Static checks used when matching reflected members: whether a list of parameter types fits an
 * expected one, and whether a member can be reached from a given package.
 */
package com.jalvibex.library;

import java.lang.reflect.Member;
import java.lang.reflect.Modifier;

abstract class ReflectionMatchers {

    /**
     * Strict mode needs the same class at each position; loose mode needs each expected type to be
     * assignable from the actual one, e.g. expected Object accepts actual String, but expected
     * String rejects actual Object.
     */
    static boolean parametersMatch( final Class[] expected, final Class[] actual, final boolean strictMatch ) {
        if( expected == null && actual == null ) {
            // having no arguments is a match
            return true;
        }
        else if( expected == null || actual == null) {
            return false;
        }
        else if( expected.length == actual.length ) {
            if( expected.length == 0 )
            {
                return true;
            }

            int counter = 0;
            if( strictMatch )
            {
                // The loop stops at the first mismatch, so counter reaches expected.length only
                // when every position matches.
                for( ; counter < expected.length && expected[counter].equals( actual[counter] ); counter++ ) {}
            }
            else
            {
                for( ; counter < expected.length && expected[counter].isAssignableFrom( actual[counter] ); counter++ ) {}
            }
            // same array length, same types
            return counter == expected.length;
        }
        else {
            return false;
        }
    }

    /**
     * Public and protected members pass for any package, even null; private members never pass;
     * package-private members pass only when pkg equals the declaring class's package.
     */
    static boolean isMemberAccessible( final Package pkg, final Member member ) {
        if( member == null ) {
            return false;
        }
        else {
            final int modifiers = member.getModifiers();
            if( Modifier.isPublic( modifiers ) || Modifier.isProtected( modifiers ) ) {
                return true;
            }
            else {
                if( pkg == null ) {
                    return false;
                }
                else {
                    if( Modifier.isPrivate( modifiers ) ) {
                        return false;
                    }
                    else {
                        if( pkg.equals( member.getDeclaringClass().getPackage() ) ) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

}
