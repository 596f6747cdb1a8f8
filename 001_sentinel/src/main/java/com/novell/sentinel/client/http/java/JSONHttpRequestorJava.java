/*
 * Pooled JSON requestor: every hook the base class needs (media type, token reading, parsing,
 * sending and fault reading) is forwarded to one JavaRequestorJSONHandler. Constructing it joins
 * the shared worker pool, so each instance counts toward the pool's use count until shutdown is
 * called.
 */
package com.novell.sentinel.client.http.java;

import com.novell.sentinel.json.JSONParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class issues HTTP requests asynchronously.
 * 
 * The parser is {@link JSONParser}.
 * 
 */
public class JSONHttpRequestorJava
extends      HttpRequestorAsyncJava<JSONParser>
{
    /**
     * Created per instance; all five overrides go through it.
     */
    private final JavaRequestorParserHandler<JSONParser> parserHandler;
    
    public JSONHttpRequestorJava()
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
