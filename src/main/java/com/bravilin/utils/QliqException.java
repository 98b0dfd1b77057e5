package com.bravilin.utils;

/**
 * A failure of the app's own processing, such as a web reply it cannot read.
 */
public class QliqException extends Exception {

    public QliqException(String message) {
        super(message);
    }

    public QliqException(String message, Throwable cause) {
        super(message, cause);
    }
}
