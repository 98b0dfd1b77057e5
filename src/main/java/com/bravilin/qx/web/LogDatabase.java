/*
 * Exposes static switches for log categories: all logs, web, SIP, change notifications and push
 * notifications. It also exposes a retention period in seconds and a default database path. Each
 * of these is forwarded straight to qxwebJNI and needs no instance. An instance only holds a
 * handle from new_LogDatabase, with the same owned, release-once lifecycle as the other wrappers.
 */
package com.bravilin.qx.web;

public class LogDatabase {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected LogDatabase(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(LogDatabase obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  /**
   * Frees the owned object once; resetting the flag and the handle makes repeat calls and the
   * finalizer no-ops.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        qxwebJNI.delete_LogDatabase(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public static boolean isDefaultInstanceOpen() {
    return qxwebJNI.LogDatabase_isDefaultInstanceOpen();
  }
  
  /**
   * Takes a single flag covering all logs, unlike the per-category setters below.
   */
  public static void setAllLogsEnabled(boolean enabled) {
    qxwebJNI.LogDatabase_setAllLogsEnabled(enabled);
  }
  
  public static boolean isWebEnabled() {
    return qxwebJNI.LogDatabase_isWebEnabled();
  }
  
  public static void setWebEnabled(boolean enabled) {
    qxwebJNI.LogDatabase_setWebEnabled(enabled);
  }
  
  public static boolean isSipEnabled() {
    return qxwebJNI.LogDatabase_isSipEnabled();
  }
  
  public static void setSipEnabled(boolean enabled) {
    qxwebJNI.LogDatabase_setSipEnabled(enabled);
  }
  
  public static boolean isChangeNotificationEnabled() {
    return qxwebJNI.LogDatabase_isChangeNotificationEnabled();
  }
  
  public static void setChangeNotificationEnabled(boolean enabled) {
    qxwebJNI.LogDatabase_setChangeNotificationEnabled(enabled);
  }
  
  public static boolean isPushNotificationEnabled() {
    return qxwebJNI.LogDatabase_isPushNotificationEnabled();
  }
  
  public static void setPushNotificationEnabled(boolean enabled) {
    qxwebJNI.LogDatabase_setPushNotificationEnabled(enabled);
  }
  
  /**
   * The value is in seconds, as the parameter name says; retentionPeriod is the matching getter
   * and returns an int.
   */
  public static void setRetentionPeriod(int sec) {
    qxwebJNI.LogDatabase_setRetentionPeriod(sec);
  }
  
  public static int retentionPeriod() {
    return qxwebJNI.LogDatabase_retentionPeriod();
  }
  
  /**
   * Returns the path qxwebJNI computes for the given database directory.
   */
  public static String defaultPath(String dbDirPath) {
    return qxwebJNI.LogDatabase_defaultPath(dbDirPath);
  }
  
  public LogDatabase() {
    this(qxwebJNI.new_LogDatabase(), true);
  }
  
}
