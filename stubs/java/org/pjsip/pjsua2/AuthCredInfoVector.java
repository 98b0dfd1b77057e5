// Stand-in for pjsua2's AuthCredInfoVector (native pjsip binding): a list of credentials.
package org.pjsip.pjsua2;

public class AuthCredInfoVector extends java.util.ArrayList<AuthCredInfo> {
}
