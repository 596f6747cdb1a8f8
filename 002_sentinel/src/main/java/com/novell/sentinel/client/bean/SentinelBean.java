package com.novell.sentinel.client.bean;

import com.novell.sentinel.client.bean.field.BeanValue;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A bean: the values of the fields that its BeanMetaData declares. Only fields that are set hold a
 * value. The bean's own URL is kept in the field "_LINK_" when its type declares that field.
 */
public class SentinelBean {

    private static final String LINK_FIELD = "_LINK_";

    private final BeanMetaData<? extends SentinelBean> beanMD;

    /**
     * Sorted by name, so fields() has the same order whatever order the fields were set in.
     */
    private final Map<String, BeanValue> values = new TreeMap<String, BeanValue>();

    public SentinelBean(BeanMetaData<? extends SentinelBean> beanMD) {
        this.beanMD = beanMD;
    }

    public String getBeanName() {
        return beanMD.getBeanName();
    }

    /**
     * @return the value that is set, or null
     */
    public BeanValue getField(String name) {
        return values.get(name);
    }

    /**
     * @return the value that is set, or else an empty value of the field's type that is not set
     */
    public BeanValue getFieldNoNull(String name) {
        BeanValue value = getField(name);
        return (value != null) ? value : beanMD.getFieldDefinition(name).newValue();
    }

    /**
     * @return the value that is set, or else a new empty value that is set first
     */
    public BeanValue getBeanValue(String name) {
        BeanValue value = getField(name);
        if (value == null) {
            value = beanMD.getFieldDefinition(name).newValue();
            setField(name, value);
        }
        return value;
    }

    public void setField(String name, BeanValue value) {
        values.put(name, value);
    }

    public void clearField(String name) {
        values.remove(name);
    }

    public Set<Map.Entry<String, BeanValue>> fields() {
        return values.entrySet();
    }

    public String getLink() {
        BeanValue link = getField(LINK_FIELD);
        return (link != null) ? link.getStringValue() : null;
    }

    public boolean isLinkClear() {
        String link = getLink();
        return link == null || link.length() == 0;
    }
}
