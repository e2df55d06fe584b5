/*
 * Checks three LLM-backed features through a Grazie executor: the definition-of-done feature, the
 * reason tool and the repository query tool. Each assertion looks for the inputs inside the
 * answer, quoted with "> " or as raw file content, which shows how each feature builds its
 * request. The repository query tool is also checked on a path that does not exist.
 */
package ai.grazie.code.features

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.code.features.dod.DODFeature
import ai.grazie.code.features.reason.ReasonFeature
import ai.grazie.code.features.reason.ReasonTool
import ai.grazie.code.features.repoquery.tool.RepoQueryTools
import ai.grazie.code.features.reposum.RepoSum
import ai.grazie.code.files.vfs.provider.VfsFileSystemProvider
import ai.grazie.code.files.vfs.vfs
import ai.grazie.model.auth.GrazieAgent
import ai.grazie.model.auth.v5.AuthData
import ai.jetbrains.code.prompt.executor.grazie.GrazieCodePromptExecutor
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertTrue

class LLMFeaturesTest {
    private val executor = GrazieCodePromptExecutor(
        SuspendableAPIGatewayClient("http://localhost", SuspendableHTTPClient.WithV5(auth = AuthData("token", GrazieAgent("test", "dev"))))
    )

    @Test
    fun definitionOfDoneFeatureAsksWithTheQueryAndBrief() = runBlocking {
        val dod = DODFeature(executor).execute("Add a --verbose flag", "A Kotlin CLI project")
        // The stand-in answers the user message, which quotes both.
        assertTrue("> Add a --verbose flag" in dod && "> A Kotlin CLI project" in dod, dod)
    }

    @Test
    fun reasonToolAnswersTheQueryOverTheContext() = runBlocking {
        // The question and the context are passed as separate arguments, and each must appear
        // quoted on its own line of the answer.
        val answer = ReasonTool(ReasonFeature(executor)).execute(ReasonTool.Args("Which is larger?", "a = 3, b = 5")).text
        assertTrue("> Which is larger?" in answer && "> a = 3, b = 5" in answer, answer)
    }

    @Test
    fun queryRepoToolAnswersFromTheSummaryOfThePath() = runBlocking {
        // An in-memory file system with one file, so the tool paths below are virtual and
        // absolute.
        val fs = VfsFileSystemProvider(vfs { folder("src") { file("App.kt", "fun main() = println(\"Hi\")") } })
        val tool = RepoQueryTools.QueryRepoTool(RepoSum(executor, fs), fs)
        // The stand-in answers the summary request, which holds the file's content.
        assertTrue("fun main() = println(\"Hi\")" in tool.execute(RepoQueryTools.QueryRepoTool.Args("/src/App.kt", "What is printed?")).result)
        // A missing path gives an error text in result instead of throwing.
        assertTrue("Failed to query repository" in tool.execute(RepoQueryTools.QueryRepoTool.Args("/src/Missing.kt", "What is printed?")).result)
    }
}
