package ai.grazie.utils

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A value computed by a suspending [initializer] on the first [invoke] and kept after that.
 */
class SuspendLazy<T>(private var initializer: (suspend () -> T)?) {
    private val mutex = Mutex()
    private var value: Result<T>? = null

    suspend operator fun invoke(): T = mutex.withLock {
        value ?: Result.success(initializer!!()).also { value = it; initializer = null }
    }.getOrThrow()
}

fun <T> suspendLazy(initializer: suspend () -> T): SuspendLazy<T> = SuspendLazy(initializer)
