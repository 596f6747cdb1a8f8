package com.novell.sentinel.client.bean;

import com.novell.sentinel.client.http.HttpException;

/**
 * Learns that a put succeeded, or receives the error.
 */
public interface OnBeanPut {

    void onSuccess();

    void onError(HttpException e);
}
