package com.novell.sentinel.client.bean.field;

/**
 * A MAP field, whose keys and values are described by their own field metadata.
 */
public class BeanMapFieldMetaData extends BeanFieldMetaData {

    private final BeanFieldMetaData keyMD;

    private final BeanFieldMetaData valueMD;

    public BeanMapFieldMetaData(String name, boolean unused, BeanFieldMetaData keyMD, BeanFieldMetaData valueMD) {
        super(name, Type.MAP, unused);
        this.keyMD = keyMD;
        this.valueMD = valueMD;
    }

    public BeanFieldMetaData getKeyMD() {
        return keyMD;
    }

    public BeanFieldMetaData getValueMD() {
        return valueMD;
    }

    @Override
    public BeanValue newValue() {
        return new BeanMapValue(this);
    }
}
