/*
 * Wraps a change notification processor behind an owned handle and forwards every call to
 * qxwebJNI. These calls cover session start and finish, foreground and network changes, the device
 * UUID, the listener, incoming SIP message text, and requests to process one item or to report
 * that processing finished. Beyond the handle it keeps no Java-side state, so the Java side
 * enforces no order among these calls.
 */
package com.bravilin.qx.web;

public class ChangeNotificationProcessor {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected ChangeNotificationProcessor(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(ChangeNotificationProcessor obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        qxwebJNI.delete_ChangeNotificationProcessor(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  /**
   * The string is passed through unchanged; the no-argument overload below uses its own
   * constructor entry rather than a default value.
   */
  public ChangeNotificationProcessor(String savedLastIds) {
    this(qxwebJNI.new_ChangeNotificationProcessor__SWIG_0(savedLastIds), true);
  }
  
  public ChangeNotificationProcessor() {
    this(qxwebJNI.new_ChangeNotificationProcessor__SWIG_1(), true);
  }
  
  public void onSessionStarted() {
    qxwebJNI.ChangeNotificationProcessor_onSessionStarted(swigCPtr, this);
  }
  
  public void onSessionFinishing() {
    qxwebJNI.ChangeNotificationProcessor_onSessionFinishing(swigCPtr, this);
  }
  
  public void onForegroundStatusChanged(boolean fg) {
    qxwebJNI.ChangeNotificationProcessor_onForegroundStatusChanged(swigCPtr, this, fg);
  }
  
  public void onNetworkChanged(boolean connected) {
    qxwebJNI.ChangeNotificationProcessor_onNetworkChanged(swigCPtr, this, connected);
  }
  
  public void setDeviceUuid(String deviceUuid) {
    qxwebJNI.ChangeNotificationProcessor_setDeviceUuid(swigCPtr, this, deviceUuid);
  }
  
  public void setListener(ChangeNotificationListener listener) {
    // Passes both the listener's handle and the listener object; a null listener becomes handle 0
    // through getCPtr.
    qxwebJNI.ChangeNotificationProcessor_setListener(swigCPtr, this, ChangeNotificationListener.getCPtr(listener), listener);
  }
  
  public void onSipMessage(String sipMessage) {
    qxwebJNI.ChangeNotificationProcessor_onSipMessage(swigCPtr, this, sipMessage);
  }
  
  public void onProcessingFinished(int id, int numSaved) {
    qxwebJNI.ChangeNotificationProcessor_onProcessingFinished(swigCPtr, this, id, numSaved);
  }
  
  public void processOne(int minId) {
    // The overloads map to separate qxwebJNI entries; the one without minId passes no bound at
    // all.
    qxwebJNI.ChangeNotificationProcessor_processOne__SWIG_0(swigCPtr, this, minId);
  }
  
  public void processOne() {
    qxwebJNI.ChangeNotificationProcessor_processOne__SWIG_1(swigCPtr, this);
  }
  
  public void setDontLoadNextFromDatabase(boolean b, String forUuid) {
    qxwebJNI.ChangeNotificationProcessor_setDontLoadNextFromDatabase(swigCPtr, this, b, forUuid);
  }
  
}
