/*
 * Tests the prompt executor against the in-process LLM service, which computes each answer from
 * its request. client builds a gateway client with the given token, or with no auth when the token
 * is null; ask builds a prompt with one system and one user message. The tests cover plain answers
 * and the quota, tool calls issued turn by turn, and parsing and repair of structured output. They
 * also cover which errors are retried and a missing token.
 */
package ai.jetbrains.code.prompt.executor.grazie

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.prompt.structure.StructureParser
import ai.grazie.code.prompt.structure.json.JsonStructuredData
import ai.grazie.model.auth.GrazieAgent
import ai.grazie.model.auth.v5.AuthData
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import ai.jetbrains.code.agents.micro.prefill.code.CodeQueryEntity
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.jetbrains.code.prompt.message.Message
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.Serializable
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue

class GrazieCodePromptExecutorTest {
    private fun client(token: String?) = SuspendableAPIGatewayClient(
        "http://localhost",
        SuspendableHTTPClient.WithV5(auth = token?.let { AuthData(it, GrazieAgent("code-engine-test", "dev")) }),
    )

    private val executor = GrazieCodePromptExecutor(client("test-token"))

    private val readFile = ToolDescriptor(
        name = "read_file",
        description = "Reads a file",
        requiredParameters = listOf(ToolParameterDescriptor("path", "File path", ToolParameterType.String)),
    )

    private fun ask(text: String) = prompt(JetBrainsAIModels.OpenAI.GPT4o, "test") {
        system("You are a test assistant.")
        user(text)
    }

    @Test
    fun textAnswerComesBackWithQuota() = runTest {
        // With no CALL lines, the service answers with the last user message, and the quota's max
        // is the 1000 credits each token has.
        assertEquals("Explain this code, please", executor.execute(ask("Explain this code, please")))
        assertEquals(1000.0, executor.quota()!!.max)
    }

    @Test
    fun toolCallsComeBackWithIdsTurnByTurn() = runTest {
        // The first two CALL lines are consecutive and form one turn. The blank line closes that
        // turn, so the call for c.kt forms a second turn.
        val request = ask("Look at both files\nCALL read_file {\"path\":\"a.kt\"}\nCALL read_file {\"path\":\"b.kt\"}\n\nCALL read_file {\"path\":\"c.kt\"}")
        val first = executor.execute(request, listOf(readFile))
        // Ids name the turn and the place in it: call_0_0 and call_0_1 are places 0 and 1 of turn
        // 0.
        assertEquals(
            listOf(Message.Tool.Call("call_0_0", "read_file", "{\"path\":\"a.kt\"}"), Message.Tool.Call("call_0_1", "read_file", "{\"path\":\"b.kt\"}")),
            first,
        )
        // Adding both calls and their results makes two issued calls, so the next answer is the
        // second turn, whose single call is call_1_0.
        val afterFirst = prompt(request) {
            first.forEach { message(it) }
            tool { result("call_0_0", "read_file", "class A"); result("call_0_1", "read_file", "class B") }
        }
        val second = executor.execute(afterFirst, listOf(readFile))
        assertEquals(listOf(Message.Tool.Call("call_1_0", "read_file", "{\"path\":\"c.kt\"}")), second)
        // Once all three calls are issued, no turn remains, so the answer is text: the last tool
        // result, "class C".
        val done = executor.execute(prompt(afterFirst) { message(second.single()); tool { result("call_1_0", "read_file", "class C") } }, listOf(readFile))
        assertEquals("class C", (done.single() as Message.Assistant).content)
    }

    @Test
    fun callOfToolNotOfferedIsText() = runTest {
        // delete_all is not among the offered tools, so the line is not a call and the answer is
        // assistant text.
        val answer = executor.execute(ask("CALL delete_all {}"), listOf(readFile)).single()
        assertIs<Message.Assistant>(answer)
    }

    @Serializable
    data class Summary(val title: String, val tags: List<String> = emptyList())

    @Test
    fun structuredOutputIsParsedAndRepaired() = runTest {
        assertEquals(emptyList(), CodeQueryEntity.find("Where is UserService used?", executor))
        val structure = JsonStructuredData.createJsonStructure<Summary>()
        /**
         * Text that is not JSON gets repaired into the smallest valid Summary: an empty title and
         * the default empty tags.
         */
        assertEquals(Summary(""), StructureParser(executor).parse(structure, "not JSON at all"))
    }

    @Test
    fun retryableErrorIsRetriedOthersAreNot() = runTest {
        var failures = 0
        // The client throws the given error on the first llm() call only, counting calls in
        // failures, then behaves normally.
        fun failing(error: () -> Exception) = object : SuspendableAPIGatewayClient("http://localhost", client("t").httpClient) {
            override fun llm(): LLM = if (failures++ == 0) throw error() else super.llm()
        }
        // One retry covers a single 429, so the second attempt returns the echoed "hi".
        assertEquals("hi", GrazieCodePromptExecutor(failing { HTTPStatusException.TooManyRequests() }, retries = 1).execute(ask("hi")))
        failures = 0
        // A 400 must not be retried even with three retries allowed; the next line checks that
        // llm() was called only once.
        assertFailsWith<HTTPStatusException.BadRequest> {
            GrazieCodePromptExecutor(failing { HTTPStatusException.BadRequest() }, retries = 3).execute(ask("hi"))
        }
        assertEquals(1, failures)
    }

    @Test
    fun missingTokenIsUnauthorized() = runTest {
        // With no token, the service refuses the request, and the error message names
        // Unauthorized.
        val error = assertFailsWith<HTTPStatusException.Unauthorized> { GrazieCodePromptExecutor(client(null)).execute(ask("hi")) }
        assertTrue("Unauthorized" in error.message!!)
    }
}
