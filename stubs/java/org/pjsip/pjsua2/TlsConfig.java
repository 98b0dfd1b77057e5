// Stand-in for pjsua2's TlsConfig (native pjsip binding): the TLS protocol version to use.
package org.pjsip.pjsua2;

public class TlsConfig {
  pjsip_ssl_method method;

  public void setMethod(pjsip_ssl_method value) {
    method = value;
  }
}
