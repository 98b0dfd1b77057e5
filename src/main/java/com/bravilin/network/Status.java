package com.bravilin.network;

/**
 * Network operation status.
 */
public enum Status {
    RUNNING,
    SUCCESS,
    FAILED
}
