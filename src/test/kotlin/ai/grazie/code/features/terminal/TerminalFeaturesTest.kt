/*
 * Tests the terminal features against a gateway client and a fixed history of three commands, two
 * that exited with 0 and one that failed with code 1. The expected texts are the task name
 * followed by the input each feature sends. For prediction that input is the typed prefix; for
 * fixing it is the failed entry as JSON.
 */
package ai.grazie.code.features.terminal

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.code.exec.jvm.JVMDeviceMetadataProvider
import ai.grazie.code.exec.jvm.JVMTerminalMetadataProvider
import ai.grazie.code.exec.model.TerminalHistoryProvider
import ai.grazie.code.exec.model.TerminalHistoryProvider.HistoryEntry
import ai.grazie.code.features.terminal.utils.historyForTasks
import ai.grazie.model.auth.GrazieAgent
import ai.grazie.model.auth.v5.AuthData
import ai.grazie.utils.text
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.test.runTest

class TerminalFeaturesTest {
    private val tasks = SuspendableAPIGatewayClient(
        "http://localhost",
        SuspendableHTTPClient.WithV5(auth = AuthData("test-token", GrazieAgent("code-engine-test", "dev"))),
    ).tasksWithStreamData()

    /**
     * Entries hold command, output, error and exit code, and only the second has a nonzero code.
     */
    private val history = object : TerminalHistoryProvider {
        override fun history() = listOf(HistoryEntry("ls", "a", "", 0), HistoryEntry("cd x", "", "no such dir", 1), HistoryEntry("pwd", "/", "", 0))
    }

    @Test
    fun `predict streams the answer for the prefix and only failed commands are fixed`() = runTest {
        val predict = TerminalPredictNextCommandFeature(JVMDeviceMetadataProvider, history, JVMTerminalMetadataProvider, tasks)
        assertEquals("terminal-predict-next-command: gi", predict.predict("gi").text { it })
        // With a limit of 2, the last two of the three entries are kept, in their original order.
        assertEquals(listOf("cd x", "pwd"), historyForTasks(history, 2).map { it.command })

        val fix = TerminalFixCommandFeature(JVMDeviceMetadataProvider, JVMTerminalMetadataProvider, tasks)
        // The first entry exited with 0, so fixing it yields an empty flow.
        assertEquals(emptyList(), fix.fix(history.history()[0]).toList())
        assertEquals(
            "terminal-fix-command: {\"command\":\"cd x\",\"output\":\"\",\"error\":\"no such dir\",\"code\":1}",
            fix.fix(history.history()[1]).text { it },
        )
    }
}
