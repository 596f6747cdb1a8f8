package com.novell.sentinel.client.bean;

import com.novell.sentinel.client.http.HttpException;

/**
 * Receives the bean that a get read, or the error.
 */
public interface OnBeanLoad<B extends SentinelBean> {

    void onLoad(B bean);

    void onError(HttpException e);
}
