/*
 * Tracks running jobs by UUID so that a later cancel call can stop them, and each job removes its
 * own entry when it finishes, whether it completed or was cancelled.
 */
package ai.grazie.code.lsp.server.features

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.annotations.VisibleForTesting
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object CancellableCoroutineManager {
  @get:VisibleForTesting
  val activeCoroutines = ConcurrentHashMap<UUID, Job>()

  fun launchCancellable(uuid: UUID, block: suspend CoroutineScope.() -> Unit): Job {
    val job = CoroutineScope(Dispatchers.Default).launch {
      block()
    }
    activeCoroutines[uuid] = job
    job.invokeOnCompletion { activeCoroutines.remove(uuid) }
    return job
  }

  /**
   * Removing the entry here as well clears the map even before the completion handler has run.
   */
  fun cancel(uuid: UUID) {
    activeCoroutines[uuid]?.cancel()
    activeCoroutines.remove(uuid)
  }
}
