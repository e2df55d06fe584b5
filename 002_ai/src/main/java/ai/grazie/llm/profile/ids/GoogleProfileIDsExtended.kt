/*
 * Puts one extra Gemini chat profile ID in front of the library's Google ID lists, at both the
 * Chat level and the top level. The top-level values read Chat's, so both levels hold the same
 * extra ID.
 */
package ai.grazie.llm.profile.ids

import ai.grazie.model.llm.profile.GoogleProfileIDs
import ai.grazie.model.llm.profile.LLMProfileID

object GoogleProfileIDsExtended {
    object Chat {
        val Gemini3_0_Flash = LLMProfileID("google-gemini-3-0-flash")

        val geminiPrivate = listOf(Gemini3_0_Flash)

        val gemini = geminiPrivate + GoogleProfileIDs.Chat.gemini

        val allPrivate = geminiPrivate

        val all = allPrivate + GoogleProfileIDs.Chat.all
    }

    val geminiPrivate = Chat.geminiPrivate

    val gemini = geminiPrivate + GoogleProfileIDs.gemini

    val allPrivate = Chat.allPrivate

    val all = allPrivate + GoogleProfileIDs.all
}
