package com.novell.sentinel.client.http.java;

import com.novell.sentinel.json.JSONHandler;
import com.novell.sentinel.json.JSONParseException;
import com.novell.sentinel.json.JSONParser;
import com.novell.sentinel.json.JSONUtils;
import com.novell.sentinel.json.NullJSONHandlerImpl;
import com.novell.sentinel.json.java.JSONDateHandlerJava;
import com.novell.sentinel.json.java.JSONParserFactory;
import com.novell.sentinel.json.java.JSONSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * Defines the JSON handling of common requests.
 */
public class JavaRequestorJSONHandler
    implements JavaRequestorParserHandler<JSONParser>
{
	/**
	 * MediaType for JSON data
	 */
	public static final String MEDIA_TYPE = "application/json";

	/**
	 * Constructor.
	 */
	public JavaRequestorJSONHandler ()
	{
		// Dates in JSON are read and written through JSONUtils, which needs this handler.
		JSONUtils.setDateHandler ( JSONDateHandlerJava.getInstance () );
	} // end Constructor

	/**
	 * JSON-override for media-type
	 *
	 * @return JSON media type
	 */
	public String getMediaType ()
	{
		return MEDIA_TYPE;
	} // end getMediaType

	/**
	 * Parses the JSON object for an embedded token parameter
	 *
	 * @param source Input stream
	 *
	 * @return Token value or null.
	 *
	 * @throws IOException on error
	 */
	public String getToken ( final InputStream source )
	    throws IOException
	{
		try
		{
			// The response is decoded as UTF-8, the same encoding declared in the request headers.
			final JSONParser parser =
			    JSONParserFactory.newInstance().newParser (
			        source, JavaRequestorBase.CHAR_ENCODING );

			// This only handles token retrieval...
			final TokenHandler handler = new TokenHandler();
			// Only the token is extracted; all other JSON events are ignored.
			parser.setHandler ( handler );

			// Parse it
			parser.parse ();

			// Pull out the result...
			return handler.getToken ();
		} // end try
		catch ( final JSONParseException jpe )
		{
			// Parse errors become IOException to fit the declared contract; a missing "Token"
			// field instead returns null.
			throw new IOException ( jpe );
		} // end catch
	} // end getToken

	/**
	 * Returns the stream-parser for the JSON data
	 *
	 * @param is JSON input stream
	 *
	 * @return Working parser
	 * @throws IllegalArgumentException on error.
	 */
	public JSONParser getParser ( final InputStream is )
	{
		try
		{
			// Thrown unchecked because the interface method declares no checked exception; UTF-8
			// is always available on the platform.
			return JSONParserFactory.newInstance().newParser (
			    is, JavaRequestorBase.CHAR_ENCODING );
		} // end try
		catch ( final UnsupportedEncodingException usee )
		{
			// We mandate a character encoding!
			throw new IllegalArgumentException ( usee );
		} // end catch
	} // end getParser

	/**
	 * Send the JSON data to the output stream.
	 *
	 * @param os Output stream
	 * @param parser Data representation
	 *
	 * @throws IOException on error.
	 */
	public void sendData ( final OutputStream os, final JSONParser parser )
	    throws IOException
	{
		try
		{
			final Writer writer =
			    new OutputStreamWriter ( os, JavaRequestorBase.CHAR_ENCODING );
			// The serializer writes each parse event back out, re-encoding the document onto os.
			final JSONHandler handler = new JSONSerializer ( writer );

			// Connect the parser's events to the generator
			parser.setHandler ( handler );

			// Pump the data.
			parser.parse ();

			// Quiet close of the writer
			writer.close ();
		} // end try
		catch ( final JSONParseException jpe )
		{
			throw new IOException ( jpe );
		} // end catch
	} // end sendData

	/**
	 * Returns a NCAC SOAP FaultInfo equivalent.
	 *
	 * @param source Input stream
	 *
	 * @return JSON-based FaultInfo
	 * @throws IOException on error.
	 */
	public JavaRequestorBase.NcacFault getNcacFault ( final InputStream source )
	    throws IOException
	{
		// Any failure, including the IllegalArgumentException from getParser, becomes IOException.
		// JavaRequestorBase then falls back to the raw error text.
		try
		{
			// JSON document
			final JSONParser parser = getParser ( source );

			final NcacFaultHandler handler = new NcacFaultHandler();
			parser.setHandler ( handler );

			parser.parse ();

			// Fields absent from the document stay null in the fault.
			return handler.getFault ();
		} // end try
		catch ( final Throwable t )
		{
			// Exception conversion
			throw new IOException ( t );
		} // end catch
	} // end getNcacFault

	/**
	 * An internal JSON parser delegate to handle the token.
	 */
	private static class TokenHandler
	    extends NullJSONHandlerImpl
	{
		/**
		 * The token found in the JSON stream.
		 */
		private String token = null;

		/**
		 * Internal flag.  Indicates whether the next string event
		 * contains the token value.
		 */
		private boolean wantNext = false;

		/**
		 * Constructor.
		 */
		public TokenHandler ()
		{
			// Nothing special to do...
		} // end Consructor

		/**
		 * Returns the determined token value.
		 *
		 * @return token value or null.
		 */
		public String getToken ()
		{
			return this.token;
		} // end getToken

		/* (non-Javadoc)
		 * @see com.novell.sentinel.json.NullJSONHandlerImpl#name(java.lang.String)
		 */
		@Override
		public JSONHandler name ( final String name )
		{
			// Only a name immediately followed by a string value counts; any other name cancels a
			// pending match.
			if ( "Token".equals ( name ) )
			{
				this.wantNext = true;
			} // end if
			else
			{
				this.wantNext = false;
			} // end else

			return this;
		} // end name

		/* (non-Javadoc)
		 * @see com.novell.sentinel.json.NullJSONHandlerImpl#stringValue(java.lang.String)
		 */
		@Override
		public JSONHandler stringValue ( final String value )
		{
			// A "Token" field at any depth matches, and the last match wins.
			if ( this.wantNext )
			{
				this.token = value;
			} // end if

			// Cleared after every string, so one "Token" name claims at most the next string
			// value.
			this.wantNext = false;

			return this;
		} // end stringValue
	} // end TokenHandler

	/**
	 * Implements a JSON parser target to set up a JSON-case fault
	 * exception.
	 */
	private static class NcacFaultHandler
	    extends NullJSONHandlerImpl
	{
		/**
		 * The current code value.
		 */
		private String code = null;

		/**
		 * The current subcode value.
		 */
		private String subCode = null;

		/**
		 * The message associated with the code.
		 */
		private String message = null;

		/**
		 * The current NCAC JSON element..
		 */
		private String name = null;

		/**
		 * The current depth of structures.  This is used
		 * to select objects by context.
		 */
		private int depth = 0;

		/**
		 * Constructor.
		 */
		public NcacFaultHandler ()
		{
			// Nothing to do...
		} // end Constructor

		/**
		 * Generates and returns the processed fault representation.
		 *
		 * @return representation of an NCAC fault.
		 */
		public JavaRequestorBase.NcacFault getFault ()
		{
			return new JavaRequestorBase.NcacFault ( this.code, this.subCode, this.message );
		} // end getFault

		/* (non-Javadoc)
		 * @see com.novell.sentinel.json.NullJSONHandlerImpl#startObject()
		 */
		@Override
		public JSONHandler startObject ()
		{
			// Depth counts open objects, starting at 1 for the outermost.
			this.depth++;

			return this;
		} // end startObject

		/* (non-Javadoc)
		 * @see com.novell.sentinel.json.NullJSONHandlerImpl#endObject()
		 */
		@Override
		public JSONHandler endObject ()
		{
			this.depth--;

			return this;
		} // end endObject

		/* (non-Javadoc)
		 * @see com.novell.sentinel.json.NullJSONHandlerImpl#name(java.lang.String)
		 */
		@Override
		public JSONHandler name ( final String name )
		{
			this.name = name;
			return this;
		} // end name

		/* (non-Javadoc)
		 * @see com.novell.sentinel.json.NullJSONHandlerImpl#stringValue(java.lang.String)
		 */
		@Override
		public JSONHandler stringValue ( final String value )
		{
			// Name is cleared after each string, so a value pairs only with the name just before
			// it.
			if ( this.name != null )
			{
				// Check the current field name...
				if ( "Text".equals ( this.name ) )
				{
					this.message = value;
				} // end message
				else if ( "Value".equals ( this.name ) )
				{
					// Check the depth to figure out which was set...
					if ( this.depth == 3 )
					{
						// For example, {"a":{"b":{"Value":"c","d":{"Value":"s"}}}} gives code "c"
						// from depth 3 and subCode "s" from depth 4. "Value" fields at other
						// depths are ignored.
						this.code = value;
					} // end if
					else if ( this.depth == 4 )
					{
						this.subCode = value;
					} // end else if
				} // end value
			} // end if

			// Clear the current element name
			this.name = null;

			return this;
		} // end stringValue
	} // end NcacFaultHandler

} // end class JavaRequestorJSONHandler
