/*
 * Java face of the native session. It gives string and flag accessors for identity, credentials,
 * device name and tester mode, plus notifications for session start, finishing, finish and
 * foreground changes. Each method forwards swigCPtr and this to a qxwebJNI call. There is no
 * finalize, so garbage collection never releases the native session.
 */
package com.bravilin.qx.web;

public class Session {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected Session(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Returns 0 for a null Session, so native calls get a null address.
   */
  protected static long getCPtr(Session obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * An owning wrapper has its flag cleared and then gets UnsupportedOperationException, with
   * swigCPtr left nonzero. A non-owning wrapper, such as the one from instance(), only has its
   * pointer zeroed, and later calls pass address 0.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        throw new UnsupportedOperationException("C++ destructor does not have public access");
      }
      swigCPtr = 0;
    }
  }

  public String myQliqId() {
    return qxwebJNI.Session_myQliqId(swigCPtr, this);
  }

  public void setMyQliqId(String arg0) {
    qxwebJNI.Session_setMyQliqId(swigCPtr, this, arg0);
  }

  public String myEmail() {
    return qxwebJNI.Session_myEmail(swigCPtr, this);
  }

  public void setMyEmail(String arg0) {
    qxwebJNI.Session_setMyEmail(swigCPtr, this, arg0);
  }

  public String myDisplayName() {
    return qxwebJNI.Session_myDisplayName(swigCPtr, this);
  }

  public void setMyDisplayName(String arg0) {
    qxwebJNI.Session_setMyDisplayName(swigCPtr, this, arg0);
  }

  public String userName() {
    return qxwebJNI.Session_userName(swigCPtr, this);
  }

  public void setUserName(String arg0) {
    qxwebJNI.Session_setUserName(swigCPtr, this, arg0);
  }

  public String password() {
    return qxwebJNI.Session_password(swigCPtr, this);
  }

  public String passwordWeb() {
    return qxwebJNI.Session_passwordWeb(swigCPtr, this);
  }

  public void setPassword(String arg0) {
    qxwebJNI.Session_setPassword(swigCPtr, this, arg0);
  }

  public String deviceName() {
    return qxwebJNI.Session_deviceName(swigCPtr, this);
  }

  public void setDeviceName(String arg0) {
    qxwebJNI.Session_setDeviceName(swigCPtr, this, arg0);
  }

  public boolean isTesterMode() {
    return qxwebJNI.Session_isTesterMode(swigCPtr, this);
  }

  public void setIsTesterMode(boolean arg0) {
    qxwebJNI.Session_setIsTesterMode(swigCPtr, this, arg0);
  }

  public void reset() {
    qxwebJNI.Session_reset(swigCPtr, this);
  }

  public String dataDirectoryPath() {
    return qxwebJNI.Session_dataDirectoryPath(swigCPtr, this);
  }

  public void notifySessionStarted() {
    qxwebJNI.Session_notifySessionStarted(swigCPtr, this);
  }

  public void notifySessionFinishing() {
    qxwebJNI.Session_notifySessionFinishing(swigCPtr, this);
  }

  public void notifySessionFinished() {
    qxwebJNI.Session_notifySessionFinished(swigCPtr, this);
  }

  /**
   * Passes the foreground state through unchanged; false is also forwarded.
   */
  public void notifyForegroundStatusChanged(boolean isForeground) {
    qxwebJNI.Session_notifyForegroundStatusChanged(swigCPtr, this, isForeground);
  }

  /**
   * Each call builds a new Java wrapper with ownership false, so calling delete on it never tries
   * to destroy the native session.
   */
  public static Session instance() {
    return new Session(qxwebJNI.Session_instance(), false);
  }

}
