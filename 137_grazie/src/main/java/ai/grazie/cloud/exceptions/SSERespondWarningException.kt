/*
 * Exception type that pairs a caller-supplied message with a wrapped cause.
 */
package ai.grazie.cloud.exceptions

/**
 * Overriding message replaces the text Exception would otherwise derive from the cause, so a null
 * message stays null.
 */
class SSERespondWarningException(override val message: String?, cause: Throwable) : Exception(cause)
