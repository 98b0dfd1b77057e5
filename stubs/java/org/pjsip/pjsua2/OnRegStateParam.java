// Stand-in for pjsua2's OnRegStateParam (native pjsip binding): a registration's final status, and the expiry the
// registrar granted (-1 when the registrar holds no binding for this device, as after an unREGISTER).
package org.pjsip.pjsua2;

public class OnRegStateParam {
  private final pjsip_status_code code;
  private final int expiration;

  OnRegStateParam(int code, int expiration) {
    this.code = pjsip_status_code.swigToEnum(code);
    this.expiration = expiration;
  }

  public pjsip_status_code getCode() {
    return code;
  }

  public int getExpiration() {
    return expiration;
  }
}
