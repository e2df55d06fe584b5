package ai.grazie.code.indexing.index.progess

/** The stages of an indexing run and the share of the overall progress (in percent) each one takes. */
enum class IndexingStage(val startingPercent: Int, val percentCapacity: Int) {
    CLUSTERING(0, 10),
    INDEXING(10, 85),
    AWAIT_COMPLETION(95, 5),
}
