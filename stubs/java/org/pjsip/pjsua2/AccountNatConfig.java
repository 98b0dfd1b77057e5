// Stand-in for pjsua2's AccountNatConfig (native pjsip binding): the NAT settings. This stack never rewrites its
// Contact and has no media, so of these only the SIP outbound instance id (sent in the REGISTER Contact) is used.
package org.pjsip.pjsua2;

public class AccountNatConfig {
  int contactRewriteUse;
  int contactUseSrcPort;
  boolean iceEnabled;
  String sipOutboundInstanceId;

  public void setContactRewriteUse(int value) {
    contactRewriteUse = value;
  }

  public void setContactUseSrcPort(int value) {
    contactUseSrcPort = value;
  }

  public void setIceEnabled(boolean value) {
    iceEnabled = value;
  }

  public void setSipOutboundInstanceId(String value) {
    sipOutboundInstanceId = value;
  }
}
