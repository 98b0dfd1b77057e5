package org.melsatia;

/**
 * The outcome of a successful operation, handed to ResultListener.onSuccess.
 */
public class SipResult {
}
