/*
 * Wraps a web call that adds or removes a fax contact. call passes the contact, the Operation code
 * and a ResultCallback to qxwebJNI, and ResultCallback is a director class whose run a Java
 * subclass can override. The class keeps its own handle beside the upcast handle held by
 * BaseWebService, and delete frees this class's object before handing over to the base class.
 * Operation numbers Add 0 and Remove 1 by declaration order.
 */
package com.bravilin.qx.web;

public class ModifyFaxContactsWebService extends BaseWebService {
  /**
   * Handle of this class's own type, separate from the upcast handle the base class stores.
   */
  private transient long swigCPtr;

  protected ModifyFaxContactsWebService(long cPtr, boolean cMemoryOwn) {
    // The base class gets the upcast pointer so its methods receive the handle type they expect,
    // while cPtr stays here for this class's own calls.
    super(qxwebJNI.ModifyFaxContactsWebService_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ModifyFaxContactsWebService obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * swigCMemOwn is the base class's field. Clearing it before the free means super.delete sees
   * ownership already cleared, so the object is freed here and not again by the base.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        qxwebJNI.delete_ModifyFaxContactsWebService(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  public ModifyFaxContactsWebService(WebClient  aWebClient) {
    // The client's handle and the client object are both passed; getCPtr turns a null client into
    // 0.
    this(qxwebJNI.new_ModifyFaxContactsWebService__SWIG_0( WebClient.getCPtr(aWebClient), aWebClient), true);
  }


  public ModifyFaxContactsWebService() {
    this(qxwebJNI.new_ModifyFaxContactsWebService__SWIG_1(), true);
  }


  static public final class Operation {
  public static final ModifyFaxContactsWebService.Operation Add = new ModifyFaxContactsWebService.Operation("Add");
  public static final ModifyFaxContactsWebService.Operation Remove = new ModifyFaxContactsWebService.Operation("Remove");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * Codes 0 and 1 take the index fast path; any other value throws IllegalArgumentException.
   */
  public static ModifyFaxContactsWebService.Operation swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + ModifyFaxContactsWebService.Operation.class + " with value " + swigValue);
  }

  /**
   * Add takes 0 and Remove takes 1 from swigNext, in declaration order.
   */
  private Operation(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private Operation(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private Operation(String swigName, ModifyFaxContactsWebService.Operation swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static ModifyFaxContactsWebService.Operation[] swigValues = { Add, Remove };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}


  /**
   * Director base for the call's result. The constructor registers the Java object with qxwebJNI,
   * and the ownership methods move responsibility for freeing it.
   */
  static public class ResultCallback {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected ResultCallback(long cPtr, boolean cMemoryOwn) {
      swigCMemOwn = cMemoryOwn;
      swigCPtr = cPtr;
    }

    protected static long getCPtr(ModifyFaxContactsWebService.ResultCallback obj) {
      return (obj == null) ? 0 : obj.swigCPtr;
    }

    protected void finalize() {
      delete();
    }

    public synchronized void delete() {
      if (swigCPtr != 0) {
        if (swigCMemOwn) {
          swigCMemOwn = false;
          qxwebJNI.delete_ModifyFaxContactsWebService_ResultCallback(swigCPtr);
        }
        swigCPtr = 0;
      }
    }

    /**
     * Drops ownership before delete, so the handle is zeroed without freeing the native object.
     */
    protected void swigDirectorDisconnect() {
      swigCMemOwn = false;
      delete();
    }

    /**
     * After this, delete no longer frees the native object; qxwebJNI is told of the switch.
     */
    public void swigReleaseOwnership() {
      swigCMemOwn = false;
      qxwebJNI.ModifyFaxContactsWebService_ResultCallback_change_ownership(this, swigCPtr, false);
    }

    public void swigTakeOwnership() {
      swigCMemOwn = true;
      qxwebJNI.ModifyFaxContactsWebService_ResultCallback_change_ownership(this, swigCPtr, true);
    }

  /**
   * Forwards the error's handle and object to qxwebJNI; a null err passes handle 0.
   */
  public void  run(QliqWebError  err ) {
    qxwebJNI.ModifyFaxContactsWebService_ResultCallback_run( swigCPtr, this, QliqWebError.getCPtr(err), err );
}


    public ResultCallback() {
      // director_connect needs the handle and ownership flag that this(...) has just set.
      this(qxwebJNI.new_ModifyFaxContactsWebService_ResultCallback(), true);
      qxwebJNI.ModifyFaxContactsWebService_ResultCallback_director_connect(this, swigCPtr, swigCMemOwn, true);
    }

  }


  /**
   * A null aFaxContact or aResultCallback passes handle 0; a null anOperation throws
   * NullPointerException at swigValue() before qxwebJNI is called.
   */
  public void  call(FaxContact  aFaxContact, ModifyFaxContactsWebService.Operation  anOperation, ModifyFaxContactsWebService.ResultCallback  aResultCallback ) {
  qxwebJNI.ModifyFaxContactsWebService_call( swigCPtr, this, FaxContact.getCPtr(aFaxContact), aFaxContact, anOperation.swigValue(), ModifyFaxContactsWebService.ResultCallback.getCPtr(aResultCallback), aResultCallback );
}

}
