package com.instabug.library.internal.data;

/** The base of the SDK's data sources. */
public abstract class BaseDataSource {
}
