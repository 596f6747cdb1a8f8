/*
 * Receives a JSON document as a stream of events: container starts and ends, member names, and
 * scalar values. Each method returns a handler so calls can be chained. Numbers arrive as text.
 */
package com.novell.sentinel.json;

import java.io.IOException;

public interface JSONHandler {
	JSONHandler startObject() throws IOException;

	JSONHandler endObject() throws IOException;

	JSONHandler startArray() throws IOException;

	JSONHandler endArray() throws IOException;

	JSONHandler name(String valueName) throws IOException;

	JSONHandler stringValue(String value) throws IOException;

	JSONHandler numberValue(String numberValue) throws IOException;

	JSONHandler booleanValue(boolean booleanValue) throws IOException;

	JSONHandler nullValue() throws IOException;
}
