package ai.grazie.code.indexing.model.client

/**
 * The callbacks are non-suspending, so they cannot suspend inside the indexing coroutine.
 */
interface IndexingProgressListener : IndexingEventListener {
    fun onProgressUpdate(newProgress: Int)
    fun onIndexingFinished(totalClusters: Int, processedClusters: Int)
    fun onRevisionAlreadyIndexed(revision: String) = Unit
    fun onCancelled(e: Throwable) = Unit
}
