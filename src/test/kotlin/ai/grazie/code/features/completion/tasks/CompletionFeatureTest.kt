/*
 * Runs the Kotlin one-line completion task end to end without a network. A tasks service object
 * records each TaskCall and answers through LLMServiceStandIn, and the gateway client wraps that
 * service. TaskAiRawCompletionFeatureBase joins the client, the task, the language provider and a
 * path-distance context strategy. The first test checks the parameters sent for a caret in Main.kt
 * and that a Python file sends no task. The second calls prepareParams directly on a long file to
 * see how the token budget trims prefix, suffix and context.
 */
package ai.grazie.code.features.completion.tasks

import ai.grazie.api.gateway.client.LLMServiceStandIn
import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.code.features.common.cli.completion.context.legacyPathDistanceStrategy
import ai.grazie.code.features.common.completion.context.strategy.contexts
import ai.grazie.code.features.completion.tasks.kotlin.KotlinAiOneLineCompletionTask
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.jvm.StarCoderLoader
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.model.auth.GrazieAgent
import ai.grazie.model.auth.v5.AuthData
import ai.grazie.model.task.SuspendableTasksService
import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.library.v2.code.completion.CodeOneLineKotlinCompleteTask
import ai.grazie.nlp.encoder.starcoder.StarCoderTextEncoder
import java.nio.file.Files
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.test.runTest

class CompletionFeatureTest {
    /**
     * Workspace root shared by both tests and by the task's workspace provider.
     */
    private val root = Files.createTempDirectory("workspace")
    /**
     * Loaded once with runBlocking because a property initializer is not a coroutine. The same
     * encoder counts tokens in the budget test.
     */
    private val encoder = kotlinx.coroutines.runBlocking { StarCoderTextEncoder.load(StarCoderLoader) }
    private val task = KotlinAiOneLineCompletionTask(JVMDocumentProvider, JVMWorkspaceProvider(setOf(root)), JVMFileSystemProvider.ReadOnly, encoder)

    @Test
    fun `the feature sends a completion task for the caret with the collected context and returns the answer`() = runTest {
        // The caret goes right after gree, inside an unclosed println call.
        val file = root.resolve("Main.kt").apply { writeText("fun main() {\n    println(gree\n}\n") }
        // Greeting.kt is the only other Kotlin file and so the only expected context; notes.py is
        // Python.
        root.resolve("Greeting.kt").writeText("fun greeting() = \"hello\"\n")
        root.resolve("notes.py").writeText("print(1)\n")
        val calls = mutableListOf<TaskCall>()
        val service = object : SuspendableTasksService {
            // Each call is recorded before its answer flow is built, so calls shows exactly what
            // the feature sent.
            override suspend fun execute(call: TaskCall) = LLMServiceStandIn.task("token", call.also { calls += it }).asFlow()
        }
        val client = SuspendableAPIGatewayClient(
            "http://localhost", SuspendableHTTPClient.WithV5(auth = AuthData("token", GrazieAgent("test", "dev"))), service,
        )
        val strategy = legacyPathDistanceStrategy(LanguageSet.Completion.Jet.Kotlin, null, root)
        val feature = TaskAiRawCompletionFeatureBase(client, task, JVMLanguageProvider, strategy::contexts)
        // The offset equals the prefix length, so the prefix is everything before it and "\n}\n"
        // is the suffix.
        val offset = "fun main() {\n    println(gree".length

        // The answer echoes the task id and the prefix, which shows the short prefix was sent
        // whole.
        assertEquals("code-complete-oneline-kotlin: fun main() {\n    println(gree", feature.execute(file, offset))
        val parameters = calls.single().parameters
        assertEquals("\n}\n", parameters[CodeOneLineKotlinCompleteTask.Schema.suffix])
        assertEquals("Main.kt", parameters[CodeOneLineKotlinCompleteTask.Schema.filepath])
        // Context paths are given relative to root.
        assertEquals(listOf("Greeting.kt"), parameters[CodeOneLineKotlinCompleteTask.Schema.context].items.map { it.path })

        // A Python file gets an empty answer and calls stays at one, so no task was sent for it.
        assertEquals("", feature.execute(root.resolve("notes.py"), 0))
        assertEquals(1, calls.size)
    }

    @Test
    fun `the parameters keep the text nearest the caret within the token budget`() = runTest {
        // 3000 lines of 10 characters before the caret and 3000 after, far past the token budget.
        val prefix = "val a = 1\n".repeat(3000)
        val file = root.resolve("Long.kt").apply { writeText(prefix + "val b = 2\n".repeat(3000)) }
        // A tiny context that would fit on its own, to show it is still dropped once the prefix
        // fills the budget.
        val small = ai.grazie.code.features.common.completion.context.CollectedContext(root.resolve("S.kt"), "val s = 1", "Test", ai.grazie.code.features.common.completion.context.ContextType.File)
        // The !! expects prepareParams to return parameters, not null, for this Kotlin file.
        val parameters = task.prepareParams(file, prefix.length, flowOf(small))!!

        val sentPrefix = parameters[CodeOneLineKotlinCompleteTask.Schema.prefix]
        val sentSuffix = parameters[CodeOneLineKotlinCompleteTask.Schema.suffix]
        // The prefix is cut from its start, keeping the characters nearest the caret.
        assertTrue(prefix.endsWith(sentPrefix) && sentPrefix.length < prefix.length)
        // The path and the prefix come first and take the whole budget, so neither suffix nor context fits.
        assertEquals("", sentSuffix)
        // Path and prefix together fill exactly 8000 tokens as this encoder counts them.
        assertEquals(8000, encoder.encodeAsTokens(listOf("Long.kt", sentPrefix)).sumOf { it.size })
        assertTrue(parameters[CodeOneLineKotlinCompleteTask.Schema.context].items.isEmpty())
    }
}
