package com.novell.sentinel.client.bean.field;

import com.novell.sentinel.client.bean.BeanMetaData;
import com.novell.sentinel.client.bean.SentinelBean;

/**
 * Describes one field of a bean type: its name and the type of its value.
 */
public class BeanFieldMetaData {

    public enum Type {
        STRING,
        DATE,
        BOOLEAN,
        INTEGER,
        LONG,
        DOUBLE,
        LINK,
        BEAN,
        LIST,
        SET,
        MAP
    }

    private final String name;

    private final Type type;

    public BeanFieldMetaData(String name, Type type, boolean unused) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    /**
     * @return a new empty value of this field's kind
     */
    public BeanValue newValue() {
        return new BeanValue(this);
    }

    /**
     * @return the bean type of a BEAN field, or of the elements of a collection of beans; otherwise null
     */
    public BeanMetaData<? extends SentinelBean> getBeanMetaData() {
        return null;
    }
}
