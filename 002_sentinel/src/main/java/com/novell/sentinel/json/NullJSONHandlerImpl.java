/*
 * A JSONHandler that accepts every event, does nothing with it, and returns itself for chaining.
 * Order is not checked, so any sequence of events passes. A subclass can override only the events
 * it needs and inherit silent no-ops for the rest.
 */
package com.novell.sentinel.json;

import java.io.IOException;

public class NullJSONHandlerImpl implements JSONHandler {
	/**
	 * Always throws IOException. Its JSONHandler return type lets an overriding method write
	 * return exception(); to reject an event.
	 */
	protected JSONHandler exception() throws IOException {
		throw new IOException("Unimplemented JSON handler method.");
	}

    /*-----------------------------------------------------------------------------------------------------------------
	JSONHandler implementation.
	-----------------------------------------------------------------------------------------------------------------*/
    public JSONHandler startObject() throws IOException {
    	return this;
    }
    
	public JSONHandler endObject() throws IOException {
		return this;
	}
	
	public JSONHandler startArray() throws IOException {
		return this;
	}
	
	public JSONHandler endArray() throws IOException {
		return this;
	}
	
	public JSONHandler name(String valueName) throws IOException {
		return this;
	}
	
	public JSONHandler stringValue(String value) throws IOException {
		return this;
	}
	
	public JSONHandler numberValue(String numberValue) throws IOException {
		return this;
	}
	
	public JSONHandler booleanValue(boolean booleanValue) throws IOException {
		return this;
	}
	
	public JSONHandler nullValue() throws IOException {
		return this;
	}
}
