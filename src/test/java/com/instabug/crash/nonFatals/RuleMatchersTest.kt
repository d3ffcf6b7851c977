/*
 * Unit tests for the ignore-rule matchers, which are extension functions on a CrashEventModel
 * built from rule JSON. matchesOriginal, matchesExceptionName and matchesMessage each take the
 * error JSON they check. matchesAppVersion and hasCriteria read only the rule, and their test
 * starts the SDK first.
 */
package com.instabug.crash.nonFatals

import com.instabug.crash.models.CrashEventModel
import com.instabug.crash.nonFatals.ignorenonfatalsvalidation.hasCriteria
import com.instabug.crash.nonFatals.ignorenonfatalsvalidation.matchesAppVersion
import com.instabug.crash.nonFatals.ignorenonfatalsvalidation.matchesExceptionName
import com.instabug.crash.nonFatals.ignorenonfatalsvalidation.matchesMessage
import com.instabug.crash.nonFatals.ignorenonfatalsvalidation.matchesOriginal
import com.instabug.startSdk
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RuleMatchersTest {
    private fun rule(json: String) = CrashEventModel().apply { fromJson(json) }

    private val trace = "java.lang.IllegalStateException: boom\n\tat com.example.Checkout.pay(Checkout.kt:12)"

    @Test
    fun `a stack trace rule needs the whole of a short trace and a part of a long one`() {
        val part = rule("""{"original":"at com.example.Checkout.pay"}""")
        val whole = rule(JSONObject().put("original", trace).toString())
        // Every error built here carries the full trace as its original. A length, when given, is
        // stored alongside it.
        fun error(length: Int?) = JSONObject().put("original", trace).apply { length?.let { put("length", it) } }

        // At a length of 39, the partial rule fails while the whole-trace rule still matches. At
        // 40, and with no length at all, a part of the trace is enough.
        assertEquals(listOf(false, true), listOf(part, whole).map { it.matchesOriginal(error(39)) })
        assertEquals(listOf(true, true), listOf(part, whole).map { it.matchesOriginal(error(40)) })
        assertEquals(listOf(true, true), listOf(part, whole).map { it.matchesOriginal(error(null)) })
        // A null error matches nothing.
        assertEquals(false, part.matchesOriginal(null))
    }

    @Test
    fun `names fall back to e_name, messages are found by regex, and a bad regex matches nothing`() {
        val error = JSONObject().put("e_name", "java.io.IOException").put("e_message", "read timeout occurred")

        // The error has no name key, so the name is read from e_name.
        assertEquals(true, rule("""{"exception_name":"java.io.IOException"}""").matchesExceptionName(error))
        assertEquals(false, rule("""{"exception_name":"java.io.EOFException"}""").matchesExceptionName(error))
        // The message rule is a regex searched within the message, so "timeout" is found in "read
        // timeout occurred".
        assertEquals(true, rule("""{"message":"time(out|d out)"}""").matchesMessage(error))
        // "time(out" does not compile as a regex. The matcher returns false instead of throwing.
        assertEquals(false, rule("""{"message":"time(out"}""").matchesMessage(error))
    }

    @Test
    fun `app versions and criteria`() {
        startSdk()

        // A rule that lists a version the app does not have fails. An empty list matches any
        // version.
        assertEquals(false, rule("""{"app_versions":["0.0-none"]}""").matchesAppVersion())
        assertEquals(true, rule("""{"app_versions":[]}""").matchesAppVersion())
        // A blank message together with a version list holding only blanks counts as having no
        // criteria.
        assertEquals(false, rule("""{"message":"  ","app_versions":[" "]}""").hasCriteria())
    }
}
