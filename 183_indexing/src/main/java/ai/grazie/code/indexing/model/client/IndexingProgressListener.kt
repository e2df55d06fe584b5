package ai.grazie.code.indexing.model.client

/**
 * Both callbacks are non-suspending, so they cannot suspend inside the indexing coroutine.
 */
interface IndexingProgressListener {
    fun onProgressUpdate(newProgress: Int)
    fun onIndexingFinished(totalClusters: Int)
}
