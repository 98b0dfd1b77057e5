// Stand-in for pjsua2's SendInstantMessageParam (native pjsip binding): an outgoing MESSAGE's body, type,
// headers, and the user data handed back with its final status.
package org.pjsip.pjsua2;

public class SendInstantMessageParam {
  String content = "";
  String contentType = "text/plain";
  private final SipTxOption txOption = new SipTxOption();
  SWIGTYPE_p_void userData;

  public void setContent(String value) {
    content = value;
  }

  public void setContentType(String value) {
    contentType = value;
  }

  public SipTxOption getTxOption() {
    return txOption;
  }

  public void setUserData(SWIGTYPE_p_void value) {
    userData = value;
  }
}
