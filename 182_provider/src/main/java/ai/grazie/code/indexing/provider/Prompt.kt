package ai.grazie.code.indexing.provider

/** A prompt text built from a value of [T] by [build]; [parser] turns the LLM's answer into the result. */
class Prompt<T>(
    val parser: String.() -> String = { this },
    val build: T.() -> String,
)
