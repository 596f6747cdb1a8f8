package com.novell.sentinel.client.http;

/**
 * Very simple interface to download a url, parse the result and respond to success or failure
 *
 */
public interface HttpRequestor<T>  extends HttpRequestMethod {

    /**
     * <p>Makes a request to the given URL.</p>
     * <p>Upon completion of the operation, <var>onDone</var> is called with the result.</p>
     *
     * @param method  a valid HttpMethod
     * @param _url    the url
     * @param onDone how to process the result once it is available
     */
    public void request(HttpMethod method, String _url,  HttpResultHandler<T> onDone);

    /**
     * <p>same as above except it will pass the body to the server</p>
     * @param method a valid HttpMethod
     * @param _url    the url
     * @param body the body to pass to the server
     * @param onDone how to process the result once it is available
     */

    public void request(HttpMethod method, String _url,T body,  HttpResultHandler<T> onDone);

     /**
     * <p>same as #request(...) but operates on octets, as opposed to objects.
     * @param method - GET, POST, etc
     * @param  _url - the url to retrieve
     * @param onDone - how to process the result
     */
    public void octetRequest(HttpMethod method,String _url,  HttpResultHandler<byte[]> onDone);

    /**
     * <p>same as #octetRequest(...) but passes the body to the server
     * @param method - GET,POST,etc
     * @param _url - the url to retrieve
     * @param body - the body to pass to the server
     * @param onDone - how to process the result
     */
    public void octetRequest(HttpMethod method,String _url, byte[] body,  HttpResultHandler<byte[]> onDone);




    /**
     * @param localeName the locale name of the current locale
     */
    public void setLocaleName(String localeName);

    /**
     * @return the locale name of the current locale
     */
    public String getLocaleName();
}
