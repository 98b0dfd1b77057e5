/*
 * Wraps a native service that uploads to an EMR; it extends the qliqStor upload service, and its
 * two nested types hold upload parameters and a conversation with its message ids. Each
 * constructor creates an owning native object. The subtype address is upcast before it is handed
 * to the parent wrapper, and delete frees this level and then calls super.delete to release the
 * parent level.
 */
package com.bravilin.qx.web;

public class UploadToEmrWebService extends UploadToQliqStorWebService {
  private transient long swigCPtr;

  protected UploadToEmrWebService(long cPtr, boolean cMemoryOwn) {
    // The parent wrapper needs the address of its own part, so the pointer is converted first and
    // this class keeps the original.
    super(qxwebJNI.UploadToEmrWebService_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(UploadToEmrWebService obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees only while owning, clears the flag before the native delete, zeroes the pointer, then
   * lets the parent wrapper release its own address.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        qxwebJNI.delete_UploadToEmrWebService(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  public UploadToEmrWebService(WebClient uploadClient) {
    // A null client is passed as address 0.
    this(qxwebJNI.new_UploadToEmrWebService__SWIG_0(WebClient.getCPtr(uploadClient), uploadClient), true);
  }

  public UploadToEmrWebService() {
    this(qxwebJNI.new_UploadToEmrWebService__SWIG_1(), true);
  }

  /**
   * Upload parameters for the EMR service, layered on the parent's parameters with the same
   * upcast-then-store construction and chained delete.
   */
  public static class UploadParams extends UploadToQliqStorWebService.UploadParams {
    private transient long swigCPtr;

    protected UploadParams(long cPtr, boolean cMemoryOwn) {
      super(qxwebJNI.UploadToEmrWebService_UploadParams_SWIGUpcast(cPtr), cMemoryOwn);
      swigCPtr = cPtr;
    }

    protected static long getCPtr(UploadToEmrWebService.UploadParams obj) {
      return (obj == null) ? 0 : obj.swigCPtr;
    }

    protected void finalize() {
      delete();
    }

    public synchronized void delete() {
      if (swigCPtr != 0) {
        if (swigCMemOwn) {
          swigCMemOwn = false;
          qxwebJNI.delete_UploadToEmrWebService_UploadParams(swigCPtr);
        }
        swigCPtr = 0;
      }
      super.delete();
    }

    public UploadParams() {
      this(qxwebJNI.new_UploadToEmrWebService_UploadParams(), true);
    }

  }

  /**
   * Pairs a conversation id with the ids of the messages chosen in it.
   */
  public static class ConversationMessageList {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected ConversationMessageList(long cPtr, boolean cMemoryOwn) {
      swigCMemOwn = cMemoryOwn;
      swigCPtr = cPtr;
    }

    protected static long getCPtr(UploadToEmrWebService.ConversationMessageList obj) {
      return (obj == null) ? 0 : obj.swigCPtr;
    }

    protected void finalize() {
      delete();
    }

    public synchronized void delete() {
      if (swigCPtr != 0) {
        if (swigCMemOwn) {
          swigCMemOwn = false;
          qxwebJNI.delete_UploadToEmrWebService_ConversationMessageList(swigCPtr);
        }
        swigCPtr = 0;
      }
    }

    public void setConversationUuid(String value) {
      qxwebJNI.UploadToEmrWebService_ConversationMessageList_conversationUuid_set(swigCPtr, this, value);
    }

    public String getConversationUuid() {
      return qxwebJNI.UploadToEmrWebService_ConversationMessageList_conversationUuid_get(swigCPtr, this);
    }

    public void setMessageUuids(StringVector value) {
      // The vector is passed by its native address, with null becoming 0.
      qxwebJNI.UploadToEmrWebService_ConversationMessageList_messageUuids_set(swigCPtr, this, StringVector.getCPtr(value), value);
    }

    /**
     * Returns null for address 0; otherwise the StringVector wrapper is non-owning, so deleting it
     * leaves the list's own vector intact.
     */
    public StringVector getMessageUuids() {
      long cPtr = qxwebJNI.UploadToEmrWebService_ConversationMessageList_messageUuids_get(swigCPtr, this);
      return (cPtr == 0) ? null : new StringVector(cPtr, false);
    }

    public ConversationMessageList() {
      this(qxwebJNI.new_UploadToEmrWebService_ConversationMessageList(), true);
    }

  }

}
