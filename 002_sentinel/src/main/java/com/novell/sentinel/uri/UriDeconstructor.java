package com.novell.sentinel.uri;

import java.util.List;
import java.util.Map;

/**
 * Reads the parts of a URI, decoded, or raw as they were given.
 */
public interface UriDeconstructor {

    String getScheme();

    String getUserInfo();

    String getHost();

    int getPort();

    List<String> getPathComponents();

    Map<String,List<String>> getQueryItems();

    String getFragment();

    String getRawAuthority();

    String getRawPath();

    String getRawQuery();

    String getDecodedQuery();

    String getRawFragment();
}
