package ai.grazie.code.indexing.vcs.ignore

/** An ignore spec that exists but cannot be read. */
class UnreadableIgnoreSpecException(message: String, cause: Throwable? = null) : Exception(message, cause)
