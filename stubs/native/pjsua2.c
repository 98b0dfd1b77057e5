/* Stand-in: an empty shared library, so that com.bravilin.pjsip.Sip keeps its System.loadLibrary("pjsua2"); the SIP work is done in Java by the org.pjsip.pjsua2 classes in stubs/java. */
