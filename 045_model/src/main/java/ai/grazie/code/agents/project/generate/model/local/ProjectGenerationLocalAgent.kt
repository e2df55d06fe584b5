package ai.grazie.code.agents.project.generate.model.local

/**
 * Applies a suspending [transform] to a successful result; a failure is passed on unchanged.
 */
@Suppress("UNCHECKED_CAST")
suspend fun <R, T> Result<T>.mapSuspend(
    transform: suspend (T) -> Result<R>
) : Result<R> = if (this.isSuccess) {
    // The cast keeps a successful null when T is nullable.
    transform(this.getOrNull() as T)
} else {
    Result.failure(this.exceptionOrNull()!!)
}
