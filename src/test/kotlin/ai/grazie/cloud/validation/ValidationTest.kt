/*
 * Checks the validation DSL on a two-field request. The rules under validate(property) run against
 * that property's value, and a failure throws HTTPStatusException with the property and the rule
 * in its message. Too long or blank names give 400, while a tags array over its size or
 * item-length limit gives 413. A second test checks GrazieAgentValidator, which returns null for
 * an accepted agent and otherwise a message.
 */
package ai.grazie.cloud.validation

import ai.grazie.cloud.auth.ktor.utils.name.validation.GrazieAgentValidator
import ai.grazie.cloud.validation.RuleValidator.Companion.validate
import ai.grazie.cloud.validation.rules.length
import ai.grazie.cloud.validation.rules.stringArrayIsNullOrLimited
import ai.grazie.cloud.validation.validators.NotBlankValidator.Companion.notBlank
import ai.grazie.cloud.validation.validators.NumberValidator.Companion.lessThanOrEqual
import ai.grazie.model.auth.GrazieAgent
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class ValidationTest {
    class Request(val name: String, val tags: Array<String>?)

    private suspend fun check(request: Request) = validate(request) {
        validate(Request::name) {
            // The bound applies to the name's length: "abcdef" has 6 characters and fails, while
            // "abc" passes.
            length().lessThanOrEqual(5)
            notBlank()
        }
        /**
         * Null tags pass; otherwise at most 2 items are allowed, each of at most 3 characters.
         */
        validate(Request::tags) { stringArrayIsNullOrLimited(arrayMaxSize = 2, itemMaxLength = 3) }
    }

    @Test
    fun `rules reject a request with the failing rule's path and status`() = runTest {
        check(Request("abc", null))
        check(Request("abc", arrayOf("a", "bcd")))
        val tooLong = assertFailsWith<HTTPStatusException> { check(Request("abcdef", null)) }
        assertEquals(400, tooLong.status)
        assertContains(tooLong.message!!, "name")
        assertContains(tooLong.message!!, "Should be less than or equal to 5")
        assertEquals(400, assertFailsWith<HTTPStatusException> { check(Request(" ", null)) }.status)
        // Three tags exceed arrayMaxSize 2, and "abcd" has 4 characters, over itemMaxLength 3;
        // both give 413 rather than 400.
        assertEquals(413, assertFailsWith<HTTPStatusException> { check(Request("a", arrayOf("a", "b", "c"))) }.status)
        assertEquals(413, assertFailsWith<HTTPStatusException> { check(Request("a", arrayOf("abcd"))) }.status)
    }

    @Test
    fun `agent names are checked`() = runTest {
        assertNull(GrazieAgentValidator.validate(GrazieAgent("code-engine", "1.2.3")))
        // The name "latest" gets the swap message, while "Code" gets the general name message.
        assertContains(GrazieAgentValidator.validate(GrazieAgent("latest", "1.0"))!!, GrazieAgentValidator.SWAP_NAME_MESSAGE)
        assertContains(GrazieAgentValidator.validate(GrazieAgent("Code", "1.0"))!!, GrazieAgentValidator.NAME_MESSAGE)
    }
}
