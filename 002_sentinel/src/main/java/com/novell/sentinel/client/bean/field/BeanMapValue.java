/*
 * Holds a MAP field's value as a LinkedHashMap created at construction, so entries keep insertion
 * order; a key added again replaces its earlier value.
 */
package com.novell.sentinel.client.bean.field;

import java.util.LinkedHashMap;

/**
 * The value of a MAP field, in insertion order.
 */
public class BeanMapValue extends BeanValue {

    public BeanMapValue(BeanMapFieldMetaData fieldMD) {
        super(fieldMD);
        setValueObject(new LinkedHashMap<Object, Object>());
    }

    /**
     * The cast holds because the constructor only accepts BeanMapFieldMetaData.
     */
    public BeanFieldMetaData getKeyMD() {
        return ((BeanMapFieldMetaData) getFieldMD()).getKeyMD();
    }

    public BeanFieldMetaData getValueMD() {
        return ((BeanMapFieldMetaData) getFieldMD()).getValueMD();
    }

    @Override
    public void addElement(Object key, Object elementValue) {
        getMapValue().put(key, elementValue);
    }
}
