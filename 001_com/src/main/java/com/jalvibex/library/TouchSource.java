package com.jalvibex.library;

/**
 * Source of pointer events. Index getters take 0..getPointerCount()-1. TouchTracker keys touches
 * by pointer id, so an id must stay the same for a pointer across events.
 */
interface TouchSource {

  /**
   * Available touch actions
   */
  enum TouchAction {
    /**
     * Actions other than Start, Move, End and Cancel are ignored by TouchTracker.
     */
    Unknown,
    Start,
    Move,
    End,
    Cancel
  }

  /**
   * Returns the pointer identifier.
   */
  int getPointerId(int index);

  /**
   * Returns pointer X-coordinate in pixels.
   */
  float getX(int index);

  /**
   * Returns pointer Y-coordinate in pixels.
   */
  float getY(int index);

  /**
   * Returns the number of pointers.
   */
  int getPointerCount();

  /**
   * Returns touch action.
   */
  TouchAction getAction();

  /**
   * Returns pressure of the pointer.
   */
  float getPressure(int index);

  /**
   * Returns the length of the major axis of an ellipse that represents the touch area
   */
  float getTouchMajor(int index);

  /**
   * Returns the length of the minor axis of an ellipse that represents the touch area
   */
  float getTouchMinor(int index);

  /**
   * Returns pointer tool type.
   */
  int getToolType(int index);

  /**
   * Returns index of the pointer the current action refers to.
   */
  int getActionIndex();

}
