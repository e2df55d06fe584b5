package ai.grazie.code.indexing.index.utils

import ai.grazie.code.indexing.model.client.IndexingEventListener
import ai.grazie.code.indexing.model.exceptions.IndexingException
import ai.grazie.code.indexing.model.exceptions.IndexingServerException
import kotlin.coroutines.cancellation.CancellationException

object ErrorHandlingUtils {
    /**
     * Runs an index server call. A failure that is not already an [IndexingException] is reported to
     * [eventListener] and thrown as an [IndexingServerException] naming [operation].
     */
    suspend fun <T> executeWithServerErrorHandling(
        eventListener: IndexingEventListener?,
        operation: String,
        block: suspend () -> T,
    ): T = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: IndexingException) {
        throw e
    } catch (e: Exception) {
        val error = IndexingServerException("Index server call $operation failed: ${e.message}", e)
        eventListener?.onError(error)
        throw error
    }
}
