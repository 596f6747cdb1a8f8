package com.novell.sentinel.client.bean;

import com.novell.sentinel.client.http.HttpException;

/**
 * Receives the number of beans that a count found, or the error.
 */
public interface OnBeanCount {

    void onCount(long count);

    void onError(HttpException e);
}
