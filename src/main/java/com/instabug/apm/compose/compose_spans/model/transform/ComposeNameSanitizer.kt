package com.instabug.apm.compose.compose_spans.model.transform

import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.library.map.Mapper

/** A composable's name trimmed and cut to [limit] characters, or null when it is blank. */
internal class ComposeNameSanitizer(
    private val limit: Int,
    private val logger: InternalLogger
) : Mapper<String, String?> {
    override fun map(from: String): String? {
        val name = from.trim()
        // Whitespace-only names count as empty, so their span is dropped.
        if (name.isEmpty()) return null.also { logger.logWarning("Composable span dropped: its name is empty") }
        // The limit is checked after trimming, so surrounding spaces never count against it.
        if (name.length <= limit) return name
        logger.logWarning("Composable name \"$name\" was cut to $limit characters")
        // With limit 5, "  Column1 " is trimmed to "Column1" and cut to "Colum".
        return name.take(limit)
    }
}
