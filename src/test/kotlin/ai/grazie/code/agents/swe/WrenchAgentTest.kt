/*
 * Runs three agents against a temporary folder that holds App.kt with the greeting "Helo",
 * recording every tool name through a shared event handler. WrenchAgent combines a
 * definition-of-done feature, an exploring agent and a dev agent that can search, run shell
 * commands and edit files. The scripted input drives it to think, grep and then edit. The run and
 * exec micro agents are then checked alone, exec through a sandbox that maps the virtual root onto
 * the folder.
 */
package ai.grazie.code.agents.swe

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.micro.dod.CodeDODFeature
import ai.grazie.code.agents.micro.exec.ExecMicroAgent
import ai.grazie.code.agents.micro.exec.run.RunMicroAgent
import ai.grazie.code.agents.micro.explore.ExploreMicroAgent
import ai.grazie.code.agents.micro.query.find.FindMicroAgent
import ai.grazie.code.agents.swe.wrench.WrenchAgent
import ai.grazie.code.agents.swe.wrench.WrenchDevAgent
import ai.grazie.code.exec.jvm.JVMSpawnShellExecutionProvider
import ai.grazie.code.exec.tools.execute.ExecuteInHostCommandFeature
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.model.filter.TraversalFilter
import ai.grazie.code.files.model.search.content.scan.ScanContentSearchProvider
import ai.grazie.code.files.sandbox.FileSystemSandbox
import ai.grazie.code.files.vfs.VirtualPath
import ai.grazie.code.files.model.search.structure.scan.FilterStructureSearchProvider
import ai.grazie.model.auth.GrazieAgent
import ai.grazie.model.auth.v5.AuthData
import ai.jetbrains.code.prompt.executor.grazie.GrazieCodePromptExecutor
import kotlinx.coroutines.runBlocking
import kotlin.io.path.createTempDirectory
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class WrenchAgentTest {
    /**
     * JUnit makes a new instance for each test, so the edit in one test cannot reach the run test,
     * which expects "Helo".
     */
    private val root = createTempDirectory("wrench").also { it.resolve("App.kt").writeText("fun greet() = \"Helo\"") }
    private val executor = GrazieCodePromptExecutor(
        SuspendableAPIGatewayClient("http://localhost", SuspendableHTTPClient.WithV5(auth = AuthData("token", GrazieAgent("test", "dev"))))
    )
    /**
     * Because the class is recreated for every test, each list holds only the calls of its own
     * test.
     */
    private val called = mutableListOf<String>()
    private val handler = EventHandler { onToolCall { _, tool, _ -> called += tool.name } }
    private val fs = JVMFileSystemProvider.ReadWrite

    @Test
    fun wrenchExploresPlansAndLetsTheDevAgentRunAndEdit() = runBlocking {
        val find = FindMicroAgent(fs, ScanContentSearchProvider(fs), FilterStructureSearchProvider(fs), handler, executor)
        // The dev agent works in root with the find agent and host shell execution. The ReadWrite
        // file system is what allows it to edit App.kt.
        val dev = WrenchDevAgent(root, null, find, ExecuteInHostCommandFeature(JVMSpawnShellExecutionProvider.DEFAULT), fs, handler, executor)
        val wrench = WrenchAgent(CodeDODFeature(handler, executor), dev, ExploreMicroAgent(root, fs, handler, executor))
        val answer = wrench.execute(
            """
            Fix the greeting
            CALL think {"thought":"Check the file, then edit it"}

            CALL run_in_shell {"command":"grep -c Helo App.kt","working_dir":"$root"}

            CALL file_system_edit_file {"path":"${root.resolve("App.kt")}","original":"Helo","replacement":"Hello"}
            """.trimIndent()
        )
        // Each turn's tool result goes back to the LLM, which makes the next call.
        assertEquals(listOf("think", "run_in_shell", "file_system_edit_file"), called)
        // The edit replaced the only "Helo" in the file, so the whole file now reads with "Hello".
        assertEquals("fun greet() = \"Hello\"", root.resolve("App.kt").readText())
        assertTrue("Successfully edited file" in answer, answer)
    }

    @Test
    fun runAgentRunsTheCommandAndReportsItsOutput() = runBlocking {
        val run = RunMicroAgent(root, fs, JVMSpawnShellExecutionProvider.DEFAULT, handler, executor)
        // A one-line cat needs no condensing, so the raw file text is expected inside the answer.
        val answer = run.execute(
            "CALL execute_process {\"command\":\"cat App.kt\",\"working_dir\":\"$root\",\"summarize_query\":\"the greeting\"}",
            null,
        )
        assertEquals(listOf("execute_process"), called)
        assertTrue("fun greet() = \"Helo\"" in answer, answer)
    }

    @Test
    fun execAgentRunsTheSandboxCommandInTheHostFolder() = runBlocking {
        // The sandbox maps VirtualPath.ROOT onto root and admits every path, so a working_dir of /
        // runs ls in the host folder.
        val sandbox = FileSystemSandbox.create(root, VirtualPath.ROOT, TraversalFilter.Any(), fs)
        val exec = ExecMicroAgent(VirtualPath.ROOT, sandbox, sandbox, JVMSpawnShellExecutionProvider.DEFAULT, handler, executor)
        val answer = exec.execute("CALL execute_process {\"command\":\"ls\",\"working_dir\":\"/\",\"summarize_query\":\"\"}", null, "A Kotlin project")
        assertEquals(listOf("execute_process"), called)
        // The stand-in rewrites the command for the host into the empty command of its minimal structured answer.
        assertEquals("Exit code: 0", answer)
    }
}
