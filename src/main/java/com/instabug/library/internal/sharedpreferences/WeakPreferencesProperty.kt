package com.instabug.library.internal.sharedpreferences

/** A [ReadWriteStrategyPreferenceProperty] with no default: null while nothing is stored. */
@Suppress("UNCHECKED_CAST")
abstract class WeakPreferencesProperty<T>(
    key: String,
    readWriteStrategy: ReadWriteStrategyPreferenceProperty.ReadWriteStrategy<T>
) : ReadWriteStrategyPreferenceProperty<T>(key, null as T, readWriteStrategy)
