/*
 * Holds a flow name, key and value, any of which may be null, and compares instances by those
 * three fields.
 */
package com.instabug.apm.appflow.model

/**
 * Data-holder for Attribute flow-call
 */
class AppFlowAttribute(val name: String?, val key: String?, val value: String?) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AppFlowAttribute) return false
        if (name != other.name) return false
        if (key != other.key) return false
        if (value != other.value) return false
        return true
    }

    override fun hashCode(): Int {
        // Null fields count as 0 and each step multiplies by 31, so an all-null attribute hashes
        // to 0.
        var result = name?.hashCode() ?: 0
        result = 31 * result + (key?.hashCode() ?: 0)
        result = 31 * result + (value?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "AppFlowAttribute(name=$name, key=$key, value=$value)"
    }
}
