package com.instabug.library.internal.storage.cache.dbv2

/** One placeholder per item, as "(?,?,?)". */
fun List<String>.joinToArgs(): String = joinToString(",", "(", ")") { "?" }
