package ai.grazie.utils.mpp

import java.io.InputStream

/** Loads data files (vocabularies, models) that ship with the program. */
interface DataLoader {
    /** A data file by its path [segments] from the data root. */
    class Path(val segments: List<String>) {
        constructor(vararg segments: String) : this(segments.toList())

        /** The path from the root, e.g. `/starcoder/vocab.json`. */
        fun toAbsolutePath(): String = segments.joinToString("/", prefix = "/")
    }

    suspend fun bytes(path: Path): ByteArray

    suspend fun text(path: Path): String
}

/** A data loader that reads the data files as streams from a root. */
interface RootStreamDataLoader : DataLoader {
    fun stream(path: DataLoader.Path): InputStream
}
