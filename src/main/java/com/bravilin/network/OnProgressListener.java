package com.bravilin.network;

/**
 * Progress listener that monitors a specific network request.
 */
public interface OnProgressListener {

    void transferred(long progress);
}
