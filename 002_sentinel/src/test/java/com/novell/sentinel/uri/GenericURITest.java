/*
 * Checks GenericURI both ways: parsing a URL into raw and decoded parts, building one from parts
 * and reading it back, switching between one generic query string and form items, copying, and the
 * codices for each part.
 */
package com.novell.sentinel.uri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class GenericURITest {

    @Test
    public void parsesEveryPartRawAndDecoded() {
        String url = "https://user:pw@host.example:8443/a/b%20c/d?x=1&y=a+b&z#frag";
        GenericURI uri = new GenericURI(url);
        assertEquals("https", uri.getScheme());
        assertEquals("user:pw", uri.getUserInfo());
        assertEquals("host.example", uri.getHost());
        assertEquals(8443, uri.getPort());
        // Path components are decoded, so b%20c becomes "b c", while the raw path keeps the
        // escape.
        assertEquals(Arrays.asList("a", "b c", "d"), uri.getPathComponents());
        assertEquals(Arrays.asList("1"), uri.getQueryItems().get("x"));
        // In query items '+' reads as a space, but getDecodedQuery keeps the '+'.
        assertEquals(Arrays.asList("a b"), uri.getQueryItems().get("y"));
        // A key with no '=' maps to a list holding one null.
        assertEquals(Collections.singletonList(null), uri.getQueryItems().get("z"));
        assertEquals("frag", uri.getFragment());
        assertEquals("user:pw@host.example:8443", uri.getRawAuthority());
        assertEquals("/a/b%20c/d", uri.getRawPath());
        assertEquals("x=1&y=a+b&z", uri.getRawQuery());
        assertEquals("x=1&y=a+b&z", uri.getDecodedQuery());
        assertEquals("frag", uri.getRawFragment());
        assertEquals(url, uri.toString());

        GenericURI noPath = new GenericURI("http://h:1?q=a#f");
        assertEquals("h", noPath.getHost());
        assertEquals(Arrays.asList("a"), noPath.getQueryItems().get("q"));
        assertEquals("f", noPath.getFragment());
    }

    @Test
    public void buildsFromPartsAndParsesBack() {
        GenericURI uri = new GenericURI();
        // The scheme's trailing colon is not doubled; a slash inside one component becomes %2F; in
        // the query a space becomes '+' and '&' and '=' are encoded, so the value reads back as
        // one item.
        uri.setScheme("https:").setUserInfo("me:pw").setHost("[::1]").setPort(8080)
            .appendPathComponent("a/b").appendPathComponent("c d")
            .setQueryItem("q", "x y&z=1").setQueryItem("flag");
        String text = uri.toString();
        assertEquals("https://me:pw@[::1]:8080/a%2Fb/c%20d?q=x+y%26z%3D1&flag", text);

        GenericURI back = new GenericURI(text);
        assertEquals("me:pw", back.getUserInfo());
        assertEquals("[::1]", back.getHost());
        assertEquals(8080, back.getPort());
        assertEquals(Arrays.asList("a/b", "c d"), back.getPathComponents());
        assertEquals(Arrays.asList("x y&z=1"), back.getQueryItems().get("q"));
        assertEquals(Collections.singletonList(null), back.getQueryItems().get("flag"));

        // Setting the port and user info on a parsed URI rewrites its authority.
        assertEquals("http://u@h:2/x", new GenericURI("http://h:1/x").setPort(2).setUserInfo("u").toString());
    }

    @Test
    public void genericQueryIsWrittenAndSwitchesBetweenTypes() {
        GenericURI uri = new GenericURI("http://h/p");
        // While generic, the query is one string written with %20 for a space, and no items are
        // parsed.
        uri.setGenericQuery(true);
        uri.setGenericQuery("a=1&b=x y");
        assertEquals("http://h/p?a=1&b=x%20y", uri.toString());
        assertEquals("a=1&b=x y", uri.getDecodedQuery());
        assertTrue(uri.getQueryItems().isEmpty());

        // Switching back to form parses the string into items; switching again gives the same
        // string.
        uri.setGenericQuery(false);
        assertEquals(Arrays.asList("x y"), uri.getQueryItems().get("b"));
        uri.setGenericQuery(true);
        assertEquals("a=1&b=x y", uri.getDecodedQuery());
        assertEquals("http://h/p?a=1&b=x%20y", uri.toString());
    }

    @Test
    public void copyKeepsTheQueryType() {
        GenericURI generic = new GenericURI("http://h/p");
        generic.setGenericQuery(true);
        generic.setGenericQuery("k v");
        // The copy keeps the generic flag and string; a form copy keeps repeated keys in order.
        GenericURI copy = new GenericURI(generic);
        assertTrue(copy.isGenericQuery());
        assertEquals("http://h/p?k%20v", copy.toString());

        GenericURI form = new GenericURI(new GenericURI("http://h/p?a=1&a=2"));
        assertEquals(Arrays.asList("1", "2"), form.getQueryItems().get("a"));
    }

    @Test
    public void codicesEncodeTheirSpecialCharactersAndNonAscii() {
        // Non-ASCII is written as its UTF-8 bytes, two for é and four for the surrogate pair; the
        // path codex keeps ':' and '@' but encodes '/' and '?'.
        assertEquals("a%20b%2Fc~!$&'()*+,;=%C3%A9%F0%9D%84%9E", new PercentCodex().encode("a b/c~!$&'()*+,;=\u00e9\ud834\udd1e"));
        assertEquals("a:b@c%2Fd%3F", GenericURI.Path.PATH_CODEX.encode("a:b@c/d?"));
        assertEquals("a%26b%3Dc%27%22%21/?", GenericURI.FormQuery.FORM_QUERY_CODEX.encode(new StringBuilder("a&b=c'\"!/?")));
        assertEquals("u:p%40h", GenericURI.Authority.USER_CODEX.encode("u:p@h"));

        // Decoding accepts lowercase hex, leaves '+' alone and joins consecutive escapes before
        // reading them as UTF-8; a '%' without two hex digits stays.
        assertEquals("\u00e9+\ud834\udd1e/", PercentCodex.decode("%C3%A9+%F0%9D%84%9E%2f"));
        assertEquals("100% %zz %4", PercentCodex.decode("100% %zz %4"));
    }
}
