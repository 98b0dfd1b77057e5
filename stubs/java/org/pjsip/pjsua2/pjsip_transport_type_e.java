// Stand-in for pjsua2's pjsip_transport_type_e (native pjsip binding): transport kinds, with the SIP transport name and IP version.
package org.pjsip.pjsua2;

public enum pjsip_transport_type_e {
  PJSIP_TRANSPORT_UDP(1, "udp", false),
  PJSIP_TRANSPORT_TCP(2, "tcp", false),
  PJSIP_TRANSPORT_TLS(3, "tls", false),
  PJSIP_TRANSPORT_TCP6(130, "tcp", true),
  PJSIP_TRANSPORT_TLS6(131, "tls", true);

  private final int swigValue;
  final String transport;
  final boolean ipv6;

  pjsip_transport_type_e(int swigValue, String transport, boolean ipv6) {
    this.swigValue = swigValue;
    this.transport = transport;
    this.ipv6 = ipv6;
  }

  public final int swigValue() {
    return swigValue;
  }

  static pjsip_transport_type_e swigToEnum(int swigValue) {
    for (pjsip_transport_type_e type : values()) {
      if (type.swigValue == swigValue) {
        return type;
      }
    }
    return PJSIP_TRANSPORT_UDP;
  }
}
