/*
 * Drives the synchronous and asynchronous JSON transporters over HTTPS against an in-process
 * StubServer. startStub starts the server once on a port it picks itself and records that port in
 * base. It also builds a TrustManager from StubServer.keyStore(), and every requestor is given it
 * before its first call. Each test works in its own collection path, so the URLs and counts it
 * asserts, such as base + "/listed/1", come only from its own posts. Failures are checked through
 * expectCode, which requires an HttpException carrying a given status.
 */
package com.novell.sentinel.client.http.java;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.novell.sentinel.client.bean.BeanMetaData;
import com.novell.sentinel.client.bean.OnBeanCount;
import com.novell.sentinel.client.bean.OnBeanLoad;
import com.novell.sentinel.client.bean.OnBeanPost;
import com.novell.sentinel.client.bean.PagedBeanCollection;
import com.novell.sentinel.client.bean.SentinelBean;
import com.novell.sentinel.client.bean.field.BeanCollectionFieldMetaData;
import com.novell.sentinel.client.bean.field.BeanFieldMetaData;
import com.novell.sentinel.client.bean.field.BeanFieldMetaData.Type;
import com.novell.sentinel.client.bean.json.BeanTransporterJSON;
import com.novell.sentinel.client.http.HttpException;
import com.novell.sentinel.client.tinyq.TinyQBuilder;
import com.novell.sentinel.json.JSONUtils;
import com.novell.sentinel.json.java.BeanTransporterJSONSync;
import com.novell.sentinel.uri.GenericURI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.server.StubServer;

/**
 * The requestors and transporters against the stand-in server, started in-process on a free port.
 */
public class StubServerTransportTest
{
    /**
     * NOTE has a STRING, INTEGER and DATE field, a list of strings and the "_LINK_" field that
     * getLink() reads.
     */
    private static final BeanMetaData<SentinelBean> NOTE = new BeanMetaData<SentinelBean>( "note", false, Arrays.asList(
            new BeanFieldMetaData( "title", Type.STRING, false ),
            new BeanFieldMetaData( "size", Type.INTEGER, false ),
            new BeanFieldMetaData( "due", Type.DATE, false ),
            new BeanCollectionFieldMetaData( "tags", Type.LIST, false, new BeanFieldMetaData( "tag", Type.STRING, false ) ),
            new BeanFieldMetaData( "_LINK_", Type.LINK, false ) ) );

    /**
     * Shared by all tests: set in startStub and stopped in stopStub.
     */
    private static StubServer stub;
    private static String base;
    private static TrustManager trust;

    @BeforeClass
    public static void startStub() throws Exception
    {
        // The JSON requestors register the date handler themselves; no caller has to.
        JSONUtils.setDateHandler( null );
        // Port 0 lets the server choose a free port; getPort() then reports it. The two names are
        // the credentials that authenticated() sends.
        stub = new StubServer( 0, "admin", "secret" );
        stub.start();
        base = "https://localhost:" + stub.getPort();
        // The default-algorithm factory is fed the server's key store, and only its first trust
        // manager is kept for all requestors.
        TrustManagerFactory factory = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
        factory.init( StubServer.keyStore() );
        trust = factory.getTrustManagers()[0];
    }

    @AfterClass
    public static void stopStub()
    {
        stub.stop();
    }

    /**
     * Sets trust before authenticating, since the login call already goes over HTTPS. On success
     * the requestor holds a SAML token. The generic type hands back the caller's own requestor
     * class, either sync or async.
     */
    private static <R extends JavaRequestorBase<?>> R authenticated( R requestor ) throws HttpException
    {
        requestor.setTrustManager( trust );
        requestor.authenticate( "admin", "secret", new GenericURI( base ) );
        return requestor;
    }

    /**
     * The URL supplier builds base + "/" + collection each time the transporter needs the
     * collection URL.
     */
    private static BeanTransporterJSONSync<SentinelBean> notes( String collection ) throws HttpException
    {
        return new BeanTransporterJSONSync<SentinelBean>( NOTE, authenticated( new JSONHttpRequestorJavaSync() ),
                () -> new GenericURI( base + "/" + collection ) );
    }

    /**
     * Size goes in as text and the due date is the same for every note.
     */
    private static SentinelBean note( String title, int size, String... tags )
    {
        SentinelBean bean = NOTE.newBean();
        bean.getBeanValue( "title" ).setValue( title );
        bean.getBeanValue( "size" ).setValue( String.valueOf( size ) );
        bean.getBeanValue( "due" ).setValue( "2010-05-01T12:00:00.000Z" );
        for (String tag : tags)
        {
            bean.getBeanValue( "tags" ).addValue( tag );
        }
        return bean;
    }

    /**
     * A non-HTTP failure is rethrown as an AssertionError, so a wrong kind of error fails the test
     * instead of passing. The HttpException's message is used as the assertion text.
     */
    private static void expectCode( int code, HttpCall call )
    {
        try
        {
            call.run();
            fail( "Expected HTTP " + code );
        }
        catch (HttpException e)
        {
            assertEquals( e.getMessage(), code, e.getCode() );
        }
        catch (Exception e)
        {
            throw new AssertionError( e );
        }
    }

    /**
     * Lets lambdas that throw checked exceptions be passed to expectCode.
     */
    private interface HttpCall
    {
        void run() throws Exception;
    }

    @Test
    public void authenticatesAndReleasesTheToken() throws Exception
    {
        JSONHttpRequestorJavaSync requestor = authenticated( new JSONHttpRequestorJavaSync() );
        // Authentication must have stored a token. deleteToken releases it on the server and
        // clears it locally.
        String token = requestor.getSAMLToken();
        assertNotNull( token );
        requestor.deleteToken( "admin", "secret", new GenericURI( base ) );
        assertNull( requestor.getSAMLToken() );

        // The released token is put back by hand to show the server no longer accepts it: the
        // count gets 401.
        requestor.setSAMLToken( token );
        BeanTransporterJSONSync<SentinelBean> revoked =
                new BeanTransporterJSONSync<SentinelBean>( NOTE, requestor, () -> new GenericURI( base + "/revoked" ) );
        expectCode( 401, () -> revoked.count() );

        JSONHttpRequestorJavaSync wrong = new JSONHttpRequestorJavaSync();
        wrong.setTrustManager( trust );
        // A wrong password is refused with 401 at authentication time.
        expectCode( 401, () -> wrong.authenticate( "admin", "wrong", new GenericURI( base ) ) );
    }

    @Test
    public void postsCountsAndPagesThroughAFilteredList() throws Exception
    {
        BeanTransporterJSONSync<SentinelBean> notes = notes( "listed" );
        // post returns the new object's URL; numbering starts at 1 within the "listed" collection.
        String first = notes.post( note( "alpha & omega", 3, "a" ) );
        String second = notes.post( note( "beta", 7 ) );
        notes.post( note( "gamma", 1 ) );
        assertEquals( base + "/listed/1", first );
        assertEquals( base + "/listed/2", second );

        // size > 2 matches alpha (3) and beta (7); the like on "*omega" matches alpha again. Gamma
        // (size 1) is left out, so the count is 2 of 3.
        String filter = new TinyQBuilder().greater( "size", 2 ).or().like( "title", "*omega" ).build();
        assertEquals( 2, notes.count( filter ) );
        assertEquals( 3, notes.count() );

        // A page size of 1, only the title field and change counts are requested; the first page
        // reports all 3 notes as created.
        PagedBeanCollection<SentinelBean> page = notes.list( filter, 1, Collections.singletonList( "title" ), true );
        assertEquals( 3, page.getCreatedCount() );
        List<String> seen = new ArrayList<String>();
        // Follows next-page URLs until there is none. Later pages report 0 created and carry a
        // previous-page URL.
        while (true)
        {
            for (SentinelBean bean : page)
            {
                // Only titles were requested, so getField("size") is null and prints as "null",
                // giving e.g. "alpha & omega null " + first.
                seen.add( bean.getField( "title" ).getStringValue() + " " + bean.getField( "size" ) + " " + bean.getLink() );
            }
            if (page.getNextPageURL() == null) break;
            page = notes.listFromURL( page.getNextPageURL(), 1, Collections.singletonList( "title" ), true );
            assertEquals( 0, page.getCreatedCount() );
            assertNotNull( page.getPreviousPageURL() );
        }
        assertEquals( Arrays.asList( "alpha & omega null " + first, "beta null " + second ), seen );
        // The no-argument list returns all three notes, unfiltered.
        assertEquals( 3, notes.list().size() );
        // "size.g" is not a valid filter, and the server answers 400.
        expectCode( 400, () -> notes.count( "size.g" ) );
    }

    @Test
    public void getsPutsAndMovesOctets() throws Exception
    {
        BeanTransporterJSONSync<SentinelBean> notes = notes( "edited" );
        String url = notes.post( note( "draft", 1, "x", "y" ) );

        // The cast picks the overload with a field list; null asks for all fields.
        SentinelBean bean = notes.get( url, (Iterable<String>) null );
        assertEquals( Arrays.asList( "x", "y" ), new ArrayList<Object>( bean.getField( "tags" ).getCollectionValue() ) );
        // The DATE field comes back as the same ISO text that was set.
        assertEquals( "2010-05-01T12:00:00.000Z", bean.getField( "due" ).getStringValue() );
        bean.getBeanValue( "title" ).setValue( "final" );
        // put sends the bean to its own link, the URL it was loaded from.
        notes.put( bean );

        SentinelBean titleOnly = notes.get( url, Arrays.asList( "title" ) );
        assertEquals( "final", titleOnly.getField( "title" ).getStringValue() );
        // The title-only load leaves size out entirely, so getField returns null, yet the link is
        // still set.
        assertNull( titleOnly.getField( "size" ) );
        assertEquals( url, titleOnly.getLink() );
        // The one put above shows up as one modified note.
        assertEquals( 1, notes.list( null, 10, null, true ).getModifiedCount() );

        // The bytes include 0 and 255 to check that the octet path passes raw bytes unchanged.
        byte[] data = { 0, 1, 2, (byte) 255 };
        notes.put( url + "/attachment", data );
        assertArrayEquals( data, notes.getOctetData( url + "/attachment" ) );
        expectCode( 404, () -> notes.getOctetData( url + "/nothing" ) );
    }

    @Test
    public void deletesByURLAndByBeanAndCleansUp() throws Exception
    {
        BeanTransporterJSONSync<SentinelBean> notes = notes( "deleted" );
        String first = notes.post( note( "one", 1 ) );
        String second = notes.post( note( "two", 2 ) );
        String third = notes.post( note( "three", 3 ) );

        // Three routes to deletion: by URL, by a loaded bean, and through cleanup. Afterwards the
        // count is 0 and the change counts show 3 deleted.
        notes.delete( first );
        notes.delete( notes.get( second, (Iterable<String>) null ) );
        notes.cleanup( third );
        assertEquals( 0, notes.count() );
        assertEquals( 3, notes.list( null, 10, null, true ).getDeletedCount() );
        expectCode( 404, () -> notes.get( first, (Iterable<String>) null ) );
        // Deleting or loading an already-deleted URL gives 404.
        expectCode( 404, () -> notes.delete( first ) );
    }

    @Test
    public void aRequestWithoutATokenGetsTheFault()
    {
        // No authenticate call, so the requestor has no token; the server's fault text is carried
        // at the end of the exception message.
        JSONHttpRequestorJavaSync requestor = new JSONHttpRequestorJavaSync();
        requestor.setTrustManager( trust );
        BeanTransporterJSONSync<SentinelBean> notes =
                new BeanTransporterJSONSync<SentinelBean>( NOTE, requestor, () -> new GenericURI( base + "/listed" ) );
        try
        {
            notes.count();
            fail();
        }
        catch (HttpException e)
        {
            assertEquals( 401, e.getCode() );
            assertTrue( e.getMessage(), e.getMessage().endsWith( "Unauthorized: InvalidToken: A live token is needed." ) );
        }
    }

    @Test
    public void theAsynchronousTransporterCallsBack() throws Exception
    {
        JSONHttpRequestorJava requestor = authenticated( new JSONHttpRequestorJava() );
        BeanTransporterJSON<SentinelBean> notes =
                new BeanTransporterJSON<SentinelBean>( NOTE, requestor, () -> new GenericURI( base + "/async" ) );
        // Slot 0 records the post outcome and slot 1 the get outcome. Callbacks may run on other
        // threads, so the latch wait comes before the slots are read.
        final String[] outcome = new String[2];
        final CountDownLatch done = new CountDownLatch( 2 );
        notes.post( note( "later", 5 ), new OnBeanPost()
        {
            public void onSuccess( String url )
            {
                outcome[0] = url;
                done.countDown();
            }

            public void onError( HttpException e )
            {
                outcome[0] = e.toString();
                done.countDown();
            }
        } );
        // Nothing was posted as number 99, so this load must reach onError with 404.
        notes.get( base + "/async/99", null, new OnBeanLoad<SentinelBean>()
        {
            public void onLoad( SentinelBean bean )
            {
                outcome[1] = "loaded";
                done.countDown();
            }

            public void onError( HttpException e )
            {
                outcome[1] = "error " + e.getCode();
                done.countDown();
            }
        } );
        // The await is bounded so a lost callback fails the test rather than hanging it.
        // shutdown(true) stops the requestor's workers.
        assertTrue( done.await( 30, TimeUnit.SECONDS ) );
        requestor.shutdown( true );
        assertEquals( base + "/async/1", outcome[0] );
        assertEquals( "error 404", outcome[1] );

        // A requestor made after the last shutdown gets workers again.
        JSONHttpRequestorJava again = authenticated( new JSONHttpRequestorJava() );
        // Starts at -1 so a count that never arrives cannot pass as 1.
        final long[] count = { -1 };
        final CountDownLatch counted = new CountDownLatch( 1 );
        // A null query counts the whole "async" collection, which holds the one note posted above.
        new BeanTransporterJSON<SentinelBean>( NOTE, again, () -> new GenericURI( base + "/async" ) ).count( null, new OnBeanCount()
        {
            public void onCount( long n )
            {
                count[0] = n;
                counted.countDown();
            }

            public void onError( HttpException e )
            {
                counted.countDown();
            }
        } );
        assertTrue( counted.await( 30, TimeUnit.SECONDS ) );
        again.shutdown( true );
        assertEquals( 1, count[0] );
    }
}
