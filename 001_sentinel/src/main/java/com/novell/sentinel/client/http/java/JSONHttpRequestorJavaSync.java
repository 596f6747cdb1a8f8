/*
 * Same JSON handling as the pooled JSON requestor, forwarding every hook to a
 * JavaRequestorJSONHandler, but each request runs on the calling thread and its handler is called
 * before request returns.
 */
package com.novell.sentinel.client.http.java;

import com.novell.sentinel.json.JSONParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class issues HTTP requests synchronously.
 * 
 * The parser is {@link JSONParser}.
 * 
 */
public class JSONHttpRequestorJavaSync
extends      HttpRequestorSyncJava<JSONParser>
{
    /**
     * One handler per instance, used by all five overrides below.
     */
    private final JavaRequestorParserHandler<JSONParser> parserHandler;
    
    public JSONHttpRequestorJavaSync()
    {
        super();
        parserHandler = new JavaRequestorJSONHandler();
    }

    @Override
    protected String getMediaType()
    {
        return parserHandler.getMediaType();
    }

    @Override
    protected String getToken( InputStream _source ) throws IOException
    {
        return parserHandler.getToken( _source );
    }

    @Override
    protected JSONParser getParser( InputStream _source )
    {
        return parserHandler.getParser( _source );
    }

    @Override
    protected void sendData( OutputStream _dest, JSONParser _data )
    throws IOException
    {
        // The bytes written come from the handler; this class adds no encoding of its own.
        parserHandler.sendData( _dest, _data );
    }

    @Override
    protected NcacFault getNcacFault( InputStream _source ) throws IOException
    {
        return parserHandler.getNcacFault( _source );
    }
}
