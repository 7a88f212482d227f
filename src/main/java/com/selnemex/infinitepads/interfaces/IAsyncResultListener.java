package com.selnemex.infinitepads.interfaces;

/**
 * An interface to handle asynchronous processing responses.
 */
public interface IAsyncResultListener<T> {
    /**
     * Receives the result of asynchronous work; T is chosen by the implementer.
     */
    void onResult(T result);
}
