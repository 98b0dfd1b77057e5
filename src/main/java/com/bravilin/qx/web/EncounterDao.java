/*
 * Looks up an encounter by UUID through a static qxwebJNI call; an instance of the class only owns
 * a handle that delete or finalization releases.
 */
package com.bravilin.qx.web;

public class EncounterDao {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected EncounterDao(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(EncounterDao obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        qxwebJNI.delete_EncounterDao(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public static Encounter selectOneByUuid(String uuid) {
    // No zero check here, unlike Encounter's getters: the caller always gets a non-null Encounter
    // marked as owner, released through delete or finalization.
    return new Encounter(qxwebJNI.EncounterDao_selectOneByUuid(uuid), true);
  }
  
  public EncounterDao() {
    this(qxwebJNI.new_EncounterDao(), true);
  }
  
}
