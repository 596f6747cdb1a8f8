package com.novell.sentinel.client.http.java;

import com.novell.sentinel.client.http.HttpException;
import com.novell.sentinel.client.http.HttpRequestMethod;
import com.novell.sentinel.uri.GenericURI;
import com.novell.sentinel.uri.UriConstructor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PushbackInputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Common handler for issuing HTTP requests and parsing the results.
 *
 * @param <T> Parser expected object type.
 */
public abstract class JavaRequestorBase<T>
{
	/**
	 * Encoding for character-encoded data
	 */
	public static final String CHAR_ENCODING = "UTF-8";

	/**
	 * MediaType for octet-stream data
	 */
	private final static String APPLICATION_OCTET_STREAM = "application/octet-stream";

	/**
	 * Path components of the authentication token service.
	 */
	private final static String[] TOKEN_PATH = {"SentinelAuthServices", "auth", "tokens"};

	// This object is used in-lieu of directly synchronizing on a
	// SecureRandom so that initialization of the SecureRandom does not have
	// to be done until necessary.
	private static Object randomGate = new Object();

	// Cacheable (shared) secure random for crypto operations.  After the
	// first initialization, this is a pre-initialized shared value.
	private static SecureRandom random = null;

	// Token value retrieved from successful authentication.
	private String token = null;

	// Overridden trust manager
	private TrustManager trustManager = null;

	// Overridden hostname verifier
	private HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

	// Overridden SSLSocketFactory
	private SSLSocketFactory socketFactory = null;

	// Locale for Accept-Language headers
	private String localeName = null;

	/**
	 * Set the locale override for the request.
	 *
	 * @param localeName Name of desired locale.  Null is acceptable.
	 */
	public void setLocaleName ( final String localeName )
	{
		// Null means no Accept-Language header is sent on later requests.
		this.localeName = localeName;
	}

	/**
	 * Get the configured locale override for the request.
	 *
	 * @return Name of desired locale.  Null is acceptable.
	 */
	public String getLocaleName ()
	{
		return this.localeName;
	}

	/**
	 * Authenticates a user's credentials and acquires the associated
	 * authentication token.
	 * <p>
	 * <b>Note:</b> The input <code>destination</code> is modified to
	 * contain the token-destination path if not already present.
	 *
	 * @param userDomainName User domain.
	 * @param password User password.
	 * @param destination Base service endpoint
	 *
	 * @throws HttpException on error.
	 */
	public void authenticate ( String userDomainName, String password,
	                           UriConstructor destination )
	    throws HttpException
	{
		try
		{
			// If we only have a host/port combination, append 
			// our token destination path.
			final GenericURI urlTest =
			    new GenericURI ( destination.toString() );
			// Only a destination with no path at all gets the token path appended; a destination
			// that already has a path is used as given. The caller's object is changed, so a
			// second call with the same destination does not append the path again.
			if ( urlTest.getPathComponents().isEmpty() )
			{
				destination.appendPath ( Arrays.asList ( TOKEN_PATH ) );
			} // end if

			// Initiate the request
			final HttpsURLConnection connection =
			    ( HttpsURLConnection ) new URL (
			        destination.toString() ).openConnection();
			// TLS settings and every request property must be in place before getInputStream
			// connects, because HttpURLConnection rejects them once it is connected. A non-https
			// URL fails the cast above, and that failure is wrapped as an HttpException at the
			// bottom of this method.
			connection.setSSLSocketFactory ( getSocketFactory () );
			connection.setHostnameVerifier ( getHostnameVerifier () );

			// Set the HTTP basic credentials inputs
			userDomainName += ( ':' + password );

			// ':' + password is string concatenation because password is a String. For example,
			// "a" and "b" become "a:b", which is UTF-8 bytes 61 3A 62, sent as "Basic YTpi".
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();

			final Writer w =
			    new OutputStreamWriter ( baos, CHAR_ENCODING );
			w.write ( userDomainName );
			// Closing flushes the writer's buffered characters into baos; without it the encoded
			// credentials could be empty.
			w.close();

			userDomainName = "Basic " + Base64.getEncoder().encodeToString ( baos.toByteArray() );

			// Do basic method setup.
			connection.setRequestProperty ( "Authorization", userDomainName );
			setLanguageHeaders ( connection );
			setMediaTypeHeaders ( connection );
			connection.setRequestMethod ( "POST" );

			// No request body is sent; the credentials travel only in the Authorization header.
			connection.setDoInput ( true );

			// Issue the request
			InputStream is;
			// getInputStream sends the request and throws IOException for error statuses, so the
			// status is inspected in the catch.
			try
			{
				// Access the result data
				is = connection.getInputStream ();
			}
			catch ( final IOException ioe )
			{
				// Failure case: If there is a response code, then emit
				// only an HTTP response code exception.
				if ( connection.getResponseCode () != -1 )
				{
					// A response code of -1 means no valid HTTP status was read; in that case the
					// original IOException is rethrown and then wrapped below.
					throw new HttpException ( connection.getResponseMessage (), connection
					    .getResponseCode () );
				} // end if

				// No response code = fall through to unhandled server exceptions.
				throw ioe;
			} // end catch

			// Use the implementation-specific parser to extract the token
			setSAMLToken ( getToken ( is ) );

		} // end try
		catch ( final HttpException he )
		{
			// HttpException passes through unchanged. This catch must stay ahead of the Throwable
			// catch, or the exception would be wrapped twice.
			throw he;
		} // end catch
		catch ( final Throwable t )
		{
			// Any other failure, such as a malformed URL or a parse error in getToken, is wrapped.
			throw new HttpException ( t );
		} // end catch

		return;
	} // end authenticate

	/**
	 * Issues a points-in-time delete of the provided credentials and token.
	 *
	 * @param userDomainName User domain.
	 * @param password User password.
	 * @param destination Base service endpoint.
	 * @throws HttpException on failure.
	 */
	public void deleteToken ( String userDomainName, String password,
	                          UriConstructor destination )
	    throws HttpException
	{
		// Without a token no request is made, and the method returns quietly.
		if ( ( getSAMLToken () == null ) ||
		     ( getSAMLToken ().length () == 0 ) )
		{
			// Nothing to delete without a token value.
			return;
		} // end if

		try
		{
			// If we only have a host/port combination, append 
			// our token destination path.
			final GenericURI urlTest =
			    new GenericURI ( destination.toString() );
			// As in authenticate, the path is added only when none exists. The token is then
			// appended as a further path component on every call, so a destination reused after
			// this call still carries that segment.
			if ( urlTest.getPathComponents().isEmpty() )
			{
				destination.appendPath ( Arrays.asList ( TOKEN_PATH ) );
			} // end if

			// Add in the token component.
			destination.appendPathComponent ( getSAMLToken () );

			// Initiate the request
			final HttpsURLConnection connection =
			    ( HttpsURLConnection ) new URL (
			        destination.toString() ).openConnection();
			connection.setSSLSocketFactory ( getSocketFactory () );
			connection.setHostnameVerifier ( getHostnameVerifier () );

			// Set the HTTP basic credentials inputs
			userDomainName += ( ':' + password );

			final ByteArrayOutputStream baos = new ByteArrayOutputStream();

			final Writer w =
			    new OutputStreamWriter ( baos, CHAR_ENCODING );
			w.write ( userDomainName );
			w.close();

			userDomainName = "Basic " + Base64.getEncoder().encodeToString ( baos.toByteArray() );

			// Do basic method setup.
			connection.setRequestProperty ( "Authorization", userDomainName );
			setLanguageHeaders ( connection );
			setMediaTypeHeaders ( connection );
			connection.setRequestMethod ( "DELETE" );

			connection.setDoInput ( true );

			// Issue the request
			try
			{
				// The response body is never read; only success or failure matters. The cached
				// token is cleared only after success, so on failure it is kept.
				connection.getInputStream ();
			}
			catch ( final IOException ioe )
			{
				// Failure case: If there is a response code, then emit
				// only an HTTP response code exception.
				if ( connection.getResponseCode () != -1 )
				{
					throw new HttpException ( connection.getResponseMessage (), connection
					    .getResponseCode () );
				} // end if

				// No response code = fall through to unhandled server exceptions.
				throw ioe;
			} // end catch

			// The token is no longer valid.
			setSAMLToken ( null );
		} // end try
		catch ( final HttpException he )
		{
			throw he;
		} // end catch
		catch ( final Throwable t )
		{
			throw new HttpException ( t );
		} // end catch

		return;
	} // end deleteToken

	/**
	 * Set the TrustManager to use for SSL connections.  If this is not
	 * preset, then a default TrustManager is used.
	 *
	 * @param tm trust manager to use
	 */
	public void setTrustManager ( final TrustManager tm )
	{
		// Null selects the platform default factory, but only if getSocketFactory has not cached a
		// factory yet.
		this.trustManager = tm;
	} // end setTrustManager

	/**
	 * Get the TrustManager to use for SSL connections.  If this is not
	 * preset, then a default TrustManager is used.
	 *
	 * @return current trust manager
	 */
	public TrustManager getTrustManager ()
	{
		return this.trustManager;
	} // end getTrustManager

	/**
	 * Set the HostnameVerifier to use for SSL connections.  If this is
	 * not preset, then the platform default verifier is used.
	 *
	 * @param hv hostname verifier instance to use
	 */
	public void setHostnameVerifier ( final HostnameVerifier hv )
	{
		// Check for unspecified parameter.
		if ( hv == null )
		{
			// Rejecting null keeps getHostnameVerifier non-null. The initial value is the platform
			// default captured when the instance is created.
			throw new IllegalArgumentException ( "HostnameVerifier parameter must not be null." );
		} // end if

		this.hostnameVerifier = hv;
	} // end setHostnameVerifier

	/**
	 * Get the HostnameVerifier to use for SSL connections.  If this is
	 * not preset, then the platform default verifier is used.
	 *
	 * @return current hostname verifier instance
	 */
	public HostnameVerifier getHostnameVerifier ()
	{
		return this.hostnameVerifier;
	} // end getHostnameVerifier

	/**
	 * Set the SSLSocketFactory to use for SSL connections.  If this is
	 * not preset, then the factory associated with the specified
	 * TrustManager is used.  A factory set here takes precedence over
	 * the TrustManager.
	 *
	 * @param ssf socket factory to use
	 */
	public void setSSLSocketFactory ( final SSLSocketFactory ssf )
	{
		// Passing null clears the cached factory, so the next getSocketFactory call rebuilds it
		// from the trust manager.
		this.socketFactory = ssf;
	} // end setSSLSocketFactory

	/**
	 * Get the SSLSocketFactory to use for SSL connections.  If this is
	 * not preset, then the factory associated with the specified
	 * TrustManager is used.  A factory set explicitly takes precedence
	 * over the TrustManager.
	 *
	 * @return current socket factory
	 */
	public SSLSocketFactory getSSLSocketFactory ()
	{
		// This can build and cache a factory as a side effect.
		return getSocketFactory();
	} // end getSSLSocketFactory

	/**
	 * Accessor to retrieve the cached SAML token value.
	 *
	 * @return last received SAML token.  Can be null.
	 */
	public String getSAMLToken ()
	{
		return this.token;
	} // end getSAMLToken

	/**
	 * Mutator to set the SAML token value for future requests.
	 *
	 * @param token new SAML token.  Can be null.
	 */
	public void setSAMLToken ( final String token )
	{
		this.token = token;
	} // end setSAMLToken

	/**
	 * Issue the given request, returning the configured parser that will
	 * receive the incoming data.
	 *
	 * @param method HTTP method
	 * @param path Accessor path
	 * @param addData Additional data to pass to service
	 *
	 * @return Parser that will receive the incoming data.
	 *
	 * @throws HttpException on error.
	 */
	protected T issueRequest ( final HttpRequestMethod.HttpMethod method, final String path,
	                           final T addData )
	    throws HttpException
	{
		// Declared outside the try so the error handling can still read the response code.
		HttpURLConnection connection = null;

		try
		{
			// Initiate the service request
			final URL url = new URL ( path );

			connection =
			    ( HttpURLConnection ) url.openConnection();

			// Plain http URLs skip the TLS settings.
			if ( connection instanceof HttpsURLConnection )
			{
				final HttpsURLConnection secureSocket =
				    ( HttpsURLConnection ) connection;
				secureSocket.setSSLSocketFactory ( getSocketFactory () );
				secureSocket.setHostnameVerifier ( getHostnameVerifier () );
			} // end if

			// Do basic method setup.
			connection.setRequestProperty ( "Authorization", "X-SAML "
			                                                 + getSAMLToken() );
			setLanguageHeaders ( connection );
			setMediaTypeHeaders ( connection );
			// The enum name must be a verb HttpURLConnection accepts, such as GET; otherwise it
			// throws ProtocolException, which is wrapped below.
			connection.setRequestMethod ( method.name() );

			// Document results are optional; an empty response
			// yields a null result.
			connection.setDoInput ( true );

			InputStream is;

			try
			{
				// Add the data stream to the message, if there is any
				if ( addData != null )
				{
					// setDoOutput must come before getOutputStream, otherwise the connection
					// refuses to open an output stream. A body is sent only when addData is
					// non-null.
					connection.setDoOutput ( true );
					final OutputStream os = connection.getOutputStream ();
					sendData ( os, addData );
					os.close ();
				} // end if

				// Issue the request
				is = connection.getInputStream ();

				// End of stream test...
				PushbackInputStream pin = new PushbackInputStream ( is );
				// One byte is read ahead to tell an empty body from real content. A
				// PushbackInputStream built this way holds exactly one byte, enough for the single
				// unread below.
				int nextByte = pin.read ();
				// An empty body falls through to the final return null.
				if ( nextByte == -1 )
				{
					// No data is the result of this service call
				}
				else
				{
					// Push the byte back into the stream and prepare to parse.
					pin.unread(nextByte);
					
					// Get a parser for the response data.
					return getParser ( pin );
				} // end else
			} // end try
			catch ( final IOException ioe )
			{
				// Failure case: If there is a response code, then emit
				// only an HTTP response code exception.
				if ( connection != null )
				{
					// With a real HTTP status, the error body is preferred over the bare status
					// message.
					if ( connection.getResponseCode () != -1 )
					{
						is = connection.getErrorStream ();
						if ( is != null )
						{
							// The whole error body is buffered so it can be parsed as a fault and,
							// if parsing fails, reused as plain text.
							final byte [] data = getErrorData ( is );
							try
							{
								final NcacFault nf =
								    getNcacFault ( new ByteArrayInputStream ( data ) );
								throw new HttpException ( nf.toString(), connection
								    .getResponseCode () );
							} // end try
							catch ( final IOException e )
							{
								// Unhandled exception in parsing error stream
								// Send out as the error content.
								final String value =
								    new String ( data, CHAR_ENCODING );
								// Fallback: the raw error body decoded as UTF-8 becomes the
								// message.
								throw new HttpException ( value, connection.getResponseCode () );
							} // end catch
						} // end if

						// No message associated with the error stream
						throw new HttpException ( connection.getResponseMessage (), connection
						    .getResponseCode () );
					} // end if
				} // end if

				// No response code = fall through to unhandled server exceptions.
				throw ioe;
			} // end catch
		} // end try
		catch ( final HttpException he )
		{
			throw he;
		} // end catch
		catch ( final Throwable t )
		{
			throw new HttpException ( t );
		} // end catch

		// Reached only when the response body was empty.
		return null; // Empty response.
	} // end issueRequest

	/**
	 * Issues an octet request and returns a byte array stream as a result.
	 *
	 * @param method HTTP method
	 * @param path Accessor path
	 * @param data Additional data to pass to service
	 *
	 * @return the octet data from the call
	 *
	 * @throws HttpException
	 */
	protected byte [] issueOctetRequest ( final HttpRequestMethod.HttpMethod method,
	                                      final String path,
	                                      final byte [] data )
	    throws HttpException
	{
		HttpURLConnection connection = null;

		try
		{
			// Initiate the service request
			final URL url = new URL ( path );
			connection =
			    ( HttpURLConnection ) url.openConnection();

			if ( connection instanceof HttpsURLConnection )
			{
				final HttpsURLConnection secureSocket =
				    ( HttpsURLConnection ) connection;
				secureSocket.setSSLSocketFactory ( getSocketFactory () );
				secureSocket.setHostnameVerifier ( getHostnameVerifier () );
			} // end if

			// Do basic method setup.
			connection.setRequestProperty ( "Authorization", "X-SAML "
			                                                 + getSAMLToken() );

			// Octet requests bypass setMediaTypeHeaders and setLanguageHeaders, so no charset and
			// no Accept-Language header are sent.
			connection.setRequestProperty ( "Accept", APPLICATION_OCTET_STREAM );
			connection.setRequestProperty ( "Content-Type", APPLICATION_OCTET_STREAM );

			connection.setRequestMethod ( method.name() );

			connection.setDoInput ( true );

			InputStream is;
			try
			{
				// Add the data stream to the message, if there is any
				if ( data != null )
				{
					connection.setDoOutput ( true );
					final OutputStream os = connection.getOutputStream ();

					// A zero-length array still opens the output and sends an empty body; only
					// null skips the body entirely.
					for ( final byte element : data )
					{
						os.write ( element );
					} // end for

					os.close ();
				} // end if

				// Issue the request
				is = connection.getInputStream ();

				final ByteArrayOutputStream baos =
				    new ByteArrayOutputStream();

				// The body is copied one byte at a time until read returns -1.
				int inData = 0;
				do
				{
					inData = is.read();
					if ( inData == -1 ) break;
					baos.write ( inData );
				}
				while ( true );

				// An empty body and a missing body both yield null; an empty array is never
				// returned.
				if ( baos.size () <= 0 ) return null;

				return baos.toByteArray ();
			} // end try
			catch ( final IOException ioe )
			{
				if ( connection != null )
				{
					// Failure case: If there is a response code, then emit
					// only an HTTP response code exception.
					if ( connection.getResponseCode () != -1 )
					{
						is = connection.getErrorStream ();
						if ( is != null )
						{
							final byte [] cData = getErrorData ( is );
							try
							{
								final NcacFault nf =
								    getNcacFault ( new ByteArrayInputStream ( cData ) );
								throw new HttpException ( nf.toString(), connection
								    .getResponseCode () );
							} // end try
							catch ( final IOException e )
							{
								// Unhandled exception in parsing error stream
								// Send out as the error content.
								final String value =
								    new String ( cData, CHAR_ENCODING );
								throw new HttpException ( value, connection.getResponseCode () );
							} // end catch
						} // end if

						// No message associated with the error stream
						throw new HttpException ( connection.getResponseMessage (), connection
						    .getResponseCode () );
					} // end if
				} // end if

				// No response code = fall through to unhandled server exceptions.
				throw ioe;
			} // end catch
		} // end try
		catch ( final HttpException he )
		{
			throw he;
		} // end catch
		catch ( final Throwable t )
		{
			throw new HttpException ( t );
		} // end catch
	} // end issueOctetRequest

	/**
	 * Instantiate or return a shared SSLSocketFactory based
	 * on whether a trust manager is defined.
	 *
	 * @return SSLSocketFactory
	 */
	protected SSLSocketFactory getSocketFactory ()
	{
		// Have we already instantiated the socket factory?
		if ( this.socketFactory == null )
		{
			// Can we instantiate it based on the pre-defined trust manager?
			final TrustManager tm = getTrustManager ();
			// The first call fixes the factory. A trust manager set afterwards has no effect until
			// setSSLSocketFactory(null) clears the cache.
			if ( tm != null )
			{
				try
				{
					final SSLContext context =
					    SSLContext.getInstance ( "TLS" );
					// Null key managers mean no client certificate is offered.
					context.init ( null, new TrustManager [] { getTrustManager () },
					      getSecureRandom () );
					this.socketFactory = context.getSocketFactory ();
				} // end try
				catch ( final Throwable t )
				{
					// Wrapped unchecked so the getters need no throws clause. The callers'
					// Throwable catches turn it into an HttpException.
					throw new RuntimeException ( "Error initializing SSLSocketFactory.", t );
				} // end catch
			} // end if
			else
			{
				// Use the default factory
				this.socketFactory =
				    ( SSLSocketFactory ) SSLSocketFactory.getDefault();
			} // end else
		} // end if

		return this.socketFactory;
	} // end getSocketFactory

	/**
	 * Utility function to get the the cached secure random value.
	 *
	 * @return SecureRandom used for cryptographic operations.
	 */
	protected SecureRandom getSecureRandom ()
	{
		// One SecureRandom is shared by all instances and created on first use. The lock guards
		// only its creation.
		synchronized ( JavaRequestorBase.randomGate )
		{
			if ( JavaRequestorBase.random == null )
			{
				JavaRequestorBase.random = new SecureRandom();
			} // end if
		} // end sync

		return JavaRequestorBase.random;
	} // end getSecureRandom

	/**
	 * Set the "Accept", "Accept-Charset" and "Content-Type" headers.
	 *
	 * @param request HTTP request
	 *
	 * @see #getMediaType()
	 */
	protected void setMediaTypeHeaders ( final HttpURLConnection request )
	{
		// Accept is media-type sensative.
		request.setRequestProperty ( "Accept", getMediaType() );
		// For example, a media type of "application/json" gives Accept "application/json" and
		// Content-Type "application/json; charset=UTF-8".
		request.setRequestProperty ( "Accept-Charset", CHAR_ENCODING );

		// Content-type is also media-type sensative.
		request.setRequestProperty ( "Content-Type", getMediaType() + "; "
		                                             + "charset=" + CHAR_ENCODING );
	} // end setMediaTypeHeaders

	/**
	 * Set the "Accept-Language" headers (if appropriate).
	 *
	 * @param request HTTP request
	 */
	protected void setLanguageHeaders ( final HttpURLConnection request )
	{
		// Set up the Locale header (if active)
		if ( this.localeName != null )
		{
			// The header is set only when a locale name was configured.
			request.setRequestProperty ( "Accept-Language", this.localeName );
		} // end if
	} // end setLanguageHeaders

	/**
	 * Get the implementation-specific media type
	 *
	 * @return the MediaType for header values
	 */
	abstract protected String getMediaType ();

	/**
	 * Parses the implementation-specific input to return the
	 * embedded token
	 *
	 * @param is Input stream
	 *
	 * @return Token value
	 *
	 * @throws IOException on error
	 */
	abstract protected String getToken ( InputStream is )
	    throws IOException;

	/**
	 * Sends the implementation-specific object to the provided
	 * output stream.
	 * <p>
	 * When used along side a parser generator, implementations
	 * should allow for the quiet closing of the output stream.
	 *
	 * @param os Output stream
	 * @param parser Parser to use for output (e.g. document
	 * representation.)
	 *
	 * @throws IOException on error.
	 */
	abstract protected void sendData ( OutputStream os, T parser )
	    throws IOException;

	/**
	 * Returns the configured parser for messages from the remote
	 * site.
	 *
	 * @param source Input stream
	 *
	 * @return Configured parser
	 */
	abstract protected T getParser ( InputStream source );

	/**
	 * Extracts an implementation-specific NcacFault-like exception
	 *
	 * @param is Input stream
	 *
	 * @return A close representation of the service's SOAP FaultInfo element.
	 * @throws IOException on error
	 */
	abstract protected NcacFault getNcacFault ( InputStream is )
	    throws IOException;

	/**
	 * Quick inner-class to represent an API-generic form of the
	 * SOAP XML generated NcacFault objects.
	 */
	protected static class NcacFault
	{
		/**
		 * Any of the three fields may be null.
		 */
		private final String code;

		private final String subCode;

		private final String message;

		public NcacFault ( final String code, final String subCode,
		                   final String message )
		{
			this.code = code;
			this.subCode = subCode;
			this.message = message;
		} // end Constructor

		public String getCode ()
		{
			return this.code;
		} // end getCode

		public String getSubCode ()
		{
			return this.subCode;
		} // end getSubCode

		public String getMessage ()
		{
			return this.message;
		} // end getMessage

		@Override
		public String toString ()
		{
			final StringBuilder sb = new StringBuilder();

			// For example, code "C", subCode null and message "m" give "C: m"; a null code prints
			// as "null".
			sb.append ( getCode () );
			if ( getSubCode() != null )
			{
				sb.append ( ": " );
				sb.append ( getSubCode() );
			} // end if
			if ( getMessage() != null )
			{
				sb.append ( ": " );
				sb.append ( getMessage() );
			} // end if
			return sb.toString ();
		} // end toString
	} // end NcacFault

	/**
	 * Returns the whole stream, or null if any read fails. The stream is closed only when reading
	 * succeeds.
	 */
	private static byte [] getErrorData ( final InputStream is )
	{
		try
		{
			final ByteArrayOutputStream baos =
			    new ByteArrayOutputStream();

			int inData = 0;
			while ( ( inData = is.read() ) != -1 )
			{
				baos.write ( inData );
			} // end while
			is.close ();
			return baos.toByteArray ();
		} // end try
		catch ( final Throwable t )
		{
			// Unreadable error data.
			return null;
		} // end catch

	} // end getErrorData

	/**
	 * Test TrustManager.  DO NOT USE.
	 */
	public static class TestTrustManager
	    implements X509TrustManager
	{

		/* (non-Javadoc)
		 * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[], java.lang.String)
		 */
		@Override
		public void checkClientTrusted ( final X509Certificate [] chain,
		                                 final String authType )
		    throws CertificateException
		{
			// Defer to the platform's default trust decisions.
			getDefaultTrustManager ().checkClientTrusted ( chain, authType );
		} // end checkClientTrusted

		/* (non-Javadoc)
		 * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[], java.lang.String)
		 */
		@Override
		public void checkServerTrusted ( final X509Certificate [] chain,
		                                 final String authType )
		    throws CertificateException
		{
			// Defer to the platform's default trust decisions.
			getDefaultTrustManager ().checkServerTrusted ( chain, authType );
		} // end checkServerTrusted

		/* (non-Javadoc)
		 * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
		 */
		@Override
		public X509Certificate [] getAcceptedIssuers ()
		{
			// Report the issuers known to the platform default.
			try
			{
				// The platform trust manager is looked up again on every call; nothing is cached.
				return getDefaultTrustManager ().getAcceptedIssuers ();
			} // end try
			catch ( final CertificateException ce )
			{
				// getAcceptedIssuers cannot throw a checked exception, so a failed lookup yields
				// an empty array.
				return new X509Certificate [] {};
			} // end catch
		} // end getAcceptedIssuers

		private static X509TrustManager getDefaultTrustManager ()
		    throws CertificateException
		{
			try
			{
				final TrustManagerFactory tmf =
				    TrustManagerFactory.getInstance ( TrustManagerFactory.getDefaultAlgorithm () );
				// The cast picks init(KeyStore) over the other init overload. A null KeyStore
				// makes the factory use the platform's default trust store.
				tmf.init ( ( KeyStore ) null );
				// The first X509TrustManager the factory offers is used.
				for ( final TrustManager tm : tmf.getTrustManagers () )
				{
					if ( tm instanceof X509TrustManager )
					{
						return ( X509TrustManager ) tm;
					} // end if
				} // end for
			} // end try
			catch ( final GeneralSecurityException gse )
			{
				throw new CertificateException ( gse );
			} // end catch
			// Reached only when the factory offers no X509TrustManager.
			throw new CertificateException ( "No default X509TrustManager available." );
		} // end getDefaultTrustManager
	} // end TestTrustManager

	/**
	 * Test HostnameVerifier.  Please DO NOT USE!
	 */
	public static class DefaultHostnameVerifier
	    implements HostnameVerifier
	{
		/**
		 * Constructor.
		 */
		public DefaultHostnameVerifier ()
		{
			// Nothing special to do...
		} // end Constructor

		/* (non-Javadoc)
		 * @see javax.net.ssl.HostnameVerifier#verify(java.lang.String, javax.net.ssl.SSLSession)
		 */
		@Override
		public boolean verify ( final String hostname, final SSLSession session )
		{
			// The default verifier is read at each call, so later changes to the platform default
			// take effect here.
			return HttpsURLConnection.getDefaultHostnameVerifier ().verify ( hostname, session );
		} // end verify
	} // end DefaultHostnameVerifier
} // end class JavaRequestorBase
