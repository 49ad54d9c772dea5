/*
 * Describes one column of a table object: its name, its SQL type string and its current value. The
 * value given at construction is kept as the default that clearData restores.
 */
package com.briremex.database;

public class TableMapData {

    /**
     * These strings go verbatim into CREATE TABLE and select which ContentValues and Cursor
     * accessor DBBaseTable uses, so the stored value's class must match the type.
     */
    public class FieldType {
        public static final String TEXT = "text";
        public static final String INTEGER = "integer";
        public static final String BLOB = "blob";
        public static final String REAL = "real";
    }

    private String mFieldName;
    private String mFieldType;
    private Object mFieldValue;
    private Object mFieldDefaultValue;

    public TableMapData(String fieldName, String fieldType, Object fieldValue) {
        mFieldName = fieldName;
        mFieldType = fieldType;
        mFieldValue = fieldValue;
        mFieldDefaultValue = mFieldValue;
    }

    public String getFieldName() {
        return mFieldName;
    }

    public String getFieldType() {
        return mFieldType;
    }

    public Object getFieldValue() {
        return mFieldValue;
    }

    public void setFieldValue(Object fieldValue) {
        mFieldValue = fieldValue;
    }

    public void clearData() {
        mFieldValue = mFieldDefaultValue;
    }
}
