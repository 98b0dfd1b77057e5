// Stand-in for pjsua2's AccountSipConfig (native pjsip binding): the digest credentials, the outbound proxy and the transport.
package org.pjsip.pjsua2;

public class AccountSipConfig {
  private final AuthCredInfoVector authCreds = new AuthCredInfoVector();
  private final StringVector proxies = new StringVector();
  int transportId = -1;

  public AuthCredInfoVector getAuthCreds() {
    return authCreds;
  }

  public StringVector getProxies() {
    return proxies;
  }

  public void setTransportId(int value) {
    transportId = value;
  }
}
