package com.novell.sentinel.client.bean;

import com.novell.sentinel.client.http.HttpException;

/**
 * Learns that a delete succeeded, or receives the error.
 */
public interface OnBeanDelete {

    void onSuccess();

    void onError(HttpException e);
}
