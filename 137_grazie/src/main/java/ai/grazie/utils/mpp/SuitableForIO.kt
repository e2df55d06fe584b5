package ai.grazie.utils.mpp

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * The dispatcher for blocking I/O work.
 */
val Dispatchers.suitableForIO: CoroutineDispatcher get() = IO
