package com.novell.sentinel.client.bean.field;

import com.novell.sentinel.client.bean.BeanMetaData;
import com.novell.sentinel.client.bean.SentinelBean;

/**
 * A LIST or SET field, whose elements are described by their own field metadata.
 */
public class BeanCollectionFieldMetaData extends BeanFieldMetaData {

    private final BeanFieldMetaData elementMD;

    /**
     * @param type	LIST or SET
     * @param elementMD	the elements' type; its name is not used
     */
    public BeanCollectionFieldMetaData(String name, Type type, boolean unused, BeanFieldMetaData elementMD) {
        super(name, type, unused);
        this.elementMD = elementMD;
    }

    public BeanFieldMetaData getElementMD() {
        return elementMD;
    }

    @Override
    public BeanValue newValue() {
        return new BeanCollectionValue(this);
    }

    @Override
    public BeanMetaData<? extends SentinelBean> getBeanMetaData() {
        return elementMD.getBeanMetaData();
    }
}
