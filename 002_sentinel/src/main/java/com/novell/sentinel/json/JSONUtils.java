package com.novell.sentinel.json;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class JSONUtils {
	public static final String NULL = "null";
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	public static final char OBJECT_START = '{';
	public static final char OBJECT_END = '}';
	public static final char ARRAY_START = '[';
	public static final char ARRAY_END = ']';
	public static final char PAIR_SEPARATOR = ':';
	public static final char VALUE_SEPARATOR = ',';
	public static final char STRING_DELIMITER = '"';
	public static final char ESCAPE = '\\';
	private static final String EMPTY_STRING = "\"\"";
	// Escape sequences for the control characters 0x00 - 0x1F, indexed by character code.
	private static final String[] ESCAPE_SEQUENCES = {
		"\\u0000",
		"\\u0001",
		"\\u0002",
		"\\u0003",
		"\\u0004",
		"\\u0005",
		"\\u0006",
		"\\u0007",
		"\\b",
		"\\t",
		"\\n",
		"\\u000B",
		"\\f",		
		"\\r",
		"\\u000E",
		"\\u000F",
		"\\u0010",
		"\\u0011",
		"\\u0012",
		"\\u0013",
		"\\u0014",
		"\\u0015",
		"\\u0016",
		"\\u0017",
		"\\u0018",
		"\\u0019",
		"\\u001A",
		"\\u001B",
		"\\u001C",
		"\\u001D",
		"\\u001E",
		"\\u001F"
	};
	private static final Map<Character, Character>	ESCAPE_MAPPINGS = new TreeMap<Character, Character>(); 
	static {
		ESCAPE_MAPPINGS.put('"', '"');
		ESCAPE_MAPPINGS.put('\\', '\\');
		ESCAPE_MAPPINGS.put('/', '/');
		ESCAPE_MAPPINGS.put('b', '\b');
		ESCAPE_MAPPINGS.put('f', '\f');
		ESCAPE_MAPPINGS.put('n', '\n');
		ESCAPE_MAPPINGS.put('r', '\r');
		ESCAPE_MAPPINGS.put('t', '\t');
	}

	private static JSONDateHandler dateHandler = null;
	
	public static void setDateHandler(JSONDateHandler handler) {
		dateHandler = handler;
	}

	public static JSONDateHandler getDateHandler() {
		return dateHandler;
	}
	
	public static String toJSON(String name, String jsonValue) {
		return toJSON(name) + PAIR_SEPARATOR + jsonValue;
	}
	
	public static String toJSON(String value) {
		if (value == null) {
			return NULL;
		}
		if (value.length() == 0) {
			return EMPTY_STRING;
		}
		StringBuilder sb = new StringBuilder(value.length() + 2);
		sb.append(STRING_DELIMITER);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == STRING_DELIMITER
			||	c == ESCAPE
			) {
				sb.append(ESCAPE);
			}
			else if (c < ESCAPE_SEQUENCES.length) {
				sb.append(ESCAPE_SEQUENCES[c]);
				continue;
			}
			sb.append(c);
		}
		sb.append(STRING_DELIMITER);
		return sb.toString();
	}

	public static String toJSON(boolean value) {
		return (value ? TRUE : FALSE);
	}
	
	public static String toJSON(Boolean value) {
		return (value == null ? NULL : toJSON(value.booleanValue()));
	}
	
	public static String toJSON(short value) {
		return Short.toString(value);
	}
	
	public static String toJSON(Short value) {
		return (value == null ? NULL : toJSON(value.shortValue()));
	}
	
	public static String toJSON(char value) {
		return toJSON(new String(new char[] {value})); 
	}
	
	public static String toJSON(Character value) {
		return (value == null ? NULL : toJSON(value.charValue()));
	}
	
	public static String toJSON(int value) {
		return Integer.toString(value);
	}
	
	public static String toJSON(Integer value) {
		return (value == null ? NULL : toJSON(value.intValue()));
	}
	
	public static String toJSON(long value) {
		return Long.toString(value);
	}
	
	public static String toJSON(Long value) {
		return (value == null ? NULL : toJSON(value.longValue()));
	}
	
	public static String formatDate(Date value) {
		return getDateHandler().format(value);
	}
	
	public static String toJSON(Date value) {
		if (value == null) {
			return NULL;
		}
		return toJSON(formatDate(value));
	}

	public static String toJSON(boolean[] array) {
		if (array == null) {
			return NULL;
		}
		StringBuilder sb = new StringBuilder(array.length * FALSE.length() + array.length + 2);
		sb.append(ARRAY_START);
		boolean first = true;
		for (boolean value : array) {
			if (! first) {
				sb.append(VALUE_SEPARATOR);
			}
			sb.append(toJSON(value));
			first = false;
		}
		sb.append(ARRAY_END);
		return sb.toString();
	}
	
	public static String toJSON(Boolean[] array) {
		if (array == null) {
			return NULL;
		}
		StringBuilder sb = new StringBuilder(array.length * FALSE.length() + array.length + 2);
		sb.append(ARRAY_START);
		boolean first = true;
		for (Boolean value : array) {
			if (! first) {
				sb.append(VALUE_SEPARATOR);
			}
			sb.append(toJSON(value));
			first = false;
		}
		sb.append(ARRAY_END);
		return sb.toString();
	}

	public static class JSONValueException extends Exception {
        public JSONValueException(String msg) {
            super(msg);
        }

        public JSONValueException(String msg, Throwable cause) {
            super(msg, cause);
        }

        public JSONValueException(Throwable cause) {
            super(cause);
        }

    }

    public static class JSONNumberValueException extends JSONValueException {
    	public JSONNumberValueException(String msg) {
            super(msg);
        }
    	
    	public JSONNumberValueException(String msg, Throwable cause) {
            super(msg, cause);
        }
    	
    	public JSONNumberValueException(Throwable cause) {
            super(cause);
        }
    }
    
	public static String stringFromJSON(String jsonValue) throws JSONValueException {
		StringBuilder sb = new StringBuilder();
		boolean quotedString = false;
		int i = 0;
		if (jsonValue.length() > 0  &&  jsonValue.charAt(0) == STRING_DELIMITER) {
			i = 1;
			quotedString = true;
		}
		char c = (char) 0;
		boolean escaped = false;
		for (; i < jsonValue.length(); i++) {
			c = jsonValue.charAt(i);
			char lookahead = (i + 1 < jsonValue.length() ? jsonValue.charAt(i + 1) : (char) 0);
			escaped = (c == ESCAPE);
			if (c == ESCAPE) {
				if (lookahead == 'u') { 
					if (i + 5 >= jsonValue.length()) {
						throw new JSONValueException("Expecting four hexadecimal digits.");
					}
					char value = 0;
					// The four hex digits follow the "\\u" prefix.
					for (int j = 0; j < 4; j++) {
						char hexDigit = jsonValue.charAt(i + 2 + j);
						if (hexDigit >= '0' && hexDigit <= '9') {
							value += ((hexDigit - '0') << ((3 - j) * 4));
						}
						else if (hexDigit >= 'A' && hexDigit <= 'F') {
							value += ((hexDigit - 'A' + 10) << ((3 - j) * 4));
						}
						else if (hexDigit >= 'a' && hexDigit <= 'f') {
							value += ((hexDigit - 'a' + 10) << ((3 - j) * 4));
						}
						else {
							throw new JSONValueException("Invalid hexadecimal digit: '" + hexDigit + "'.");
						}
					}
					c = value;
					i += 5;
				}
				else {
					if (lookahead == (char) 0) {
						throw new JSONValueException("Unexpected end of value.");
					}
					Character value = ESCAPE_MAPPINGS.get(lookahead);
					if (value == null) {
						throw new JSONValueException("Invalid escape sequence: \"" + ESCAPE + lookahead + "\".");
					}
					c = value;
					i += 1;
				}
			}
			sb.append(c);
		}
		if (quotedString) {
			if (c != STRING_DELIMITER || escaped) {
				throw new JSONValueException("Expected ending double quote character.");
			}
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}
	
	public static boolean booleanFromJSON(String jsonValue) throws JSONValueException {
		Boolean value = booleanObjectFromJSON(jsonValue);
		if (value != null) {
			return value.booleanValue();
		}
		throw new JSONValueException("Expected true or false.");
	}
	
	public static Boolean booleanObjectFromJSON(String jsonValue) throws JSONValueException {
		String value = stringFromJSON(jsonValue);
		if (TRUE.equals(value)) {
			return Boolean.TRUE; 
		}
		if (FALSE.equals(value)) {
			return Boolean.FALSE; 
		}
		if (NULL.equals(value)) {
			return null; 
		}
		throw new JSONValueException("Expected true, false, or null.");
	}
	
	public static short shortFromJSON(String jsonValue) throws JSONValueException {
		Short value = shortObjectFromJSON(jsonValue);
		if (value == null) {
			throw new JSONNumberValueException("Expected a short value.");
		}
		return value.shortValue();
	}
	
	public static Short shortObjectFromJSON(String jsonValue) throws JSONValueException {
		String value = stringFromJSON(jsonValue);
		if (NULL.equals(value)) {
			return null;
		}
		try {
			return Short.valueOf(value, 10);
		}
		catch (NumberFormatException nfe) {
			throw new JSONNumberValueException("Expected a short value, or null.");
		}
	}
	
	public static char charFromJSON(String jsonValue) throws JSONValueException {
		Character value = charObjectFromJSON(jsonValue);
		if (value == null) {
			throw new JSONNumberValueException("Expected a char value.");
		}
		return value.charValue();
	}
	
	public static Character charObjectFromJSON(String jsonValue) throws JSONValueException {
		String value = stringFromJSON(jsonValue);
		if (NULL.equals(value)) {
			return null;
		}
		if (value.length() == 1) {
			return new Character(value.charAt(0));
		}
		throw new JSONValueException("Expected a single character or null.");
	}
	
	public static int intFromJSON(String jsonValue) throws JSONValueException {
		Integer value = intObjectFromJSON(jsonValue);
		if (value == null) {
			throw new JSONNumberValueException("Expected an int value.");
		}
		return value.intValue();
	}
	
	public static Integer intObjectFromJSON(String jsonValue) throws JSONValueException {
		String value = stringFromJSON(jsonValue);
		if (NULL.equals(value)) {
			return null;
		}
		try {
			return Integer.valueOf(value, 10);
		}
		catch (NumberFormatException nfe) {
			throw new JSONNumberValueException("Expected an int value, or null.");
		}
	}
	
	public static long longFromJSON(String jsonValue) throws JSONValueException {
		Long value = longObjectFromJSON(jsonValue);
		if (value == null) {
			throw new JSONNumberValueException("Expected a long value.");
		}
		return value.longValue();
	}
	
	public static Long longObjectFromJSON(String jsonValue) throws JSONValueException {
		String value = stringFromJSON(jsonValue);
		if (NULL.equals(value)) {
			return null;
		}
		try {
			return Long.valueOf(value, 10);
		}
		catch (NumberFormatException nfe) {
			throw new JSONNumberValueException("Expected a long value, or null.");
		}
	}
	
	public static Date dateFromISOString(String value) throws JSONValueException {
		try {
			return getDateHandler().parse(value);
		}
		catch (ParseException e) {
			throw new JSONValueException("Expected a date value.", e);
		}
	}

	public static Date dateFromJSON(String jsonValue) throws JSONValueException {
		String value = stringFromJSON(jsonValue);
		if (NULL.equals(value)) {
			return null;
		}
		return dateFromISOString(value);
	}	
}
