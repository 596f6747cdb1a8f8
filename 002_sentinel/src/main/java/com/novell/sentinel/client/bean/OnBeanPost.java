package com.novell.sentinel.client.bean;

import com.novell.sentinel.client.http.HttpException;

/**
 * Receives the URL of the object that a post created, or the error.
 */
public interface OnBeanPost {

    void onSuccess(String url);

    void onError(HttpException e);
}
