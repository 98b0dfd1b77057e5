// Stand-in for pjsua2's AccountRegConfig (native pjsip binding): the registrar, the extra REGISTER headers and the retry intervals.
package org.pjsip.pjsua2;

public class AccountRegConfig {
  String registrarUri;
  long timeoutSec = 300;
  long firstRetryIntervalSec;
  long retryIntervalSec = 300;
  SipHeaderVector headers = new SipHeaderVector();

  public void setRegistrarUri(String value) {
    registrarUri = value;
  }

  public void setFirstRetryIntervalSec(long value) {
    firstRetryIntervalSec = value;
  }

  public void setRetryIntervalSec(long value) {
    retryIntervalSec = value;
  }

  public void setHeaders(SipHeaderVector value) {
    headers = value;
  }
}
