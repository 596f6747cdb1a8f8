package com.novell.sentinel.client.bean;

import com.novell.sentinel.client.http.HttpException;

/**
 * Receives one page of a listing, or the error.
 */
public interface OnBeanPageLoad<B extends SentinelBean> {

    void onLoad(PagedBeanCollection<B> page);

    void onError(HttpException e);
}
