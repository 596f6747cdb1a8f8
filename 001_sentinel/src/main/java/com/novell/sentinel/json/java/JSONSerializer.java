/*
 * Output sink for JSONSerializerBase: both write methods pass text straight to the Writer given to
 * the constructor or to setWriter.
 */
package com.novell.sentinel.json.java;

import com.novell.sentinel.json.JSONSerializerBase;

import java.io.IOException;
import java.io.Writer;

/**
 * Implementation of {@link JSONSerializerBase} using Java run-time writers to
 * generate the JSON text output.
 */
public class JSONSerializer
    extends JSONSerializerBase
{
    private Writer writer;

    /**
     * Leaves the writer null, so setWriter must be called before any write.
     */
    public JSONSerializer() {
        ;
    }

    public JSONSerializer(Writer _writer){
        setWriter(_writer);
    }

    public void setWriter(Writer _writer) {
        this.writer = _writer;
    }

    public Writer getWriter() {
        return this.writer;
    }

    /**
     * Neither flushes nor closes the writer; the caller owns it.
     */
    protected void write(String _value) throws IOException {
        this.writer.write(_value);
    }

    protected void write(char _value) throws IOException {
        this.writer.write(_value);
    }
}
