/*
 * Java handle over a native notify-parameter object, held as a raw pointer and reached only
 * through pjsua2JNI calls. Each accessor passes the stored pointer and this object to the native
 * side; delete frees native memory only when this handle owns it, then zeroes the pointer.
 */
package org.pjsip.pjsua2;

public class OnNotifyParam {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected OnNotifyParam(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(OnNotifyParam obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      // The owner flag is cleared before the native delete, so a repeat call, such as finalize
      // after an explicit delete, skips the free.
      if (swigCMemOwn) {
        swigCMemOwn = false;
        pjsua2JNI.delete_OnNotifyParam(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setFromUri(String value) {
    pjsua2JNI.OnNotifyParam_fromUri_set(swigCPtr, this, value);
  }

  public String getFromUri() {
    return pjsua2JNI.OnNotifyParam_fromUri_get(swigCPtr, this);
  }

  public void setToUri(String value) {
    pjsua2JNI.OnNotifyParam_toUri_set(swigCPtr, this, value);
  }

  public String getToUri() {
    return pjsua2JNI.OnNotifyParam_toUri_get(swigCPtr, this);
  }

  public void setRdata(SipRxData value) {
    pjsua2JNI.OnNotifyParam_rdata_set(swigCPtr, this, SipRxData.getCPtr(value), value);
  }

  public SipRxData getRdata() {
    long cPtr = pjsua2JNI.OnNotifyParam_rdata_get(swigCPtr, this);
    // A zero pointer maps to null; otherwise the wrapper does not own the memory, so deleting it
    // leaves the native object alone.
    return (cPtr == 0) ? null : new SipRxData(cPtr, false);
  }

  public OnNotifyParam() {
    this(pjsua2JNI.new_OnNotifyParam(), true);
  }

}
