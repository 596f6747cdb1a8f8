package com.novell.sentinel.client.bean;

import com.novell.sentinel.client.bean.field.BeanFieldMetaData;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Describes one bean type: its name and the fields it declares.
 *
 * @param <B> the bean class this metadata creates
 */
public class BeanMetaData<B extends SentinelBean> {

    private final String beanName;

    private final Map<String, BeanFieldMetaData> fields = new HashMap<String, BeanFieldMetaData>();

    public BeanMetaData(String beanName, boolean unused, Collection<? extends BeanFieldMetaData> fieldDefinitions) {
        this.beanName = beanName;
        for (BeanFieldMetaData field : fieldDefinitions) {
            fields.put(field.getName(), field);
        }
    }

    /**
     * Creates an empty bean of this type. A bean type with its own bean class overrides this.
     */
    @SuppressWarnings("unchecked")
    public B newBean() {
        return (B) new SentinelBean(this);
    }

    public String getBeanName() {
        return beanName;
    }

    /**
     * @return the field declared under this name, or null
     */
    public BeanFieldMetaData getFieldDefinition(String name) {
        return fields.get(name);
    }
}
