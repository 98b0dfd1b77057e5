/*
 * Callback object meant for subclassing: the constructor connects this instance and its handle
 * through qxwebJNI. onChangeNotificationSaved picks a different qxwebJNI entry depending on
 * whether the runtime class is the base class or a subclass. Ownership of the handle can be handed
 * over and back with swigReleaseOwnership and swigTakeOwnership.
 */
package com.bravilin.qx.web;

public class ChangeNotificationListener {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected ChangeNotificationListener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(ChangeNotificationListener obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        qxwebJNI.delete_ChangeNotificationListener(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  protected void swigDirectorDisconnect() {
    // Clearing the flag first makes the following delete zero the handle without calling
    // delete_ChangeNotificationListener.
    swigCMemOwn = false;
    delete();
  }
  
  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    qxwebJNI.ChangeNotificationListener_change_ownership(this, swigCPtr, false);
  }
  
  public void swigTakeOwnership() {
    swigCMemOwn = true;
    qxwebJNI.ChangeNotificationListener_change_ownership(this, swigCPtr, true);
  }
  
  public void onChangeNotificationSaved(int id) {
    // Exact-class check: a plain ChangeNotificationListener uses the ordinary entry, while any
    // subclass uses the explicit one.
    if (getClass() == ChangeNotificationListener.class) qxwebJNI.ChangeNotificationListener_onChangeNotificationSaved(swigCPtr, this, id); else qxwebJNI.ChangeNotificationListener_onChangeNotificationSavedSwigExplicitChangeNotificationListener(swigCPtr, this, id);
  }
  
  public boolean onChangeNotificationReceived(int id, String origSenderUuid, String eventType, String ccUuid) {
    return qxwebJNI.ChangeNotificationListener_onChangeNotificationReceived(swigCPtr, this, id, origSenderUuid, eventType, ccUuid);
  }
  
  public ChangeNotificationListener() {
    this(qxwebJNI.new_ChangeNotificationListener(), true);
    qxwebJNI.ChangeNotificationListener_director_connect(this, swigCPtr, swigCMemOwn, true);
  }
  
}
