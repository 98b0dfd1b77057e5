/*
 * Exposes static care channel queries keyed by UUID (whether any exist, whether one exists,
 * removing one), each a direct qxwebJNI call that needs no instance. An instance only owns a
 * handle that delete or finalization releases.
 */
package com.bravilin.qx.web;

public class CareChannelDao {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected CareChannelDao(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(CareChannelDao obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        qxwebJNI.delete_CareChannelDao(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public static boolean hasAny() {
    return qxwebJNI.CareChannelDao_hasAny();
  }
  
  public static boolean existsWithUuid(String uuid) {
    return qxwebJNI.CareChannelDao_existsWithUuid(uuid);
  }
  
  public static void remove(String uuid) {
    qxwebJNI.CareChannelDao_remove(uuid);
  }
  
  /**
   * Marks itself owner, so the handle from new_CareChannelDao is later passed to
   * delete_CareChannelDao.
   */
  public CareChannelDao() {
    this(qxwebJNI.new_CareChannelDao(), true);
  }
  
}
