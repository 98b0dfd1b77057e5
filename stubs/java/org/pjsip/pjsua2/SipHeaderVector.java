// Stand-in for pjsua2's SipHeaderVector (native pjsip binding): a list of extra headers.
package org.pjsip.pjsua2;

public class SipHeaderVector extends java.util.ArrayList<SipHeader> {
}
