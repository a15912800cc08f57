/*
 * Mutable holder pairing a parsed Integer value with an int position.
 */
package com.jalvibex.library.logs;

public class ParseResult {

  public Integer Value;

  public int Position;
}
