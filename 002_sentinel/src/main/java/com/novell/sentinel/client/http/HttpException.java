package com.novell.sentinel.client.http;

/**
 * Collects all exceptions to be forwarded from http transport to processing.
 */
public class HttpException extends Exception {
    /**
     * HTTP status from the server; 0 means no code was supplied.
     */
    private final int code;


    public HttpException(String msg) {
        this(msg,0);
    }

    public HttpException(String msg, Throwable cause) {
        this(msg,cause,0);
    }

    public HttpException(Throwable cause) {
        // For a non-null cause, Throwable(Throwable) uses the cause's toString() as the message.
        super(cause);        
        code = 0;
    }

    public HttpException(String msg, int _code) {
        super(msg);
        code = _code;
    }

    public HttpException(String msg, Throwable cause, int _code) {
        super(msg,cause);
        code = _code;
    }

    /**
     * Overridden to prepend the code if supplied
     *
     * @return string representation of this exception
     */
    @Override
    public String getMessage() {
        // With code 404 and message "Not Found" this gives "404: Not Found"; code 0 leaves the
        // message unchanged.
        if (isCodeSet()) return "" + getCode() + ": " + super.getMessage();
        else return super.getMessage();
    }

    /**
     * Checks to see if the error code is set
     */
    public boolean isCodeSet() {
        return code != 0;
    }

    /**
     * @return the HTTP code returned from the server or 0 if not set
     */
    public int getCode() {
        return code;
    }


    
}
