package com.novell.sentinel.client.bean.field;

import com.novell.sentinel.client.bean.SentinelBean;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * The value of a LIST field (an ArrayList) or a SET field (a LinkedHashSet, in first-seen order).
 */
public class BeanCollectionValue extends BeanValue {

    public BeanCollectionValue(BeanCollectionFieldMetaData fieldMD) {
        super(fieldMD);
        if (fieldMD.getType() == BeanFieldMetaData.Type.SET)
            setValueObject(new LinkedHashSet<Object>());
        else
            setValueObject(new ArrayList<Object>());
    }

    public BeanFieldMetaData getElementMD() {
        return ((BeanCollectionFieldMetaData) getFieldMD()).getElementMD();
    }

    /**
     * Adds the text read by the element type.
     */
    @Override
    public void addValue(String text) {
        BeanValue element = getElementMD().newValue();
        element.setValue(text);
        getCollectionValue().add(element.getValueObject());
    }

    @Override
    public void addValue(boolean booleanValue) {
        BeanValue element = getElementMD().newValue();
        element.setValue(booleanValue);
        getCollectionValue().add(element.getValueObject());
    }

    @Override
    public void addValue(SentinelBean bean) {
        getCollectionValue().add(bean);
    }
}
