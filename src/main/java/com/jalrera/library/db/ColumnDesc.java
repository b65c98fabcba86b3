package com.jalrera.library.db;

public class ColumnDesc {
    final String mType;
    final boolean mPrimaryKey;
    final boolean mIndexed;

    /** type is pasted into the column definition as it is (it may carry a COLLATE clause). */
    public ColumnDesc(String type, boolean primaryKey, boolean indexed) {
        mType = type;
        mPrimaryKey = primaryKey;
        mIndexed = indexed;
    }
}
