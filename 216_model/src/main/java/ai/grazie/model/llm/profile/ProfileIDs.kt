/*
 * Lists the LLM profile IDs a request can name, grouped by provider and, where a provider has both
 * kinds, into chat and embedding profiles. Each ID is only a name string; the model it stands for
 * is chosen by the platform. Every group ends with an all list built from the IDs declared above
 * it.
 */
package ai.grazie.model.llm.profile

public object OpenAIProfileIDs {
    public object Chat {
        public val chatGPT: LLMProfileID = LLMProfileID("openai-chat-gpt")
        public val GPT4: LLMProfileID = LLMProfileID("openai-gpt-4")
        public val GPT4o: LLMProfileID = LLMProfileID("openai-gpt-4o")
        public val GPT4oMini: LLMProfileID = LLMProfileID("openai-gpt-4o-mini")
        public val GPT4_1: LLMProfileID = LLMProfileID("openai-gpt-4-1")
        public val GPT4_1_Mini: LLMProfileID = LLMProfileID("openai-gpt-4-1-mini")
        public val GPT4_1_Nano: LLMProfileID = LLMProfileID("openai-gpt-4-1-nano")
        public val GPT5_Mini: LLMProfileID = LLMProfileID("openai-gpt-5-mini")
        public val o3: LLMProfileID = LLMProfileID("openai-o3")
        public val o3Mini: LLMProfileID = LLMProfileID("openai-o3-mini")
        public val o4Mini: LLMProfileID = LLMProfileID("openai-o4-mini")

        /**
         * Written out by hand: an ID declared above but not added here is missing from all; the
         * order follows the declarations.
         */
        public val all: List<LLMProfileID> = listOf(chatGPT, GPT4, GPT4o, GPT4oMini, GPT4_1, GPT4_1_Mini, GPT4_1_Nano, GPT5_Mini, o3, o3Mini, o4Mini)
    }

    public object Embedding {
        public val ada: LLMProfileID = LLMProfileID("openai-embedding-ada")
        public val small: LLMProfileID = LLMProfileID("openai-embedding-small")
        public val large: LLMProfileID = LLMProfileID("openai-embedding-large")

        /**
         * Kept apart from Chat.all, so a caller listing chat profiles never gets an embedding
         * profile.
         */
        public val all: List<LLMProfileID> = listOf(ada, small, large)
    }
}

public object GoogleProfileIDs {
    public object Chat {
        public val geminiFlash2_0: LLMProfileID = LLMProfileID("google-chat-gemini-flash-2.0")
        public val geminiFlash2_5: LLMProfileID = LLMProfileID("google-chat-gemini-flash-2.5")
        public val geminiFlashLite2_0: LLMProfileID = LLMProfileID("google-chat-gemini-flash-lite-2.0")
        public val geminiFlashLite2_5: LLMProfileID = LLMProfileID("google-chat-gemini-flash-lite-2.5")
        public val geminiPro2_5: LLMProfileID = LLMProfileID("google-chat-gemini-pro-2.5")

        public val all: List<LLMProfileID> = listOf(geminiFlash2_0, geminiFlash2_5, geminiFlashLite2_0, geminiFlashLite2_5, geminiPro2_5)
    }
}

public object AnthropicProfileIDs {
    public val claude_3_5_Sonnet: LLMProfileID = LLMProfileID("anthropic-claude-3.5-sonnet")
    public val claude_3_7_Sonnet: LLMProfileID = LLMProfileID("anthropic-claude-3.7-sonnet")

    /**
     * This provider has no Chat object, so its IDs and its all list sit directly on the object.
     */
    public val all: List<LLMProfileID> = listOf(claude_3_5_Sonnet, claude_3_7_Sonnet)
}
