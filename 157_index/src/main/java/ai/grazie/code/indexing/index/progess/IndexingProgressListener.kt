package ai.grazie.code.indexing.index.progess

/**
 * Receives integer progress updates and the cluster count when indexing finishes.
 */
interface IndexingProgressListener {
    /**
     * Accepts new progress.
     */
    fun onProgressUpdate(newProgress: Int)

    /**
     * Accepts amount of clusters found in index
     */
    fun onIndexingFinished(totalClusters: Int)
}
