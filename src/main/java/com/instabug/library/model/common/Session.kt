package com.instabug.library.model.common

/** A run of the host app, as the core counts them. */
interface Session {
    val id: String
}
