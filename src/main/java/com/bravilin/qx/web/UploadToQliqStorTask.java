/*
 * Starts uploads of a conversation or of a single file, and re-uploads of an existing media
 * upload, each taking a ResultCallback. Every call is forwarded to the native task object whose
 * address this wrapper holds. The no-argument constructor creates and owns that native object;
 * after delete, the instance methods pass address 0. processChangeNotification is static and needs
 * no task instance.
 */
package com.bravilin.qx.web;

public class UploadToQliqStorTask {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected UploadToQliqStorTask(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(UploadToQliqStorTask obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings({"deprecation", "removal"})
  protected void finalize() {
    delete();
  }

  /**
   * Same once-only release as the other wrappers: the ownership flag is cleared before the native
   * delete and the address is zeroed after it.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        qxwebJNI.delete_UploadToQliqStorTask(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public UploadToQliqStorTask() {
    this(qxwebJNI.new_UploadToQliqStorTask(), true);
  }


  /**
   * Each wrapper argument goes to native code twice, as its address (0 when null) and as the
   * object itself; the upload id is passed as a plain string.
   */
  public void uploadConversation(UploadToQliqStorWebService.UploadParams uploadParams, ExportConversation.ConversationMessageList conversation, String qliqStorUploadId, UploadToQliqStorWebService.ResultCallback callback) {
    qxwebJNI.UploadToQliqStorTask_uploadConversation(swigCPtr, this, UploadToQliqStorWebService.UploadParams.getCPtr(uploadParams), uploadParams, ExportConversation.ConversationMessageList.getCPtr(conversation), conversation, qliqStorUploadId, UploadToQliqStorWebService.ResultCallback.getCPtr(callback), callback);
  }

  public void uploadFile(UploadToQliqStorWebService.UploadParams uploadParams, String fileKey, String qxFileUuid, String conversationId, String qliqStorUploadId, UploadToQliqStorWebService.ResultCallback callback) {
    qxwebJNI.UploadToQliqStorTask_uploadFile(swigCPtr, this, UploadToQliqStorWebService.UploadParams.getCPtr(uploadParams), uploadParams, fileKey, qxFileUuid, conversationId, qliqStorUploadId, UploadToQliqStorWebService.ResultCallback.getCPtr(callback), callback);
  }

  public void reupload(MediaFileUpload mediaFileUpload, String conversationId, UploadToQliqStorWebService.ResultCallback callback) {
    qxwebJNI.UploadToQliqStorTask_reupload(swigCPtr, this, MediaFileUpload.getCPtr(mediaFileUpload), mediaFileUpload, conversationId, UploadToQliqStorWebService.ResultCallback.getCPtr(callback), callback);
  }

  public static void processChangeNotification(String updStatus, String targetId) {
    qxwebJNI.UploadToQliqStorTask_processChangeNotification(updStatus, targetId);
  }

}
