package ai.grazie.code.indexing.provider

/** Sends prompts to an LLM. */
interface LLMExecutor {
    /**
     * The LLM's answer to [prompt], reported under [promptLabel], from the model [overrideModelId] instead of the
     * executor's own where given, in at most [length] tokens where given; null when the LLM gave none.
     */
    suspend fun answer(prompt: String, promptLabel: String, overrideModelId: String? = null, length: Long? = null): String?

    /** The parsed answer to [prompt] built from [data], reported under the name of [data]'s class. */
    suspend fun <T : Any> answer(prompt: Prompt<T>, data: T, maxTokens: Long? = null): String {
        val label = data::class.simpleName ?: "prompt"
        val answer = answer(prompt.build(data), label, length = maxTokens) ?: error("No answer to the $label prompt")
        return prompt.parser(answer)
    }
}
