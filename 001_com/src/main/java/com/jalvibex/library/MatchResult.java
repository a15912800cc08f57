/*
 * Mutable result holder reused across scans: a found flag and two ints.
 */
package com.jalvibex.library;

public final class MatchResult
{
    public boolean found;
    public int start;
    public int end;
    
    public MatchResult() {
        this.found = false;
        this.start = 0;
        this.end = 0;
    }
}
