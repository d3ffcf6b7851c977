/*
 * Tests a report message against a rule's regular expression, compiling the pattern on every call.
 */
package com.instabug.crash.nonFatals.ignorenonfatalsvalidation

import com.instabug.library.util.InstabugSDKLogger
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException

object RegexMatcher {

    fun matches(
        emRegex: String,
        message: String
    ): Boolean {
        return try {
            val pattern: Pattern = Pattern.compile(emRegex)
            val matcher = pattern.matcher(message)
            // find() succeeds on a match anywhere in the message, so a rule needs no wildcards to
            // match part of it.
            matcher.find()
        } catch (e: PatternSyntaxException) {
            InstabugSDKLogger.w(
                "IBG-CR",
                "Invalid non-fatal filtering rule invalid regex $emRegex ) ${e.message}"
            )
            // A pattern that fails to compile counts as no match, so the rule is skipped instead
            // of throwing.
            false
        }
    }
}
