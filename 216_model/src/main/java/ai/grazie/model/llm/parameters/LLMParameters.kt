package ai.grazie.model.llm.parameters

import ai.grazie.utils.attributes.Attributes

/** The keys of the parameters of an LLM request, set in its [Attributes]. */
public object LLMParameters {
    /** Sampling temperature, a [Attributes.Value.Double]. */
    public val temperature: Attributes.Key = Attributes.Key("llm.parameters.temperature")

    /** The answer's format as JSON, e.g. `{"type":"json","schema":{...}}`. */
    public val responseFormat: Attributes.Key = Attributes.Key("llm.parameters.response-format")

    /** The functions offered to the LLM, a JSON array of `{name, description, parameters}`. */
    public val functions: Attributes.Key = Attributes.Key("llm.parameters.functions")

    /** The expected answer, which the service may use to answer faster. */
    public val predictedOutput: Attributes.Key = Attributes.Key("llm.parameters.predicted-output")

    /** The size of the embedding vectors, a [Attributes.Value.Long]. */
    public val dimension: Attributes.Key = Attributes.Key("llm.parameters.dimension")

    /** The most tokens to answer with, a [Attributes.Value.Long]. */
    public val length: Attributes.Key = Attributes.Key("llm.parameters.length")
}
