package com.novell.sentinel.json.java;

import com.novell.sentinel.json.JSONDateHandler;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * JSON date format handler based upon <code>java.text.SimpleDateFormat</code>
 * tailored to Sentinel JSON date representations.
 * <p>
 * This is a singleton class. Get the singleton via <code>
 * {@link #getInstance()}</code>.
 * <p>
 * This class is thread-safe.
 */
public class JSONDateHandlerJava implements JSONDateHandler
{
    private static JSONDateHandlerJava singleton = new JSONDateHandlerJava();

    /**
     * The pattern ends in a quoted literal 'Z', so the time zone is not read from the text. The
     * constructor fixes it to UTC. Example: "2010-05-01T12:00:00.000Z" is 12:00 UTC.
     */
    private final DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    private JSONDateHandlerJava() {
        this.formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Get the singleton instance.
     * 
     * @return the singleton instance.
     */
    public static JSONDateHandlerJava getInstance() {
        return singleton;
    }

    public Date parse(String _date) throws ParseException {
        // SimpleDateFormat keeps mutable state, so every use of the shared formatter is serialized
        // on it.
        synchronized(formatter) {
            return this.formatter.parse(_date);
        }
    }

    public String format(Date _date) {
        synchronized(formatter) {
            return this.formatter.format(_date);
        }
    }
}
