/*
 * A checked exception carrying a server error message, its error code as a string, optional
 * installer, redirect and action URLs, an action label and a remote-auth flag. LoginService fills
 * these from the reply's Error object.
 */
package com.bravilin.services.web;

/** {@link QliqWebError} is thrown when the web server returns a proper JSON error message. */
public class QliqWebError extends Exception {
 /**
  * Codes are strings compared against getErrorCode(). When the server sends no error_code,
  * LoginService stores an empty string, which matches none of them.
  */
 public static final String INVALID_CREDENTIALS = "100";
 public static final String ENFORCING_VERSION_UPGRADE = "101";
 public static final String MISC_ISSUE = "102";
 public static final String ACCESS_DENIED = "107";
 public static final String CONNECTION_ERROR = "10";
 public static final String JSON_VALIDATION_FAILED = "99";
 public static final String SERVER_UPGRADE = "503";
    public static final String DB_DISK_ERROR = "10000";    

    /**
     * All fields stay null or false unless a setter or the two-argument constructor sets them.
     */
    private String error_code;
    private String installer_url;
    private String redirect_url;
    private String actionUrl;
    private String actionLabel;
    private boolean isRemoteAuthError;
    
    
    public QliqWebError(String detailMessage) {
        super(detailMessage);
    }
    
    public QliqWebError(String detailMessage, String error_code) {
        super(detailMessage);
        setErrorCode(error_code);
    }

    /**
     * Keeps the cause but sets no error code.
     */
    public QliqWebError(String detailMessage, Throwable th) {
        super(detailMessage, th);
    }
    
    public String getErrorCode() {
        return error_code;
    }

    public void setErrorCode(String instance) {
        this.error_code = instance;
    }

    public void setInstallerUrl(String installer_url) {
        this.installer_url = installer_url;

    }

    public String getInstallerUrl() {
        return this.installer_url;
    }

    public void setRedirectUrl(String redirect_url) {
        this.redirect_url = redirect_url;
    }

    public String getRedirectUrl() {
        return this.redirect_url;
    }

    public String getActionUrl() {
        return this.actionUrl;
    }

    public String getActionLabel() {
        return this.actionLabel;
    }

    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    public void setActionLabel(String actionLabel) {
        this.actionLabel = actionLabel;
    }

    public boolean isRemoteAuthError() {
        return isRemoteAuthError;
    }

    public void setRemoteAuthError(boolean remoteAuthError) {
        isRemoteAuthError = remoteAuthError;
    }
}
