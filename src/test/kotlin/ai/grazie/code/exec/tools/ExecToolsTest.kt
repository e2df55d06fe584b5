/*
 * Covers the command-running tools: the shell and process tools on host execution, the sandbox
 * execution feature, and a full ReAct agent that uses file-reading and shell tools. The executor
 * wraps the Grazie one and records every prompt sent with tools. That record shows whether output
 * was passed straight through or summarised by the model. Short output comes back directly as an
 * exit code plus text, while long output goes to the model together with the summarize query. Bad
 * environment entries, and compound commands given to the process tool, raise ToolException.
 */
package ai.grazie.code.exec.tools

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolException
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.local.KotlinAIAgent
import ai.grazie.code.agents.local.agent.LocalAgentConfig
import ai.grazie.code.agents.local.strategies.LocalAgentStrategies
import ai.grazie.code.exec.jvm.JVMSpawnProcessExecutionProvider
import ai.grazie.code.exec.jvm.JVMSpawnShellExecutionProvider
import ai.grazie.code.exec.model.TerminalExecutionProvider
import ai.grazie.code.exec.tools.execute.ExecuteCommandFeature
import ai.grazie.code.exec.tools.execute.ExecuteInHostCommandFeature
import ai.grazie.code.exec.tools.execute.ExecuteInSandboxCommandFeature
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.model.filter.TraversalFilter
import ai.grazie.code.files.sandbox.FileSystemSandbox
import ai.grazie.code.files.tool.read.FileSystemReadTools
import ai.grazie.code.files.vfs.VirtualPath
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.grazie.GrazieCodePromptExecutor
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.jetbrains.code.prompt.message.Message
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

class ExecToolsTest {
    /**
     * JUnit injects a fresh temporary directory before each test.
     */
    @TempDir
    lateinit var dir: Path

    private val fs = JVMFileSystemProvider.ReadWrite

    /** The prompts that reached the LLM stand-in. */
    private val prompts = mutableListOf<Prompt>()

    private val executor: CodePromptExecutor = GrazieCodePromptExecutor(SuspendableAPIGatewayClient("http://localhost", object : SuspendableHTTPClient {
        override val token: String = "test-token"
    })).let { real ->
        object : CodePromptExecutor by real {
            // The prompt is recorded only after the real call returns, so a call that throws
            // leaves no entry.
            override suspend fun execute(prompt: Prompt, tools: List<ToolDescriptor>): List<Message.Response> =
                real.execute(prompt, tools).also { prompts += prompt }

            // This overload goes to the interface's default implementation instead of being
            // delegated to real.
            override suspend fun execute(prompt: Prompt): String = super<CodePromptExecutor>.execute(prompt)
        }
    }

    /**
     * A shell tool over host execution with the default shell provider, shared by the tests below.
     */
    private val shell = ExecuteInShellTool(ExecuteInHostCommandFeature(JVMSpawnShellExecutionProvider.DEFAULT), executor, fs)

    @Test
    fun `shell tool gives short output directly, with the exit code of a failing command`() = runBlocking {
        // The environment is given as NAME=value strings. echo followed by exit 3 gives code 3
        // with hello as the output.
        val result = shell.execute(ExecuteInShellTool.Args("echo \$GREETING; exit 3", dir.toString(), environment = listOf("GREETING=hello")))
        assertEquals(ExecuteToolResult.Kind.DIRECT, result.kind)
        assertEquals("Exit code: 3\nOutput:\nhello", result.toMarkdown())
        // An environment entry with no = is rejected with ToolException.
        assertFailsWith<ToolException> { shell.execute(ExecuteInShellTool.Args("true", dir.toString(), environment = listOf("NO_VALUE"))) }
        // No prompt was recorded, so neither call needed the model.
        assertTrue(prompts.isEmpty())
    }

    @Test
    fun `long output is summarised by the LLM`() = runBlocking {
        // seq 1 5000 prints 23,893 characters: 9 two-character lines, 90 of three, 900 of four and
        // 4,001 of five. That much output is handled as long.
        val result = shell.execute(ExecuteInShellTool.Args("seq 1 5000", dir.toString(), summarize_query = "the last number"))
        assertEquals(ExecuteToolResult.Kind.SUMMARISED, result.kind)
        // single() also shows that summarising took exactly one model call, and the request's
        // first message carries the summarize query.
        val request = prompts.single().messages
        assertTrue(request.first().content.contains("the last number"))
        // The stand-in answers with the request it got, which holds the whole output.
        assertTrue(result.content.startsWith("Exit code: 0\n") && result.content.contains("\n5000\n"), result.content.take(200))
        // Summarised results are rendered under a notice heading instead of the plain "Exit code"
        // form.
        assertTrue(result.toMarkdown().startsWith("## COMMAND OUTPUT NOTICE"))
    }

    @Test
    fun `process tool reports a timeout and runs one command at a time`() = runBlocking<Unit> {
        val process = ExecuteInProcessTool(ExecuteInHostCommandFeature(JVMSpawnProcessExecutionProvider), executor, fs)
        // The timeout is given as a duration string. sleep 5 overruns 300ms, giving code -1 and
        // the timeout error line.
        val result = process.execute(ExecuteInProcessTool.Args("sleep 5", dir.toString(), summarize_query = "", timeout = "300ms"))
        assertEquals("Exit code: -1\nError: Command timed out after 300ms", result.content)
        // ls && ls is two commands, which the process tool refuses.
        assertFailsWith<ToolException> { process.execute(ExecuteInProcessTool.Args("ls && ls", dir.toString(), summarize_query = "")) }
    }

    @Test
    fun `a sandbox command runs in the host folder and its output names sandbox paths`() = runBlocking {
        val ranIn = mutableListOf<Path>()
        // This host feature runs nothing. It records the directory it was given and reports a host
        // path in stdout.
        val host = object : ExecuteCommandFeature<Path> {
            override suspend fun execute(command: String, environment: Map<String, String>, workingDirectory: Path, timeout: Duration) =
                TerminalExecutionProvider.ExecutionResult(0, "built $workingDirectory/app.jar", "").also { ranIn.add(workingDirectory) }
        }
        val sandbox = ExecuteInSandboxCommandFeature(host, executor, FileSystemSandbox.create(dir, VirtualPath.ROOT, TraversalFilter.Any(), fs))
        // /src maps to dir/src on the host, and the host path in the output is mapped back, giving
        // built /src/app.jar.
        assertEquals("built /src/app.jar", sandbox.execute("make", emptyMap(), VirtualPath.of("/src"), 1.seconds).stdout)
        assertEquals(listOf(dir.resolve("src")), ranIn)
    }

    @Test
    fun `an agent reads a file and runs a command through its tools`() = runBlocking {
        dir.resolve("notes.txt").writeText("remember the milk")
        val input = "Look around\nCALL read_file {\"path\":\"$dir/notes.txt\"}\nCALL run_in_shell {\"command\":\"ls\",\"working_dir\":\"$dir\"}"
        // coroutineScope waits for every coroutine the agent starts in this scope before the
        // prompt list is read.
        coroutineScope {
            KotlinAIAgent(
                toolRegistry = ToolRegistry {
                    stage {
                        with(FileSystemReadTools) { all(fs) }
                        tool(shell)
                    }
                },
                strategy = LocalAgentStrategies.ReAct.standard("react"),
                eventHandler = EventHandler { },
                agentConfig = LocalAgentConfig(prompt(JetBrainsAIModels.OpenAI.GPT4o, "test") { system("You are a test agent.") }, 10),
                promptExecutor = executor,
                scope = this,
            ).run(input)
        }
        // The last prompt carries the whole conversation, so its tool results list every call in
        // order.
        val results = prompts.last().messages.filterIsInstance<Message.Tool.Result>()
        assertEquals(listOf("read_file", "run_in_shell"), results.map { it.tool })
        assertTrue(results[0].content.contains("remember the milk"), results[0].content)
        // The temporary directory is new for this test, so ls sees only notes.txt.
        assertEquals("Exit code: 0\nOutput:\nnotes.txt", results[1].content)
    }
}
