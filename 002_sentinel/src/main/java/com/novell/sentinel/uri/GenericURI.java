/*
 * Parses URI strings of the form scheme:[//authority]path[?query][#fragment] and builds them back,
 * either from parsed text or from values set one by one. GenericURI keeps the scheme as a string
 * and delegates each other part to a nested object: Authority, Path, Query or FormQuery, and
 * Fragment. parse cuts the string at its delimiters and passes each piece to a protected parse
 * hook, which builds that part from the raw text. Each part keeps both its raw text and its
 * decoded values. Any setter on a part drops the raw text, so toString re-encodes from the decoded
 * values with that part's PercentCodex. The genericQuery flag decides whether the query is one
 * decoded string (Query) or an ordered list of key/value pairs (FormQuery).
 */
package com.novell.sentinel.uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Serves both as a parser and as a chainable builder. Every part field stays null until parsing or
 * a setter creates it, and getters report a missing part as null, -1 or an empty collection.
 */
public class GenericURI implements UriConstructor, UriDeconstructor {

    private String scheme;

    private Authority authority;

    private Path path;

    /**
     * Parsing reads this flag, so a query is parsed as a FormQuery unless the flag was set to true
     * beforehand. The String constructor always parses with the flag false.
     */
    private boolean genericQuery = false;

    /**
     * Holds a plain Query when genericQuery is true and a FormQuery when it is false. The casts in
     * getQueryItems and setQueryItem depend on this pairing.
     */
    private Query query;

    private Fragment fragment;

    /**
     * Empty constructor
     */
    public GenericURI() {}

    /**
     * Constructor which initializes this URI.
     * @param absoluteUri	absolute URI string.  Can be null.
     */
    public GenericURI(String absoluteUri) {
        set(absoluteUri);
    }

    /**
     * Copy constructor.  Similar to .clone()
     * @param src	source GenericUri
     */
    public GenericURI(GenericURI src) {
        // Each part is copied through its own copy constructor, so the two URIs never share a part
        // object and later setters on one leave the other unchanged.
        if (src.getScheme() != null)
            setScheme(src.getScheme());
        if (src.getAuthorityImpl() != null)
            setAuthorityImpl(new Authority(src.getAuthorityImpl()));
        if (src.getPathImpl() != null)
            setPathImpl(new Path(src.getPathImpl()));
        // The flag is copied while this.query is still null, so setGenericQuery only records it
        // and rebuilds nothing. The query copy that follows picks its class from the same flag.
        setGenericQuery(src.isGenericQuery());
        if (src.getQueryImpl() != null)
            setQueryImpl(
                (src.isGenericQuery()) ?
                    new Query(src.getQueryImpl()) : new FormQuery((FormQuery) src.getQueryImpl()));
        if (src.getFragmentImpl() != null)
            setFragmentImpl(new Fragment(src.getFragmentImpl()));
    }

    /**
     * Get whether query is being treated as a generic query.
     * The overall form of a URI is scheme://user@host:port/path/to/resource?key=value&key2#fragment
     * The query portion of that can be a set of key/value entries, keyN=valueN&keyM=valueM
     * The query may also be an arbitrary expression without key/value fields.  In that case, the query
     * is treated as generic and not as a form containing key/value pairs.
     * @return true if query should be treated as a generic query; false if the query can be treated like a form.
     */
    public boolean isGenericQuery() {
        return genericQuery;
    }

    /**
     * Set whether to treat the query as a generic query.
     * @param genericQuery	iff true, query will be treated as generic expression; iff false, it will be like a web form
     */
    public void setGenericQuery(boolean genericQuery) {
        // Changing the mode rebuilds the current query from its text form. That text is the raw
        // text if it is kept, otherwise the re-encoded pairs. For example, switching a form query
        // "a=1&b" to generic yields a Query whose decoded text is "a=1&b". Switching back splits
        // that text into pairs again.
        if (isGenericQuery() != genericQuery) {
            if (getQueryImpl() != null) {
                // re-write the query
                String rawQuery = getQueryImpl().toString();
                if (genericQuery) {
                    setQueryImpl(new Query(rawQuery));
                } else {
                    setQueryImpl(new FormQuery(rawQuery));
                }
            }
        }
        // The flag is stored after the rewrite, and it is stored even when no query exists yet, so
        // a query created later picks the matching class.
        this.genericQuery = genericQuery;
    }

    /**
     * Parsing only assigns the parts found in the string. Any part the string lacks keeps its
     * earlier value, and a null string changes nothing.
     */
    public void set(String url) {
        parse(url);
    }

    public String getScheme() {
        return scheme;
    }

    public String getUserInfo() {
        return (getAuthorityImpl() == null) ? null : getAuthorityImpl().getUserInfo();
    }

    public String getHost() {
        return (getAuthorityImpl() == null) ? null : getAuthorityImpl().getHost();
    }

    public int getPort() {
        // Returns -1 when there is no authority, which is the same value Authority uses for a port
        // that was never set.
        return (getAuthorityImpl() == null) ? -1 : getAuthorityImpl().getPort();
    }

    public List<String> getPathComponents() {
        return (getPathImpl() != null) ? getPathImpl().components() : Collections.<String>emptyList();
    }

    /**
     * Returns FormQuery's cached map itself rather than a copy. Generic mode and a missing query
     * both give an immutable empty map.
     */
    public Map<String,List<String>> getQueryItems() {
        if (! isGenericQuery() && getQueryImpl() != null)
            return ((FormQuery) getQueryImpl()).items();
        return Collections.emptyMap();
    }

    public String getFragment() {
        return (getFragmentImpl() != null) ? getFragmentImpl().getFragment() : null;
    }

    public String getRawAuthority() {
        return (getAuthorityImpl() != null) ? getAuthorityImpl().getRaw() : null;
    }

    public String getRawPath() {
        return (getPathImpl() != null) ? getPathImpl().getRaw() : null;
    }

    public String getRawQuery() {
        return (getQueryImpl() != null) ? getQueryImpl().getRaw() : null;
    }

    public String getDecodedQuery() {
        if (getQueryImpl() == null)
            return null;
        // A generic query already holds decoded text. A form query is decoded as one whole string,
        // so its '&' and '=' separators stay where they are.
        if (isGenericQuery())
            return getQueryImpl().getQuery();
        else
            return PercentCodex.decode(getQueryImpl().toString());
    }

    public String getRawFragment() {
        return (getFragmentImpl() != null) ? getFragmentImpl().getRaw() : null;
    }

    public UriConstructor setScheme(String scheme) {
        // Drops one trailing colon, so "http:" and "http" store the same scheme. toString adds the
        // colon back.
        if (scheme != null && scheme.length() > 0 && scheme.charAt(scheme.length()-1) == ':') {
            scheme = scheme.substring(0, scheme.length()-1);
        }
        this.scheme = scheme;
        return this;
    }

    public UriConstructor setUserInfo(String userInfo) {
        // ensureAuthority creates an empty Authority when none exists. The Authority setter then
        // clears any raw text, so the authority is printed from its fields.
        ensureAuthority();
        getAuthorityImpl().setUserInfo(userInfo);
        return this;
    }

    public UriConstructor setHost(String host) {
        ensureAuthority();
        getAuthorityImpl().setHost(host);
        return this;
    }

    public UriConstructor setPort(int port) {
        ensureAuthority();
        getAuthorityImpl().setPort(port);
        return this;
    }

    public UriConstructor appendPath(String rawPath) {
        // The argument is parsed as a path string, split on '/' and percent-decoded. With no
        // current path, the new Path is used as it is, keeping its raw text and absolute flag.
        // Otherwise only its components are added, and the existing path loses its raw text. For
        // example, "/a" plus "b/c" gives the components [a, b, c], printed as "/a/b/c".
        Path p = new Path(rawPath);
        if (getPathImpl() == null)
            setPathImpl(p);
        else
            getPathImpl().append(p);
        return this;
    }

    public UriConstructor appendPath(Collection<String> pathComponents) {
        // A null collection leaves the URI unchanged and does not even create a Path. Each element
        // is added as one component without being split or decoded.
        if (pathComponents != null) {
            ensurePath();
            for (String component : pathComponents) {
                getPathImpl().appendComponents(component);
            }
        }
        return this;
    }

    public UriConstructor appendPathComponent(String pathComponent) {
        ensurePath();
        getPathImpl().appendComponents(pathComponent);
        return this;
    }

    /**
     * Each string becomes one component. When encoded for output, each component is passed to
     * PATH_CODEX on its own.
     */
    public void appendPathComponents(String... pathComponents) {
        ensurePath();
        getPathImpl().appendComponents(pathComponents);
    }

    public void setGenericQuery(String rawQuery) {
        // Does nothing in form mode, where the query is changed through setQueryItem. The text is
        // stored as already decoded and is encoded by QUERY_CODEX when printed.
        if (! isGenericQuery())
            return;
        ensureQuery();
        getQueryImpl().setQuery(rawQuery);
    }

    public UriConstructor setQueryItem(String key, String... values) {
        // Does nothing in generic mode. In form mode it replaces every earlier value of the key.
        if (isGenericQuery())
            return this;
        ensureQuery();
        ((FormQuery) getQueryImpl()).setItem(key, values);
        return this;
    }

    public UriConstructor setQueryItem(String key, Iterable<String> values) {
        if (isGenericQuery())
            return this;
        ensureQuery();
        ((FormQuery) getQueryImpl()).setItem(key, values);
        return this;
    }

    public UriConstructor setFragment(String fragmentString) {
        // The argument is treated as raw fragment text and percent-decoded, and it replaces any
        // earlier fragment.
        parseFragment(fragmentString);
        return this;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (getScheme() != null) {
            sb.append(getScheme());
            sb.append(':');
        }
        // An authority is printed only when it has a non-empty host. User info or a port without a
        // host produces no "//" section.
        if (getAuthorityImpl() != null && ! getAuthorityImpl().isEmpty()) {
            sb.append("//");
            sb.append(getAuthorityImpl());
            if (getPathImpl() != null && ! getPathImpl().isEmpty()) {
                // Adds a '/' between the authority and a relative path so the two do not run
                // together. For example, host "h" and the relative components [a] print as
                // "//h/a".
                if (! getPathImpl().isAbsolute())
                    sb.append('/');
                sb.append(getPathImpl());
            }
        } else if (getPathImpl() != null && ! getPathImpl().isEmpty()) {
            sb.append(getPathImpl());
        }
        if (getQueryImpl() != null && ! getQueryImpl().isEmpty()) {
            sb.append('?');
            sb.append(getQueryImpl());
        }
        if (getFragmentImpl() != null && ! getFragmentImpl().isEmpty()) {
            sb.append('#');
            sb.append(getFragmentImpl());
        }
        return sb.toString();
    }

    protected void ensureAuthority() {
        if (authority == null)
            setAuthorityImpl(new Authority());
    }

    protected void ensurePath() {
        if (path == null)
            setPathImpl(new Path());
    }

    protected void ensureQuery() {
        // Picks Query or FormQuery from the current flag, which keeps the pairing described on the
        // query field.
        if (query == null)
            setQueryImpl(isGenericQuery() ? new Query() : new FormQuery());
    }

    protected void ensureFragment() {
        if (fragment == null)
            setFragmentImpl(new Fragment());
    }


    protected Authority getAuthorityImpl() {
        return authority;
    }

    protected void setAuthorityImpl(Authority authority) {
        this.authority = authority;
    }

    protected Path getPathImpl() {
        return path;
    }

    protected void setPathImpl(Path path) {
        this.path = path;
    }

    protected Query getQueryImpl() {
        return query;
    }

    protected void setQueryImpl(Query query) {
        this.query = query;
    }

    protected Fragment getFragmentImpl() {
        return fragment;
    }

    protected void setFragmentImpl(Fragment fragment) {
        this.fragment = fragment;
    }

    protected void parse(String url) {
        if (url == null)
            return;
        int index;
        int start = 0;
        // Everything before the first ':' in the string becomes the scheme, and scanning continues
        // after the colon.
        if ((index = url.indexOf(':', 0)) != -1) {
            parseScheme(url.substring(start, index));
            start = index + 1;
        }
        // An authority is parsed only when "//" comes right after the scheme. It runs to the next
        // '/', '?' or '#', or to the end of the string.
        if (start < url.length() && (index = url.indexOf("//", start)) == start) {
            start = index + 2;
            index = start;
            while (index < url.length() && "/?#".indexOf(url.charAt(index)) == -1) {
                index++;
            }
            parseAuthority(url.substring(start, index));
            start = index;
        }
        boolean hasFragment = false;
        if (start < url.length()) {
            index = url.indexOf('?', start);
            int fragmentIndex = url.indexOf('#', start);
            // The path ends at whichever of '?' or '#' comes first. When '#' comes first, a '?'
            // after it belongs to the fragment, so the query step is skipped. With neither
            // present, the path runs to the end.
            if (index == -1 || (fragmentIndex != -1 && fragmentIndex < index)) {
                index = fragmentIndex;
                if (index == -1) {
                    index = url.length();
                } else {
                    hasFragment = true;
                }
            }
            parsePath(url.substring(start, index));
            // Skips the delimiter that was found. At the end of the string this makes start one
            // past the length, so the later steps do nothing. In the example above, the path is
            // "/a/b" and start becomes 20.
            start = index+1;
        }
        if (!hasFragment && start < url.length()) {
            if ((index = url.indexOf('#', start)) == -1)
                index = url.length();
            // The query runs up to the next '#'. In the example this gives "x=1", and the fragment
            // "f" follows.
            parseQuery(url.substring(start, index));
            start = index+1;
        }
        if (start < url.length()) {
            parseFragment(url.substring(start));
        }
    }

    protected void parseScheme(String rawScheme) {
        setScheme(rawScheme);
    }

    protected void parseAuthority(String rawAuthority) {
        setAuthorityImpl(new Authority(rawAuthority));
    }

    protected void parsePath(String rawPath) {
        setPathImpl(new Path(rawPath));
    }

    protected void parseQuery(String rawQuery) {
        setQueryImpl(isGenericQuery() ? new Query(rawQuery) : new FormQuery(rawQuery));
    }

    protected void parseFragment(String rawFragment) {
        setFragmentImpl(new Fragment(rawFragment));
    }

    /**
     * Holds user info, host and port, along with the raw text they came from.
     */
    public static class Authority {

        public static final PercentCodex USER_CODEX = new PercentCodex(null, ":");

        public static final PercentCodex HOST_CODEX = new PercentCodex();

        public static final PercentCodex IPV6_CODEX = new PercentCodex(null, ":");

        /**
         * Kept only while the authority matches parsed text. Every setter sets it to null so that
         * toString rebuilds the text.
         */
        private String rawAuthority;

        private String user;

        private String host;

        /**
         * -1 means no port. toString prints only ports greater than zero, so a port of 0 is never
         * printed either.
         */
        private int port = -1;

        public Authority() {}

        public Authority(String authority) {
            set(authority);
        }

        public Authority(String host, int port) {
            set(host, port);
        }

        public Authority(String user, String host, int port) {
            set(user, host, port);
        }

        /**
         * set clears the raw text, so the raw text is restored afterwards. The copy then prints
         * exactly what the source prints.
         */
        public Authority(Authority src) {
            set(src.getUserInfo(), src.getHost(), src.getPort());
            if (src.getRaw() != null)
                setRaw(src.getRaw());
        }

        public boolean isEmpty() {
            // User info and port do not count toward emptiness, only the host does.
            return (host == null || host.length() == 0);
        }

        public String toString() {
            if (getRaw() != null)
                return getRaw();
            StringBuilder sb = new StringBuilder();
            if (host != null && host.length() > 0) {
                if (user != null && user.length() > 0) {
                    sb.append(USER_CODEX.encode(user));
                    sb.append('@');
                }
                // A bracketed host with at least two characters inside is encoded without its
                // brackets, using IPV6_CODEX, and the brackets are then written back literally.
                if (host.length() >= 4 && host.charAt(0) == '[' && host.charAt(host.length()-1) == ']') {
                    String subhost = host.substring(1, host.length()-1);
                    sb.append('[');
                    sb.append(IPV6_CODEX.encode(subhost));
                    sb.append(']');
                } else {
                    sb.append(HOST_CODEX.encode(host));
                }
                if (port > 0) {
                    sb.append(':');
                    sb.append(port);
                }
            }
            return sb.toString();
        }

        public void set(String authority) {
            setRaw(authority);
            parse(authority);
        }

        public void set(String host, int port) {
            setRaw(null);
            this.host = host;
            this.port = port;
        }

        public void set(String user, String host, int port) {
            setRaw(null);
            this.user = user;
            this.host = host;
            this.port = port;
        }

        public String getUserInfo() {
            return user;
        }

        public void setUserInfo(String userInfo) {
            setRaw(null);
            this.user = userInfo;
        }

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            setRaw(null);
            this.host = host;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            setRaw(null);
            this.port = port;
        }

        public String getRaw() {
            return rawAuthority;
        }

        protected void setRaw(String rawAuthority) {
            this.rawAuthority = rawAuthority;
        }

        protected void parse(String authString) {
            // Clearing all three fields first means a parse never keeps values from an earlier
            // parse.
            this.user = null;
            this.host = null;
            this.port = -1;
            if (authString == null || authString.length() == 0)
                return;
            int index;
            int start = 0;
            // User info is everything before the first '@', percent-decoded.
            if ((index = authString.indexOf('@', start)) != -1) {
                user = PercentCodex.decode(authString.substring(start, index));
                start = index+1;
            }
            if (start < authString.length()) {
                // The port is taken only from the text after the last ':', and only if that text
                // is entirely digits. For "u@h:8080" this gives host "h" and port 8080. For
                // "[::1]" the text after the last colon is "1]", so the whole "[::1]" becomes the
                // host. A trailing bare ':' is dropped from the host, and the port stays -1.
                if ((index = authString.lastIndexOf(':')) != -1) {
                    if (index+1 < authString.length()) {
                        int i;
                        for (i=index+1; i < authString.length(); ++i) {
                            char c = authString.charAt(i);
                            if (! (c >= '0' && c <= '9'))
                                break;
                        }
                        if (i >= authString.length())
                            port = Integer.parseInt(authString.substring(index+1));
                        else
                            index = authString.length();
                    }
                } else {
                    index = authString.length();
                }
                host = PercentCodex.decode(authString.substring(start, index));
            }
        }

    }

    /**
     * Holds a path as an ordered list of decoded segments, a flag for a leading '/', and the raw
     * text, which is kept until the path is changed.
     */
    public static class Path {

        public static final PercentCodex PATH_CODEX = new PercentCodex(null, ":@");

        private String rawPath;

        private List<String> components;

        boolean absolute = false;

        public Path() {

        }

        /**
         * A call with exactly one String argument resolves to Path(String), which parses it. This
         * varargs form is used for zero, several, or array arguments, and it stores each one as a
         * segment without parsing.
         */
        public Path(String... pathComponents) {
            appendComponents(pathComponents);
        }

        public Path(String path) {
            set(path);
        }

        /**
         * Copies only the absolute flag and a new list of the segments. The raw text is not
         * copied, so the copy prints re-encoded segments.
         */
        public Path(Path src) {
            absolute = src.isAbsolute();
            if (! src.isEmpty()) {
                components = new ArrayList<String>();
                components.addAll(src.components());
            }
        }

        public boolean isEmpty() {
            return (getRaw() == null && ! isAbsolute() && (components == null || components.isEmpty()));
        }

        public boolean isAbsolute() {
            return absolute;
        }

        public void setRelative() {
            absolute = false;
        }

        public void setAbsolute() {
            absolute = true;
        }

        public List<String> components() {
            // Returns the live internal list when there is one, so changes to it show up in this
            // path. Otherwise it returns an immutable empty list.
            if (components != null)
                return components;
            return Collections.emptyList();
        }

        public void set(String path) {
            setRaw(path);
            parse(path);
        }

        /**
         * Only the argument's segments are added. Its absolute flag is ignored, and this path's
         * raw text is cleared even when nothing is added.
         */
        public void append(Path path) {
            setRaw(null);
            if (! path.isEmpty()) {
                if (components == null)
                    components = new ArrayList<String>();
                for (String p : path.components()) {
                    components.add(p);
                }
            }
        }

        public void appendComponents(String... pathComponents) {
            setRaw(null);
            if (pathComponents != null && pathComponents.length > 0) {
                if (components == null)
                    components = new ArrayList<String>();
                for (String p : pathComponents) {
                    components.add(p);
                }
            }
        }

        /**
         * Without raw text, each segment is encoded with PATH_CODEX and the segments are joined
         * with '/', with a leading '/' when the path is absolute.
         */
        public String toString() {
            if (getRaw() != null)
                return getRaw();
            StringBuilder sb = new StringBuilder();
            if (absolute)
                sb.append('/');
            if (components != null) {
                boolean first = true;
                for (String part : components) {
                    if (! first)
                        sb.append('/');
                    sb.append(PATH_CODEX.encode(part));
                    first = false;
                }
            }
            return sb.toString();
        }

        public String getRaw() {
            return rawPath;
        }

        protected void setRaw(String rawPath) {
            this.rawPath = rawPath;
        }

        private void parse(String path) {
            absolute = false;
            if (path == null || path.length() == 0)
                return;
            int index;
            int start = 0;
            if (path.charAt(start) == '/') {
                absolute = true;
                ++start;
            }
            if (start < path.length()) {
                components = new ArrayList<String>();

                // Each '/' ends one segment, so an empty segment between two slashes is kept. A
                // trailing slash adds nothing, because the loop stops once start reaches the end.
                // For example, "/a//b/" parses as absolute with the segments [a, "", b].
                while (start < path.length() && (index = path.indexOf('/', start)) != -1) {
                    components.add(PercentCodex.decode(path.substring(start, index)));
                    start = index+1;
                }
                if (start < path.length()) {
                    components.add(PercentCodex.decode(path.substring(start)));
                }
            }
        }

    }

    /**
     * Holds a query as a single decoded string, plus the raw text it was parsed from.
     */
    public static class Query {

        public static final PercentCodex QUERY_CODEX = new PercentCodex(null, "/?");

        private String rawQuery;

        private String query;

        public Query() {}

        public Query(String rawQuery) {
            set(rawQuery);
        }

        public Query(Query src) {
            this.rawQuery = src.rawQuery;
            this.query = src.query;
        }

        public boolean isEmpty() {
            // A query counts as empty only while its decoded text is null. Text set through
            // setQuery therefore prints even when it is an empty string.
            return query == null;
        }

        public void set(String rawString) {
            setRaw(rawString);
            parse(rawString);
        }

        public void setQuery(String literalString) {
            setRaw(null);
            query = literalString;
        }

        public String getQuery() {
            return query;
        }

        public String getRaw() {
            return rawQuery;
        }

        protected void setRaw(String rawQuery) {
            this.rawQuery = rawQuery;
        }

        protected void parse(String queryString) {
            query = PercentCodex.decode(queryString);
        }

        /**
         * The raw text, when present, keeps the original encoding. Otherwise the query is encoded
         * with QUERY_CODEX.
         */
        public String toString() {
            if (getRaw() != null)
                return getRaw();
            return (query != null) ? QUERY_CODEX.encode(query) : "";
        }

    }

    public static class FormQuery extends Query {

        /**
         * Holds the query as ordered key/value pairs. A key without '=' stores a null value, and a
         * map view of the pairs is built lazily.
         */
        public static final PercentCodex FORM_QUERY_CODEX = new PercentCodex("\"!$&'()*+,;=", "/?");

        private String rawQuery;

        /**
         * A lookup cache built by items() from the components list. setItem sets it back to null
         * so the next call rebuilds it.
         */
        private Map<String,List<String>> values;

        /**
         * Each entry is a two-element array of key and value, in text order. A key may repeat.
         */
        private List<String[]> components;

        public FormQuery() {
        }

        public FormQuery(String queryString) {
            set(queryString);
        }

        /**
         * Copies the decoded pairs, repeated keys included, so the raw text of the source is not
         * kept.
         */
        public FormQuery(FormQuery src) {
            if (! src.isEmpty()) {
                // The list is new, but the pair arrays are shared with the source. No method here
                // changes a pair after creating it.
                components = new ArrayList<String[]>(src.components);
            }
        }

        public boolean isEmpty() {
            return (rawQuery == null && (components == null || components.isEmpty()));
        }

        public Map<String, List<String>> items() {
            if (isEmpty())
                return Collections.emptyMap();
            // Groups values by key and keeps their order within each key. For example, "a=1&b&a=2"
            // gives {a=[1, 2], b=[null]}.
            if (values == null) {
                values = new HashMap<String,List<String>>();
                for (String[] pairs : components) {
                    List<String> list = values.get(pairs[0]);
                    if (list == null) {
                        list = new ArrayList<String>(2);
                        values.put(pairs[0], list);
                    }
                    list.add(pairs[1]);
                }
            }
            return values;
        }

        public void setItem(String key, String... values) {
            // Rejects a null or empty key here, although parsing can still produce an empty key
            // from text such as "a&&b".
            if (key == null || key.length() == 0) {
                throw new IllegalArgumentException("Query item name must not be null or empty.");
            }
            setRaw(null);
            this.values = null;
            if (components == null) {
                components = new ArrayList<String[]>();
            } else {
                // Every earlier pair with this key is removed, and the new pairs go to the end.
                // With [a=1, b=2, a=3], setItem("a", "x") leaves [b=2, a=x], so the key moves to
                // the end.
                Iterator<String[]> it = components.iterator();
                while (it.hasNext()) {
                    String[] item = it.next();
                    if (key.equals(item[0])) {
                        it.remove();
                    }
                }
            }
            if (values != null && values.length > 0) {
                for (String v : values) {
                    components.add(new String[] {key,v});
                }
            } else {
                // Calling with no values stores the key with a null value, which toString prints
                // as a bare key without '='.
                components.add(new String[] {key,null});
            }
        }

        public void setItem(String key, Collection<String> values) {
            if (values != null && ! values.isEmpty())
                setItem(key, values.toArray(new String[values.size()]));
            else
                setItem(key);
        }

        public void setItem(String key, Iterable<String> values) {
            if (values != null) {
                List<String> vals = new ArrayList<String>();
                for (String v : values) {
                    vals.add(v);
                }
                // The copied list resolves to the Collection overload, because List is more
                // specific than Iterable.
                setItem(key, vals);
            } else {
                setItem(key);
            }
        }

        public String toString() {
            if (getRaw() != null)
                return getRaw();
            StringBuilder sb = new StringBuilder();
            if (components != null && ! components.isEmpty()) {
                boolean first = true;
                for (String[] pair : components) {
                    // Pairs are joined with '&', and '=' is written only when a value is present.
                    if (! first)
                        sb.append('&');
                    sb.append(encode(pair[0]));
                    if (pair[1] != null) {
                        sb.append('=');
                        sb.append(encode(pair[1]));
                    }
                    first = false;
                }
            }
            return sb.toString();
        }

        protected static CharSequence encode(String string) {
            // Each space becomes '+', and each run of other characters is encoded with
            // FORM_QUERY_CODEX. For example, "a b" encodes as the encoded "a", then '+', then the
            // encoded "b". Text without spaces is encoded in one call.
            if (string.indexOf(' ') == -1)
                return FORM_QUERY_CODEX.encode(string);
            StringBuilder total = new StringBuilder();
            StringBuilder sb = new StringBuilder();
            for (int i=0; i < string.length(); ++i) {
                char c = string.charAt(i);
                if (c == ' ') {
                    if (sb.length() > 0) {
                        total.append(FORM_QUERY_CODEX.encode(sb));
                        sb.delete(0, sb.length());
                    }
                    total.append('+');
                } else {
                    sb.append(c);
                }
            }
            if (sb.length() > 0) {
                total.append(FORM_QUERY_CODEX.encode(sb));
            }
            return total;
        }

        protected static String decode(String string) {
            // '+' becomes a space before percent-decoding, so a literal plus survives only if the
            // text had it percent-escaped.
            return PercentCodex.decode(string.replace('+', ' '));
        }

        private void addItem(String part) {
            String value = null;
            String key;
            int index;
            // Splits only at the first '=', so "a=b=c" gives key "a" and value "b=c".
            if ((index = part.indexOf('=')) != -1) {
                key = decode(part.substring(0, index));
                value = decode(part.substring(index+1));
            } else {
                key = decode(part);
            }
            components.add(new String[] {key, value});
        }

        protected void parse(String queryString) {
            // An empty or null string leaves no pairs, which makes the query count as empty.
            if (queryString == null || queryString.length() == 0) {
                components = null;
                return;
            }
            components = new ArrayList<String[]>();
            int start = 0;
            int index;
            // ';' acts as a separator only once no '&' remains after start. For example,
            // "a=1;b=2&c" splits at the '&' into "a=1;b=2", which is key "a" with value "1;b=2",
            // and then "c".
            while (start < queryString.length() && ((index = queryString.indexOf('&', start)) != -1 || (index = queryString.indexOf(';', start)) != -1)) {
                String part = queryString.substring(start,index);
                start = index+1;
                addItem(part);
            }
            if (start < queryString.length()) {
                addItem(queryString.substring(start));
            }
        }

    }

    /**
     * Holds a fragment as decoded text, plus the raw text it was parsed from.
     */
    public static class Fragment {

        public static final PercentCodex FRAGMENT_CODEX = new PercentCodex(null, "/?");

        private String raw;

        private String fragment;

        public Fragment() {}

        public Fragment(String rawFragment) {
            this.set(rawFragment);
        }

        public Fragment(Fragment src) {
            // The copy is rebuilt by reparsing the source's raw text.
            this.set(src.getRaw());
        }

        public boolean isEmpty() {
            // A fragment counts as empty only while its decoded text is null. A fragment parsed
            // from "" is therefore still printed, as a bare '#'.
            return fragment == null;
        }

        public String getRaw() {
            return raw;
        }

        protected void setRaw(String raw) {
            this.raw = raw;
        }

        public String getFragment() {
            return fragment;
        }

        public void set(String rawFragment) {
            setRaw(rawFragment);
            parse(rawFragment);
        }

        public void setLiteral(String literal) {
            setRaw(null);
            this.fragment = literal;
        }

        private void parse(String rawFragment) {
            fragment = null;
            if (rawFragment != null)
                fragment = PercentCodex.decode(rawFragment);
        }

        public String toString() {
            // Always re-encodes the decoded text with FRAGMENT_CODEX and never returns the raw
            // text, unlike the other parts.
            if (getFragment() != null)
                return FRAGMENT_CODEX.encode(getFragment());
            return "";
        }

    }

}
