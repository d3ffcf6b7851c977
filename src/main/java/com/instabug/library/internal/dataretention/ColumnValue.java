package com.instabug.library.internal.dataretention;

/** A column's name and the value one row holds in it. */
public class ColumnValue {
    private final String name;
    private final Object value;

    /**
     * The value is compared to exclusions as is, so a non-String value never equals an exclusion's
     * String.
     */
    public ColumnValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
