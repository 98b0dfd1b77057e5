/*
 * Java handle over a native object whose operations all go through pjsua2JNI. Instance methods
 * pass the held pointer with this object, and that pointer is zero after delete; static methods
 * need no instance. The no-argument constructor creates and owns the native object, and delete,
 * also reached from finalize, frees it at most once and zeroes the pointer.
 */
package org.pjsip.pjsua2;

public class QliqSip {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected QliqSip(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(QliqSip obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      // Only an owning handle frees native memory; the flag is cleared first so repeat calls skip
      // the free.
      if (swigCMemOwn) {
        swigCMemOwn = false;
        pjsua2JNI.delete_QliqSip(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public QliqSip() {
    this(pjsua2JNI.new_QliqSip(), true);
  }

  public static boolean shouldUseIPv6(String addr) {
    return pjsua2JNI.QliqSip_shouldUseIPv6(addr);
  }

  public void init(String host, String port, String tcpPort, String tlsPort, String turnServer, String turnUdpPort) {
    pjsua2JNI.QliqSip_init(swigCPtr, this, host, port, tcpPort, tlsPort, turnServer, turnUdpPort);
  }

  public boolean saveKeysForUser(String userId, String privateKey, String publicKey, String passphrase) {
    return pjsua2JNI.QliqSip_saveKeysForUser(swigCPtr, this, userId, privateKey, publicKey, passphrase);
  }

  public boolean initPingServer(String host, int port, int timeout) {
    return pjsua2JNI.QliqSip_initPingServer(swigCPtr, this, host, port, timeout);
  }

  public boolean pingServer() {
    return pjsua2JNI.QliqSip_pingServer(swigCPtr, this);
  }

  public SWIGTYPE_p_core__Crypto crypto() {
    long cPtr = pjsua2JNI.QliqSip_crypto(swigCPtr, this);
    // The returned wrapper never owns the native crypto object, and a zero pointer becomes null.
    return (cPtr == 0) ? null : new SWIGTYPE_p_core__Crypto(cPtr, false);
  }

  public static String mimeTypeEncrypted() {
    return pjsua2JNI.QliqSip_mimeTypeEncrypted();
  }

  public static String mimeTypeUndecipherable() {
    return pjsua2JNI.QliqSip_mimeTypeUndecipherable();
  }

  public static void sendLogoutRequest(int accId, String agent) {
    pjsua2JNI.QliqSip_sendLogoutRequest(accId, agent);
  }

  public static void shutdownAllTransports() {
    pjsua2JNI.QliqSip_shutdownAllTransports();
  }

  public static int currentThreadId() {
    return pjsua2JNI.QliqSip_currentThreadId();
  }

}
