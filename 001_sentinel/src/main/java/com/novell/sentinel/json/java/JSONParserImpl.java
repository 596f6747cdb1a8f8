package com.novell.sentinel.json.java;

import com.novell.sentinel.json.JSONHandler;
import com.novell.sentinel.json.JSONParseException;
import com.novell.sentinel.json.JSONParser;
import com.novell.sentinel.json.JSONUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.regex.Pattern;

/**
 * Implementation of the <code>JSONParser</code> interface.
 * <p>
 * Uses the JSONParser API to generate callbacks for each JSON event. The result
 * of a parse must create a legal JSON object as per the specification
 * (http://www
 * .ietf.org/rfc/rfc4627.txt?number=4627|http://www.json.org/)
 * <p>
 * A handler must be set prior to calling <code>parse()</code> via
 * <code>{@link #setHandler(JSONHandler)}</code>.
 * <p>
 * This class is not thread-safe and should be instantiated per parse execution.
 * It is assumed that exactly one stream of JSON data will be parsed when the
 * parser is constructed and that stream is considered owned by this instance.
 */
class JSONParserImpl implements JSONParser
{
    private static final String JSON_HANDLER_ERROR_FORMAT = "{0} error from JSON handler: {1}";

    /**
     * NONE exists only as the "no previous token" start value in the container loops. The scanner
     * never returns it.
     */
    private static enum TokenType
    {
        NONE,
        OBJECT_START,
        OBJECT_END,
        ARRAY_START,
        ARRAY_END,
        STRING,
        VALUE_SEPARATOR,
        PAIR_SEPARATOR,
        NULL,
        TRUE,
        FALSE,
        NUMBER,

        /** End of stream / nothing to read. */
        END;
    }

    /** The source of the character stream. */
    private final Reader reader;

    /** The lexical scanner. */
    private Scanner scanner;

    /** The registered handler for parse events. */
    private JSONHandler handler;

    /**
     * Create with a reader that handles the conversion from bytes to
     * characters.
     */
    JSONParserImpl(InputStream _in, String _charEncoding)
            throws UnsupportedEncodingException {
        // An empty encoding name is rejected here with the null cases, before InputStreamReader
        // sees it.
        if (_in == null || _charEncoding == null || _charEncoding.length() == 0) {
            throw new IllegalArgumentException(
                    "InputStream and character encoding must be supplied.");
        }

        this.reader = new InputStreamReader(_in, _charEncoding);
    }

    /** Create with an already configured reader. */
    JSONParserImpl(Reader _reader) {
        if (_reader == null) {
            throw new IllegalArgumentException(
                    "Reader must not be null.");
        }
        this.reader = _reader;
    }

    public JSONHandler getHandler() {
        return this.handler;
    }

    @Override
    public void setHandler(final JSONHandler _handler) {
        this.handler = _handler;
    }

    // ////////////////////////////////////////////////////////////////////////
    // Parse
    // ////////////////////////////////////////////////////////////////////////

    @Override
    public void parse() throws JSONParseException {
        // Every parse event goes to the handler, so without one nothing could be reported.
        if (this.handler == null) {
            throw new JSONParsePositionException(
                    "A JSONHandler must be set before parsing.");
        }

        // The scanner is built here, so line and column count from line 1 of whatever the reader
        // still has left.
        this.scanner = new Scanner(this.reader);

        // The top level must be an object or an array. An empty or all-whitespace stream ends as
        // an EOF error, and a bare scalar is rejected.
        final TokenType first = this.scanner.nextToken();
        switch (first) {
        case OBJECT_START:
            object();
            break;
        case ARRAY_START:
            array();
            break;
        case END:
            throw new JSONParseEOFException(
                    this.scanner.getLineNumber(),
                    this.scanner.getColumnNumber());
        default:
            throw new JSONParseUnexpectedException(
                    first.toString(),
                    this.scanner.getLineNumber(),
                    this.scanner.getColumnNumber());
        }

        /* Check that there is no trailing content. */
        final TokenType trailing = this.scanner.nextToken();
        if (trailing != TokenType.END) {

            throw new JSONParseUnexpectedException(
                    trailing.toString(),
                    this.scanner.getLineNumber(),
                    this.scanner.getColumnNumber());
        }
    }

    /**
     * 'object' is already consumed up until the first {@link TokenType} that is
     * <code>OBJECT_START</code> or comes after a <code>VALUE_SEPARATOR</code>.
     * 
     * @throws JSONParseException
     */
    private TokenType object()
        throws JSONParsePositionException {

        try {
            this.handler.startObject();

            // lastToken enforces separator rules. A key needs a preceding comma unless it is the
            // first pair, and the closing brace must not follow a comma.
            TokenType lastToken = TokenType.NONE;
            TokenType token;
            // count holds the number of pairs seen. A comma while it is 0 is a leading comma, as
            // in "{,", and a comma after a comma is rejected too.
            int count = 0;
            // line and column hold the position before the current token, so errors point to where
            // it began.
            int line = this.scanner.getLineNumber();
            int column = this.scanner.getColumnNumber();
            while ((token = this.scanner.nextToken()) != TokenType.OBJECT_END) {
                switch (token) {
                case VALUE_SEPARATOR:
                    if (count == 0 || lastToken == TokenType.VALUE_SEPARATOR) {
                        throw new JSONParseUnexpectedException(
                                token.toString(),
                                line,
                                column);
                    }
                    break;
                case STRING:
                    if (count > 0 && lastToken != TokenType.VALUE_SEPARATOR) {
                        throw new JSONParseUnexpectedException(
                                this.scanner.getStringValue(),
                                line,
                                column);
                    }
                    // objectValue consumes ':' and the value. It returns the value's last token,
                    // such as OBJECT_END for a nested object, so lastToken is never
                    // VALUE_SEPARATOR after a pair.
                    token = objectValue(this.scanner.getStringValue());
                    ++count;
                    break;
                case END:
                    throw new JSONParseEOFException(
                            line,
                            column);
                default:
                    throw new JSONParseUnexpectedException(
                            token.toString(),
                            line,
                            column);
                }
                lastToken = token;
                line = this.scanner.getLineNumber();
                column = this.scanner.getColumnNumber();
            }
            // This rejects a trailing comma such as {"a":1,}.
            if (lastToken == TokenType.VALUE_SEPARATOR) {
                throw new JSONParseUnexpectedException(
                        TokenType.OBJECT_END.toString(),
                        line,
                        column);
            }
            this.handler.endObject();

            // This is always OBJECT_END. Callers store it as their lastToken.
            return token;
        }
        catch (IOException ioe) {

            // Handler callbacks may throw IOException. It is reported at the current scanner
            // position with the innermost cause found by getCause.
            throw new JSONParsePositionException(
                    JSON_HANDLER_ERROR_FORMAT,
                    getCause(ioe),
                    this.scanner.getLineNumber(),
                    this.scanner.getColumnNumber());
        }
    }

    /**
     * 'value-key' is already consumed to the {@link TokenType} that programs
     * consider as the object's key.
     * 
     * @return token for the value in the key:value pair.
     * @throws JSONParseException
     */
    private TokenType objectValue(final String _valueKey)
        throws JSONParsePositionException {

        // This position is captured before ':' is read, so a missing ':' is reported right after
        // the key.
        final int line = this.scanner.getLineNumber();
        final int column = this.scanner.getColumnNumber();

        TokenType token = this.scanner.nextToken();
        if (token != TokenType.PAIR_SEPARATOR) {
            throw new JSONParseUnexpectedException(
                    token.toString(),
                    line,
                    column);
        }

        try {
            // The key is reported before the value, so the handler sees name() followed by exactly
            // one value or container event.
            this.handler.name(_valueKey);
            token = this.scanner.nextToken();
            switch (token) {
            case OBJECT_START:
                token = object();
                break;
            case ARRAY_START:
                token = array();
                break;
            case STRING:
            case NUMBER:
            case TRUE:
            case FALSE:
            case NULL:
                reportValue(token);
                break;
            case END:
                throw new JSONParseEOFException(
                        this.scanner.getLineNumber(),
                        this.scanner.getColumnNumber());
            default:
                throw new JSONParseUnexpectedException(
                        token.toString(),
                        line,
                        column);
            }

            // For scalars this is the scalar's own token. For containers it is the closing token.
            return token;
        }
        catch (IOException ioe) {

            throw new JSONParsePositionException(
                    JSON_HANDLER_ERROR_FORMAT,
                    getCause(ioe),
                    this.scanner.getLineNumber(),
                    this.scanner.getColumnNumber());
        }
    }

    /**
     * 'array' is already consumed up until it sees {@link TokenType} that is
     * <code>ARRAY_START</code> or comes after a
     * <code>VALUE_SEPARATOR</code>.
     * 
     * @throws JSONParseException
     */
    private TokenType array()
        throws JSONParsePositionException {

        try {
            this.handler.startArray();

            // count holds the number of elements. It rejects a leading comma and, together with
            // lastToken, two commas or two values with no comma between them.
            int count = 0;

            TokenType lastToken = TokenType.NONE;
            TokenType token;
            int line = this.scanner.getLineNumber();
            int column = this.scanner.getColumnNumber();
            while ((token = this.scanner.nextToken()) != TokenType.ARRAY_END) {
                switch (token) {
                case VALUE_SEPARATOR:
                    if (count == 0 || lastToken == TokenType.VALUE_SEPARATOR) {
                        throw new JSONParseUnexpectedException(
                                token.toString(),
                                line,
                                column);
                    }
                    break;
                case STRING:
                case NUMBER:
                case TRUE:
                case FALSE:
                case NULL:
                    if (count > 0 && lastToken != TokenType.VALUE_SEPARATOR) {
                        // This IOException is caught below and reported through the same
                        // handler-error path as callback failures.
                        throw new IOException(
                                "JSON: Expected value separator.");
                    }
                    reportValue(token);
                    ++count;
                    break;
                case OBJECT_START:
                    if (count > 0 && lastToken != TokenType.VALUE_SEPARATOR) {
                        throw new IOException(
                                "JSON: Expected value separator.");
                    }
                    // After a nested container, token becomes its closing token, so the next
                    // element still needs a comma first.
                    token = object();
                    ++count;
                    break;
                case ARRAY_START:
                    if (count > 0 && lastToken != TokenType.VALUE_SEPARATOR) {
                        throw new IOException(
                                "JSON: Expected value separator.");
                    }
                    token = array();
                    ++count;
                    break;
                case END:
                    throw new JSONParseEOFException(
                            this.scanner.getLineNumber(),
                            this.scanner.getColumnNumber());
                default:
                    throw new JSONParseUnexpectedException(
                            token.toString(),
                            line,
                            column);
                }
                lastToken = token;
                line = this.scanner.getLineNumber();
                column = this.scanner.getColumnNumber();
            }
            // This rejects a trailing comma such as [1,].
            if (lastToken == TokenType.VALUE_SEPARATOR) {
                throw new JSONParseUnexpectedException(
                        TokenType.ARRAY_END.toString(),
                        line,
                        column);
            }

            this.handler.endArray();

            return token;
        }
        catch (IOException ioe) {

            throw new JSONParsePositionException(
                    JSON_HANDLER_ERROR_FORMAT,
                    getCause(ioe),
                    this.scanner.getLineNumber(),
                    this.scanner.getColumnNumber());
        }
    }

    /**
     * Convert the <code>TokenType</code> to a value and pass to the handler.
     * 
     * @param _token the {&#64;link TokenType} to convert.
     * @throws IOException
     */
    private void reportValue(final TokenType _token)
        throws IOException {

        // Only scalar tokens reach here, so the default case handles NULL.
        switch (_token) {
        case STRING:
            this.handler.stringValue(this.scanner.getStringValue());
            break;
        case NUMBER:
            this.handler.numberValue(this.scanner.getNumberValue());
            break;
        case TRUE:
        case FALSE:
            // TRUE and FALSE both end up here. The scanner derives the boolean from the text it
            // stored.
            this.handler.booleanValue(this.scanner.getBooleanValue());
            break;
        default:
            this.handler.nullValue();
            break;
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // JSON Lexer
    // ////////////////////////////////////////////////////////////////////////

    /**
     * Lexical scanner for JSON tokens.
     */
    private static class Scanner
    {
        /**
         * Only these characters can form a bare token, so scanning stops at the first character
         * outside the set.
         */
        private static final String OTHER_CHARS = "0123456789.-+eEnulltrfas";

        private static final String NUMBER_EXP =
                // Integer part, no leading zeros.
                "-?(?:" +
                "0" +
                "|[1-9]\\d*" +
                ")" +
                // Optional fraction part, one or more digits.
                "(?:" +
                "(?:" +
                "\\.\\d+" +
                ")?" +
                // Optional exponential part, optional sign then one or more digits.
                "(?:" +
                "[eE][+-]?\\d+" +
                ")?" +
                ")?";

        private static final Pattern NUMBER_PATTERN =
                Pattern.compile(NUMBER_EXP);

        private final Reader reader;

        /** Explicit field used for look-ahead. */
        private int readahead = 0;

        private int lineNumber = 1;
        private int columnNumber = 0;

        private String string = null;

        Scanner(final Reader _reader) {
            this.reader = _reader;
        }

        String getStringValue() {
            // Each stored string can be taken only once. A second call gets null until the next
            // token sets it.
            String ret = this.string;
            this.string = null;
            return ret;
        }

        int getLineNumber() {
            return this.lineNumber;
        }

        int getColumnNumber() {
            return this.columnNumber;
        }

        String getNumberValue() {
            return getStringValue();
        }

        boolean getBooleanValue() {
            // nextToken stores exactly "true" or "false" for boolean tokens.
            return getStringValue().equals(JSONUtils.TRUE);
        }

        /**
         * Read a character from the stream. Stores the current location and
         * performs <code>\r</code> interpretation. Keeps the surface of the JSON
         * tokens to a \n.
         * 
         * @throws JSONParsePositionException
         */
        private int read() throws JSONParsePositionException {

            try {
                int c;
                if (this.readahead != 0) {
                    c = this.readahead;
                    this.readahead = 0;
                }
                else {
                    c = this.reader.read();
                }

                /* Fold a \r and single \n into a single \n for parsing. */
                if (c == '\r') {

                    final int temp = this.reader.read();
                    if (temp != '\n') {
                        // The character after a lone '\r' is kept for the next read. The column
                        // adjustment in pushback is undone by the increment just below.
                        pushback(temp);
                    }
                    c = '\n';
                }

                if (c == '\n') {
                    ++this.lineNumber;
                    this.columnNumber = 0;
                }
                // A newline resets the column to 0 and this increment follows, so "a\nb" puts 'a'
                // at line 1 column 1, '\n' at line 2 column 1, and 'b' at line 2 column 2.
                ++this.columnNumber;
                return c;
            }
            catch (IOException _e) {

                throw new JSONParsePositionException(
                        "{0} error reading JSON stream: {1}",
                        _e,
                        this.lineNumber,
                        this.columnNumber);
            }
        }

        /**
         * Pushback a single character leaving location/column data in a
         * state as if the character was never read.
         * 
         * @param _c the character to pushback to the the token stream.
         */
        private void pushback(final int _c) {
            // Only one character of look-ahead is held, and a second pushback before a read
            // replaces the first.
            this.readahead = _c;
            if (_c == '\n') {
                --this.lineNumber;
                this.columnNumber = 0;
            }
            else {
                --this.columnNumber;
            }
        }

        /**
         * Gets the next {@link TokenType} from the stream. Populates some
         * <code>String</code> values if needed.
         * 
         * @return {@link TokenType} found at the head of the stream.
         * @throws JSONParsePositionException
         */
        TokenType nextToken() throws JSONParsePositionException {

            int c;
            while(true) {

                c = read();
                if (c == -1) {
                    return TokenType.END;
                }
                if (c == JSONUtils.OBJECT_START) {
                    return TokenType.OBJECT_START;
                }
                else if (c == JSONUtils.OBJECT_END) {
                    return TokenType.OBJECT_END;
                }
                else if (c == JSONUtils.ARRAY_START) {
                    return TokenType.ARRAY_START;
                }
                else if (c == JSONUtils.ARRAY_END) {
                    return TokenType.ARRAY_END;
                }
                else if (c == JSONUtils.VALUE_SEPARATOR) {
                    return TokenType.VALUE_SEPARATOR;
                }
                else if (c == JSONUtils.PAIR_SEPARATOR) {
                    return TokenType.PAIR_SEPARATOR;
                }
                else if (c == JSONUtils.STRING_DELIMITER) {
                    this.string = scanString();
                    return TokenType.STRING;
                }
                else if (!isWhitespace((char) c)) {
                    break;
                }
            }

            /* NULL, true, false or a number. */
            pushback(c);
            int line = this.lineNumber;
            int column = this.columnNumber;
            String other = scanOther();
            if (JSONUtils.FALSE.equals(other)) {
                this.string = JSONUtils.FALSE;
                return TokenType.FALSE;
            }
            else if (JSONUtils.TRUE.equals(other)) {
                this.string = JSONUtils.TRUE;
                return TokenType.TRUE;
            }
            else if (JSONUtils.NULL.equals(other)) {
                // Nothing is stored for null, so the string from the previous token has already
                // been taken.
                return TokenType.NULL;
            }
            else if (isNumber(other)) {
                this.string = other;
                return TokenType.NUMBER;
            }
            else {
                // Text such as "nul" or "tru" ends here, reported at the start of the token.
                throw new JSONParseUnexpectedException(other, line, column);
            }
        }

        /**
         * Verifies that the given <code>String</code> is a number as per the
         * JSON specification rules.
         * 
         * @param _potentialNumber <code>String</code> to test as a number.
         * @return true if the string is a valid JSON number, false otherwise.
         */
        private boolean isNumber(final String _potentialNumber) {
            // matches() requires the whole text to fit the pattern, so "01" and "-" are both
            // rejected.
            return NUMBER_PATTERN.matcher(_potentialNumber).matches();
        }

        private boolean isWhitespace(final char _c) {
            // '\r' cannot arrive here, because read() folds it into '\n'.
            return _c == ' ' || _c == '\t' || _c == '\n' || _c == '\r';
        }

        private boolean isDisallowedStringChar(final char _c) {
            // Control characters below space, a bare quote and a bare backslash may not appear
            // unescaped inside a string.
            return _c < ' ' || _c == JSONUtils.STRING_DELIMITER || _c == JSONUtils.ESCAPE;
        }

        private boolean isOther(final char _c) {
            return OTHER_CHARS.indexOf(_c) != -1;
        }

        private String scanOther() throws JSONParsePositionException {

            final int line = this.lineNumber;
            final int column = this.columnNumber;

            final StringBuilder sb = new StringBuilder();
            int c;
            while(true) {
                c = read();
                if (!isOther((char) c)) {

                    // The delimiter that stopped the scan, such as ',' or ']', is returned to the
                    // stream for the next nextToken call.
                    pushback(c);
                    final String result = sb.toString();
                    try{
                        return JSONUtils.stringFromJSON(result);
                    }
                    catch(JSONUtils.JSONValueException _jve){
                        throw new JSONParseValueException(result, _jve, line, column);
                    }
                }
                sb.append((char) c);
            }
        }

        private String scanString() throws JSONParsePositionException {

            // This is the position just after the opening quote. It is used when the decoded
            // content is invalid.
            final int line = this.lineNumber;
            final int column = this.columnNumber;

            final StringBuilder sb = new StringBuilder();
            int c;
            while(true) {

                c = read();

                // Check for error or end of string.
                if (c == -1) {
                    // Unterminated string. The column is decremented because read() has already
                    // advanced past the point of failure.
                    throw new JSONParseUnexpectedException(
                            new EOFException(), this.lineNumber, this.columnNumber - 1);
                }
                else if (c == JSONUtils.STRING_DELIMITER) {
                    final String result = sb.toString();
                    try {
                        // Escape sequences are decoded here, once the whole raw text has been
                        // collected.
                        return JSONUtils.stringFromJSON(result);
                    }
                    catch(JSONUtils.JSONValueException _jve){
                        throw new JSONParseValueException(result, _jve, line, column);
                    }
                }

                // Check for, and scan an escape sequence.
                if (c == JSONUtils.ESCAPE) {

                    // The backslash and the escaped character are both kept as they are for later
                    // decoding. The escaped character skips the disallowed check, so \" does not
                    // end the string.
                    sb.append((char) c);

                    c = read();
                    if (c == -1) {
                        throw new JSONParseUnexpectedException(
                                new EOFException(), this.lineNumber, this.columnNumber - 1);
                    }
                }
                // Verify that it is an allowed character.
                else if (isDisallowedStringChar((char) c)) {
                    throw new JSONParseUnexpectedException(
                            Character.toString((char) c),
                            this.lineNumber,
                            this.columnNumber - 1);
                }

                // A printable ascii character.
                sb.append((char) c);
            }
        }
    }

    /**
     * Mines a Throwable and its causes for an IOException that has no more
     * causes associated with it.
     * 
     * @param _e <code>IOException</code> to sort out.
     * @return <code>Throwable</code> that caused the <code>IOException</code>,
     * or itself.
     */
    private static Throwable getCause(final IOException _e) {

        // This follows the cause chain only through IOExceptions. It stops at the first non-IO
        // cause, or at an IOException with no cause, and reports that.
        Throwable cause = _e;
        while (cause instanceof IOException &&
                cause.getCause() != null) {

            cause = cause.getCause();
        }

        return cause;
    }

    /**
     * Quotes a value for a message format, so that its apostrophes and braces
     * print as they are.
     */
    private static String quoted(final String _value) {
        return _value.replace("'", "''").replace("{", "'{'");
    }

    // ////////////////////////////////////////////////////////////////////////
    // Exception Classes
    // ////////////////////////////////////////////////////////////////////////

    /**
     * {@link JSONParseException} that includes positional information of the
     * error.
     */
    public static class JSONParsePositionException
        extends JSONParseException
    {
        private static final String POSITION_FORMAT =
                "Line {0}, column {1}:";

        /**
         * -1 means no position was supplied by a constructor.
         */
        private int lineNumber = -1;
        private int columnNumber = -1;

        public JSONParsePositionException(final String _message) {
            super(_message);
        }

        public JSONParsePositionException(final Throwable _cause) {
            super(_cause);
        }

        public JSONParsePositionException(
                final String _messageFormat,
                final int _lineNumber,
                final int _columnNumber) {
            // The position text fills {0} of the message format. Example: 3 and 7 become "Line 3,
            // column 7:".
            super(MessageFormat.format(_messageFormat,
                    MessageFormat.format(
                            POSITION_FORMAT,
                            Integer.valueOf(_lineNumber),
                            Integer.valueOf(_columnNumber))));

            this.lineNumber = _lineNumber;
            this.columnNumber = _columnNumber;
        }

        public JSONParsePositionException(
                final String _message,
                final Throwable _cause) {
            super(_message, _cause);
        }

        public JSONParsePositionException(
                final String _messageFormat,
                final Throwable _cause,
                final int _lineNumber,
                final int _columnNumber) {
            // {1} is filled with the cause's message, or with an empty string when there is no
            // cause.
            super(MessageFormat.format(_messageFormat,
                    MessageFormat.format(
                            POSITION_FORMAT,
                            Integer.valueOf(_lineNumber),
                            Integer.valueOf(_columnNumber)),
                            (_cause != null) ? _cause.getMessage() : ""),
                            _cause);

            this.lineNumber = _lineNumber;
            this.columnNumber = _columnNumber;
        }

        public int getLineNumber() {
            return this.lineNumber;
        }

        public int getColumnNumber() {
            return this.columnNumber;
        }
    }

    public static class JSONParseValueException
        extends JSONParsePositionException
    {
        public JSONParseValueException(
                final String _value,
                final int _lineNumber,
                final int _columnNumber) {
            super("{0} invalid JSON value: ''" + quoted(_value) + "''",
                    _lineNumber,
                    _columnNumber);
        }

        public JSONParseValueException(
                final String _value,
                final Throwable _cause,
                final int _lineNumber,
                final int _columnNumber) {
            // The cause is attached after construction because the delegated constructor takes
            // none.
            this(_value, _lineNumber, _columnNumber);
            initCause(_cause);
        }
    }

    /**
     * <code>JSONParseException</code> indicating that input was found that
     * either doesn't belong or isn't expected at the current stage of parsing.
     */
    public static class JSONParseUnexpectedException
        extends JSONParsePositionException
    {
        public JSONParseUnexpectedException(final String _value,
                final int _lineNumber,
                final int _columnNumber) {
            super("{0} unexpected input: ''" + quoted(_value) + "''",
                    _lineNumber,
                    _columnNumber);
        }

        public JSONParseUnexpectedException(final Throwable _t,
                final int _lineNumber,
                final int _columnNumber) {
            // Unterminated strings use this form, with the cause's message filling {1}.
            super("{0} unexpected end of input: {1}",
                    _t,
                    _lineNumber,
                    _columnNumber);
        }
    }

    /**
     * <code>JSONParseException</code> indicating the stream has ended before
     * the parse was complete.
     */
    public static class JSONParseEOFException
        extends JSONParsePositionException
    {
        public JSONParseEOFException(final int _lineNumber,
                final int _columnNumber) {
            super("{0}: unexpected end of input.",
                    _lineNumber,
                    _columnNumber);
        }
    }
}
