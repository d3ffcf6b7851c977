package com.instabug.library.sessionV3.sync

/** Picks, of the ids of the sessions waiting to be sent, those whose data is ready. */
typealias SessionsFilter = (List<String>) -> List<String>

/** Every session's data is ready. */
val allFilter: SessionsFilter = { it }

/** No session's data is ready yet. */
val noneFilter: SessionsFilter = { emptyList() }
