package com.novell.sentinel.client.bean;

/**
 * A bean could not be turned into its transport form, or read back from it.
 */
public class BeanSerializationException extends Exception {

    public BeanSerializationException(Throwable cause) {
        super(cause);
    }
}
