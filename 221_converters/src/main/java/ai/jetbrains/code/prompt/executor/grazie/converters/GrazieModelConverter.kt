/*
 * Maps a model to its Grazie profile ID by comparing the model's id with the ids of known
 * JetBrainsAIModels entries, returning a predefined OpenAI, Google or Anthropic profile constant
 * for each match and throwing IllegalStateException through error() for any id not listed.
 */
package ai.jetbrains.code.prompt.executor.grazie.converters

import ai.grazie.model.llm.profile.AnthropicProfileIDs
import ai.grazie.model.llm.profile.GoogleProfileIDs
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.profile.OpenAIProfileIDs
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.jetbrains.code.prompt.llm.LLModel

/**
 * Converts [LLModel] objects to [LLMProfileID] objects.
 */
public fun LLModel.toProfileID(): LLMProfileID {
    // Only the id is compared, so any LLModel whose id equals a listed model's id maps to that
    // profile whatever its other fields hold, and the first matching branch wins.
    return when (this.id) {
        // OpenAI models
        JetBrainsAIModels.OpenAI.o3Mini.id -> OpenAIProfileIDs.Chat.o3Mini
        JetBrainsAIModels.OpenAI.o3.id -> OpenAIProfileIDs.Chat.o3
        JetBrainsAIModels.OpenAI.o4Mini.id -> OpenAIProfileIDs.Chat.o4Mini
        JetBrainsAIModels.OpenAI.GPT4_1.id -> OpenAIProfileIDs.Chat.GPT4_1
        JetBrainsAIModels.OpenAI.GPT4_1_Mini.id -> OpenAIProfileIDs.Chat.GPT4_1_Mini
        JetBrainsAIModels.OpenAI.GPT4_1_Nano.id -> OpenAIProfileIDs.Chat.GPT4_1_Nano
        JetBrainsAIModels.OpenAI.GPT4o.id -> OpenAIProfileIDs.Chat.GPT4o
        JetBrainsAIModels.OpenAI.GPT4oMini.id -> OpenAIProfileIDs.Chat.GPT4oMini

        // Google models
        JetBrainsAIModels.Google.flash2_0.id -> GoogleProfileIDs.Chat.geminiFlash2_0
        JetBrainsAIModels.Google.flash2_5.id -> GoogleProfileIDs.Chat.geminiFlash2_5
        JetBrainsAIModels.Google.pro2_5.id -> GoogleProfileIDs.Chat.geminiPro2_5
        JetBrainsAIModels.Google.flashLite2_0.id -> GoogleProfileIDs.Chat.geminiFlashLite2_0

        // Anthropic models
        JetBrainsAIModels.Anthropic.sonnet_3_7.id -> AnthropicProfileIDs.claude_3_7_Sonnet
        // This branch builds its profile from a literal id string instead of a predefined
        // constant.
        JetBrainsAIModels.Anthropic.sonnet_4_0.id -> LLMProfileID("anthropic-claude-4-sonnet")
        JetBrainsAIModels.Anthropic.sonnet_3_5.id -> AnthropicProfileIDs.claude_3_5_Sonnet

        else -> error("Unknown profile ID ${this.id}")
    }
}
