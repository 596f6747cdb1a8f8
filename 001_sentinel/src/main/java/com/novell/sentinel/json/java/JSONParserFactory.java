/*
 * Creates JSONParser objects backed by JSONParserImpl, from a Reader or from a byte stream decoded
 * with a named charset.
 */
package com.novell.sentinel.json.java;

import com.novell.sentinel.json.JSONParser;

import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * Factory for creating JSON parsers.
 */
public class JSONParserFactory
{
    /**
     * Protected, so callers go through newInstance() while subclasses can still be made.
     */
    protected JSONParserFactory() {
    }

    public static JSONParserFactory newInstance() {
        return new JSONParserFactory();
    }

    public JSONParser newParser(Reader _reader) {
        return new JSONParserImpl(_reader);
    }

    /**
     * A null stream or a null or empty encoding raises IllegalArgumentException.
     */
    public JSONParser newParser(InputStream _stream, String _charEncoding)
            throws UnsupportedEncodingException {
        return new JSONParserImpl(_stream, _charEncoding);
    }
}
