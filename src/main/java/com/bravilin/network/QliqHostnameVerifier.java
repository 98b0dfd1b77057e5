/*
 * Checks the server certificate name against the requested host during TLS, and on a mismatch
 * raises a full-screen alert, throttled through a timestamp kept in preferences. verify pulls the
 * CN from the first peer certificate's subject and hands it to matchesHostname, and only a match
 * returns true; no certificates, no CN or an SSLException all yield false. showRedirectAlert reads
 * and writes the last-alert time, so repeated failures within ALERT_TIMEOUT show nothing new.
 */
package com.bravilin.network;

import android.content.Context;
import android.content.Intent;

import com.bravilin.QliqPreferences;
import com.bravilin.R;
import com.bravilin.di.ApplicationContext;
import com.bravilin.ui.qliqconnect.QliqAlertFullScreen;
import com.bravilin.utils.Log;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.security.cert.X509Certificate;

public class QliqHostnameVerifier implements HostnameVerifier {
    public static final String TAG = QliqHostnameVerifier.class.getSimpleName();

    /**
     * Minimum gap between alerts in milliseconds: 30 * 60 * 1000 = 1,800,000.
     */
    public static final int ALERT_TIMEOUT = 30*60*1000; // 30 minutes

    private Context mAppContext;

    public QliqHostnameVerifier(@ApplicationContext Context appContext) {
        this.mAppContext = appContext;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
            try {
                X509Certificate []certs = session.getPeerCertificateChain();

                if (certs.length > 0 ) {
                    // Take the CN from the subject of the first certificate and match it against the host,
                    // allowing a wildcard for the left-most label only
                    java.security.Principal p = certs[0].getSubjectDN();
                    String s = p.getName();
                    Pattern pattern = Pattern.compile("CN=([^,]+)");
                    Matcher m = pattern.matcher(s);
                    if(m.find()) {
                        String certName = m.group(1).trim();
                        // The wildcard prefix is stripped only for the log text and the alert,
                        // e.g. *.b.c becomes b.c; matching still uses certName.
                        String cn = certName.replace("*.", "");

                        if (!matchesHostname(hostname, certName)) {
                            Log.e(TAG, "The HTTPS certificate domain \'" + cn + "\' does not match the requested host \'" + hostname + "\'");
                            showRedirectAlert(cn);
                            return false;
                        }
                        return true;
                    }
                }
            } catch (SSLException e) {
                Log.e(TAG, "HostnameVerifier Exception : " + e.toString());
            }

            return false;
        }

    private static boolean matchesHostname(String hostname, String certName) {
        if (hostname == null || certName == null) {
            return false;
        }
        String host = hostname.toLowerCase(Locale.US);
        String name = certName.toLowerCase(Locale.US);
        if (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }
        if (name.endsWith(".")) {
            name = name.substring(0, name.length() - 1);
        }
        if (host.isEmpty() || name.isEmpty()) {
            return false;
        }
        if (!name.startsWith("*.")) {
            return name.indexOf('*') < 0 && host.equals(name);
        }
        String suffix = name.substring(1);
        // For the pattern *.b.c the suffix is .b.c; a second dot after index 0 is required, so *.c
        // (suffix .c) is refused, and any further '*' is refused.
        if (suffix.indexOf('*') >= 0 || suffix.indexOf('.', 1) < 0 || !host.endsWith(suffix)) {
            return false;
        }
        String label = host.substring(0, host.length() - suffix.length());
        // The wildcard covers exactly one non-empty label: a.b.c leaves a and matches, x.a.b.c
        // leaves x.a and fails, and b.c never ends with .b.c.
        return !label.isEmpty() && label.indexOf('.') < 0;
    }

    private void showRedirectAlert(String cn) {
        //
        // Display network alert if it repeated "alert interval" time after displaying last alert
        //
        if (System.currentTimeMillis() <= (getLastRedirectAlertTime() + ALERT_TIMEOUT)) {
            return;
        }

        setLastRedirectAlertTime(System.currentTimeMillis());

        Intent intent = new Intent(mAppContext, QliqAlertFullScreen.class);
        // NEW_TASK is needed because the activity is started from an application context rather
        // than from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    	intent.putExtra("com.bravilin.ui.qliqconnect.extra.redirect", "http://" + cn);
        intent.putExtra("com.bravilin.ui.qliqconnect.extra.alarm", mAppContext.getString(R.string.ssl_redirect_message));
        mAppContext.startActivity(intent);
    }

    private static void setLastRedirectAlertTime(long alertTimestamp) {
        QliqPreferences.setLongValue("LAST_NETWORK_ALERT", alertTimestamp);
    }

    private static long getLastRedirectAlertTime() {
        return QliqPreferences.getLongValue("LAST_NETWORK_ALERT");
    }
}
