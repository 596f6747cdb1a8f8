/*
 * Round-trips beans of the ITEM type through JSONTransporterMethods, with a JSONSerializer as the
 * text writer and a factory parser as the reader. write() has createParser replay a bean as parser
 * events into a JSONSerializer. The first test parses that text back with createBean and writes it
 * again. Other tests hand-written JSON to createPage, parseURL and parseCount and check the page
 * contents, links and counts they yield. Documents whose type, field names or value shapes do not
 * fit ITEM must end in BeanSerializationException. Date fields need the Java date handler, which
 * is installed once before any test runs.
 */
package com.novell.sentinel.client.bean.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.novell.sentinel.client.bean.BeanMetaData;
import com.novell.sentinel.client.bean.BeanSerializationException;
import com.novell.sentinel.client.bean.BeanTransporterBase;
import com.novell.sentinel.client.bean.PagedBeanCollection;
import com.novell.sentinel.client.bean.SentinelBean;
import com.novell.sentinel.client.bean.field.BeanBeanFieldMetaData;
import com.novell.sentinel.client.bean.field.BeanCollectionFieldMetaData;
import com.novell.sentinel.client.bean.field.BeanFieldMetaData;
import com.novell.sentinel.client.bean.field.BeanFieldMetaData.Type;
import com.novell.sentinel.client.bean.field.BeanMapFieldMetaData;
import com.novell.sentinel.json.JSONParser;
import com.novell.sentinel.json.JSONUtils;
import com.novell.sentinel.json.java.JSONDateHandlerJava;
import com.novell.sentinel.json.java.JSONParserFactory;
import com.novell.sentinel.json.java.JSONSerializer;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class JSONTransporterMethodsTest
{
    /**
     * Two-field bean type, used both as the nested "owner" bean and as the element type of the
     * "friends" set.
     */
    static final BeanMetaData<SentinelBean> PERSON = new BeanMetaData<SentinelBean>( "person", false, Arrays.asList(
            new BeanFieldMetaData( "name", Type.STRING, false ),
            new BeanFieldMetaData( "age", Type.INTEGER, false ) ) );

    /**
     * Declares one field for each Type the transporter methods convert: scalars, a link, a nested
     * bean, a list, a set of beans and a map. The "_LINK_" field is what getLink() later returns
     * for a bean of this type.
     */
    static final BeanMetaData<SentinelBean> ITEM = new BeanMetaData<SentinelBean>( "item", false, Arrays.asList(
            new BeanFieldMetaData( "title", Type.STRING, false ),
            new BeanFieldMetaData( "due", Type.DATE, false ),
            new BeanFieldMetaData( "done", Type.BOOLEAN, false ),
            new BeanFieldMetaData( "count", Type.INTEGER, false ),
            new BeanFieldMetaData( "big", Type.LONG, false ),
            new BeanFieldMetaData( "ratio", Type.DOUBLE, false ),
            new BeanFieldMetaData( "home", Type.LINK, false ),
            new BeanBeanFieldMetaData( "owner", false, PERSON ),
            new BeanCollectionFieldMetaData( "tags", Type.LIST, false, new BeanFieldMetaData( "tag", Type.STRING, false ) ),
            new BeanCollectionFieldMetaData( "friends", Type.SET, false, new BeanBeanFieldMetaData( "friend", false, PERSON ) ),
            new BeanMapFieldMetaData( "scores", false, new BeanFieldMetaData( "k", Type.STRING, false ), new BeanFieldMetaData( "v", Type.INTEGER, false ) ),
            new BeanFieldMetaData( "_LINK_", Type.LINK, false ) ) );

    /**
     * JUnit builds a new test object for each test method, so each test gets its own instance,
     * made from ITEM with null as the second argument.
     */
    private final JSONTransporterMethods<SentinelBean> methods = new JSONTransporterMethods<SentinelBean>( ITEM, null );

    @BeforeClass
    public static void dates()
    {
        // The "due" DATE field is converted through JSONUtils' date handler, so it must be set
        // before any bean is written or read.
        JSONUtils.setDateHandler( JSONDateHandlerJava.getInstance() );
    }

    private static JSONParser parser( String json )
    {
        // Returns a parser that has not been run and has no handler; the method under test drives
        // it.
        return JSONParserFactory.newInstance().newParser( new StringReader( json ) );
    }

    private String write( SentinelBean bean ) throws Exception
    {
        StringWriter out = new StringWriter();
        // createParser gives a parser that replays the bean as JSON events. With a JSONSerializer
        // as its handler, parse() turns those events into the text collected in out.
        JSONParser parser = methods.createParser( bean );
        parser.setHandler( new JSONSerializer( out ) );
        parser.parse();
        return out.toString();
    }

    /**
     * Age is set as text; the first test reads an age back with getIntValue, so the INTEGER field
     * converts it.
     */
    private static SentinelBean person( String name, String age )
    {
        SentinelBean person = PERSON.newBean();
        person.getBeanValue( "name" ).setValue( name );
        person.getBeanValue( "age" ).setValue( age );
        return person;
    }

    @Test
    public void aBeanOfEveryFieldTypeComesBackEqual() throws Exception
    {
        SentinelBean item = ITEM.newBean();
        // Embedded quotes check that string escaping survives the write and the read.
        item.getBeanValue( "title" ).setValue( "a \"quoted\" title" );
        item.getBeanValue( "due" ).setValue( "2010-05-01T12:00:00.000Z" );
        item.getBeanValue( "done" ).setValue( true );
        // Numbers go in as text: "-3" is negative, "9876543210" does not fit in an int and must
        // come back as the Long 9876543210L, and "2.5e10" in exponent form must come back as the
        // Double 2.5e10.
        item.getBeanValue( "count" ).setValue( "-3" );
        item.getBeanValue( "big" ).setValue( "9876543210" );
        item.getBeanValue( "ratio" ).setValue( "2.5e10" );
        item.getBeanValue( "home" ).setValue( "https://h/home" );
        item.getBeanValue( "owner" ).addValue( person( "ann", "40" ) );
        // The same tag is added twice; a LIST field keeps duplicates, so the bean read back holds
        // ["x", "x"].
        item.getBeanValue( "tags" ).addValue( "x" );
        item.getBeanValue( "tags" ).addValue( "x" );
        // Bob is added before cy; the test expects that order back as "bob30", "cy20".
        item.getBeanValue( "friends" ).addValue( person( "bob", "30" ) );
        item.getBeanValue( "friends" ).addValue( person( "cy", "20" ) );
        item.getBeanValue( "scores" ).addElement( "a", 1 );
        item.getBeanValue( "scores" ).addElement( "b", 2 );
        item.getBeanValue( "_LINK_" ).setValue( "https://h/items/1" );

        // The first text is the reference output; the parsed bean must reproduce it exactly.
        String json = write( item );
        SentinelBean back = methods.createBean( parser( json ) );

        // Equal texts show that every field and its order survived at once. The asserts that
        // follow pin the typed values one by one.
        assertEquals( json, write( back ) );
        assertEquals( "https://h/items/1", back.getLink() );
        assertEquals( "a \"quoted\" title", back.getField( "title" ).getStringValue() );
        // Compares the parsed Date objects, not their text.
        assertEquals( item.getField( "due" ).getValueObject(), back.getField( "due" ).getValueObject() );
        assertEquals( true, back.getField( "done" ).getBooleanValue() );
        assertEquals( -3, back.getField( "count" ).getIntValue() );
        assertEquals( 9876543210L, back.getField( "big" ).getValueObject() );
        assertEquals( 2.5e10, back.getField( "ratio" ).getValueObject() );
        assertEquals( "https://h/home", back.getField( "home" ).getStringValue() );
        assertEquals( "ann", back.getField( "owner" ).getBeanValue().getField( "name" ).getStringValue() );
        assertEquals( Arrays.asList( "x", "x" ), new ArrayList<Object>( back.getField( "tags" ).getCollectionValue() ) );
        List<String> friends = new ArrayList<String>();
        for (Object friend : back.getField( "friends" ).getCollectionValue())
        {
            // Name and age are joined, so bob aged 30 becomes "bob30".
            friends.add( ((SentinelBean) friend).getField( "name" ).getStringValue() + ((SentinelBean) friend).getField( "age" ).getIntValue() );
        }
        assertEquals( Arrays.asList( "bob30", "cy20" ), friends );
        Map<Object, Object> scores = new LinkedHashMap<Object, Object>();
        scores.put( "a", 1 );
        scores.put( "b", 2 );
        // Map equality ignores order, so only the keys and values are checked here.
        assertEquals( scores, back.getField( "scores" ).getMapValue() );
    }

    @Test
    public void readsAPageWithLinksAndChangeCounts() throws Exception
    {
        // The first object carries meta with type and "@href", which becomes its link "u1". The
        // second has no meta, so its link is null. "next" and "prev" give the page URLs, and
        // "change-count" gives created 3, deleted 1, modified 2.
        PagedBeanCollection<SentinelBean> page = methods.createPage( parser(
                "{\"objects\":[{\"meta\":{\"type\":\"item\",\"@href\":\"u1\"},\"title\":\"one\",\"tags\":[\"t\"]},{\"title\":\"two\"}],"
                + "\"next\":{\"@href\":\"n\"},\"prev\":{\"@href\":\"p\"},"
                + "\"change-count\":{\"name\":\"items\",\"created\":3,\"deleted\":1,\"modified\":2}}" ) );
        List<String> titles = new ArrayList<String>();
        for (SentinelBean bean : page)
        {
            titles.add( bean.getField( "title" ).getStringValue() + ":" + bean.getLink() );
        }
        assertEquals( Arrays.asList( "one:u1", "two:null" ), titles );
        assertEquals( "n", page.getNextPageURL() );
        assertEquals( "p", page.getPreviousPageURL() );
        assertEquals( Arrays.asList( 3, 1, 2 ), Arrays.asList( page.getCreatedCount(), page.getDeletedCount(), page.getModifiedCount() ) );
    }

    @Test
    public void readsURLsAndCounts() throws Exception
    {
        // The URL comes from the "@href" inside meta; the other fields are ignored.
        assertEquals( "https://h/items/9", methods.parseURL( parser( "{\"meta\":{\"type\":\"item\",\"@href\":\"https://h/items/9\"},\"title\":\"x\"}" ) ) );
        assertEquals( 7, methods.parseCount( parser( "{\"count\":7}" ) ) );
        // A document without a "count" key counts as 0, while a non-numeric count must throw
        // ParseException.
        assertEquals( 0, methods.parseCount( parser( "{\"other\":7}" ) ) );
        try
        {
            methods.parseCount( parser( "{\"count\":\"many\"}" ) );
            fail();
        }
        catch (BeanTransporterBase.ParseException expected)
        {
        }
    }

    @Test
    public void rejectsDocumentsThatDoNotFitTheBeanType()
    {
        // Rejected cases, in order: a meta type other than "item", an undeclared field, an array
        // given for a STRING field, and non-numeric text given for an INTEGER field.
        rejectBean( "{\"meta\":{\"type\":\"other\"},\"title\":\"x\"}" );
        rejectBean( "{\"colour\":\"red\"}" );
        rejectBean( "{\"title\":[\"x\"]}" );
        rejectBean( "{\"count\":\"several\"}" );
        try
        {
            // A page with a key outside those it reads ("total") must be rejected too.
            methods.createPage( parser( "{\"objects\":[],\"total\":1}" ) );
            fail();
        }
        catch (BeanSerializationException expected)
        {
        }
    }

    /**
     * Any outcome other than BeanSerializationException fails the test, including other
     * exceptions, which escape uncaught.
     */
    private void rejectBean( String json )
    {
        try
        {
            methods.createBean( parser( json ) );
            fail( "Expected a rejection of " + json );
        }
        catch (BeanSerializationException expected)
        {
        }
    }
}
