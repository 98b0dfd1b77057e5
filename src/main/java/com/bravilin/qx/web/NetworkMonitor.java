/*
 * Forwards network-reachability changes to a native monitor, reached either through an owned
 * instance or through the shared one returned by instance().
 */
package com.bravilin.qx.web;

public class NetworkMonitor {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected NetworkMonitor(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(NetworkMonitor obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        qxwebJNI.delete_NetworkMonitor(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public NetworkMonitor() {
    this(qxwebJNI.new_NetworkMonitor(), true);
  }

  public void notifyNetworkChanged(boolean isNetworkReachable) {
    qxwebJNI.NetworkMonitor_notifyNetworkChanged(swigCPtr, this, isNetworkReachable);
  }

  public static NetworkMonitor instance() {
    // A zero handle yields null. Otherwise each call builds a new non-owning wrapper, so deleting
    // it never frees the shared object.
    long cPtr = qxwebJNI.NetworkMonitor_instance();
    return (cPtr == 0) ? null : new NetworkMonitor(cPtr, false);
  }

}
