/*
 * Opaque holder for a native crypto pointer; it never frees memory, and a null wrapper yields
 * pointer zero.
 */
package org.pjsip.pjsua2;

public class SWIGTYPE_p_core__Crypto {
  private transient long swigCPtr;

  protected SWIGTYPE_p_core__Crypto(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_core__Crypto() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_core__Crypto obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

}
