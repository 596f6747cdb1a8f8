package com.novell.sentinel.client.bean;

import com.novell.sentinel.client.http.HttpException;

/**
 * Receives the octets that a get read, or the error.
 */
public interface OnOctetStreamLoad {

    void onLoad(byte[] data);

    void onError(HttpException e);
}
