/*
 * Checks the two spawn-based execution providers. The shell provider runs a whole command line
 * with the given environment and working directory. The process provider splits a line into
 * arguments while keeping quoted parts together. A non-zero exit code is passed through. A program
 * that cannot start and a command that outlives its timeout both give code -1, with the reason in
 * toolError.
 */
package ai.grazie.code.exec.jvm

import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

class JVMSpawnExecutionProviderTest {
    @Test
    fun `shell runs a command line with environment and working directory`() = runBlocking {
        val dir = Files.createTempDirectory("exec")
        val result = JVMSpawnShellExecutionProvider.DEFAULT.execute("echo \$GREETING; pwd", mapOf("GREETING" to "hi"), dir, 10.seconds)
        assertEquals(0, result.code)
        // toRealPath is used because pwd prints the resolved path, which can differ from dir when
        // the temp folder sits behind a symbolic link.
        assertEquals("hi\n${dir.toRealPath()}\n", result.stdout)
    }

    @Test
    fun `process keeps quoted arguments together and reports the exit code of a failing command`() = runBlocking {
        // The format ends every argument with |, so "a b" staying one argument shows up as a b|
        // rather than a|b|.
        val echo = JVMSpawnProcessExecutionProvider.execute("printf '%s|' \"a b\" c", emptyMap(), null, 10.seconds)
        assertEquals("a b|c|\n", echo.stdout)
        val failed = JVMSpawnProcessExecutionProvider.execute("ls /no/such/dir", emptyMap(), null, 10.seconds)
        // The code 2 from ls for a missing path is passed through unchanged.
        assertEquals(2, failed.code)
        assertTrue(failed.stderr.isNotEmpty())
    }

    @Test
    fun `a program that cannot be started is reported with the reason`() = runBlocking {
        val result = JVMSpawnProcessExecutionProvider.execute("no-such-program-here", emptyMap(), null, 10.seconds)
        assertEquals(-1, result.code)
        assertTrue(result.toolError.contains("no-such-program-here"))
    }

    @Test
    fun `a command that runs too long is stopped and reported`() = runBlocking {
        val result = JVMSpawnShellExecutionProvider.DEFAULT.execute("echo started; sleep 5", emptyMap(), null, 300.milliseconds)
        assertEquals(-1, result.code)
        // Output written before the timeout is kept in stdout.
        assertEquals("started\n", result.stdout)
        assertTrue(result.toolError.contains("timed out"))
    }
}
