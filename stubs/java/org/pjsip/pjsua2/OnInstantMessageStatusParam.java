// Stand-in for pjsua2's OnInstantMessageStatusParam (native pjsip binding): the final status of an outgoing MESSAGE,
// with its user data and the answer (empty when none came).
package org.pjsip.pjsua2;

public class OnInstantMessageStatusParam {
  private final SWIGTYPE_p_void userData;
  private final String toUri;
  private final int code;
  private final SipRxData rdata;

  OnInstantMessageStatusParam(SWIGTYPE_p_void userData, String toUri, int code, SipRxData rdata) {
    this.userData = userData;
    this.toUri = toUri;
    this.code = code;
    this.rdata = rdata;
  }

  public SWIGTYPE_p_void getUserData() {
    return userData;
  }

  public String getToUri() {
    return toUri;
  }

  /** The status as received, also when it is no named SIP status code. */
  public int getCodeWithoutValidation() {
    return code;
  }

  public SipRxData getRdata() {
    return rdata;
  }
}
