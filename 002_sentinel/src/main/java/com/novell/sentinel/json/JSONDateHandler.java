/*
 * Pluggable date conversion that JSONUtils uses to format dates as JSON strings and to parse date
 * strings back.
 */
package com.novell.sentinel.json;

import java.text.ParseException;
import java.util.Date;

public interface JSONDateHandler {
	public String ISO_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	public Date parse(String date) throws ParseException;
	public String format(Date date);
}
