package com.vellenia.net;

/**
 * Receives the result of a request; it is called only when the request succeeded.
 */
public abstract class AbsRequestBack<T> {
    public abstract void requestSuccessBack(T t);
}
