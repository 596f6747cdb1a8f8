package com.novell.sentinel.client.http.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Defines the parser-dependent functionality required for parse handling
 * of common requests.
 * This is flagged package-local to avoid general configuration.
 * @param <T> Parser class.
 */
interface JavaRequestorParserHandler<T>
{
	/**
	 * Indicates the media type.
	 *
	 * @return MediaType description String
	 */
	public String getMediaType ();

	/**
	 * Parses the parser-specific object for an embedded token parameter
	 *
	 * @param source Input stream
	 *
	 * @return Token value or null.
	 *
	 * @throws IOException on error
	 */
	public String getToken ( InputStream source )
	    throws IOException;

	/**
	 * Returns the stream-parser for the object
	 *
	 * @param source Input stream
	 *
	 * @return Working parser
	 * @throws IllegalArgumentException on error.
	 */
	public T getParser ( InputStream source );

	/**
	 * Send the parser data to the output stream.
	 *
	 * @param dest Output stream
	 * @param parser Data representation
	 *
	 * @throws IOException on error.
	 */
	public void sendData ( OutputStream dest, T parser )
	    throws IOException;

	/**
	 * Returns a NCAC SOAP FaultInfo equivalent.
	 *
	 * @param source Input stream
	 *
	 * @return SOAP-based FaultInfo
	 * @throws IOException on error.
	 */
	public JavaRequestorBase.NcacFault getNcacFault ( InputStream source )
	    throws IOException;
} // end interface JavaRequestorParserHandler
