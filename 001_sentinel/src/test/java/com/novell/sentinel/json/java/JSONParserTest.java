/*
 * Tests JSONParserImpl, JSONSerializer and JSONDateHandlerJava. reserialize() decodes UTF-8 bytes,
 * parses them into handler events and writes them back compactly, so its output shows exactly what
 * the parser kept. Malformed inputs must raise a specific position exception whose line and column
 * agree with its message prefix. Further tests cover a handler's IOException wrapped with its
 * position, plain and indented serializer output, the serializer's nesting checks, and date
 * conversion.
 */
package com.novell.sentinel.json.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.novell.sentinel.json.JSONHandler;
import com.novell.sentinel.json.JSONParseException;
import com.novell.sentinel.json.JSONUtils;
import com.novell.sentinel.json.NullJSONHandlerImpl;
import com.novell.sentinel.json.java.JSONParserImpl.JSONParseEOFException;
import com.novell.sentinel.json.java.JSONParserImpl.JSONParsePositionException;
import com.novell.sentinel.json.java.JSONParserImpl.JSONParseUnexpectedException;
import com.novell.sentinel.json.java.JSONParserImpl.JSONParseValueException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Test;

public class JSONParserTest
{
    /**
     * Holds one fixed event sequence as a lambda, so the same document can be sent to several
     * handlers.
     */
    private interface Events
    {
        void send( JSONHandler handler ) throws IOException;
    }

    private static String reserialize( String json ) throws Exception
    {
        StringWriter out = new StringWriter();
        // Passing bytes and a charset name exercises the decoding path, not just a Reader.
        com.novell.sentinel.json.JSONParser parser = JSONParserFactory.newInstance().newParser(
                new ByteArrayInputStream( json.getBytes( StandardCharsets.UTF_8 ) ), "UTF-8" );
        parser.setHandler( new JSONSerializer( out ) );
        parser.parse();
        return out.toString();
    }

    @Test
    public void parsesANestedDocumentIntoEvents() throws Exception
    {
        String json = "{ \"a\" : [1, -2.5e+3, 1e5, 0.5E2, 0.5, \"x\\\"\\u00e9\\n\\\\\", true, false, null,\r\n {\"b\": {}} , []],\n \"c\": {\"d\": 0} }";
        assertEquals( "{\"a\":[1,-2.5e+3,1e5,0.5E2,0.5,\"x\\\"\u00e9\\n\\\\\",true,false,null,{\"b\":{}},[]],\"c\":{\"d\":0}}",
                reserialize( json ) );
    }

    @Test
    public void rejectionsCarryLineAndColumn()
    {
        reject( "{\"a\":1,}", JSONParseUnexpectedException.class, 1, 7 );
        reject( "[1,\n2,\n]", JSONParseUnexpectedException.class, 2, 3 );
        reject( "{\"a\" 1}", JSONParseUnexpectedException.class, 1, 4 );
        reject( "[,1]", JSONParseUnexpectedException.class, 1, 1 );
        reject( "{\"a\":\"b", JSONParseUnexpectedException.class, 1, 7 );
        reject( "[tru]", JSONParseUnexpectedException.class, 1, 1 );
        reject( "[01]", JSONParseUnexpectedException.class, 1, 1 );
        // A bad escape inside a string raises JSONParseValueException rather than the
        // unexpected-token kind.
        reject( "[\"\\q\"]", JSONParseValueException.class, 1, 2 );
        // Only one top-level value is accepted, and a bare string as the document is refused.
        reject( "{} []", JSONParseUnexpectedException.class, 1, 4 );
        // At end of input the column is one past the last character: "  " and "[1" both report
        // column 3.
        reject( "  ", JSONParseEOFException.class, 1, 3 );
        reject( "[1", JSONParseEOFException.class, 1, 3 );
        reject( "\"a\"", JSONParseUnexpectedException.class, 1, 3 );
    }

    private static void reject( String json, Class<?> expected, int line, int column )
    {
        try
        {
            reserialize( json );
            fail( "Expected a rejection of " + json );
        }
        catch (Exception e)
        {
            // The class is compared exactly, so a subclass of the expected exception would not
            // pass.
            assertEquals( json, expected, e.getClass() );
            assertEquals( json, line, ((JSONParsePositionException) e).getLineNumber() );
            assertEquals( json, column, ((JSONParsePositionException) e).getColumnNumber() );
            // Takes the message up to and including its first ':' and checks it reads "Line L,
            // column C:".
            assertEquals( json, "Line " + line + ", column " + column + ":", e.getMessage().substring( 0, e.getMessage().indexOf( ':' ) + 1 ) );
        }
    }

    @Test
    public void anIOExceptionFromTheHandlerIsReportedWithItsPosition()
    {
        com.novell.sentinel.json.JSONParser parser = JSONParserFactory.newInstance().newParser( new StringReader( "{\n \"a\": 1}" ) );
        // The handler fails on the first name through exception(). The parser must wrap that
        // IOException in a JSONParseException that carries the position and keeps the IOException
        // as its cause.
        parser.setHandler( new NullJSONHandlerImpl()
        {
            @Override
            public JSONHandler name( String valueName ) throws IOException
            {
                return exception();
            }
        } );
        try
        {
            parser.parse();
            fail();
        }
        catch (JSONParseException e)
        {
            assertEquals( "Line 2, column 6: error from JSON handler: Unimplemented JSON handler method.", e.getMessage() );
            assertEquals( IOException.class, e.getCause().getClass() );
        }
    }

    @Test
    public void serializesPlainAndIndented() throws IOException
    {
        // Each handler method returns a handler, so a whole document can be written as one chained
        // call.
        Events document = h -> h.startObject().name( "a" ).startArray().numberValue( "1" ).stringValue( "s" )
                .startObject().name( "b" ).booleanValue( true ).endObject().endArray()
                .name( "c" ).startObject().name( "d" ).nullValue().endObject().endObject();
        StringWriter plain = new StringWriter();
        document.send( new JSONSerializer( plain ) );
        assertEquals( "{\"a\":[1,\"s\",{\"b\":true}],\"c\":{\"d\":null}}", plain.toString() );

        // The no-argument serializer takes its writer afterwards. With indent on, each member and
        // element starts a new line indented by one tab per level, while "name":[ stays on one
        // line.
        JSONSerializer indented = new JSONSerializer();
        indented.setWriter( new StringWriter() );
        indented.setIndent( true );
        document.send( indented );
        assertEquals( "{\n\t\"a\":[\n\t\t1,\n\t\t\"s\",\n\t\t{\n\t\t\t\"b\":true\n\t\t}\n\t],\n\t\"c\":{\n\t\t\"d\":null\n\t}\n}",
                indented.getWriter().toString() );
    }

    @Test
    public void serializerRejectsBadNesting()
    {
        // Each sequence breaks nesting: a name inside an array, a value without a name in an
        // object, an array without a name, a value at top level, the wrong end marker, and two
        // names in a row. Each must throw IOException.
        serializerRejects( h -> h.startArray().name( "x" ) );
        serializerRejects( h -> h.startObject().stringValue( "x" ) );
        serializerRejects( h -> h.startObject().startArray() );
        serializerRejects( h -> h.numberValue( "1" ) );
        serializerRejects( h -> h.startArray().endObject() );
        serializerRejects( h -> h.startObject().name( "a" ).name( "b" ) );
    }

    private static void serializerRejects( Events events )
    {
        try
        {
            events.send( new JSONSerializer( new StringWriter() ) );
            fail( "Expected an IOException" );
        }
        catch (IOException expected)
        {
        }
    }

    @Test
    public void datesGoBothWaysThroughTheJavaDateHandler() throws JSONUtils.JSONValueException
    {
        // The date handler is global to JSONUtils, so it is set here as well.
        JSONUtils.setDateHandler( JSONDateHandlerJava.getInstance() );
        Date date = JSONUtils.dateFromJSON( "\"2010-05-01T12:00:00.000Z\"" );
        // The ISO text must map to this millisecond count and format back to the same text. The
        // JSON literal null gives a null date.
        assertEquals( 1272715200000L, date.getTime() );
        assertEquals( "\"2010-05-01T12:00:00.000Z\"", JSONUtils.toJSON( date ) );
        assertNull( JSONUtils.dateFromJSON( "null" ) );
        try
        {
            // Text that is not an ISO date must throw JSONValueException.
            JSONUtils.dateFromISOString( "yesterday" );
            fail();
        }
        catch (JSONUtils.JSONValueException expected)
        {
        }
    }
}
