// Stand-in for pjsua2's SipRxData (native pjsip binding): a received SIP message as raw text (CRLF line ends,
// "Name: value" headers). Pointer-based like the SWIG original, since OnNotifyParam passes it by handle.
package org.pjsip.pjsua2;

public class SipRxData {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected SipRxData(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  SipRxData(String wholeMsg) {
    this(pjsua2JNI.new_SipRxData(wholeMsg), true);
  }

  protected static long getCPtr(SipRxData obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        pjsua2JNI.delete_SipRxData(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public String getWholeMsg() {
    return pjsua2JNI.SipRxData_wholeMsg_get(swigCPtr, this);
  }
}
