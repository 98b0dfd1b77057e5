// Stand-in for pjsua2's TransportConfig (native pjsip binding): the local port (0: any free one) and TLS settings.
package org.pjsip.pjsua2;

public class TransportConfig {
  long port;
  private final TlsConfig tlsConfig = new TlsConfig();

  public void setPort(long value) {
    port = value;
  }

  public TlsConfig getTlsConfig() {
    return tlsConfig;
  }

  public void delete() {
  }
}
