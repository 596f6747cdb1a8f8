package com.novell.sentinel.uri;

import java.util.Collection;

/**
 * Builds a URI part by part. Each setter returns this, so calls can be chained; toString() gives
 * the encoded URI.
 */
public interface UriConstructor {

    UriConstructor setScheme(String scheme);

    UriConstructor setUserInfo(String userInfo);

    UriConstructor setHost(String host);

    UriConstructor setPort(int port);

    UriConstructor appendPath(String rawPath);

    UriConstructor appendPath(Collection<String> pathComponents);

    UriConstructor appendPathComponent(String pathComponent);

    UriConstructor setQueryItem(String key, String... values);

    UriConstructor setQueryItem(String key, Iterable<String> values);

    UriConstructor setFragment(String fragmentString);
}
