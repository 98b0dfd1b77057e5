// Stand-in for pjsua2's pjsip_ssl_method (native pjsip binding): TLS versions, with their Java protocol names.
package org.pjsip.pjsua2;

public enum pjsip_ssl_method {
  PJSIP_TLSV1_2_METHOD(12, "TLSv1.2");

  private final int swigValue;
  final String protocol;

  pjsip_ssl_method(int swigValue, String protocol) {
    this.swigValue = swigValue;
    this.protocol = protocol;
  }

  public final int swigValue() {
    return swigValue;
  }
}
