package com.novell.sentinel.uri;

/**
 * Gives a new UriConstructor holding the URL of the collection that a bean transporter serves,
 * for example () -> new GenericURI("https://host:8443/things").
 */
public interface UriConstructorFactory {

    UriConstructor create();
}
