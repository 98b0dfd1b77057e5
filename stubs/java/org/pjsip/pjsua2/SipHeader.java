// Stand-in for pjsua2's SipHeader (native pjsip binding): one extra header, name and value.
package org.pjsip.pjsua2;

public class SipHeader {
  String hName;
  String hValue;

  public void setHName(String value) {
    hName = value;
  }

  public void setHValue(String value) {
    hValue = value;
  }
}
