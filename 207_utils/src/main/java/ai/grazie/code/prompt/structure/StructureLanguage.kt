package ai.grazie.code.prompt.structure

import kotlinx.serialization.KSerializer

/** A text format that structures are written in. */
public interface StructureLanguage {
    /** The name of the format, as the LLM is told it. */
    public val id: String

    public fun <T> pretty(value: T, serializer: KSerializer<T>): String

    public fun <T> parse(text: String, serializer: KSerializer<T>): T
}
