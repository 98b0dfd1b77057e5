// Stand-in for pjsua2's SWIGTYPE_p_void (native pjsip binding): an opaque user data value. The app makes one from a
// number and reads the number back from another package, so the constructor and getCPtr are public here.
package org.pjsip.pjsua2;

public class SWIGTYPE_p_void {
  private transient long swigCPtr;

  public SWIGTYPE_p_void(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  public static long getCPtr(SWIGTYPE_p_void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
