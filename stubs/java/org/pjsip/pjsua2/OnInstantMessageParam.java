// Stand-in for pjsua2's OnInstantMessageParam (native pjsip binding): an incoming MESSAGE.
package org.pjsip.pjsua2;

/**
 * Has no contact URI, unlike pjsua2's, which also gives the sender's Contact.
 */
public class OnInstantMessageParam {
  private final String fromUri;
  private final String toUri;
  private final String msgBody;
  private final String contentType;
  private final SipRxData rdata;

  OnInstantMessageParam(String fromUri, String toUri, String msgBody, String contentType, SipRxData rdata) {
    this.fromUri = fromUri;
    this.toUri = toUri;
    this.msgBody = msgBody;
    this.contentType = contentType;
    this.rdata = rdata;
  }

  public String getFromUri() {
    return fromUri;
  }

  public String getToUri() {
    return toUri;
  }

  public String getMsgBody() {
    return msgBody;
  }

  public String getContentType() {
    return contentType;
  }

  public SipRxData getRdata() {
    return rdata;
  }
}
