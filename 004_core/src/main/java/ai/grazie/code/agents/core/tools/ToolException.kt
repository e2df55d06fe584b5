package ai.grazie.code.agents.core.tools

/** A tool could not do what it was called for; the message goes back to the LLM as the result. */
public open class ToolException(override val message: String) : Exception(message) {
    /** The LLM called the tool with arguments that it cannot take. */
    public class ValidationFailure(message: String) : ToolException(message)
}

/** Ends the tool's execution with [message]. */
public fun fail(message: String): Nothing = throw ToolException(message)

/** Rejects the call with [message] unless [value] holds. */
public inline fun validate(value: Boolean, message: () -> String) {
    if (!value) throw ToolException.ValidationFailure(message())
}

/** [value], or the call is rejected with [message]. */
public inline fun <T : Any> validateNotNull(value: T?, message: () -> String): T =
    value ?: throw ToolException.ValidationFailure(message())

/** The value, or the call is rejected with [message] when it is null. */
@JvmName("validateReceiverNotNull")
public inline fun <T : Any> T?.validateNotNull(message: () -> String): T = validateNotNull(this, message)
