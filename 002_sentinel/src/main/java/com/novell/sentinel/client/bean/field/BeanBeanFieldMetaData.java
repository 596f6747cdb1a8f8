/*
 * Field metadata for a BEAN field: it keeps the bean type given at construction and returns it
 * from getBeanMetaData, where the base class returns null.
 */
package com.novell.sentinel.client.bean.field;

import com.novell.sentinel.client.bean.BeanMetaData;
import com.novell.sentinel.client.bean.SentinelBean;

/**
 * A field whose value is a bean of the given type.
 */
public class BeanBeanFieldMetaData extends BeanFieldMetaData {

    private final BeanMetaData<? extends SentinelBean> beanMD;

    public BeanBeanFieldMetaData(String name, boolean unused, BeanMetaData<? extends SentinelBean> beanMD) {
        super(name, Type.BEAN, unused);
        this.beanMD = beanMD;
    }

    @Override
    public BeanMetaData<? extends SentinelBean> getBeanMetaData() {
        return beanMD;
    }
}
