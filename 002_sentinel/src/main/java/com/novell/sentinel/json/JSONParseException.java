/*
 * Checked failure of JSONParser.parse, built from a message, an underlying cause, or both.
 */
package com.novell.sentinel.json;

public class JSONParseException extends Exception {
	public JSONParseException(String msg) {
        super(msg);
    }

    public JSONParseException(Throwable cause) {
        super(cause);
    }

    public JSONParseException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
