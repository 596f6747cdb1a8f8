package com.novell.sentinel.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class JSONUtilsTest {

    private interface Read {
        Object run(String json) throws JSONUtils.JSONValueException;
    }

    @Test
    public void writesStringsAndArrays() {
        assertEquals("\"a\\\"b\\\\c\\n\\t\\u0001\\u001F\"", JSONUtils.toJSON("a\"b\\c\n\t\u0001\u001f"));
        assertEquals("\"\"", JSONUtils.toJSON(""));
        assertEquals("null", JSONUtils.toJSON((String) null));
        assertEquals("\"n\":true", JSONUtils.toJSON("n", JSONUtils.toJSON(true)));
        assertEquals("[true,false]", JSONUtils.toJSON(new boolean[] {true, false}));
        assertEquals("[true,null]", JSONUtils.toJSON(new Boolean[] {true, null}));
    }

    @Test
    public void readsStringsWithEscapes() throws JSONUtils.JSONValueException {
        assertEquals("a\"b/\u00e9\u00E9\n", JSONUtils.stringFromJSON("\"a\\\"b\\/\\u00e9\\u00E9\\n\""));
        assertEquals("plain", JSONUtils.stringFromJSON("plain"));
        rejects(JSONUtils::stringFromJSON, "\"\\u12\"");
        rejects(JSONUtils::stringFromJSON, "\\u12G4");
        rejects(JSONUtils::stringFromJSON, "\"\\x\"");
        rejects(JSONUtils::stringFromJSON, "\"abc");
        rejects(JSONUtils::stringFromJSON, "abc\\");
    }

    @Test
    public void readsNumbersAndBooleans() throws JSONUtils.JSONValueException {
        assertEquals(42, JSONUtils.intFromJSON("42"));
        assertEquals(Long.valueOf(7), JSONUtils.longObjectFromJSON("\"7\""));
        assertNull(JSONUtils.intObjectFromJSON("null"));
        assertNull(JSONUtils.booleanObjectFromJSON("null"));
        assertSame(Boolean.FALSE, JSONUtils.booleanObjectFromJSON("false"));
        rejects(JSONUtils::intFromJSON, "null");
        rejects(JSONUtils::intFromJSON, "4x");
        rejects(JSONUtils::shortFromJSON, "70000");
        rejects(JSONUtils::longFromJSON, "1.5");
        rejects(JSONUtils::booleanFromJSON, "maybe");
        rejects(JSONUtils::charFromJSON, "\"ab\"");
    }

    private static void rejects(Read read, String json) {
        try {
            read.run(json);
            fail("Expected a JSONValueException for " + json);
        } catch (JSONUtils.JSONValueException expected) {
        }
    }

    @Test
    public void delegatingHandlerForwardsAndDropsWithoutDelegate() throws IOException {
        final StringBuilder out = new StringBuilder();
        JSONSerializerBase serializer = new JSONSerializerBase() {
            protected void write(String str) {
                out.append(str);
            }

            protected void write(char ch) {
                out.append(ch);
            }
        };
        DelegatingJSONHandlerImpl handler = new DelegatingJSONHandlerImpl();
        assertSame(handler, handler.endArray().nullValue());

        handler.setDelegate(serializer);
        assertSame(handler, handler.startObject().name("a").startArray().stringValue("s").numberValue("1")
            .booleanValue(false).nullValue().endArray().name("o").startObject().endObject().endObject());
        assertEquals("{\"a\":[\"s\",1,false,null],\"o\":{}}", out.toString());
    }
}
