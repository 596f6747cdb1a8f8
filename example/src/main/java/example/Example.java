/*
 * Runs one session against a REST server through the client library. main builds a single
 * requestor, gives it an optional trust manager, and authenticates it with the user and password.
 * It then binds a "note" bean transporter to base + "/notes" and uses it to post, count, page
 * through, get, replace, store octets and delete. The token is released at the end with the same
 * credentials. note builds the beans that are posted, and text formats the beans that are printed.
 */
package example;

import com.novell.sentinel.client.bean.BeanMetaData;
import com.novell.sentinel.client.bean.PagedBeanCollection;
import com.novell.sentinel.client.bean.SentinelBean;
import com.novell.sentinel.client.bean.field.BeanCollectionFieldMetaData;
import com.novell.sentinel.client.bean.field.BeanFieldMetaData;
import com.novell.sentinel.client.bean.field.BeanFieldMetaData.Type;
import com.novell.sentinel.client.bean.field.BeanValue;
import com.novell.sentinel.client.http.java.JSONHttpRequestorJavaSync;
import com.novell.sentinel.client.tinyq.TinyQBuilder;
import com.novell.sentinel.json.java.BeanTransporterJSONSync;
import com.novell.sentinel.uri.GenericURI;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Map;

import javax.net.ssl.TrustManagerFactory;

/**
 * Uses the library as a caller would: authenticates, then posts, counts, lists, gets, puts and
 * deletes "note" beans, and stores a few octets.
 *
 * Arguments: base URL, user, password, and optionally a PKCS12 keystore (password "changeit")
 * whose certificate the client trusts.
 */
public class Example
{
    public static void main( String[] args ) throws Exception
    {
        // With fewer than three arguments, main prints the usage line and exits with status 2. A
        // fourth argument is optional, and any argument after it is ignored.
        if (args.length < 3)
        {
            System.err.println( "usage: Example <base URL> <user> <password> [trusted keystore.p12]" );
            System.exit( 2 );
        }
        final String base = args[0];

        JSONHttpRequestorJavaSync requestor = new JSONHttpRequestorJavaSync();
        // The trust manager is set before authenticate, so the requestor has it before this method
        // makes any request. Only the first manager that the factory returns is used.
        if (args.length > 3)
        {
            KeyStore keyStore = KeyStore.getInstance( "PKCS12" );
            // The try-with-resources closes the keystore file even when load throws.
            try (InputStream in = new FileInputStream( args[3] ))
            {
                keyStore.load( in, "changeit".toCharArray() );
            }
            TrustManagerFactory trust = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
            trust.init( keyStore );
            requestor.setTrustManager( trust.getTrustManagers()[0] );
        }
        requestor.authenticate( args[1], args[2], new GenericURI( base ) );
        System.out.println( "authenticated" );

        // tags is a collection field whose elements are described by the inner "tag" field
        // metadata. The other four fields are single values.
        BeanMetaData<SentinelBean> noteMD = new BeanMetaData<SentinelBean>( "note", false, Arrays.asList(
                new BeanFieldMetaData( "title", Type.STRING, false ),
                new BeanFieldMetaData( "size", Type.INTEGER, false ),
                new BeanFieldMetaData( "due", Type.DATE, false ),
                new BeanCollectionFieldMetaData( "tags", Type.LIST, false, new BeanFieldMetaData( "tag", Type.STRING, false ) ),
                new BeanFieldMetaData( "_LINK_", Type.LINK, false ) ) );
        // The supplier builds a new GenericURI from base + "/notes" each time the transporter
        // calls it.
        BeanTransporterJSONSync<SentinelBean> notes =
                new BeanTransporterJSONSync<SentinelBean>( noteMD, requestor, () -> new GenericURI( base + "/notes" ) );

        // The string that post returns names the created note. It is reused below for get, for the
        // "/attachment" path and for delete. The size is passed as the text "3" even though the
        // field type is INTEGER.
        String first = notes.post( note( noteMD, "first note", "3", "2010-05-01T12:00:00.000Z", "a", "b" ) );
        String second = notes.post( note( noteMD, "second note", "7", "2011-06-02T08:30:00.000Z", "c" ) );
        System.out.println( "posted " + first );
        System.out.println( "posted " + second );

        // With sizes 3 and 7, both notes pass the greater-than part of the filter.
        String filter = new TinyQBuilder().like( "title", "*note" ).and().greater( "size", 1 ).build();
        System.out.println( "filter " + filter + ": count " + notes.count( filter ) );
        PagedBeanCollection<SentinelBean> page = notes.list( filter, 1, null );
        // The loop follows getNextPageURL until it is null. It passes listFromURL the same 1 and
        // null that list received, so every page of the filtered result is printed.
        while (true)
        {
            for (SentinelBean bean : page)
            {
                System.out.println( "listed " + text( bean ) );
            }
            if (page.getNextPageURL() == null) break;
            page = notes.listFromURL( page.getNextPageURL(), 1, null );
        }

        // The cast picks the get overload that takes an Iterable of field names, and null is
        // passed for it.
        SentinelBean bean = notes.get( first, (Iterable<String>) null );
        bean.getBeanValue( "size" ).setValue( "42" );
        // put sends the whole changed bean back. The get on the next line reads the bean again, so
        // the printed size comes from the server, not from the local copy.
        notes.put( bean );
        System.out.println( "after put " + text( notes.get( first, (Iterable<String>) null ) ) );

        // The octets are stored under a path below the first note. They are encoded and decoded as
        // UTF-8, so the text printed on the next line should match the text stored.
        notes.put( first + "/attachment", "some octets".getBytes( StandardCharsets.UTF_8 ) );
        System.out.println( "octets " + new String( notes.getOctetData( first + "/attachment" ), StandardCharsets.UTF_8 ) );

        notes.delete( second );
        // count() without a filter counts the collection after the delete.
        System.out.println( "deleted " + second + ", count " + notes.count() );
        requestor.deleteToken( args[1], args[2], new GenericURI( base ) );
        System.out.println( "token released" );
    }

    /**
     * Every value, including the INTEGER size and the DATE due, is set as a string. Tags are
     * appended in the order given. With no tags, the list stays as newBean created it.
     */
    private static SentinelBean note( BeanMetaData<SentinelBean> md, String title, String size, String due, String... tags )
    {
        SentinelBean bean = md.newBean();
        bean.getBeanValue( "title" ).setValue( title );
        bean.getBeanValue( "size" ).setValue( size );
        bean.getBeanValue( "due" ).setValue( due );
        BeanValue list = bean.getBeanValue( "tags" );
        for (String tag : tags)
        {
            list.addValue( tag );
        }
        return bean;
    }

    /**
     * Each field is written as key=value followed by a space. LIST fields use getCollectionValue,
     * and all other fields use getStringValue. trim removes the last space, and a bean with no
     * fields gives "".
     */
    private static String text( SentinelBean bean )
    {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, BeanValue> field : bean.fields())
        {
            BeanValue value = field.getValue();
            sb.append( field.getKey() ).append( '=' );
            sb.append( value.getType() == Type.LIST ? value.getCollectionValue() : value.getStringValue() ).append( ' ' );
        }
        return sb.toString().trim();
    }
}
