/*
 * Drives KotlinAIAgent end to end against the service reached through GrazieCodePromptExecutor,
 * with a single read_file tool. It checks what reaches the tool, the event handler and the final
 * result. The executor is wrapped so that every prompt sent is kept in [prompts], and tests
 * inspect the last prompt's messages: tool results, their ids, summaries and prefilled exchanges.
 * Inputs end with lines of the form CALL tool {json}. The assertions rely on the service answering
 * these lines with those tool calls, one turn per block, using ids "call_<turn>_<index>".
 */
package ai.grazie.code.agents.local

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.exception.UnexpectedServerException
import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.core.tools.ToolResult
import ai.grazie.code.agents.core.tools.fail
import ai.grazie.code.agents.core.tools.validate
import ai.grazie.code.agents.local.agent.LocalAgentConfig
import ai.grazie.code.agents.local.agent.LocalAgentStorageKey
import ai.grazie.code.agents.local.agent.LocalAgentStrategy
import ai.grazie.code.agents.local.dsl.extensions.HistoryCompressionStrategy
import ai.grazie.code.agents.local.features.AIAgentPipeline
import ai.grazie.code.agents.local.features.KotlinAIAgentFeature
import ai.grazie.code.agents.local.features.config.FeatureConfig
import ai.grazie.code.agents.local.strategies.LocalAgentStrategies
import ai.grazie.code.agents.local.strategies.react.ReActStrategy
import ai.grazie.code.agents.tools.registry.prompts.SUMMARIZE_IN_TLDR
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.grazie.GrazieCodePromptExecutor
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.jetbrains.code.prompt.message.Message
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.Serializable
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds

class KotlinAIAgentTest {
    @Serializable
    data class PathArgs(val path: String) : Tool.Args

    /** Reads a file by its path; an empty path is rejected and "missing.kt" fails. */
    private class ReadFileTool : Tool<PathArgs, ToolResult.Text>() {
        /**
         * A path is appended only after both checks pass, in call order.
         */
        val read = mutableListOf<String>()
        override val argsSerializer = PathArgs.serializer()
        override val descriptor = ToolDescriptor(
            "read_file", "Reads a file", listOf(ToolParameterDescriptor("path", "File path", ToolParameterType.String)),
        )

        override suspend fun execute(args: PathArgs): ToolResult.Text {
            // An empty path is reported through onInvalidToolCall, not onToolFailed, as the
            // failure test expects.
            validate(args.path.isNotEmpty()) { "The path is empty" }
            // This path passes validation but fails here, which reaches onToolFailed with this
            // message.
            if (args.path == "missing.kt") fail("No such file: missing.kt")
            read += args.path
            return ToolResult.Text("content of ${args.path}")
        }
    }

    private val readFile = ReadFileTool()

    /** The prompts that the agent sent, in order. */
    private val prompts = mutableListOf<Prompt>()

    /**
     * Wraps the real executor by delegation and overrides only the two-argument execute. Kotlin
     * delegation forwards every other member, including the interface's default overloads,
     * straight to real, so calls made through those overloads are not recorded.
     */
    private fun executor(token: String?): CodePromptExecutor {
        // With a null token the client sends no credentials; the failure test relies on that to
        // get an Unauthorized error.
        val real = GrazieCodePromptExecutor(SuspendableAPIGatewayClient("http://localhost", object : SuspendableHTTPClient {
            override val token: String? = token
        }))
        return object : CodePromptExecutor by real {
            // The prompt is added only after real.execute returns, so a request that throws is not
            // recorded.
            override suspend fun execute(prompt: Prompt, tools: List<ToolDescriptor>): List<Message.Response> =
                real.execute(prompt, tools).also { prompts += prompt }
        }
    }

    /**
     * Runs the agent in a blocking scope and returns the value that handleResult received, or null
     * when no result was delivered.
     */
    private fun run(
        input: String,
        strategy: LocalAgentStrategy = LocalAgentStrategies.ReAct.standard("react"),
        token: String? = "test-token",
        events: EventHandler.Builder.() -> Unit = {},
    ): String? = runBlocking {
        val result = CompletableDeferred<String?>()
        // coroutineScope waits for every coroutine the agent starts in this scope, and rethrows a
        // failure, before the result is read.
        coroutineScope {
            KotlinAIAgent(
                toolRegistry = ToolRegistry { stage { tool(readFile) } },
                strategy = strategy,
                eventHandler = EventHandler { events(); handleResult { result.complete(it) } },
                agentConfig = LocalAgentConfig(prompt(JetBrainsAIModels.OpenAI.GPT4o, "test") { system("You are a test agent.") }, 20),
                promptExecutor = executor(token),
                scope = this,
            ).run(input)
        }
        // This line is reached only if the scope ended normally; a run that never delivered a
        // result yields null.
        if (result.isCompleted) result.await() else null
    }

    @Test
    fun reactAgentRunsTheRequestedToolAndEndsWithTheLLMText() {
        val called = mutableListOf<String>()
        // The first line is the request. The CALL line is the tool call that the first turn is
        // expected to return.
        val result = run("Read a.kt\nCALL read_file {\"path\":\"a.kt\"}") {
            onToolCall { _, tool, args -> called += "${tool.name} $args" }
        }
        // The args are the decoded PathArgs, so their toString is what gets compared.
        assertEquals(listOf("read_file PathArgs(path=a.kt)"), called)
        assertEquals(listOf("a.kt"), readFile.read)
        // The stand-in answers the tool result with its text.
        assertEquals("content of a.kt", result)
    }

    @Test
    fun toolCallsOfOneTurnAllRunAndTheirResultsGoBackWithTheirIds() {
        run("Read both\nCALL read_file {\"path\":\"a.kt\"}\nCALL read_file {\"path\":\"b.kt\"}")
        assertEquals(listOf("a.kt", "b.kt"), readFile.read)
        // The two calls of turn 0 get ids call_0_0 and call_0_1. Their results return in the next
        // prompt in the same order, each with its call's id.
        assertEquals(
            listOf(Message.Tool.Result("call_0_0", "read_file", "content of a.kt"), Message.Tool.Result("call_0_1", "read_file", "content of b.kt")),
            prompts.last().messages.filterIsInstance<Message.Tool.Result>(),
        )
    }

    @Test
    fun toolFailureAndValidationFailureReachTheEventHandler() {
        val failed = mutableListOf<String>()
        val invalid = mutableListOf<String>()
        // "missing.kt" passes validation and then fails in execute; the empty path fails
        // validation.
        run("Read them\nCALL read_file {\"path\":\"missing.kt\"}\nCALL read_file {\"path\":\"\"}") {
            onToolFailed { _, _, _, error -> failed += error.message.orEmpty() }
            onInvalidToolCall { _, _, _, error -> invalid += error }
        }
        assertEquals(listOf("No such file: missing.kt"), failed)
        assertEquals(listOf("The path is empty"), invalid)
        // The LLM is told of both failures.
        val results = prompts.last().messages.filterIsInstance<Message.Tool.Result>().map { it.content }
        // Each failure comes back as a Tool.Result carrying its message, so the run goes on to
        // another turn instead of ending.
        assertTrue(results[0].contains("No such file") && results[1].contains("The path is empty"), "$results")
    }

    @Test
    fun historyIsCompressedWhenItIsTooBig() {
        // The predicate receives the prompt, and more than two messages already counts as too big,
        // so the first tool turn triggers compression.
        val config = ReActStrategy.Config(history = ReActStrategy.Config.History(HistoryCompressionStrategy.WholeHistory) { it.messages.size > 2 })
        val result = run("Read a.kt\nCALL read_file {\"path\":\"a.kt\"}", LocalAgentStrategies.ReAct.standard("react", config))
        val last = prompts.last().messages
        // The user's request became a summary; the pending call and its result follow it.
        assertTrue(last.none { it is Message.User && it.content.startsWith("Read a.kt") }, "$last")
        // After WholeHistory compression, SUMMARIZE_IN_TLDR is the only user message left.
        assertEquals(listOf(Message.User(SUMMARIZE_IN_TLDR)), last.filterIsInstance<Message.User>())
        // The last two messages are the pending call and its result, both with id call_0_0, kept
        // after the summary.
        assertEquals(listOf("call_0_0", "call_0_0"), last.takeLast(2).map { (it as Message.Tool).id })
        assertEquals("content of a.kt", result)
    }

    @Test
    fun prefillAddsToolExchangesAfterTheInputAndAfterEachTurn() {
        // onStart adds a call and its executed result right after the input. onToolCall adds a
        // user note after each later tool result, built from that call's id and the result's
        // content.
        val prefill = ReActStrategy.Config.Prefill(
            onStart = { _, _ ->
                val call = Message.Tool.Call("prefill-0", "read_file", "{\"path\":\"build.gradle\"}")
                listOf(call, executeTool(call).toMessage())
            },
            onToolCall = { _, call, result -> listOf(Message.User("Noted ${call.id}: ${result.content}")) },
        )
        // The stand-in counts the prefilled call as the conversation's first turn, so it issues the second.
        run("Read\nCALL read_file {\"path\":\"a.kt\"}\n\nCALL read_file {\"path\":\"b.kt\"}", LocalAgentStrategies.ReAct.standard("react", ReActStrategy.Config(prefill = prefill)))
        assertEquals(listOf("build.gradle", "b.kt"), readFile.read)
        // Expected order after the system message: the input, the prefilled call and result, the
        // turn-1 call and result, and then the note.
        assertEquals(
            listOf("Read", "prefill-0", "prefill-0", "call_1_0", "call_1_0", "Noted call_1_0: content of b.kt"),
            prompts.last().messages.drop(1).map { if (it is Message.Tool) it.id else it.content.lines().first() },
        )
    }

    @Test
    fun failedRunReachesTheErrorHandlerAndIsThrownWhenNotHandled() {
        val errors = mutableListOf<Throwable>()
        // With no token the first request fails. The handler returns false, so the error is not
        // taken as handled and run throws it.
        val thrown = assertFailsWith<UnexpectedServerException> {
            run("Hello", token = null) { handleError { errors += it; false } }
        }
        // The handler gets the error that is then thrown (coroutines may rethrow a copy of it).
        assertEquals(thrown.message, errors.single().message)
        assertTrue(thrown.message!!.contains("Unauthorized"), thrown.message)
    }

    @Test
    fun strategyFailingBeforeItsFirstReplyEndsTheRunInALongLivedScope() {
        // The interceptor for the strategy-started event throws, so the run fails before any reply
        // from the LLM.
        val failingStart = object : KotlinAIAgentFeature<FeatureConfig, Unit> {
            override val key = LocalAgentStorageKey<Unit>("failing-start")
            override fun createInitialConfig() = object : FeatureConfig() {}
            override fun install(config: FeatureConfig, pipeline: AIAgentPipeline) =
                pipeline.interceptStrategyStarted(this, Unit) { error("Cannot start") }
        }
        // SupervisorJob keeps the agent's failure from cancelling this scope, so run itself must
        // rethrow. The timeout turns a hang into a test failure.
        val scope = CoroutineScope(SupervisorJob())
        val thrown = assertFailsWith<IllegalStateException> {
            runBlocking {
                withTimeout(10.seconds) {
                    KotlinAIAgent(
                        toolRegistry = ToolRegistry { stage { tool(readFile) } },
                        strategy = LocalAgentStrategies.ReAct.standard("react"),
                        eventHandler = EventHandler {},
                        agentConfig = LocalAgentConfig(prompt(JetBrainsAIModels.OpenAI.GPT4o, "test") { system("You are a test agent.") }, 20),
                        promptExecutor = executor("test-token"),
                        scope = scope,
                    ) { install(failingStart) }.run("Hello")
                }
            }
        }
        assertEquals("Cannot start", thrown.message)
        // The scope outlives runBlocking, so it is cancelled here to stop anything still running
        // in it.
        scope.cancel()
    }
}
