/*
 * Callback pair reporting a public key download for a qliqId: key or error code.
 */
package com.bravilin.pjsip;

public interface PublicKeyDownloadListener {
    void onPublicKeyDownloaded(String qliqId, String key);

    void onPublicKeyDownloadFailed(String qliqId, int error);
}
