/*
 * Declares one method that returns a HashMap, for implementing types.
 */
package com.jalvibex.library;

import java.util.HashMap;

public interface MapSource {

    public HashMap getMap();

}
