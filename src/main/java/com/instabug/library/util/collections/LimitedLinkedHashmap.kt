package com.instabug.library.util.collections

/** A map in insertion order that drops its eldest entry beyond [limit] entries. */
class LimitedLinkedHashmap<K, V>(private val limit: Int) : LinkedHashMap<K, V>() {
    /**
     * Checked after each put, so size never stays above limit. A limit of 0 keeps the map empty.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?): Boolean = size > limit
}
