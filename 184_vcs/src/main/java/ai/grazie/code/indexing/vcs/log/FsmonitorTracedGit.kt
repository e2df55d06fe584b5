package ai.grazie.code.indexing.vcs.log

import java.io.IOException
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

private const val TRACE2_EVENT_PREFIX: String = "{\"event\":"

/**
 * Run `git args…` in [repositoryRoot] with `GIT_TRACE2_EVENT` enabled and return stdout together with whether
 * fsmonitor answered trivially. Throws [IOException] on non-zero exit.
 */
suspend fun gitReportingFsmonitor(args: Array<String>, repositoryRoot: Path): FsmonitorTracedOutput = withContext(Dispatchers.IO) {
  val pb = ProcessBuilder("git", *args)
    .directory(repositoryRoot.toFile())
    .redirectErrorStream(false)

  // A value of 1 makes git write trace2 events to stderr, which is split below.
  pb.environment()["GIT_TRACE2_EVENT"] = "1"
  pb.environment()["GIT_TRACE2_EVENT_NESTING"] = "2"

  val process = pb.start()
  try {
    // Closing stdin gives git end-of-file instead of leaving it waiting for input.
    process.outputStream.close()

    // Both pipes are drained concurrently so neither fills up and stalls git before it exits.
    val stdoutDeferred = async {
      process.inputStream.use { it.readBytes() }
    }
    // Stderr carries trace2 JSON lines mixed with ordinary messages; they are separated below.
    val stderrDeferred = async {
      process.errorStream.bufferedReader().use { stream ->
        stream.readLines()
      }
    }

    // waitFor() blocks on the IO dispatcher until git exits; on any failure the `finally` block destroys the process.
    val exit = process.waitFor()
    val stdoutText = String(stdoutDeferred.await())
    val stderrLines = stderrDeferred.await()

    val events = stderrLines.filter { it.startsWith(TRACE2_EVENT_PREFIX) }
    val nonEvents = stderrLines.filterNot { it.startsWith(TRACE2_EVENT_PREFIX) }

    if (exit != 0) {
      throw IOException("git ${args.joinToString(" ")} exited with $exit: ${nonEvents.joinToString("\n")}")
    }

    // One trivial-response event among all traced events is enough.
    FsmonitorTracedOutput(stdout = stdoutText, fsmonitorAnsweredTrivially = events.any { isTrivialFsmonitorAnswer(it) })
  }
  finally {
    if (process.isAlive) process.destroyForcibly()
  }
}

/**
 * Return `true` iff [event] looks like a trivial fsmonitor answer.
 *
 * We key off the `key:"query/trivial-response"` data field AND a `category` of either fsm_client or fsm_hook,
 * using plain substring matches instead of a JSON parser.
 */
fun isTrivialFsmonitorAnswer(event: String): Boolean {
  // Substring checks rely on git's compact JSON, with no spaces after colons or commas.
  if (!event.startsWith("{\"event\":\"data\",")) return false
  if (!event.contains("\"key\":\"query/trivial-response\"")) return false
  return event.contains("\"category\":\"fsm_client\"") || event.contains("\"category\":\"fsm_hook\"")
}
