/*
 * Catalogues the models that the AI platform serves as fixed LLModel values, grouped by provider.
 * Each value pairs an LLMProvider with the id string that is sent to the service. The nested
 * objects only group the names. [all] builds a fresh list from these same instances on every read,
 * so a model added to a group appears in [all] only if it is also listed there.
 */
package ai.jetbrains.code.prompt.llm

/** The models that the AI platform serves. */
public object JetBrainsAIModels {
    /**
     * Each id starts with its provider's prefix, which keeps ids distinct across the groups.
     */
    public object OpenAI {
        /**
         * LLModel is a data class, so a model built elsewhere with the same provider and id equals
         * this value.
         */
        public val GPT4o: LLModel = LLModel(LLMProvider.OpenAI, "openai-gpt-4o")
        public val GPT4oMini: LLModel = LLModel(LLMProvider.OpenAI, "openai-gpt-4o-mini")
        public val GPT4_1: LLModel = LLModel(LLMProvider.OpenAI, "openai-gpt-4-1")
        public val GPT4_1_Mini: LLModel = LLModel(LLMProvider.OpenAI, "openai-gpt-4-1-mini")
        public val GPT4_1_Nano: LLModel = LLModel(LLMProvider.OpenAI, "openai-gpt-4-1-nano")
        public val o3: LLModel = LLModel(LLMProvider.OpenAI, "openai-o3")
        public val o3Mini: LLModel = LLModel(LLMProvider.OpenAI, "openai-o3-mini")
        public val o4Mini: LLModel = LLModel(LLMProvider.OpenAI, "openai-o4-mini")
    }

    public object Google {
        public val flash2_0: LLModel = LLModel(LLMProvider.Google, "google-chat-gemini-flash-2.0")
        public val flash2_5: LLModel = LLModel(LLMProvider.Google, "google-chat-gemini-flash-2.5")
        public val flashLite2_0: LLModel = LLModel(LLMProvider.Google, "google-chat-gemini-flash-lite-2.0")
        public val pro2_5: LLModel = LLModel(LLMProvider.Google, "google-chat-gemini-pro-2.5")
    }

    public object Anthropic {
        public val sonnet_3_5: LLModel = LLModel(LLMProvider.Anthropic, "anthropic-claude-3.5-sonnet")
        public val sonnet_3_7: LLModel = LLModel(LLMProvider.Anthropic, "anthropic-claude-3.7-sonnet")
        public val sonnet_4_0: LLModel = LLModel(LLMProvider.Anthropic, "anthropic-claude-4-sonnet")
    }

    /** Every model above. */
    public val all: List<LLModel> get() = listOf(
        OpenAI.GPT4o, OpenAI.GPT4oMini, OpenAI.GPT4_1, OpenAI.GPT4_1_Mini, OpenAI.GPT4_1_Nano, OpenAI.o3, OpenAI.o3Mini, OpenAI.o4Mini,
        Google.flash2_0, Google.flash2_5, Google.flashLite2_0, Google.pro2_5,
        Anthropic.sonnet_3_5, Anthropic.sonnet_3_7, Anthropic.sonnet_4_0,
    )
}
