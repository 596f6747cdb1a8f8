/*
 * Issues each request on the calling thread and calls the handler before returning, so a caller
 * can read whatever the handler stored as soon as request or octetRequest returns. Nothing is
 * queued and no threads are started.
 */
package com.novell.sentinel.client.http.java;

import com.novell.sentinel.client.http.HttpException;
import com.novell.sentinel.client.http.HttpRequestMethod.HttpMethod;
import com.novell.sentinel.client.http.HttpRequestor;
import com.novell.sentinel.client.http.HttpResultHandler;

/**
 * This class issues HTTP requests synchronously on the calling thread.
 */
public abstract class HttpRequestorSyncJava<T>
extends      JavaRequestorBase<T>
implements   HttpRequestor<T>
{
    @Override
    public void request( HttpMethod _method, String _url, HttpResultHandler<T> _resultHandler )
    {
        request( _method, _url, null, _resultHandler );
    }

    @Override
    public void request( HttpMethod _method, String _url, T _data, HttpResultHandler<T> _resultHandler )
    {
        try
        {
            // Blocks the caller until issueRequest finishes.
            T result = issueRequest( _method, _url, _data );
            
            _resultHandler.onSuccess( result );
        }
        catch (HttpException _e)
        {
            // Only HttpException is turned into onError; an unchecked exception thrown by
            // issueRequest or by onSuccess reaches the caller instead.
            _resultHandler.onError( _e );
        }
    }

    @Override
    public void octetRequest( HttpMethod _method, String _url, HttpResultHandler<byte[]> _resultHandler )
    {
        octetRequest( _method, _url, null, _resultHandler );
    }

    @Override
    public void octetRequest(
                              HttpMethod _method,
                              String _url,
                              byte[] _data,
                              HttpResultHandler<byte[]> _resultHandler)
    {
        try
        {
            // Same flow for raw bytes, with issueOctetRequest in place of issueRequest.
            byte[] result = issueOctetRequest( _method, _url, _data );

            _resultHandler.onSuccess( result );
        }
        catch ( HttpException _e )
        {
            _resultHandler.onError( _e );
        }
    }
}
