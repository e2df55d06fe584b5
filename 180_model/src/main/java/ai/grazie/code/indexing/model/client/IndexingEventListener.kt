package ai.grazie.code.indexing.model.client

/** Receives the failures and warnings of an indexing run. */
interface IndexingEventListener {
    fun onError(e: Throwable) = Unit
    fun onWarning(e: Throwable) = Unit
}
