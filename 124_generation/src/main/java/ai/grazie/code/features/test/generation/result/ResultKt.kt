/*
 * Extension helpers on Result that test its variant, pull out the value or error as a nullable,
 * map a success value, or force out the value, each by checking for Result.Ok or Result.Error.
 */
package ai.grazie.code.features.test.generation.result

public fun <ValueType, ErrorType> Result<ValueType, ErrorType>.isOk(): Boolean = this is Result.Ok<ValueType, ErrorType>

public fun <ValueType, ErrorType> Result<ValueType, ErrorType>.isError(): Boolean = this is Result.Error<ValueType, ErrorType>

/**
 * Null comes back both for an Error and for an Ok holding null, so null alone doesn't show which
 * case held.
 */
public fun <ValueType, ErrorType> Result<ValueType, ErrorType>.valueOrNull(): ValueType? = (this as? Result.Ok<ValueType, ErrorType>)?.value

public fun <ValueType, ErrorType> Result<ValueType, ErrorType>.errorOrNull(): ErrorType? = (this as? Result.Error<ValueType, ErrorType>)?.error

/**
 * Transform runs only on Ok; an Error is rebuilt with the same error and transform is skipped.
 */
public suspend inline fun <ValueType, TransformedValueType, ErrorType> Result<ValueType, ErrorType>.mapSuccess(
    crossinline transform: suspend (ValueType) -> TransformedValueType
): Result<TransformedValueType, ErrorType> = when (this) {
    is Result.Ok<ValueType, ErrorType>      -> Result.Ok(transform(value))
    is Result.Error<ValueType, ErrorType>   -> Result.Error(error)
}

/**
 * On Error this throws IllegalStateException; a Throwable error becomes its cause, and any other
 * error goes into the message.
 */
public fun <ValueType, ErrorType> Result<ValueType, ErrorType>.unwrap(): ValueType = when (this) {
    is Result.Ok<ValueType, ErrorType> -> value
    is Result.Error<ValueType, ErrorType> -> when (val resError = error) {
        is Throwable -> throw IllegalStateException("called `Result.unwrap()` on an `Err` value", resError)
        else -> throw IllegalStateException("called `Result.unwrap()` on an `Err` value: $resError")
    }
}
