package ai.jetbrains.code.prompt.params

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonObject

/**
 * How the LLM answers a prompt: [temperature], a JSON [schema] the answer must follow, how the
 * service may [cache][caching] the prompt, a [speculation] of the expected answer, and the most tokens to answer with.
 */
@Serializable
public data class LLMParams(
    val temperature: Double? = null,
    val schema: Schema? = null,
    @Transient val caching: CachingStrategy? = null,
    val speculation: String? = null,
    val maxTokens: Long? = null,
) {
    /** Params of [other] where set, else these. */
    public fun default(other: LLMParams): LLMParams = LLMParams(
        temperature = temperature ?: other.temperature,
        schema = schema ?: other.schema,
        caching = caching ?: other.caching,
        speculation = speculation ?: other.speculation,
        maxTokens = maxTokens ?: other.maxTokens,
    )

    @Serializable
    public sealed interface Schema {
        public val name: String

        /** A JSON schema that the answer follows. */
        @Serializable
        public data class JSON(override val name: String, val schema: JsonObject) : Schema
    }

    /** Which messages of a prompt the service may cache; it does not change the answer. */
    public interface CachingStrategy
}
