/*
 * Wraps a log configuration holding a log level and a log-database flag, accessed through a handle
 * managed by qxwebJNI. load returns a new owned instance from qxwebJNI.LogConfig_load, and save
 * passes an instance back through LogConfig_save. Release works as in the other handle wrappers:
 * one delete, after which the handle is 0.
 */
package com.bravilin.qx.web;

public class LogConfig {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected LogConfig(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(LogConfig obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        qxwebJNI.delete_LogConfig(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public void setLogLevel(LogLevel value) {
    // The level crosses qxwebJNI as its integer swigValue and is mapped back with
    // LogLevel.swigToEnum, which throws for a value matching no level.
    qxwebJNI.LogConfig_logLevel_set(swigCPtr, this, value.swigValue());
  }
  
  public LogLevel getLogLevel() {
    return LogLevel.swigToEnum(qxwebJNI.LogConfig_logLevel_get(swigCPtr, this));
  }
  
  public void setIsLogDatabaseEnabled(boolean value) {
    qxwebJNI.LogConfig_isLogDatabaseEnabled_set(swigCPtr, this, value);
  }
  
  public boolean getIsLogDatabaseEnabled() {
    return qxwebJNI.LogConfig_isLogDatabaseEnabled_get(swigCPtr, this);
  }
  
  public static LogConfig load() {
    return new LogConfig(qxwebJNI.LogConfig_load(), true);
  }
  
  public static void save(LogConfig conf) {
    // A null conf is passed as handle 0.
    qxwebJNI.LogConfig_save(LogConfig.getCPtr(conf), conf);
  }
  
  public LogConfig() {
    this(qxwebJNI.new_LogConfig(), true);
  }
  
}
