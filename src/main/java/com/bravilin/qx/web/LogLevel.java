/*
 * Enumeration-like class with three fixed levels, whose integer values are read from qxwebJNI when
 * the class loads. swigToEnum converts an integer back to its level.
 */
package com.bravilin.qx.web;

public final class LogLevel {
  public final static LogLevel Normal = new LogLevel("Normal", qxwebJNI.LogLevel_Normal_get());
  public final static LogLevel Verbose = new LogLevel("Verbose", qxwebJNI.LogLevel_Verbose_get());
  public final static LogLevel Debug = new LogLevel("Debug", qxwebJNI.LogLevel_Debug_get());
  
  public final int swigValue() {
    return swigValue;
  }
  
  public String toString() {
    return swigName;
  }
  
  /**
   * Tries the value as an array index first, which works when a level's value equals its position;
   * otherwise it scans all levels. For example, if Verbose has value 1 it is found by index, and
   * if not, by the scan. A value matching no level throws IllegalArgumentException.
   */
  public static LogLevel swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + LogLevel.class + " with value " + swigValue);
  }
  
  private LogLevel(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }
  
  /**
   * Records the given value and sets swigNext to one past it; the one-argument constructor would
   * use swigNext to number the next constant automatically.
   */
  private LogLevel(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }
  
  private LogLevel(String swigName, LogLevel swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }
  
  /**
   * Declared after the constants, so they already exist when the array is filled; the array order
   * supplies the index used by swigToEnum's fast path.
   */
  private static LogLevel[] swigValues = { Normal, Verbose, Debug };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
