package ai.grazie.code.agents.local.memory.model

import kotlinx.serialization.Serializable

/** What an agent remembers facts about: named by [keyword], asked about by [description]. */
@Serializable
public data class Concept(
    val keyword: String,
    val description: String,
    val factType: FactType,
)

/** Whether a concept holds one fact or several. */
@Serializable
public enum class FactType {
    SINGLE,
    MULTIPLE,
}
