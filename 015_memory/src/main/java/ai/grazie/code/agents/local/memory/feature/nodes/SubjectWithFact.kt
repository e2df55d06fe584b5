package ai.grazie.code.agents.local.memory.feature.nodes

import ai.grazie.code.agents.local.memory.model.MemorySubject
import kotlinx.serialization.Serializable

/**
 * Represents a memory subject together with a specific fact about it.
 *
 * @property subject The memory subject.
 * @property keyword The keyword for the fact.
 * @property description The description of the fact.
 * @property value The value of the fact.
 */
@Serializable
data class SubjectWithFact(
    val subject: MemorySubject,
    val keyword: String,
    val description: String,
    val value: String,
)
