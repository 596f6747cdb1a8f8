package com.novell.sentinel.client.bean.field;

import com.novell.sentinel.client.bean.SentinelBean;
import com.novell.sentinel.client.bean.field.BeanFieldMetaData.Type;
import com.novell.sentinel.json.JSONUtils;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * The value of one field, held as an object of the field's type: String (STRING and LINK), Date,
 * Boolean, Integer, Long, Double, SentinelBean, a Collection or a Map.
 */
public class BeanValue {

    private final BeanFieldMetaData fieldMD;

    private Object value;

    public BeanValue(BeanFieldMetaData fieldMD) {
        this.fieldMD = fieldMD;
    }

    protected BeanFieldMetaData getFieldMD() {
        return fieldMD;
    }

    public Type getType() {
        return fieldMD.getType();
    }

    public boolean isNull() {
        return value == null;
    }

    /**
     * @return the text form: dates as ISO text, numbers and booleans as JSON text; null when null
     */
    public String getStringValue() {
        if (value == null)
            return null;
        if (getType() == Type.DATE)
            return JSONUtils.formatDate((Date) value);
        return value.toString();
    }

    /**
     * Reads the text form of this field's type.
     *
     * @throws IllegalArgumentException if the text is not of that form
     */
    public void setValue(String text) {
        if (text == null) {
            value = null;
            return;
        }
        try {
            switch (getType()) {
                case STRING:
                case LINK:
                    value = text;
                    break;
                case DATE:
                    value = JSONUtils.dateFromISOString(text);
                    break;
                case BOOLEAN:
                    value = JSONUtils.booleanObjectFromJSON(text);
                    break;
                case INTEGER:
                    value = Integer.valueOf(text);
                    break;
                case LONG:
                    value = Long.valueOf(text);
                    break;
                case DOUBLE:
                    value = Double.valueOf(text);
                    break;
                default:
                    throw new IllegalArgumentException("A " + getType() + " value has no text form.");
            }
        } catch (JSONUtils.JSONValueException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void setValue(boolean booleanValue) {
        setValue(JSONUtils.toJSON(booleanValue));
    }

    public boolean getBooleanValue() {
        return Boolean.TRUE.equals(value);
    }

    /**
     * @return the number, or 0 when null
     */
    public int getIntValue() {
        return (value == null) ? 0 : ((Number) value).intValue();
    }

    public SentinelBean getBeanValue() {
        return (SentinelBean) value;
    }

    @SuppressWarnings("unchecked")
    public Collection<Object> getCollectionValue() {
        return (Collection<Object>) value;
    }

    @SuppressWarnings("unchecked")
    public Map<Object, Object> getMapValue() {
        return (Map<Object, Object>) value;
    }

    public Object getValueObject() {
        return value;
    }

    public void setValueObject(Object value) {
        this.value = value;
    }

    /**
     * On a single value, sets it; a collection adds an element.
     */
    public void addValue(String text) {
        setValue(text);
    }

    public void addValue(boolean booleanValue) {
        setValue(booleanValue);
    }

    public void addValue(SentinelBean bean) {
        setValueObject(bean);
    }

    /**
     * Only a map takes elements.
     */
    public void addElement(Object key, Object elementValue) {
        throw new UnsupportedOperationException("A " + getType() + " value takes no map elements.");
    }
}
