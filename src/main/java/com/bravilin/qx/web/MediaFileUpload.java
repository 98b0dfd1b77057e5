/*
 * Wraps an upload record reached through the long handle swigCPtr and exposes its fields as
 * getter/setter pairs and status checks, each forwarding the handle and this object to a matching
 * qxwebJNI call. The record is released through delete, called explicitly or from finalize, but
 * only when swigCMemOwn says this wrapper owns it. Four nested enum-like classes (StatusForClient,
 * OnQliqStorStatus, OnClientStatus and ShareType) read their integer codes from qxwebJNI when the
 * class loads. Setters send swigValue() and getters map the returned int back with swigToEnum.
 */
package com.bravilin.qx.web;

public class MediaFileUpload {
  /**
   * Handle of the wrapped record, passed first to every qxwebJNI call; delete sets it to 0, and
   * later calls then pass 0.
   */
  private transient long swigCPtr;
  /**
   * True when this wrapper must free the record; delete clears it before freeing, so the record is
   * released at most once.
   */
  protected transient boolean swigCMemOwn;

  /**
   * Adopts an existing handle; cMemoryOwn decides whether delete will free it, and it is true from
   * the public constructor and from the MediaFileUploadDao selectors.
   */
  protected MediaFileUpload(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Unwraps a handle for a qxwebJNI call, mapping a null wrapper to 0 instead of throwing.
   */
  protected static long getCPtr(MediaFileUpload obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Lets garbage collection release an owned record through delete if nobody called it first; the
   * annotation silences the deprecation warning on finalize.
   */
  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so an explicit call and finalize cannot both free the record; a second call finds
   * swigCPtr at 0 and does nothing, and a non-owning wrapper only drops its handle.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        qxwebJNI.delete_MediaFileUpload(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Every accessor passes this alongside the handle, so the wrapper, whose finalize would free the
   * record, cannot be collected mid-call; none of them checks for a 0 handle.
   */
  public void setDatabaseId(int value) {
    qxwebJNI.MediaFileUpload_databaseId_set(swigCPtr, this, value);
  }

  public int getDatabaseId() {
    return qxwebJNI.MediaFileUpload_databaseId_get(swigCPtr, this);
  }

  public void setUploadUuid(String value) {
    qxwebJNI.MediaFileUpload_uploadUuid_set(swigCPtr, this, value);
  }

  public String getUploadUuid() {
    return qxwebJNI.MediaFileUpload_uploadUuid_get(swigCPtr, this);
  }

  public void setQliqStorQliqId(String value) {
    qxwebJNI.MediaFileUpload_qliqStorQliqId_set(swigCPtr, this, value);
  }

  public String getQliqStorQliqId() {
    return qxwebJNI.MediaFileUpload_qliqStorQliqId_get(swigCPtr, this);
  }

  /**
   * Sends the enum's integer code; a null value throws NullPointerException in swigValue() before
   * anything is written.
   */
  public void setShareType(ShareType value) {
    qxwebJNI.MediaFileUpload_shareType_set(swigCPtr, this, value.swigValue());
  }

  /**
   * Converts the stored code back through swigToEnum, which throws IllegalArgumentException if the
   * code matches no ShareType constant.
   */
  public ShareType getShareType() {
    return ShareType.swigToEnum(qxwebJNI.MediaFileUpload_shareType_get(swigCPtr, this));
  }

  /**
   * getCPtr turns a null MediaFile into a 0 handle, and the MediaFile object itself is passed
   * along with its handle.
   */
  public void setMediaFile(MediaFile value) {
    qxwebJNI.MediaFileUpload_mediaFile_set(swigCPtr, this, MediaFile.getCPtr(value), value);
  }

  /**
   * A 0 handle yields null; otherwise the returned wrapper is built with ownership false, unlike
   * the records this class and the Dao create with true.
   */
  public MediaFile getMediaFile() {
    long cPtr = qxwebJNI.MediaFileUpload_mediaFile_get(swigCPtr, this);
    return (cPtr == 0) ? null : new MediaFile(cPtr, false);
  }

  public void setRawUploadTargetJson(String value) {
    qxwebJNI.MediaFileUpload_rawUploadTargetJson_set(swigCPtr, this, value);
  }

  public String getRawUploadTargetJson() {
    return qxwebJNI.MediaFileUpload_rawUploadTargetJson_get(swigCPtr, this);
  }

  public void setStatusMessage(String value) {
    qxwebJNI.MediaFileUpload_statusMessage_set(swigCPtr, this, value);
  }

  public String getStatusMessage() {
    return qxwebJNI.MediaFileUpload_statusMessage_get(swigCPtr, this);
  }

  /**
   * Same conversion as setShareType: null throws before the call, otherwise the status's integer
   * code is stored.
   */
  public void setStatus(OnClientStatus value) {
    qxwebJNI.MediaFileUpload_status_set(swigCPtr, this, value.swigValue());
  }

  /**
   * Throws IllegalArgumentException if the stored code matches none of the OnClientStatus
   * constants, rather than returning UnknownStatus.
   */
  public OnClientStatus getStatus() {
    return OnClientStatus.swigToEnum(qxwebJNI.MediaFileUpload_status_get(swigCPtr, this));
  }

  /**
   * This check, the three below and statusToUiText are evaluated by qxwebJNI on the current record
   * at each call; nothing is cached in Java.
   */
  public boolean isEmpty() {
    return qxwebJNI.MediaFileUpload_isEmpty(swigCPtr, this);
  }

  public boolean isUploaded() {
    return qxwebJNI.MediaFileUpload_isUploaded(swigCPtr, this);
  }

  public boolean isFailed() {
    return qxwebJNI.MediaFileUpload_isFailed(swigCPtr, this);
  }

  public boolean canRetry() {
    return qxwebJNI.MediaFileUpload_canRetry(swigCPtr, this);
  }

  public String statusToUiText() {
    return qxwebJNI.MediaFileUpload_statusToUiText(swigCPtr, this);
  }

  /**
   * Creates a fresh record and owns it, so delete or finalize will free it.
   */
  public MediaFileUpload() {
    this(qxwebJNI.new_MediaFileUpload(), true);
  }

/**
 * Enum-like set of client-facing outcomes; each constant's name is fixed here, while its integer
 * code is read from qxwebJNI when the class initializes.
 */
public final static class StatusForClient {
  public final static StatusForClient None = new StatusForClient("None", qxwebJNI.MediaFileUpload_StatusForClient_None_get());
  public final static StatusForClient Success = new StatusForClient("Success", qxwebJNI.MediaFileUpload_StatusForClient_Success_get());
  public final static StatusForClient ThirdPartySuccess = new StatusForClient("ThirdPartySuccess", qxwebJNI.MediaFileUpload_StatusForClient_ThirdPartySuccess_get());
  public final static StatusForClient PermanentFailure = new StatusForClient("PermanentFailure", qxwebJNI.MediaFileUpload_StatusForClient_PermanentFailure_get());
  public final static StatusForClient ThirdPartyFailure = new StatusForClient("ThirdPartyFailure", qxwebJNI.MediaFileUpload_StatusForClient_ThirdPartyFailure_get());
  public final static StatusForClient TemporaryFailure = new StatusForClient("TemporaryFailure", qxwebJNI.MediaFileUpload_StatusForClient_TemporaryFailure_get());

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * The fast path uses the code as an array index and accepts it only if that slot holds the same
   * code; e.g. code 3 finds swigValues[3] directly when the codes run 0 upward in declaration
   * order, otherwise a linear scan checks each constant, and an unmatched code such as -1 throws
   * IllegalArgumentException.
   */
  public static StatusForClient swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + StatusForClient.class + " with value " + swigValue);
  }

  /**
   * Name-only form numbers a constant one past the last code recorded in swigNext.
   */
  private StatusForClient(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  /**
   * The form every constant above uses: it stores the code read from qxwebJNI and moves swigNext
   * one past it.
   */
  private StatusForClient(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  /**
   * Alias form that copies another constant's code, so two names can share one value.
   */
  private StatusForClient(String swigName, StatusForClient swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  /**
   * Built after the constants in textual order, so no slot is null and the index matches
   * declaration order.
   */
  private static StatusForClient[] swigValues = { None, Success, ThirdPartySuccess, PermanentFailure, ThirdPartyFailure, TemporaryFailure };
  /**
   * This initializer runs after the constants are created, so after class load it holds 0 whatever
   * codes they set.
   */
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}

/**
 * Same pattern for storage-side states, with sixteen constants whose codes come from qxwebJNI.
 */
public final static class OnQliqStorStatus {
  public final static OnQliqStorStatus None = new OnQliqStorStatus("None", qxwebJNI.MediaFileUpload_OnQliqStorStatus_None_get());
  public final static OnQliqStorStatus BadRequest = new OnQliqStorStatus("BadRequest", qxwebJNI.MediaFileUpload_OnQliqStorStatus_BadRequest_get());
  public final static OnQliqStorStatus Misconfiguration = new OnQliqStorStatus("Misconfiguration", qxwebJNI.MediaFileUpload_OnQliqStorStatus_Misconfiguration_get());
  public final static OnQliqStorStatus TargetObjectNotFound = new OnQliqStorStatus("TargetObjectNotFound", qxwebJNI.MediaFileUpload_OnQliqStorStatus_TargetObjectNotFound_get());
  public final static OnQliqStorStatus PublicKeyMismatch = new OnQliqStorStatus("PublicKeyMismatch", qxwebJNI.MediaFileUpload_OnQliqStorStatus_PublicKeyMismatch_get());
  public final static OnQliqStorStatus QueuedForDownload = new OnQliqStorStatus("QueuedForDownload", qxwebJNI.MediaFileUpload_OnQliqStorStatus_QueuedForDownload_get());
  public final static OnQliqStorStatus Downloading = new OnQliqStorStatus("Downloading", qxwebJNI.MediaFileUpload_OnQliqStorStatus_Downloading_get());
  public final static OnQliqStorStatus QueuedForThirdPartyUpload = new OnQliqStorStatus("QueuedForThirdPartyUpload", qxwebJNI.MediaFileUpload_OnQliqStorStatus_QueuedForThirdPartyUpload_get());
  public final static OnQliqStorStatus RequestToThirdPartyFailed = new OnQliqStorStatus("RequestToThirdPartyFailed", qxwebJNI.MediaFileUpload_OnQliqStorStatus_RequestToThirdPartyFailed_get());
  public final static OnQliqStorStatus WaitingForThirdPartyNotification = new OnQliqStorStatus("WaitingForThirdPartyNotification", qxwebJNI.MediaFileUpload_OnQliqStorStatus_WaitingForThirdPartyNotification_get());
  public final static OnQliqStorStatus DownloadFailed = new OnQliqStorStatus("DownloadFailed", qxwebJNI.MediaFileUpload_OnQliqStorStatus_DownloadFailed_get());
  public final static OnQliqStorStatus DecryptionFailed = new OnQliqStorStatus("DecryptionFailed", qxwebJNI.MediaFileUpload_OnQliqStorStatus_DecryptionFailed_get());
  public final static OnQliqStorStatus ThirdPartyFailed = new OnQliqStorStatus("ThirdPartyFailed", qxwebJNI.MediaFileUpload_OnQliqStorStatus_ThirdPartyFailed_get());
  public final static OnQliqStorStatus IOError = new OnQliqStorStatus("IOError", qxwebJNI.MediaFileUpload_OnQliqStorStatus_IOError_get());
  public final static OnQliqStorStatus Stored = new OnQliqStorStatus("Stored", qxwebJNI.MediaFileUpload_OnQliqStorStatus_Stored_get());
  public final static OnQliqStorStatus ThirdPartySuccess = new OnQliqStorStatus("ThirdPartySuccess", qxwebJNI.MediaFileUpload_OnQliqStorStatus_ThirdPartySuccess_get());

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * Works as in StatusForClient: index hit first, then a scan over all sixteen, then
   * IllegalArgumentException.
   */
  public static OnQliqStorStatus swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + OnQliqStorStatus.class + " with value " + swigValue);
  }

  private OnQliqStorStatus(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private OnQliqStorStatus(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private OnQliqStorStatus(String swigName, OnQliqStorStatus swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  /**
   * If the codes are not 0 to 15 in this order, lookups still succeed through the linear scan in
   * swigToEnum, only more slowly.
   */
  private static OnQliqStorStatus[] swigValues = { None, BadRequest, Misconfiguration, TargetObjectNotFound, PublicKeyMismatch, QueuedForDownload, Downloading, QueuedForThirdPartyUpload, RequestToThirdPartyFailed, WaitingForThirdPartyNotification, DownloadFailed, DecryptionFailed, ThirdPartyFailed, IOError, Stored, ThirdPartySuccess };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}

/**
 * Codes stored by setStatus, returned by getStatus and used as a filter by MediaFileUploadDao;
 * eleven constants.
 */
public final static class OnClientStatus {
  public final static OnClientStatus UnknownStatus = new OnClientStatus("UnknownStatus", qxwebJNI.MediaFileUpload_UnknownStatus_get());
  public final static OnClientStatus PendingUploadStatus = new OnClientStatus("PendingUploadStatus", qxwebJNI.MediaFileUpload_PendingUploadStatus_get());
  public final static OnClientStatus UploadingStatus = new OnClientStatus("UploadingStatus", qxwebJNI.MediaFileUpload_UploadingStatus_get());
  public final static OnClientStatus UploadToCloudFailedStatus = new OnClientStatus("UploadToCloudFailedStatus", qxwebJNI.MediaFileUpload_UploadToCloudFailedStatus_get());
  public final static OnClientStatus UploadedToCloudStatus = new OnClientStatus("UploadedToCloudStatus", qxwebJNI.MediaFileUpload_UploadedToCloudStatus_get());
  public final static OnClientStatus FinalProcessingSuccesfulStatus = new OnClientStatus("FinalProcessingSuccesfulStatus", qxwebJNI.MediaFileUpload_FinalProcessingSuccesfulStatus_get());
  public final static OnClientStatus TemporaryQliqStorFailureErrorStatus = new OnClientStatus("TemporaryQliqStorFailureErrorStatus", qxwebJNI.MediaFileUpload_TemporaryQliqStorFailureErrorStatus_get());
  public final static OnClientStatus TargetNotFoundStatus = new OnClientStatus("TargetNotFoundStatus", qxwebJNI.MediaFileUpload_TargetNotFoundStatus_get());
  public final static OnClientStatus PermanentQliqStorFailureErrorStatus = new OnClientStatus("PermanentQliqStorFailureErrorStatus", qxwebJNI.MediaFileUpload_PermanentQliqStorFailureErrorStatus_get());
  public final static OnClientStatus ThirdPartySuccessStatus = new OnClientStatus("ThirdPartySuccessStatus", qxwebJNI.MediaFileUpload_ThirdPartySuccessStatus_get());
  public final static OnClientStatus ThirdPartyFailureStatus = new OnClientStatus("ThirdPartyFailureStatus", qxwebJNI.MediaFileUpload_ThirdPartyFailureStatus_get());

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * A code outside these eleven, as getStatus might read back, throws IllegalArgumentException
   * instead of mapping to UnknownStatus.
   */
  public static OnClientStatus swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + OnClientStatus.class + " with value " + swigValue);
  }

  private OnClientStatus(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private OnClientStatus(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private OnClientStatus(String swigName, OnClientStatus swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static OnClientStatus[] swigValues = { UnknownStatus, PendingUploadStatus, UploadingStatus, UploadToCloudFailedStatus, UploadedToCloudStatus, FinalProcessingSuccesfulStatus, TemporaryQliqStorFailureErrorStatus, TargetNotFoundStatus, PermanentQliqStorFailureErrorStatus, ThirdPartySuccessStatus, ThirdPartyFailureStatus };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}

/**
 * The four share targets used by setShareType and getShareType and as the filter of every
 * MediaFileUploadDao query by share type.
 */
public final static class ShareType {
  public final static ShareType Unknown = new ShareType("Unknown", qxwebJNI.MediaFileUpload_ShareType_Unknown_get());
  public final static ShareType QliqStor = new ShareType("QliqStor", qxwebJNI.MediaFileUpload_ShareType_QliqStor_get());
  public final static ShareType Emr = new ShareType("Emr", qxwebJNI.MediaFileUpload_ShareType_Emr_get());
  public final static ShareType Fax = new ShareType("Fax", qxwebJNI.MediaFileUpload_ShareType_Fax_get());

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * With codes 0 to 3, swigToEnum(2) returns Emr through the index path, while swigToEnum(4) fails
   * both paths and throws.
   */
  public static ShareType swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + ShareType.class + " with value " + swigValue);
  }

  private ShareType(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private ShareType(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private ShareType(String swigName, ShareType swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  /**
   * Order matches the constants above, which keeps the index fast path in swigToEnum usable.
   */
  private static ShareType[] swigValues = { Unknown, QliqStor, Emr, Fax };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}

}
