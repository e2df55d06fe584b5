/*
 * Exposes Anthropic profile IDs as an empty extra set joined with AnthropicProfileIDs.all.
 */
package ai.grazie.llm.profile.ids

import ai.grazie.model.llm.profile.AnthropicProfileIDs
import ai.grazie.model.llm.profile.LLMProfileID

object AnthropicProfileIDsExtended {
    val allPrivate: Set<LLMProfileID> = setOf(
    )

    val all = allPrivate + AnthropicProfileIDs.all
}
