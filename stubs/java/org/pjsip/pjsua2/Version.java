// Stand-in for pjsua2's Version (native pjsip binding): the version of the Java SIP stack in use.
package org.pjsip.pjsua2;

public class Version {
  private final String full;

  Version(String full) {
    this.full = full;
  }

  public String getFull() {
    return full;
  }
}
