// Stand-in for pjsua2's UaConfig (native pjsip binding): the User-Agent sent with every request.
package org.pjsip.pjsua2;

public class UaConfig {
  String userAgent;

  public void setUserAgent(String value) {
    userAgent = value;
  }
}
