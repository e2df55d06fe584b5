package ai.grazie.code.prompt.structure

import ai.jetbrains.code.prompt.params.LLMParams
import ai.jetbrains.code.prompt.text.TextContentBuilder

/**
 * A structure that the LLM answers in: its [id], the [schema] sent with the request, [examples],
 * and how its text is parsed and written.
 */
public abstract class StructuredData<TStructure>(
    public val id: String,
    public val examples: List<TStructure>,
    public val schema: LLMParams.Schema,
) {
    /** Parses an answer of the LLM; throws when [text] does not hold this structure. */
    public abstract fun parse(text: String): TStructure

    /** Writes [value] as the LLM should write it. */
    public abstract fun pretty(value: TStructure): String

    /** Tells the LLM in [builder] how this structure is written. */
    public abstract fun definition(builder: TextContentBuilder): TextContentBuilder
}

/** Names and describes a class and its fields for the LLM. */
public interface DescriptionMetadata {
    public val className: String
    public val classDescription: String
    public val fieldDescriptions: Map<String, String>
}
