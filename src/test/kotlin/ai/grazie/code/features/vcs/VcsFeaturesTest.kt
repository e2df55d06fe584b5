/*
 * Runs the version-control features against a real git repository in a temporary directory,
 * driving git through a helper process. The tests check which diff or log the requests carry. The
 * commit message feature takes a diff of the given repositories, and the update summary feature
 * takes the log between two revisions.
 */
package ai.grazie.code.features.vcs

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.code.vcs.jvm.JVMGitDiffProvider
import ai.grazie.code.vcs.jvm.JVMGitLogProvider
import ai.grazie.model.auth.GrazieAgent
import ai.grazie.model.auth.v5.AuthData
import ai.grazie.utils.text
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class VcsFeaturesTest {
    private val repo: File = Files.createTempDirectory("vcs").toFile()

    private val tasks = SuspendableAPIGatewayClient(
        "http://localhost",
        SuspendableHTTPClient.WithV5(auth = AuthData("test-token", GrazieAgent("code-engine-test", "dev"))),
    ).tasksWithStreamData()

    /**
     * Identity is set per call with -c, so commits do not depend on the user's git config. Output
     * is merged and drained before waiting, and any nonzero exit fails the test with the arguments
     * in the message.
     */
    private fun git(vararg args: String) {
        val process = ProcessBuilder("git", "-c", "user.name=Ann", "-c", "user.email=ann@example.org", *args)
            .directory(repo).redirectErrorStream(true).start()
        process.inputStream.readAllBytes()
        check(process.waitFor() == 0) { "git ${args.toList()} failed" }
    }

    @Test
    fun `commit message and update summary are asked for the repository's changes`() = runBlocking {
        git("init", "-q")
        File(repo, "a.txt").writeText("one\n")
        git("add", "a.txt")
        git("commit", "-q", "-m", "Add a")
        File(repo, "a.txt").writeText("one\ntwo\n")

        val commitMessage = VcsGenerateCommitMessageFeature(JVMGitDiffProvider, tasks)
        // Nothing is staged: only the fallback to unstaged changes finds the change of a.txt.
        assertEquals("vcs-generate-commit-message: ", commitMessage.generate(listOf(repo)).text { it })
        // With avoidBlankDiff set, the unstaged change to a.txt is sent, shown here by its added
        // line.
        assertContains(commitMessage.generate(listOf(repo), avoidBlankDiff = true).text { it }, "+two")

        File(repo, "b.txt").writeText("three\n")
        git("add", "b.txt")
        // Once b.txt is staged, only the staged diff is sent, and the unstaged change to a.txt is
        // left out.
        val staged = commitMessage.generate(listOf(repo), avoidBlankDiff = true).text { it }
        assertTrue(staged.startsWith("vcs-generate-commit-message: diff --git a/b.txt"), staged)
        assertTrue("a.txt" !in staged, staged)

        git("commit", "-q", "-m", "Add b")
        // The range HEAD~1 to HEAD covers just the second commit, whose subject appears in the
        // JSON the request carries.
        val summary = VcsGenerateUpdateSummaryFeature(JVMGitLogProvider, tasks).generate("HEAD~1" to "HEAD", repo).text { it }
        assertContains(summary, "\"subject\":\"Add b\"")
    }

    @Test
    fun `a long diff is cut after its last whole line`() {
        // The first 5 characters are "a\nb\nc"; cutting back to the last whole line leaves "a\nb".
        assertEquals("a\nb", trimDiff("a\nb\ncc\n", maxLength = 5))
        // Under the default limit only the trailing newlines are dropped.
        assertEquals("a\nb", trimDiff("a\nb\n\n"))
    }
}
