package com.novell.sentinel.client.http;

/**
 * Receives the outcome of an http request: either the result or the error.
 */
public interface HttpResultHandler<T> {

    /**
     * Receives the response typed as the requestor's T; failures arrive through onError instead.
     */
    public void onSuccess(T result);

    public void onError(HttpException e);
}
