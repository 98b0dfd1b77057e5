// Stand-in for pjsua2's SipTxOption (native pjsip binding): the extra headers of an outgoing request.
package org.pjsip.pjsua2;

public class SipTxOption {
  SipHeaderVector headers = new SipHeaderVector();

  public void setHeaders(SipHeaderVector value) {
    headers = value;
  }
}
