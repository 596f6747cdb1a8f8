/*
 * Lists the four HTTP methods that the requestor's request calls accept.
 */
package com.novell.sentinel.client.http;

public interface HttpRequestMethod {
    public enum HttpMethod {
        GET,
        PUT,
        POST,
        DELETE
    }
}
