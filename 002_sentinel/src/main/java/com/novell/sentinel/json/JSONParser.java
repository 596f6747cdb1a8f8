/*
 * A parser is given a JSONHandler and run with parse(), which reports failure as
 * JSONParseException.
 */
package com.novell.sentinel.json;

public interface JSONParser {
	void setHandler(JSONHandler handler);
	JSONHandler getHandler();
	void parse() throws JSONParseException;
}
