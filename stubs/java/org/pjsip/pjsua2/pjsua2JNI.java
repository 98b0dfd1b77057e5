/*
 * Stand-in for pjsua2JNI, the native side of the pjsip binding. QliqSip, OnNotifyParam and SipRxData stay
 * pointer-based: each "pointer" is a handle into a table of the Java objects that hold what the native
 * structs held. QliqSip's own part (the app maker's addition to pjsua2) keeps the user's identity and key
 * pairs, decides on IPv6, pings the SIP server and sends the logout request, through the Endpoint.
 */
package org.pjsip.pjsua2;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class pjsua2JNI {
  private static final Map<Long, Object> objects = new ConcurrentHashMap<>();
  private static final AtomicLong lastHandle = new AtomicLong();

  /** What a QliqSip holds: the identity and key pairs of its users, and where to ping. */
  static final class QliqSipData {
    String qliqId, email, logPath;
    final Map<String, String[]> keysByUser = new HashMap<>();
    String pingHost;
    int pingPort;
    pjsip_transport_type_e pingTransport;
  }

  static final class NotifyParamData {
    String fromUri, toUri;
    final long rdata = put(new StringBuilder());
  }

  private static long put(Object o) {
    long handle = lastHandle.incrementAndGet();
    objects.put(handle, o);
    return handle;
  }

  @SuppressWarnings("unchecked")
  private static <T> T get(long handle) {
    return (T) objects.get(handle);
  }

  static long new_SipRxData(String wholeMsg) {
    return put(new StringBuilder(wholeMsg));
  }

  static void delete_SipRxData(long cPtr) {
    objects.remove(cPtr);
  }

  static String SipRxData_wholeMsg_get(long cPtr, SipRxData self) {
    return pjsua2JNI.<StringBuilder>get(cPtr).toString();
  }

  public static long new_OnNotifyParam() {
    return put(new NotifyParamData());
  }

  public static void delete_OnNotifyParam(long cPtr) {
    NotifyParamData p = get(cPtr);
    objects.remove(cPtr);
    objects.remove(p.rdata);
  }

  public static void OnNotifyParam_fromUri_set(long cPtr, OnNotifyParam self, String value) {
    pjsua2JNI.<NotifyParamData>get(cPtr).fromUri = value;
  }

  public static String OnNotifyParam_fromUri_get(long cPtr, OnNotifyParam self) {
    return pjsua2JNI.<NotifyParamData>get(cPtr).fromUri;
  }

  public static void OnNotifyParam_toUri_set(long cPtr, OnNotifyParam self, String value) {
    pjsua2JNI.<NotifyParamData>get(cPtr).toUri = value;
  }

  public static String OnNotifyParam_toUri_get(long cPtr, OnNotifyParam self) {
    return pjsua2JNI.<NotifyParamData>get(cPtr).toUri;
  }

  /** The param holds its own copy of the message, as the native struct holds its rdata by value. */
  public static void OnNotifyParam_rdata_set(long cPtr, OnNotifyParam self, long rdataPtr, SipRxData rdata) {
    StringBuilder own = get(pjsua2JNI.<NotifyParamData>get(cPtr).rdata);
    own.setLength(0);
    own.append(pjsua2JNI.<StringBuilder>get(rdataPtr));
  }

  public static long OnNotifyParam_rdata_get(long cPtr, OnNotifyParam self) {
    return pjsua2JNI.<NotifyParamData>get(cPtr).rdata;
  }

  public static long new_QliqSip() {
    return put(new QliqSipData());
  }

  public static void delete_QliqSip(long cPtr) {
    objects.remove(cPtr);
  }

  /** True when the host has IPv6 addresses only (an IPv6-only or NAT64 network). */
  public static boolean QliqSip_shouldUseIPv6(String host) {
    try {
      for (InetAddress address : InetAddress.getAllByName(host)) {
        if (address instanceof Inet4Address) {
          return false;
        }
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public static void QliqSip_init(long cPtr, QliqSip self, String qliqId, String email, String publicKey,
                                  String privateKey, String keyPassword, String logPath) {
    QliqSipData d = get(cPtr);
    d.qliqId = qliqId;
    d.email = email;
    d.logPath = logPath;
    d.keysByUser.put(qliqId, new String[] {publicKey, privateKey, keyPassword});
  }

  public static boolean QliqSip_saveKeysForUser(long cPtr, QliqSip self, String userId, String publicKey,
                                                String privateKey, String passphrase) {
    pjsua2JNI.<QliqSipData>get(cPtr).keysByUser.put(userId, new String[] {publicKey, privateKey, passphrase});
    return true;
  }

  public static boolean QliqSip_initPingServer(long cPtr, QliqSip self, String host, int port, int transportType) {
    QliqSipData d = get(cPtr);
    d.pingHost = host;
    d.pingPort = port;
    d.pingTransport = pjsip_transport_type_e.swigToEnum(transportType);
    return true;
  }

  /** Sends an OPTIONS to the server set by initPingServer: true when it answers. */
  public static boolean QliqSip_pingServer(long cPtr, QliqSip self) {
    QliqSipData d = get(cPtr);
    Endpoint endpoint = Endpoint.instance;
    return endpoint != null && d.pingHost != null && endpoint.ping(d.pingHost, d.pingPort, d.pingTransport);
  }

  /** This stack keeps no crypto object of its own. */
  public static long QliqSip_crypto(long cPtr, QliqSip self) {
    return 0;
  }

  public static String QliqSip_mimeTypeEncrypted() {
    return "application/x-encrypted";
  }

  public static String QliqSip_mimeTypeUndecipherable() {
    return "application/x-undecipherable";
  }

  public static void QliqSip_sendLogoutRequest(int accId, String agent) {
    Endpoint endpoint = Endpoint.instance;
    Account account = (endpoint == null) ? null : endpoint.accounts.get(accId);
    if (account != null) {
      account.sendLogout(agent);
    }
  }

  public static void QliqSip_shutdownAllTransports() {
    Endpoint endpoint = Endpoint.instance;
    if (endpoint != null) {
      endpoint.shutdownTransports();
    }
  }

  public static int QliqSip_currentThreadId() {
    return (int) Thread.currentThread().getId();
  }
}
