package ai.grazie.code.insight.model

import kotlinx.coroutines.flow.Flow

/** Finds where symbols of a name are defined. */
interface DefinitionsProvider<Definition> {
    suspend fun getDefinitions(name: String): Flow<Definition>
}
