// Stand-in for pjsua2's pjsip_status_code (native pjsip binding): a SIP status code. Any code a server
// answers with has a value, so this is a class with named constants rather than a closed enum.
package org.pjsip.pjsua2;

public final class pjsip_status_code {
  public static final pjsip_status_code PJSIP_SC_BAD_REQUEST = new pjsip_status_code(400);
  public static final pjsip_status_code PJSIP_SC_NOT_ACCEPTABLE = new pjsip_status_code(406);
  public static final pjsip_status_code PJSIP_SC_REQUEST_PENDING = new pjsip_status_code(491);
  public static final pjsip_status_code PJSIP_SC_UNDECIPHERABLE = new pjsip_status_code(493);

  private final int swigValue;

  private pjsip_status_code(int swigValue) {
    this.swigValue = swigValue;
  }

  public final int swigValue() {
    return swigValue;
  }

  static pjsip_status_code swigToEnum(int swigValue) {
    return new pjsip_status_code(swigValue);
  }
}
