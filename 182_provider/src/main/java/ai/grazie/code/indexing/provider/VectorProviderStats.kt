package ai.grazie.code.indexing.provider

/** Measures the calls that fetch vectors and keeps a sample of the indexed texts. */
interface VectorProviderStats {
    suspend fun <T> fetchVector(fetch: suspend () -> T): T

    suspend fun chunksSample(sample: List<String>)
}
