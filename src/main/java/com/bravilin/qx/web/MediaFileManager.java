/*
 * Exposes native media-file operations as static methods. Each takes a MediaFile or
 * MediaFileUpload wrapper and passes its raw pointer plus the object itself to qxwebJNI, with a
 * null wrapper becoming pointer 0. Directory paths are read and set through static native calls,
 * so they are not tied to any MediaFileManager instance. ResultCallback is a separately owned
 * native object whose constructor connects the Java instance to it; download takes one alongside
 * the file.
 */
package com.bravilin.qx.web;

public class MediaFileManager {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected MediaFileManager(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(MediaFileManager obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        qxwebJNI.delete_MediaFileManager(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public MediaFileManager() {
    this(qxwebJNI.new_MediaFileManager(), true);
  }

  public static boolean download(MediaFile mediaFile, MediaFileManager.ResultCallback callback) {
    // The file and the callback each go across as pointer plus object; a null callback is sent as
    // pointer 0.
    return qxwebJNI.MediaFileManager_download(MediaFile.getCPtr(mediaFile), mediaFile, MediaFileManager.ResultCallback.getCPtr(callback), callback);
  }

  public static boolean isDownloadInProgress(MediaFile mediaFile) {
    return qxwebJNI.MediaFileManager_isDownloadInProgress(MediaFile.getCPtr(mediaFile), mediaFile);
  }

  public static boolean decrypt(MediaFile mediaFile) {
    return qxwebJNI.MediaFileManager_decrypt(MediaFile.getCPtr(mediaFile), mediaFile);
  }

  public static boolean removeDecrypted(MediaFile mediaFile) {
    return qxwebJNI.MediaFileManager_removeDecrypted(MediaFile.getCPtr(mediaFile), mediaFile);
  }

  public static boolean remove(MediaFile mediaFile) {
    // The two remove overloads reach distinct native entry points, and Java picks one at compile
    // time from the argument's static type.
    return qxwebJNI.MediaFileManager_remove__SWIG_0(MediaFile.getCPtr(mediaFile), mediaFile);
  }

  public static boolean remove(MediaFileUpload upload) {
    return qxwebJNI.MediaFileManager_remove__SWIG_1(MediaFileUpload.getCPtr(upload), upload);
  }

  public static boolean setArchived(MediaFileUpload upload, boolean archived) {
    return qxwebJNI.MediaFileManager_setArchived(MediaFileUpload.getCPtr(upload), upload, archived);
  }

  public static String randomEncryptedPath(String ext) {
    // The overloads with and without an extension call separate native entry points.
    return qxwebJNI.MediaFileManager_randomEncryptedPath__SWIG_0(ext);
  }

  public static String randomEncryptedPath() {
    return qxwebJNI.MediaFileManager_randomEncryptedPath__SWIG_1();
  }

  public static String computeEncryptedPath(MediaFile mediaFile) {
    return qxwebJNI.MediaFileManager_computeEncryptedPath(MediaFile.getCPtr(mediaFile), mediaFile);
  }

  public static String computeDecryptedPath(MediaFile mediaFile) {
    return qxwebJNI.MediaFileManager_computeDecryptedPath(MediaFile.getCPtr(mediaFile), mediaFile);
  }

  public static String mediaFilesDirPath() {
    return qxwebJNI.MediaFileManager_mediaFilesDirPath();
  }

  public static void setMediaFilesDirPath(String path) {
    qxwebJNI.MediaFileManager_setMediaFilesDirPath(path);
  }

  public static String decryptedDirPath() {
    return qxwebJNI.MediaFileManager_decryptedDirPath();
  }

  public static void setDecryptedDirPath(String dirPath) {
    qxwebJNI.MediaFileManager_setDecryptedDirPath(dirPath);
  }

  public static void onUserSessionStarted() {
    qxwebJNI.MediaFileManager_onUserSessionStarted();
  }

  public static class ResultCallback {
    /**
     * Same ownership scheme as MediaFile: swigCMemOwn decides whether delete frees the native
     * object.
     */
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected ResultCallback(long cPtr, boolean cMemoryOwn) {
      swigCMemOwn = cMemoryOwn;
      swigCPtr = cPtr;
    }

    protected static long getCPtr(ResultCallback obj) {
      return (obj == null) ? 0 : obj.swigCPtr;
    }

    protected void finalize() {
      delete();
    }

    public synchronized void delete() {
      if (swigCPtr != 0) {
        if (swigCMemOwn) {
          swigCMemOwn = false;
          qxwebJNI.delete_MediaFileManager_ResultCallback(swigCPtr);
        }
        swigCPtr = 0;
      }
    }

    /**
     * Ownership is cleared first, so the following delete only zeroes the pointer and never frees
     * the native object.
     */
    protected void swigDirectorDisconnect() {
      swigCMemOwn = false;
      delete();
    }

    /**
     * The Java side stops owning the native object and tells the native side, so a later delete or
     * finalize leaves that object alive.
     */
    public void swigReleaseOwnership() {
      swigCMemOwn = false;
      qxwebJNI.MediaFileManager_ResultCallback_change_ownership(this, swigCPtr, false);
    }

    /**
     * Reverses swigReleaseOwnership, so delete will free the native object again.
     */
    public void swigTakeOwnership() {
      swigCMemOwn = true;
      qxwebJNI.MediaFileManager_ResultCallback_change_ownership(this, swigCPtr, true);
    }

    /**
     * Forwards the error code and text to the native run for this object's pointer.
     */
    public void run(int err, String errStr) {
      qxwebJNI.MediaFileManager_ResultCallback_run(swigCPtr, this, err, errStr);
    }

    public ResultCallback() {
      this(qxwebJNI.new_MediaFileManager_ResultCallback(), true);
      // Connects only after the native object exists, handing the native side this Java instance
      // with the pointer and the ownership flag, which is true here.
      qxwebJNI.MediaFileManager_ResultCallback_director_connect(this, swigCPtr, swigCMemOwn, true);
    }

  }

}
