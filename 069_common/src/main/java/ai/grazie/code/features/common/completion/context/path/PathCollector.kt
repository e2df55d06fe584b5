package ai.grazie.code.features.common.completion.context.path

import kotlinx.coroutines.flow.Flow

/** A path to take context from, and where it came from ([origin]). */
data class ContextPath<out Path>(val path: Path, val origin: String)

/** Finds the files to take context from for a place ([path], [offset]) in a file. */
interface PathCollector<Path> {
    fun paths(path: Path, offset: Int): Flow<ContextPath<Path>>

    /** Files larger than [fileSizeLimit] bytes are left out. */
    data class Configuration(val fileSizeLimit: Long = 102400L)
}
