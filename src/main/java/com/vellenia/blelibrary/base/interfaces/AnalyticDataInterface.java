package com.vellenia.blelibrary.base.interfaces;

/**
 * Parses the device's reply to a command: the notification on notifiUuId() whose hex starts with
 * getTopString().
 */
public interface AnalyticDataInterface<T> {
    String notifiUuId();

    String getTopString();

    T analyticData(String data);

    /**
     * Receives the parsed reply.
     */
    interface ReturnDataInterface<T> {
        void returnValue(T data);

        void receiveComplete();
    }
}
