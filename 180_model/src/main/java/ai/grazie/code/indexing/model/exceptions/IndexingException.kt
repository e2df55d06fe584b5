/*
 * Defines the failures of an indexing run under one open base class, so a caller can catch
 * IndexingException to handle process, server, git, cancellation and ignore-spec cases alike.
 */
package ai.grazie.code.indexing.model.exceptions

open class IndexingException(message: String, cause: Throwable? = null) : Exception(message, cause)

class IndexingProcessException(message: String, cause: Throwable? = null) : IndexingException(message, cause)

class IndexingServerException(message: String, cause: Throwable? = null) : IndexingException(message, cause)

class IndexingGitException(message: String, cause: Throwable? = null) : IndexingException(message, cause)

enum class IndexingCancelledReason { CANCELLED, IGNORED_BY_MARKER }

/**
 * A cancellation carries its reason, CANCELLED unless the thrower says a marker caused the skip,
 * and it takes no cause.
 */
class IndexingCancelledException(
    message: String,
    val reason: IndexingCancelledReason = IndexingCancelledReason.CANCELLED,
) : IndexingException(message)

/** A warning: the ignore rules could not be applied. */
class IgnoreSpecNotAppliedWarning(message: String) : IndexingException(message)
