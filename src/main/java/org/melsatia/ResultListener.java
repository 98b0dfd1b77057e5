/*
 * Callbacks a caller implements to receive errors, a SipResult, data items and completion.
 */
package org.melsatia;

public interface ResultListener<T> {

    public void onError(Throwable error);

    public void onSuccess(SipResult sipResult);

    public void onData(T data);

    public void onComplete();

}
