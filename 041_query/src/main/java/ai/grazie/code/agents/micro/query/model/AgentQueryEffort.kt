/*
 * Maps each effort level to a model profile, a temperature and an iteration cap. Entries that omit
 * a value take the defaults of 0.1 and 30, so MEDIUM uses both defaults.
 */
package ai.grazie.code.agents.micro.query.model

import ai.grazie.model.llm.profile.AnthropicProfileIDs
import ai.grazie.model.llm.profile.GoogleProfileIDs
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.profile.OpenAIProfileIDs
import kotlinx.serialization.Serializable

@Serializable
enum class AgentQueryEffort(val modelId: LLMProfileID, val temperature: Double = 0.1, val maxIterations: Int = 30) {
    HIGH(AnthropicProfileIDs.claude_3_7_Sonnet, maxIterations = 40),
    MEDIUM(OpenAIProfileIDs.Chat.GPT4o),
    LOW(GoogleProfileIDs.Chat.geminiFlash2_0, maxIterations = 20, temperature = 0.2)
}
