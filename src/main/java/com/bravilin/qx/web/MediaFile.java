/*
 * Wraps a native media-file record held behind a long pointer: each getter, setter and query
 * forwards that pointer to a static native method in qxwebJNI. Ownership is tracked by
 * swigCMemOwn. The public constructor creates and owns a new native object, delete frees it at
 * most once and zeroes the pointer, and finalize calls delete when the collector reclaims the
 * wrapper. Status crosses the boundary as an int, converted by swigValue and swigToEnum. The
 * nested Direction, Status, MediaType and FileType classes share one enum pattern: each constant
 * holds a name and an int code, and a static array backs the reverse lookup.
 */
package com.bravilin.qx.web;

public class MediaFile {
  /**
   * Address of the native object; it becomes 0 once delete has run.
   */
  private transient long swigCPtr;
  /**
   * When true, delete frees the native object; when false, delete only forgets the pointer and
   * leaves freeing to the other owner.
   */
  protected transient boolean swigCMemOwn;

  /**
   * Wraps an existing pointer, and cMemoryOwn decides whether this wrapper frees it. Passing true
   * for a pointer that some other owner also frees would free it twice.
   */
  protected MediaFile(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Lets other wrappers pass this object to native calls; a null wrapper maps to pointer 0 instead
   * of throwing.
   */
  protected static long getCPtr(MediaFile obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Lets an object that was never deleted explicitly still be released when the collector
   * finalizes it.
   */
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized and guarded by the zero check, so a finalizer and an explicit call cannot both
   * free the same native object; a second call finds the pointer 0 and does nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        qxwebJNI.delete_MediaFile(swigCPtr);
      }
      // Zeroed even for non-owned wrappers, so after delete this wrapper no longer refers to any
      // native object.
      swigCPtr = 0;
    }
  }

  public void setDatabaseId(int value) {
    // Every accessor passes this along with the raw pointer, which keeps the wrapper reachable for
    // the length of the native call so finalize cannot free the object underneath it.
    qxwebJNI.MediaFile_databaseId_set(swigCPtr, this, value);
  }

  public int getDatabaseId() {
    return qxwebJNI.MediaFile_databaseId_get(swigCPtr, this);
  }

  public void setMime(String value) {
    qxwebJNI.MediaFile_mime_set(swigCPtr, this, value);
  }

  public String getMime() {
    return qxwebJNI.MediaFile_mime_get(swigCPtr, this);
  }

  public void setKey(String value) {
    qxwebJNI.MediaFile_key_set(swigCPtr, this, value);
  }

  public String getKey() {
    return qxwebJNI.MediaFile_key_get(swigCPtr, this);
  }

  public void setFileName(String value) {
    qxwebJNI.MediaFile_fileName_set(swigCPtr, this, value);
  }

  public String getFileName() {
    return qxwebJNI.MediaFile_fileName_get(swigCPtr, this);
  }

  public void setSize(long value) {
    qxwebJNI.MediaFile_size_set(swigCPtr, this, value);
  }

  public long getSize() {
    return qxwebJNI.MediaFile_size_get(swigCPtr, this);
  }

  public void setChecksum(String value) {
    qxwebJNI.MediaFile_checksum_set(swigCPtr, this, value);
  }

  public String getChecksum() {
    return qxwebJNI.MediaFile_checksum_get(swigCPtr, this);
  }

  public void setThumbnail(String value) {
    qxwebJNI.MediaFile_thumbnail_set(swigCPtr, this, value);
  }

  public String getThumbnail() {
    return qxwebJNI.MediaFile_thumbnail_get(swigCPtr, this);
  }

  public void setUrl(String value) {
    qxwebJNI.MediaFile_url_set(swigCPtr, this, value);
  }

  public String getUrl() {
    return qxwebJNI.MediaFile_url_get(swigCPtr, this);
  }

  public void setEncryptedFilePath(String value) {
    qxwebJNI.MediaFile_encryptedFilePath_set(swigCPtr, this, value);
  }

  public String getEncryptedFilePath() {
    return qxwebJNI.MediaFile_encryptedFilePath_get(swigCPtr, this);
  }

  public void setDecryptedFilePath(String value) {
    qxwebJNI.MediaFile_decryptedFilePath_set(swigCPtr, this, value);
  }

  public String getDecryptedFilePath() {
    return qxwebJNI.MediaFile_decryptedFilePath_get(swigCPtr, this);
  }

  public void setOriginalFilePath(String value) {
    qxwebJNI.MediaFile_originalFilePath_set(swigCPtr, this, value);
  }

  public String getOriginalFilePath() {
    return qxwebJNI.MediaFile_originalFilePath_get(swigCPtr, this);
  }

  public void setStatus(MediaFile.Status value) {
    // The enum crosses as its int code; a null value throws NullPointerException here, before any
    // native call.
    qxwebJNI.MediaFile_status_set(swigCPtr, this, value.swigValue());
  }

  public MediaFile.Status getStatus() {
    // An int from the native side that matches no Status constant makes swigToEnum throw
    // IllegalArgumentException.
    return MediaFile.Status.swigToEnum(qxwebJNI.MediaFile_status_get(swigCPtr, this));
  }

  public void setEncryptionMethod(String value) {
    qxwebJNI.MediaFile_encryptionMethod_set(swigCPtr, this, value);
  }

  public String getEncryptionMethod() {
    return qxwebJNI.MediaFile_encryptionMethod_get(swigCPtr, this);
  }

  public void setEncryptedKey(String value) {
    qxwebJNI.MediaFile_encryptedKey_set(swigCPtr, this, value);
  }

  public String getEncryptedKey() {
    return qxwebJNI.MediaFile_encryptedKey_get(swigCPtr, this);
  }

  public void setPublicKeyMd5(String value) {
    qxwebJNI.MediaFile_publicKeyMd5_set(swigCPtr, this, value);
  }

  public String getPublicKeyMd5() {
    return qxwebJNI.MediaFile_publicKeyMd5_get(swigCPtr, this);
  }

  /**
   * Allocates a fresh native object and owns it, so delete or finalize will free it.
   */
  public MediaFile() {
    this(qxwebJNI.new_MediaFile(), true);
  }

  /**
   * These queries are answered on the native side from the object's current fields; the Java side
   * caches nothing.
   */
  public boolean isEmpty() {
    return qxwebJNI.MediaFile_isEmpty(swigCPtr, this);
  }

  public String timestampToUiText() {
    return qxwebJNI.MediaFile_timestampToUiText(swigCPtr, this);
  }

  public String filePathForView() {
    return qxwebJNI.MediaFile_filePathForView(swigCPtr, this);
  }

  public boolean isCanView() {
    return qxwebJNI.MediaFile_isCanView(swigCPtr, this);
  }

  public boolean isCanDecrypt() {
    return qxwebJNI.MediaFile_isCanDecrypt(swigCPtr, this);
  }

  public boolean hasKeyToDecrypt() {
    return qxwebJNI.MediaFile_hasKeyToDecrypt(swigCPtr, this);
  }

  public boolean isCanDownload() {
    return qxwebJNI.MediaFile_isCanDownload(swigCPtr, this);
  }

  /**
   * Codes come from swigNext: SentDirection gets 0 and ReceivedDirection gets 1, so each code
   * equals its constant's index in swigValues.
   */
  public static final class Direction {
    public final static Direction SentDirection = new Direction("SentDirection");
    public final static Direction ReceivedDirection = new Direction("ReceivedDirection");

    public final int swigValue() {
      return swigValue;
    }

    public String toString() {
      return swigName;
    }

    public static Direction swigToEnum(int swigValue) {
      // Fast path: when the code is a valid index and the constant stored there carries that code,
      // it is returned directly. For example, swigToEnum(1) returns swigValues[1], which is
      // ReceivedDirection.
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      // Linear scan for codes that do not sit at their own array index, as can happen with
      // explicitly numbered constants.
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)
          return swigValues[i];
      // Reached when no constant has the code, e.g. swigToEnum(2) or any negative value.
      throw new IllegalArgumentException("No enum " + Direction.class + " with value " + swigValue);
    }

    /**
     * Implicit numbering: takes the counter's current value as the code and then advances the
     * counter.
     */
    private Direction(String swigName) {
      this.swigName = swigName;
      this.swigValue = swigNext++;
    }

    /**
     * Explicit numbering: fixes the code and restarts the counter after it, so a following
     * implicit constant gets swigValue + 1.
     */
    private Direction(String swigName, int swigValue) {
      this.swigName = swigName;
      this.swigValue = swigValue;
      swigNext = swigValue+1;
    }

    /**
     * Alias: shares another constant's code, and numbering continues after it.
     */
    private Direction(String swigName, Direction swigEnum) {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      swigNext = this.swigValue+1;
    }

    /**
     * Static fields initialize in textual order, so this array is built after the constants above
     * exist; declared before them, it would hold nulls.
     */
    private static Direction[] swigValues = { SentDirection, ReceivedDirection };
    /**
     * This initializer runs only after the constants have drawn their codes from the field's
     * default 0, so it just resets the counter and leaves their codes unchanged.
     */
    private static int swigNext = 0;
    private final int swigValue;
    private final String swigName;
  }

  /**
   * Codes are fetched from qxwebJNI while the class initializes. Its native methods must therefore
   * be linkable when Status is first used, and a code need not equal its array position.
   */
  public static final class Status {
    public final static Status NormalStatus = new Status("NormalStatus", qxwebJNI.MediaFile_NormalStatus_get());
    public final static Status ArchivedStatus = new Status("ArchivedStatus", qxwebJNI.MediaFile_ArchivedStatus_get());
    public final static Status DeletedStatus = new Status("DeletedStatus", qxwebJNI.MediaFile_DeletedStatus_get());
    public final static Status UploadedToQliqStorStatus = new Status("UploadedToQliqStorStatus", qxwebJNI.MediaFile_UploadedToQliqStorStatus_get());
    public final static Status UploadedToEmrStatus = new Status("UploadedToEmrStatus", qxwebJNI.MediaFile_UploadedToEmrStatus_get());
    public final static Status UploadedToFaxStatus = new Status("UploadedToFaxStatus", qxwebJNI.MediaFile_UploadedToFaxStatus_get());

    public final int swigValue() {
      return swigValue;
    }

    public String toString() {
      return swigName;
    }

    public static Status swigToEnum(int swigValue) {
      // If a native code differs from its constant's index, this check fails and the scan below
      // finds the constant instead.
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)
          return swigValues[i];
      throw new IllegalArgumentException("No enum " + Status.class + " with value " + swigValue);
    }

    private Status(String swigName) {
      this.swigName = swigName;
      this.swigValue = swigNext++;
    }

    /**
     * All six Status constants use this constructor, so swigNext ends at the last fetched code
     * plus one.
     */
    private Status(String swigName, int swigValue) {
      this.swigName = swigName;
      this.swigValue = swigValue;
      swigNext = swigValue+1;
    }

    private Status(String swigName, Status swigEnum) {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      swigNext = this.swigValue+1;
    }

    private static Status[] swigValues = { NormalStatus, ArchivedStatus, DeletedStatus, UploadedToQliqStorStatus, UploadedToEmrStatus, UploadedToFaxStatus };
    private static int swigNext = 0;
    private final int swigValue;
    private final String swigName;
  }

  /**
   * Numbered implicitly from 0 for UnknownMediaType to 5 for VideoMediaType in declaration order,
   * so codes 0 to 5 take the fast path.
   */
  public static final class MediaType {
    public final static MediaType UnknownMediaType = new MediaType("UnknownMediaType");
    public final static MediaType DocumentMediaType = new MediaType("DocumentMediaType");
    public final static MediaType AllMediaType = new MediaType("AllMediaType");
    public final static MediaType ImageMediaType = new MediaType("ImageMediaType");
    public final static MediaType AudioMediaType = new MediaType("AudioMediaType");
    public final static MediaType VideoMediaType = new MediaType("VideoMediaType");

    public final int swigValue() {
      return swigValue;
    }

    public String toString() {
      return swigName;
    }

    public static MediaType swigToEnum(int swigValue) {
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)
          return swigValues[i];
      throw new IllegalArgumentException("No enum " + MediaType.class + " with value " + swigValue);
    }

    private MediaType(String swigName) {
      this.swigName = swigName;
      this.swigValue = swigNext++;
    }

    private MediaType(String swigName, int swigValue) {
      this.swigName = swigName;
      this.swigValue = swigValue;
      swigNext = swigValue+1;
    }

    private MediaType(String swigName, MediaType swigEnum) {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      swigNext = this.swigValue+1;
    }

    /**
     * The array order must match the declaration order for the index fast path; if only one of
     * them is reordered, lookups fall through to the linear scan.
     */
    private static MediaType[] swigValues = { UnknownMediaType, DocumentMediaType, AllMediaType, ImageMediaType, AudioMediaType, VideoMediaType };
    private static int swigNext = 0;
    private final int swigValue;
    private final String swigName;
  }

  /**
   * Twelve implicit codes run from 0 for Unknown to 11 for Video. swigToEnum(8) takes the fast
   * path to Zip, while swigToEnum(12) misses both paths and throws.
   */
  public static final class FileType {
    public final static FileType Unknown = new FileType("Unknown");
    public final static FileType PlainText = new FileType("PlainText");
    public final static FileType Pdf = new FileType("Pdf");
    public final static FileType Ppt = new FileType("Ppt");
    public final static FileType Excel = new FileType("Excel");
    public final static FileType Rtf = new FileType("Rtf");
    public final static FileType Doc = new FileType("Doc");
    public final static FileType Binary = new FileType("Binary");
    public final static FileType Zip = new FileType("Zip");
    public final static FileType Image = new FileType("Image");
    public final static FileType Audio = new FileType("Audio");
    public final static FileType Video = new FileType("Video");

    public final int swigValue() {
      return swigValue;
    }

    public String toString() {
      return swigName;
    }

    public static FileType swigToEnum(int swigValue) {
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)
          return swigValues[i];
      throw new IllegalArgumentException("No enum " + FileType.class + " with value " + swigValue);
    }

    private FileType(String swigName) {
      this.swigName = swigName;
      this.swigValue = swigNext++;
    }

    private FileType(String swigName, int swigValue) {
      this.swigName = swigName;
      this.swigValue = swigValue;
      swigNext = swigValue+1;
    }

    private FileType(String swigName, FileType swigEnum) {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      swigNext = this.swigValue+1;
    }

    private static FileType[] swigValues = { Unknown, PlainText, Pdf, Ppt, Excel, Rtf, Doc, Binary, Zip, Image, Audio, Video };
    private static int swigNext = 0;
    private final int swigValue;
    private final String swigName;
  }

}
