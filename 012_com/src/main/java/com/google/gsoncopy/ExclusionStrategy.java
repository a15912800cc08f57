package com.google.gsoncopy;

/**
 * A strategy definition that is used to decide whether a field or a top-level class should be
 * serialized or deserialized as a part of the Json output/input or not.
 */
public interface ExclusionStrategy {

  /**
   * @param f the field object that is under test
   * @return true if this field should be skipped; false otherwise
   */
  public boolean shouldSkipField(FieldAttributes f);

  /**
   * @param clazz the class object that is under test
   * @return true if this class should be skipped; false otherwise
   */
  public boolean shouldSkipClass(Class<?> clazz);
}
