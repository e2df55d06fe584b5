package ai.grazie.code.features.test.generation.result

/** The outcome of a step: a value, or an error. */
sealed class Result<ValueType, ErrorType> {
    data class Ok<ValueType, ErrorType>(val value: ValueType) : Result<ValueType, ErrorType>()

    data class Error<ValueType, ErrorType>(val error: ErrorType) : Result<ValueType, ErrorType>()
}

/** Why no context for test generation was found. */
enum class Error {
    /** The file has no text. */
    NoText,

    /** No code block lies at or near the offset. */
    NoTargetFound,

    /** The code block at the offset could not be read from the syntax tree. */
    ParsingFailed,
}
