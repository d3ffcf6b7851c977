package com.instabug.library.internal.dataretention;

/** A key value whose rows are kept whatever their age. */
public class RetentionExclusion {
    private final String value;

    private RetentionExclusion(String value) {
        this.value = value;
    }

    public static RetentionExclusion from(Object element) {
        return new RetentionExclusion(String.valueOf(element));
    }

    public boolean matches(ColumnPair pair) {
        // String equals: a row holding the number 5 won't match an exclusion made from 5.
        return value.equals(pair.getFirst().getValue());
    }
}
