/*
 * Holds a web service object's handle and ownership flag; it has no finalize, so nothing is
 * released automatically.
 */
package com.bravilin.qx.web;

public class BaseWebService {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected BaseWebService(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(BaseWebService obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  public synchronized void delete() {
    if(swigCPtr != 0) {
      // An owning wrapper cannot release here: the flag is cleared, the exception is thrown, and
      // swigCPtr stays set.
      if(swigCMemOwn) {
        swigCMemOwn = false;
        throw new UnsupportedOperationException("C++ destructor does not have public access");
      }
      swigCPtr = 0;
    }
  }
  
}
