// Stand-in for pjsua2's AuthCredInfo (native pjsip binding): one digest credential (data type 0: a plain password).
package org.pjsip.pjsua2;

public class AuthCredInfo {
  final String scheme;
  final String realm;
  final String username;
  final int dataType;
  final String data;

  public AuthCredInfo(String scheme, String realm, String username, int dataType, String data) {
    this.scheme = scheme;
    this.realm = realm;
    this.username = username;
    this.dataType = dataType;
    this.data = data;
  }
}
